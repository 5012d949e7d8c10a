/*
 * Starts the program in one of three modes chosen by the command-line arguments. GUI mode opens a
 * window, batch mode runs a profile file at once, and sync mode runs the profile only after a
 * given file appears. Batch and sync first call init, which reads the port from f100.cfg and opens
 * and checks the device. They then pass the file's text to FGen and start it. Two static
 * experiment methods stand apart from this flow.
 */
import Serialio.SerialConfig;
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class f100 {
     boolean packFrame = false;
     public FGen  fg;
     public DevIO dIO;
     public Properties props;
     public String port;
     public String fileName = "";
     public String syncFileName = "";
     public boolean runNow = false;

    public f100(String[] args) {
      if (args.length > 0) {
        if (args[0].equals("-b")) {
          if (args.length == 2) {
            fileName = args[1];
            runBatch();
          } else usage();
        } else if (args[0].equals("-r") && args.length == 2) {
          fileName = args[1];
          runNow   = true;
          runGUI();
        } else if (args[0].equals("-s") && args.length == 3) {
          syncFileName = args[1];
          fileName = args[2];
          runSync();
        } else {
          fileName = args[0];
          runGUI();
        }
      } else runGUI();
    }

//---Main
    public static void main(String[] args)
    {
      new f100(args);
    }

    public void usage() {
        new ErrorMsg("Missing program file name: f100c file", null);
    }
    public void runBatch() {
      if (!init(null, null))
        System.exit(0);
      FileIO fileIO = new FileIO();
      String profile = fileIO.readFile(fileName);
      // An empty or unreadable profile skips the run, and the method returns without starting
      // FGen.
      if (profile.length() > 0) {
        new FGen(dIO, null, profile).start();
      }
    }
    public void runSync() {
      if (!init(null, null))
        System.exit(0);
      FileIO fileIO = new FileIO();
      FGen fg = null;
      File fileChk = new File(syncFileName);
      String profile = fileIO.readFile(fileName);
      if (profile.length() > 0) {
        // FGen is built before the wait, so starting it after the sync file appears needs no more
        // setup. An empty profile returns at once without waiting.
        fg = new FGen(dIO, null, profile);
        // wait until the sync file appears before starting
        while (!fileChk.exists()) {
          // Polls every 5 ms with no timeout, so the thread blocks until the file exists.
          try {Thread.sleep(5);} catch (InterruptedException e) {}
        }
        fg.start();
      }
    }
    public boolean init(Frame f, MessageDialog msg) {
      FileIO fileIO = new FileIO(msg);
      props = fileIO.loadProperties("f100.cfg");
      port = props.getProperty("port", "");
      // The port dialogs appear only when both a frame and a message dialog are given. Batch and
      // sync pass nulls, so they take the later branch that reports the missing setting and
      // returns false.
      if (port.length() < 1 && f != null && msg != null) {
        MessageDialog dlg1 = new MessageDialog(f, "Device port", "Device port is not defined", "You will be prompted for the port.");
        dlg1.validate();
        dlg1.show();
        port = null;
        PropertiesDialog dlg2 = new PropertiesDialog(f, port);
        dlg2.validate();
        dlg2.show();
        if (dlg2.ok) {
          port = dlg2.ports.getSelectedItem();
          if (props != null) {
            props.put("port", port);
            fileIO.saveProperties("f100.cfg", props);
          }
        } else {
          new ErrorMsg("Device port needs to be defined", "Exiting application", msg);
          msg.validate();
          msg.show();
          return false;
        }
      } else if (port.length() < 1 && (f == null || msg == null)) {
          new ErrorMsg("Device port needs to be defined in file f100.cfg", "  Ex: port=COM1", null);
        return false;
      }
      dIO = new DevIO(port);
      // For error codes 6 and 1 the saved port is removed from f100.cfg, so the next run finds no
      // port. With a GUI, that run prompts for a new one.
      if (dIO.error == 6) {
        new ErrorMsg("Communication port does not exist", "Rerun F100 and select a different port", msg);
          System.err.println(dIO.errorMsg);
          if (props != null) {
            props.remove("port");
            fileIO.saveProperties("f100.cfg", props);
          }
        return false;
      }
      else if (dIO.error == 1) {
        new ErrorMsg("Communication port is in use", "Close other applications first", msg);
          System.err.println(dIO.errorMsg);
          if (props != null) {
            props.remove("port");
            fileIO.saveProperties("f100.cfg", props);
          }
        return false;
        }
        else if (dIO.error != 0) {
        new ErrorMsg("Error initializing device communication", msg);
          System.err.println(dIO.errorMsg);
        return false;
      }
      // The device must reset before its ID is read.
      if (!dIO.reset()) {
        new ErrorMsg("Error reseting device", msg);
        return false;
      }
      if (!dIO.readID()) {
        if (f != null) {
          MessageDialog dlg6 = new MessageDialog(f, "Error", "Can't find device!", "Check cable connection and software properties");
          dlg6.validate();
          dlg6.show();
        }
        new ErrorMsg("Can't find device!", "Check cable connection and software properties", null);
        // Even when the ID read fails, init reports the error and returns true, so the caller goes
        // on to use dIO.
        return true;
      }
      return true;
    }

//---Application Construction
    public void runGUI() {
      Frame1 frame = new Frame1(this);
      //Packs frames
      if (packFrame)
        frame.pack();
      else
        frame.validate();
    }
//---Static methods for experiments
        public static void testSerialPort() {
            String port = "COM1";

            try {
                // Opens COM1 with fixed numeric settings, raises DTR and sends one character. An
                // IOException is printed, not rethrown.
                SerialConfig cfg = new SerialConfig(port);
                cfg.setBitRate(8);
                cfg.setDataBits(3);
                cfg.setStopBits(0);
                cfg.setParity(0);
                cfg.setHandshake(2);
                SerialPort sp = new SerialPortLocal(cfg);
                 sp.setDTR(true);
                 sp.putString("x");
            } catch(IOException e) { System.out.println(e); }
            return;
    }
    /**
     * Models a phase accumulator that adds c to C on each step and wraps at AC (2^24). Each wrap
     * counts one cycle. Steps with C below half of AC are counted as low, the rest as high. The
     * loop never ends.
     */
    public static void simul() {
      System.out.println("f100 simulation");

      int c          = 6170000;
      int AC         = 1 << 24;
      int HighBitAC  = (int)(0.5*AC);
      int HighCount  = 1;
      int LowCount   = 0;
      int OldHC      = 0;
      int OldLC      = 0;
      int Cycle      = 0;
      int OldCycle   = 0;
      int C          = 0;
      while (true) {
        C = C + c;
        if (C > AC - 1) {
          Cycle ++;
          // A line is printed only when the low/high split differs from the last cycle. With
          // c=6170000, the first steps give C=6170000 (low) and 12340000 (high), and then 18510000
          // wraps. The first print is "1:  -1 -2", because HighCount starts at 1.
          if (LowCount != OldLC || HighCount != OldHC) {
            System.out.println("" + (Cycle - OldCycle) + ":  " + (OldLC - LowCount) + " " + (OldHC - HighCount));
            OldCycle = Cycle;
          }
          OldLC = LowCount;
          OldHC = HighCount;
          HighCount = 0;
          LowCount  = 0;
          C = C - AC;
        }
        if (C < HighBitAC)
          LowCount ++;
        else
          HighCount ++;
      }
    }
}
