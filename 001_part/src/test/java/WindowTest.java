/*
 * Drives the F100 window, Frame1, and its dialogs from the test thread, the way a user would.
 * f100.main runs on a thread of its own and reads f100.cfg from the working directory. Its modal
 * dialogs are found with showing and answered by posting ActionEvents to their buttons. Each start
 * gets a new DeviceStub process and a new port name, COMn, mapped through a comm.COMn system
 * property shared by this JVM. The config is saved before the class and restored after it. Waits
 * on device lines, titles and label text poll with a bound of about 20 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's jobs. f100 starts as its main starts it, from 001_part/ where f100.cfg and
 * guide.txt are read, each start with a device stand-in and a port name of its own. Menus and
 * buttons are pressed and modal dialogs answered through their own buttons and fields, as a user
 * does.
 */
public class WindowTest {

	/**
	 * A relative path, resolved against the working directory, which is where main reads it.
	 */
	static final Path CONFIG = Paths.get("f100.cfg");
	/**
	 * savedConfig is null when no config existed, so restoreConfig deletes the file rather than
	 * writing it back.
	 */
	static byte[] savedConfig;
	/** port names from COM10 on; the properties dialog offers COM1 to COM9 */
	static int ports = 9;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Device device;
	Frame1 frame;

	/**
	 * Runs once, before any test writes CONFIG, so the file the folder had is what gets restored.
	 */
	@BeforeClass
	public static void keepConfig() throws Exception {
		// AWT's own file dialog, whose field and buttons a test can reach
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
		// null here makes restoreConfig delete the file later.
		savedConfig = Files.exists(CONFIG) ? Files.readAllBytes(CONFIG) : null;
	}

	@AfterClass
	public static void restoreConfig() throws Exception {
		if (savedConfig != null) Files.write(CONFIG, savedConfig);
		else Files.deleteIfExists(CONFIG);
	}

	@After
	public void tearDown() throws Exception {
		// When frame.fg is set and its done flag is false, stopIt is called and the test joins for
		// up to 5 s, before windows and the device are closed.
		if (frame != null && frame.fg != null && !frame.fg.done) {
			frame.fg.stopIt();
			frame.fg.join(5000);
		}
		// Every window is disposed, including modal dialogs a failed test left open, so the next
		// test's showing cannot find them.
		for (Window window : Window.getWindows()) window.dispose();
		if (device != null) device.close();
	}

	/** A new device, reached by a new port name. */
	String newPort() throws Exception {
		device = new Device(2);
		// Names start at COM10, above those the dialog offers. A fresh name per start avoids
		// reusing a property that still maps an earlier, closed device.
		String port = "COM" + ++ports;
		System.setProperty("comm." + port, "localhost:" + device.port);
		return port;
	}

	/** Starts f100 as its main does, on a thread of its own, so that start-up dialogs can be answered. */
	static Thread launch(String... args) {
		// main can block on modal start-up dialogs, so it runs off the test thread while the test
		// answers them.
		Thread main = new Thread(() -> f100.main(args));
		main.start();
		return main;
	}

	/** The window that main opened on port, once main has returned. */
	Frame1 window(Thread main, String port) throws Exception {
		// Waits up to 20 s for main to return before looking for its window.
		main.join(20000);
		for (Frame f : Frame.getFrames())
			if (f instanceof Frame1 && f.isShowing() && port.equals(((Frame1) f).parent.port)) return frame = (Frame1) f;
		throw new AssertionError("no window on " + port);
	}

	Frame1 start(String... args) throws Exception {
		String port = newPort();
		// The config must name the port before launch, because main reads it at start.
		Files.writeString(CONFIG, "port=" + port + "\n");
		return window(launch(args), port);
	}

