package javax.comm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Stand-in for javax.comm, which no registry serves. A port NAME is reached over TCP, the way a
 * serial-to-network bridge offers it: the system property comm.NAME maps it to host:port, for
 * example -Dcomm.COM1=localhost:7001.
 */
public class CommPortIdentifier {

	String name;
	String address;

	CommPortIdentifier(String name, String address) {
		this.name = name;
		this.address = address;
	}

	/** A name with no comm.NAME mapping does not exist. */
	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		String address = System.getProperty("comm." + name);
		if (address == null) throw new NoSuchPortException("No such port: " + name);
		return new CommPortIdentifier(name, address);
	}

	/**
	 * Holds a lock file for the name in the temp directory while the process runs, so another
	 * process finds the port in use. When nothing listens at the address the port still opens,
	 * like a line with no cable: writes go nowhere and nothing arrives.
	 */
	public SerialPort open(String appName, int timeout) throws PortInUseException {
		FileLock lock;
		try {
			File lockFile = new File(System.getProperty("java.io.tmpdir"), "comm." + name + ".lock");
			lock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
		} catch (IOException | OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) throw new PortInUseException("Port in use: " + name);

		Socket socket = null;
		int colon = address.lastIndexOf(':');
		try {
			socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
		} catch (IOException e) {
			// no cable: the socket stays null
		}
		return new SerialPort(socket, lock);
	}
}
