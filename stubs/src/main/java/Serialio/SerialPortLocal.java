package Serialio;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Serialio's local serial port. Like the javax.comm stand-in, the system property
 * comm.NAME maps the port NAME to the host:port where the device listens.
 */
public class SerialPortLocal implements SerialPort {

	SerialConfig config;
	Socket socket;
	boolean dtr;

	public SerialPortLocal(SerialConfig config) throws IOException {
		this.config = config;
		String address = System.getProperty("comm." + config.port);
		if (address == null) throw new IOException("No such port: " + config.port);
		int colon = address.lastIndexOf(':');
		socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}

	public void setDTR(boolean on) {
		dtr = on;
	}

	public void putString(String str) throws IOException {
		socket.getOutputStream().write(str.getBytes(StandardCharsets.ISO_8859_1));
		socket.getOutputStream().flush();
	}
}
