package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.util.TooManyListenersException;

/**
 * Stand-in for javax.comm's serial port: a plain socket (an interrupt does not close it), or no
 * socket at all when nothing listened at open.
 */
public class SerialPort {

	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	Socket socket;
	/** kept so that the lock lasts as long as the port */
	FileLock lock;
	SerialPortEventListener listener;
	boolean notifyOnData;
	int baudRate, dataBits, stopBits, parity;

	SerialPort(Socket socket, FileLock lock) {
		this.socket = socket;
		this.lock = lock;
	}

	public InputStream getInputStream() throws IOException {
		if (socket == null) return InputStream.nullInputStream();
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		if (socket == null) return OutputStream.nullOutputStream();
		return socket.getOutputStream();
	}

	/**
	 * A daemon thread hands the listener a DATA_AVAILABLE event whenever input is available and
	 * notifyOnDataAvailable(true) is set; the listener reads the bytes itself.
	 */
	public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (this.listener != null) throw new TooManyListenersException();
		this.listener = listener;
		if (socket == null) return;

		Thread events = new Thread(() -> {
			try {
				InputStream in = socket.getInputStream();
				while (true) {
					if (notifyOnData && in.available() > 0)
						listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
					Thread.sleep(5);
				}
			} catch (IOException | InterruptedException e) {
				// the port is gone
			}
		});
		events.setDaemon(true);
		events.start();
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyOnData = enable;
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}
}
