/*
 * Holds the port that raised an event and the event's type.
 */
package javax.comm;

import java.util.EventObject;

/** Stand-in for javax.comm's serial port event. */
public class SerialPortEvent extends EventObject {

	public static final int DATA_AVAILABLE = 1;

	int eventType;

	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