	/** Waits for a showing window of this type, with this title unless title is null. */
	@SuppressWarnings("unchecked")
	static <T extends Window> T showing(Class<T> type, String title) throws Exception {
		// 200 tries at 100 ms, about 20 s.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Only Dialog and Frame have titles; any other window matches only when title is
				// null.
				String t = (w instanceof Dialog) ? ((Dialog) w).getTitle() : (w instanceof Frame) ? ((Frame) w).getTitle() : null;
				if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(t))) return (T) w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	static void until(String what, BooleanSupplier condition) throws Exception {
		// The condition is checked once more after the loop, so one that turns true on the last
		// try still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		if (!condition.getAsBoolean()) throw new AssertionError(what);
	}

	static void awaitText(TextComponent text, String part) throws Exception {
		until("no text " + part + " but " + text.getText(), () -> text.getText().contains(part));
	}

	static String read(Path path) {
		try {
			return Files.readString(path);
		} catch (Exception e) {
			return "";
		}
	}

	/** Posts the action of a click on a button or menu item, or of Enter in a field. */
	static void press(Object source) {
		// Buttons carry their action command; menu items and fields get "". Posting to the system
		// queue runs the listeners on the event thread, as a real click would.
		String command = (source instanceof Button) ? ((Button) source).getActionCommand() : "";
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
	}

	static void type(TextField field, String text) {
		// Enter in a TextField fires an ActionEvent, which press posts.
		field.setText(text);
		press(field);
	}

	static void slide(Scrollbar bar, int value) {
		// Scrollbar.setValue fires no AdjustmentEvent, so the TRACK event is posted for the
		// listeners to see.
		bar.setValue(value);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
			new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
	}

	/**
	 * Depth first, with each container listed before its children.
	 */
	static List<Component> components(Container container, List<Component> found) {
		for (Component c : container.getComponents()) {
			found.add(c);
			if (c instanceof Container) components((Container) c, found);
		}
		return found;
	}

	/** Answers the file dialog with this title: the file's path in its selection field, then its first button (OK or Save). */
	static void choose(String title, File file) throws Exception {
		TextField selection = null;
		Button ok = null;
		// The last TextField found and the first Button found are kept.
		for (Component c : components(showing(Dialog.class, title), new ArrayList<>())) {
			if (c instanceof TextField) selection = (TextField) c;
			if (c instanceof Button && ok == null) ok = (Button) c;
		}
		selection.setText(file.getPath());
		press(ok);
	}

	File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	boolean received(String prefix) {
		// Looks at every line the device has printed since it started, not only the lines of the
		// current step.
		return device.lines().stream().anyMatch(line -> line.startsWith(prefix));
	}

	@Test
	public void startOpensThePortInTheConfigAndReadsTheDevice() throws Exception {
		start();
		device.await("ID request", 1);
		assertEquals("F100", frame.getTitle());
		// The model-2 device reports the name F150.
		assertEquals("F150", frame.parent.dIO.devName);
	}

	@Test
	public void firstStartAsksForThePortAndSavesIt() throws Exception {
		// An empty config has no port, which makes main ask for one. COM9 is mapped because the
		// properties dialog lists it.
		Files.writeString(CONFIG, "");
		device = new Device(2);
		System.setProperty("comm.COM9", "localhost:" + device.port);
		Thread main = launch();
		MessageDialog notDefined = showing(MessageDialog.class, "Device port");
		assertEquals("Device port is not defined", notDefined.field1.getText());
		press(notDefined.okButton);
		PropertiesDialog properties = showing(PropertiesDialog.class, "F100 Properties");
		properties.ports.select("COM9");
		press(properties.okButton);
		window(main, "COM9");
		device.await("ID request", 1);
		assertEquals("COM9", properties(CONFIG).getProperty("port"));
	}

	@Test
	public void silentDeviceIsReportedAndTheWindowStillOpens() throws Exception {
		String port = newPort();
		Files.writeString(CONFIG, "port=" + port + "\n");
		// The device's process ends before launch, so nothing answers on the port when main
		// connects.
		device.close();
		device.process.waitFor();
		Thread main = launch();
		MessageDialog error = showing(MessageDialog.class, "Error");
		assertEquals("Can't find device!", error.field1.getText());
		press(error.okButton);
		window(main, port);
	}

	@Test
	public void fileArgumentIsInTheEditorAndTheTitle() throws Exception {
		File file = write("prog.frq", "dwell 1\n1000\n");
		start(file.getPath());
		assertEquals("dwell 1\n1000\n", frame.fileText.getText());
		// The title is the given path followed by " - F100".
		assertEquals(file.getPath() + " - F100", frame.getTitle());
	}

	@Test
	public void runFlagRunsTheFileAtOnce() throws Exception {
		start("-r", write("prog.frq", "dwell 1\n1000\n").getPath());
		// The lines "frequency 10737 " is the device word for 1000 Hz, the program's first
		// frequency.
		device.await("frequency 10737 ", 1);
		awaitText(frame.runDlg.label, "1000.0 (999.961) HZ");
	}

	static Properties properties(Path path) throws Exception {
		Properties properties = new Properties();
		// Reading through a StringReader turns a missing file into empty properties instead of an
		// exception.
		properties.load(new StringReader(read(path)));
		return properties;
	}

	@Test
	public void newOpenSaveAndSaveAsKeepFileNameAndCurdir() throws Exception {
		File a = write("a.frq", "1000\n");
		// b does not exist yet; Save as creates it.
		File b = new File(folder.getRoot(), "b.frq");
		start();
		press(frame.openMenu);
		choose("Open File", a);
		// After Open, the title shows only the file name, not the path.
		until("not opened", () -> frame.getTitle().equals("a.frq - F100"));
		assertEquals("1000\n", frame.fileText.getText());

		frame.fileText.setText("2000\n");
		press(frame.saveMenu);
		until("not saved", () -> read(a.toPath()).equals("2000\n"));

		press(frame.saveAsMenu);
		choose("Save as", b);
		until("not saved as", () -> frame.getTitle().equals("b.frq - F100") && read(b.toPath()).equals("2000\n"));

		press(frame.menuNewFile);
		until("not new", () -> frame.getTitle().equals("F100") && frame.fileText.getText().isEmpty());

		// closeIt opens a modal dialog, so it goes on the event queue and the test answers it from
		// here. Cancel still lets the config be written with the last file name and with curdir
		// set to the folder path plus a separator.
		EventQueue.invokeLater(frame::closeIt);
		press(showing(MessageDialog.class, "File Modified").cancelButton);
		until("config not saved", () -> read(CONFIG).contains("fileName=b.frq"));
		assertEquals(folder.getRoot().getPath() + File.separator, properties(CONFIG).getProperty("curdir"));
	}

	@Test
	public void exitAsksToSaveAChangedText() throws Exception {
		File file = write("prog.frq", "1000\n");
		start(file.getPath());
		frame.fileText.setText("2000\n");
		EventQueue.invokeLater(frame::closeIt);
		MessageDialog modified = showing(MessageDialog.class, "File Modified");
		assertEquals("Do you want to save changes?", modified.field2.getText());
		// OK on "File Modified" saves the text to the file that was opened.
		press(modified.okButton);
		until("not saved", () -> read(file.toPath()).equals("2000\n"));
	}

	@Test
	public void exportAndImportPalmFiles() throws Exception {
		File pdb = new File(folder.getRoot(), "prog.pdb");
		start();
		assertSame(frame.fileMenu, frame.importMenu.getParent());
		frame.fileText.setText("dwell 1\n1000");
		press(frame.exportPDBMenu);
		choose("Export to Palm file", pdb);
		// A file longer than the 78-byte header holds at least one record entry.
		until("not exported", () -> pdb.length() > 78);

		frame.fileText.setText("");
		press(frame.importPDBMenu);
		choose("Import Palm File", pdb);
		// The text comes back exactly, without a final newline.
		until("not imported", () -> frame.fileText.getText().equals("dwell 1\n1000"));

		press(frame.exportPDBMenu);
		choose("Export to Palm file", new File(folder.getRoot(), "my.prog.pdb"));
		// my.prog.pdb has a second dot, which the Palm name check rejects.
		press(showing(MessageDialog.class, "Invalid Palm OS file name").okButton);
	}

	/**
	 * Starts f100 and runs program from the editor until the device runs its first frequency,
	 * 1000 Hz; returns how many lines the device had printed by then.
	 */
	int runUntil1000(String program) throws Exception {
		start();
		frame.fileText.setText(program);
		press(frame.playButton);
		return device.await("frequency 10737 ", 1).size();
	}

	@Test
	public void runShowsEachFrequencyWhileTheDeviceRunsIt() throws Exception {
		runUntil1000("dwell 1\n1000\n2000\n");
		// 999.961 Hz is what the device really runs for 1000.
		awaitText(frame.runDlg.label, "1000.0 (999.961) HZ");
		device.await("frequency 21475 ", 1);
		// The run has ended once the dialog is hidden and Play is enabled again.
		until("run not ended", () -> !frame.runDlg.isShowing() && frame.playButton.isEnabled());
	}

	@Test
	public void pauseStopsTheOutputUntilRunResumes() throws Exception {
		int paused = runUntil1000("dwell 1.5\n1000\n2000\n");
		press(frame.pauseButton);
		// Searching from the paused index skips the 0/255 set when the port opened; pausing sets
		// the pulse duty to 0.
		device.await(paused, "pulse duty 0/255", 1);
		awaitText(frame.runDlg.label, "Paused... click run to resume");
		// 2.5 s is longer than the 1.5 s dwell, so without the pause 2000 Hz would already have
		// been sent.
		Thread.sleep(2500);
		assertFalse(received("frequency 21475 "));

		// After resume, 1000 Hz is sent again and then 2000, both looked for past this index.
		int resumed = device.lines().size();
		press(frame.playButton);
		device.await(resumed, "frequency 10737 ", 1);
		device.await(resumed, "frequency 21475 ", 1);
	}

	@Test
	public void holdKeepsTheFrequencyUntilRelease() throws Exception {
		runUntil1000("dwell 1\n1000\n2000\n");
		press(frame.holdButton);
		until("not held", () -> frame.holdButton.getLabel().equals("Release"));
		// 2.5 s is longer than the 1 s dwell, so only the hold keeps 2000 Hz from being sent.
		Thread.sleep(2500);
		assertFalse(received("frequency 21475 "));

		press(frame.holdButton);
		device.await("frequency 21475 ", 1);
	}

	@Test
	public void skipGoesOnAndStopEndsTheRun() throws Exception {
		// The 60 s dwell means only Skip can reach 2000 Hz within the test's time.
		runUntil1000("dwell 60\n1000\n2000\n3000\n");
		press(frame.skipButton);
		int stopped = device.await("frequency 21475 ", 1).size();
		press(frame.stopButton);
		// Stop sets the pulse duty to 0 after the skip point, and 3000 Hz is never sent.
		device.await(stopped, "pulse duty 0/255", 1);
		until("not stopped", () -> frame.fg == null && frame.playButton.isEnabled() && !frame.runDlg.isShowing());
		assertFalse(received("frequency 32212 "));
	}

	@Test
	public void syntaxErrorShowsInTheRunDialogWithDone() throws Exception {
		start();
		frame.fileText.setText("1000\nfoo\n");
		press(frame.playButton);
		until("no run dialog", () -> frame.runDlg != null);
		awaitText(frame.runDlg.label, "ERROR: syntax error near line 2");
		// The button reads " Done ", with its spaces, once the error is shown.
		until("no Done", () -> frame.runDlg.okButton.getLabel().equals(" Done ") && frame.runDlg.okButton.isEnabled());
	}

	@Test
	public void propertiesSavesThePortAndAsksForARestart() throws Exception {
		start();
		press(frame.propertiesMenu);
		PropertiesDialog properties = showing(PropertiesDialog.class, "F100 Properties");
		properties.ports.select("COM5");
		// COM5 has no mapping; the dialog only saves the port and asks for a restart, so nothing
		// reconnects.
		press(properties.okButton);
		MessageDialog restart = showing(MessageDialog.class, "Property change");
		assertEquals("You must restart the application now.", restart.field2.getText());
		assertEquals("COM5", properties(CONFIG).getProperty("port"));
	}

	@Test
	public void interactiveBarsDriveTheDevice() throws Exception {
		start();
		press(frame.interactiveMenu);
		InteractivDlg control = showing(InteractivDlg.class, "Interactive Control");
		// Each await returns the lines from "from" through the match, so its size plus from is the
		// index just after the match. For example, from 12 with a 4-line result gives 16.
		int from = device.await("pulse duty 0/255", 1).size();
		slide(control.freqBar, 10000);
		// Bar positions are not Hz: 10000 shows 930.0 in the field, as asserted below.
		from = device.await(from, "frequency 9986 ", 1).size() + from;
		slide(control.dutyBar, 25);
		from = device.await(from, "duty 8/31", 1).size() + from;
		slide(control.pulseBar, 20000);
		from = device.await(from, "pulse frequency 20972 ", 1).size() + from;
		slide(control.pulseDutyBar, 200);
		// A pulse bar value of 200 reaches the device as 199/255.
		device.await(from, "pulse duty 199/255", 1);
		assertEquals("930.0", control.freq.getText());

		// focus reaching Close, as a Tab gives it, does not close the dialog; pressing it does
		EventQueue.invokeAndWait(() -> control.closeButton.postEvent(new Event(control.closeButton, Event.GOT_FOCUS, null)));
		assertTrue(control.isShowing());
		press(control.closeButton);
		until("not closed", () -> !control.isShowing());
	}

	@Test
	public void interactiveFieldsDriveTheDeviceAndBadTextIsPutBack() throws Exception {
		start();
		press(frame.interactiveMenu);
		InteractivDlg control = showing(InteractivDlg.class, "Interactive Control");
		int from = device.await("pulse duty 0/255", 1).size();
		type(control.freq, "2000");
		from = device.await(from, "frequency 21475 ", 1).size() + from;
		type(control.freq, "abc");
		// Text that does not parse, and a frequency out of range, both put back the last value,
		// 2000.0.
		until("bad text kept", () -> control.freq.getText().equals("2000.0"));
		type(control.freq, "9999999");
		until("out of range kept", () -> control.freq.getText().equals("2000.0"));
		type(control.duty, "75");
		from = device.await(from, "duty 23/31", 1).size() + from;
		type(control.pulse, "500");
		from = device.await(from, "pulse frequency 10486 ", 1).size() + from;
		type(control.pulseDuty, "25");
		device.await(from, "pulse duty 64/255", 1);
		type(control.freqStep, "1");
		// With a step of 1, the frequency bar's value is the frequency in Hz, 2000.
		until("frequency step", () -> control.freqBar.getValue() == 2000);
		type(control.pulseStep, "1");
		until("pulse step", () -> control.pulseBar.getValue() == 500);
	}

	@Test
	public void userGuideShowsGuideTxt() throws Exception {
		start();
		press(frame.guideMenu);
		UserGuide guide = showing(UserGuide.class, "F100 User Guide");
		// guide.txt is read from the working directory, like f100.cfg.
		assertEquals(read(Paths.get("guide.txt")), guide.guideText.getText());
	}

	@Test
	public void aboutNamesTheDevice() throws Exception {
		start();
		press(frame.aboutMenu);
		// The about text joins the version with the device name read at start.
		assertEquals("F100 1.5.0   Device: F150", showing(MessageDialog.class, "About F100").field1.getText());
	}
}
