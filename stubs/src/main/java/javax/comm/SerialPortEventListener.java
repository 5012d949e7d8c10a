package javax.comm;

import java.util.EventListener;

/** Stand-in for javax.comm's serial port listener. */
public interface SerialPortEventListener extends EventListener {

	void serialEvent(SerialPortEvent event);
}
