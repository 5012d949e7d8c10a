package waba.io;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for waba.io's record stream: writes go into the record begun by startRecord, reads
 * come from the catalog's current record.
 */
public class ResizeStream {

	Catalog catalog;
	int initialSize;
	int recordIndex;
	ByteArrayOutputStream record;

	public ResizeStream(Catalog catalog, int initialSize) {
		this.catalog = catalog;
		this.initialSize = initialSize;
	}

	/** Begins a new record that endRecord stores at index i. */
	public boolean startRecord(int i) {
		recordIndex = i;
		record = new ByteArrayOutputStream(initialSize);
		return true;
	}

	public boolean endRecord() {
		catalog.records.add(recordIndex, record.toByteArray());
		record = null;
		return true;
	}

	int writeBytes(byte[] buf, int start, int count) {
		record.write(buf, start, count);
		return count;
	}

	int readBytes(byte[] buf, int start, int count) {
		return catalog.readBytes(buf, start, count);
	}
}
