package Serialio;

import java.io.IOException;

/** Stand-in for Serialio's serial port. */
public interface SerialPort {

	void setDTR(boolean on) throws IOException;

	void putString(String str) throws IOException;
}
