package Serialio;

/** Stand-in for Serialio, which no registry serves: the settings of a port, kept as given. */
public class SerialConfig {

	String port;
	int bitRate, dataBits, stopBits, parity, handshake;

	public SerialConfig(String port) {
		this.port = port;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}
}
