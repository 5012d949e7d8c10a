/*
 * Opens a serial port by name at 19200 baud, 8 data bits, 1 stop bit and no parity, and registers
 * itself as the port's listener so that incoming bytes collect in a 255-byte buffer. Callers send
 * command bytes with writeDevice and collect what arrived with readDevice, which reset and readID
 * combine to reset the device and read its identification reply. serialEvent and readDevice both
 * synchronize on the instance, and the volatile newRxData flag is what polling code waits on.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class DevIO extends Thread implements SerialPortEventListener  {

	static CommPortIdentifier portId;
	static Enumeration portList;
	boolean debug=false;

	int error;
	String errorMsg="";
	int deviceType,deviceVariant,version;
	/** crystal indexes into FGen.xtals (the variant digit) and FGen.pXtals */
	int xtalIndex,pXtalIndex;
	public String devName="unknown";
	/** device ID */
	public int device=-1;

	int bytesRead,readPtr;

	private byte []readBuffer = new byte[255];
	volatile boolean newRxData=false;

	InputStream inputStream;
    SerialPort serialPort;
	OutputStream outputStream;

	/**
	 * Each failing step stores its own error code (1 to 6) and returns at once, so the fields set
	 * by later steps stay null; a port already in use, for example, gives error 1 with no input or
	 * output stream.
	 */
	public DevIO( String str ) {
		try {
			portId=CommPortIdentifier.getPortIdentifier(str);
		} catch (NoSuchPortException e) {
			error=6;
			errorMsg=e.toString();
			return;
		}
		try {
			serialPort = (SerialPort)portId.open("F100", 2000);
		} catch (PortInUseException e) {
			error=1;
			return;
		}
		try {
			inputStream = serialPort.getInputStream();
		} catch (IOException e) {
			error=2;
			return;
		}
		
		try {
			serialPort.addEventListener(this);
		} catch (TooManyListenersException e) {
			error=3;
			return;
		}

		// Without this call the listener added above would not receive data-available events, so
		// serialEvent would never fill the buffer.
		serialPort.notifyOnDataAvailable(true);

		try {
			serialPort.setSerialPortParams(19200,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
		} catch (UnsupportedCommOperationException e) {
			error=4;
			return;
		}

		try {
			outputStream = serialPort.getOutputStream();
		} catch (IOException e) {
			error=5;
			return;
		}

	}

	/** device reset */
	public boolean reset() {
		int []code={0,0,0,0,0,0,0,0,0,0,116};
		// The write status is kept so that the pause and the discard still happen before it is
		// reported.
		int error=writeDevice(code);

		try {
			// The pause gives any reply to the reset time to arrive, so the following read
			// discards it.
			sleep(10);
		} catch (InterruptedException e) {}

		// discard any pending input
		byte[] pending = new byte[255];
		readDevice(pending,255);

		if (error!=0) return false;
		return true;
	}

	/** reads WABA device ID */
	public boolean readID()	{
		deviceType=0;
		deviceVariant=0;
		devName="unknown";

		// reset device
		reset();

		// send Waba Emulation command
		int []code={120};
		byte[] reply = new byte[255];
		// Clears anything still buffered before the command is sent, so the poll below reacts only
		// to the new reply.
		readDevice(reply,255);

		if (writeDevice(code)!=0) return false;

		//wait for ID string
		int polls=0;
		// Polls every 50 ms and gives up on the 21st poll without data, after about 1050 ms.
		do {
			try {
				sleep(50);
			} catch (InterruptedException e) {}

			polls++;
			if (polls>20) return false;
		} while (newRxData==false);

		// The reply needs at least 11 bytes; a reply that has only partly arrived fails.
		if (readDevice(reply,11)!=11) return false;

		// The reply bytes are ASCII digits, and subtracting 0x30 gives their numeric value; the
		// byte '3' (0x33) yields 3.
		version = reply[6] - 0x30;

		deviceType=reply[8] - 0x30;
		deviceVariant=reply[10] - 0x30;
		xtalIndex=deviceVariant;
		device=0;

		if ( deviceType == 0) devName="F105";
		else if (deviceType ==1) devName ="F150/155";

		// Byte 6 overrides the name chosen from deviceType and sets device to 1 through 4; any
		// other value leaves device at 0.
		if (reply[6] == 0x31) {
			devName="F105";
			device=1;
		} else if (reply[6] == 0x32) {
			devName="F150";
			device=2;
		} else if (reply[6] == 0x33) {
			devName="F155";
			device=3;
		} else if (reply[6] == 0x34) {
			devName="F160";
			device=4;
		}
		return true;
	}

	/** writes data to device */
	public int writeDevice(int []data) {
		// When the constructor failed before the output stream was set, this returns success
		// without sending anything.
		if (outputStream == null) return 0;
		try {
			for(int i=0;i<data.length;i++) {
				if (debug) System.err.print(""+data[i]+",");
				outputStream.write(data[i]);
			}
		} catch (IOException e) {
			errorMsg=e.toString();
			return 1;
		}
		if (debug) System.err.println(" ");
		return 0;
	}

	/** readDevice to return read bytes  {0}-length of buffer */
	public synchronized int readDevice(byte[]buf,int buflen) {
		// Returns 0 when nothing has arrived since the last read.
		if (newRxData==false) {
			return 0;
		}

		// At most buflen bytes are copied, but the counters are cleared anyway, so the rest is
		// dropped; with 20 bytes buffered and buflen 11, the result is 11 and the other 9 are
		// lost.
		if (buflen>bytesRead) buflen=bytesRead;

		for(int i=0;i<buflen;i++) {
			buf[i]=readBuffer[i];
		}
		newRxData=false;
		bytesRead=0;
		readPtr=0;

		return buflen;
	}

	/**
	 * The thread only sleeps in an endless loop; all data handling happens in the port's event
	 * callback.
	 */
	public void run() {
		while(true) {
			try {
				sleep(20000);
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Appends the available bytes after readPtr until the 255-byte buffer is full, leaving any
	 * extra unread in the stream. newRxData is set even when reading threw an IOException.
	 */
	public synchronized void serialEvent(SerialPortEvent event) {
	    switch(event.getEventType()) {
			case SerialPortEvent.DATA_AVAILABLE:
				try {
					int avail;
					while( (avail=inputStream.available()) > 0 ) {
						int room = readBuffer.length - readPtr;
						if (room <= 0) break;
						int length = inputStream.read(readBuffer,readPtr,Math.min(avail,room));
						if (length < 0) break;
						bytesRead+=length;
						readPtr+=length;
					}
					if (debug) System.err.println("RX " + bytesRead + ":" + new String(readBuffer,0,bytesRead));
                } catch(IOException e) {
					System.err.println(e.toString());
				}
				newRxData=true;
				break;
		}
	}
}
