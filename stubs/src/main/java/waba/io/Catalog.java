package waba.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for waba.io, which no registry serves: a catalog is a Palm OS database (PDB) file. The
 * name "path/db.CRTR.TYPE" stands for the file path/db.pdb, whose header holds the name db, the
 * creator CRTR and the type TYPE.
 */
public class Catalog {

	public static final int READ_ONLY = 1;
	public static final int CREATE = 4;

	/** 1904-01-01, the Palm OS epoch, in seconds before 1970-01-01 */
	private static final long PALM_EPOCH = 2082844800L;
	private static final int HEADER_SIZE = 78;
	private static final int ENTRY_SIZE = 8;

	File file;
	String dbName, creator, type;
	List<byte[]> records = new ArrayList<>();
	FileOutputStream out;
	boolean open;
	int recordPos = -1;
	int readPos;

	public Catalog(String name, int mode) {
		int typeDot = name.lastIndexOf('.');
		int creatorDot = name.lastIndexOf('.', typeDot - 1);
		type = name.substring(typeDot + 1);
		creator = name.substring(creatorDot + 1, typeDot);
		file = new File(name.substring(0, creatorDot) + ".pdb");
		dbName = new File(name.substring(0, creatorDot)).getName();

		try {
			if (mode == CREATE) out = new FileOutputStream(file);
			else read(Files.readAllBytes(file.toPath()));
			open = true;
		} catch (IOException | RuntimeException e) {
			// missing, unwritable or no PDB
		}
	}

	/** Reads the record list and the records; a file too short for its offsets fails. */
	private void read(byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		int count = buf.getShort(HEADER_SIZE - 2) & 0xffff;
		for (int i = 0; i < count; i++) {
			int start = buf.getInt(HEADER_SIZE + i * ENTRY_SIZE);
			int end = (i + 1 < count) ? buf.getInt(HEADER_SIZE + (i + 1) * ENTRY_SIZE) : data.length;
			if (end > data.length) throw new IndexOutOfBoundsException();
			records.add(Arrays.copyOfRange(data, start, end));
		}
	}

	public boolean isOpen() {
		return open;
	}

	public int getRecordCount() {
		return records.size();
	}

	/** Makes reads start at the first byte of record i. */
	public boolean setRecordPos(int i) {
		if (i < 0 || i >= records.size()) return false;
		recordPos = i;
		readPos = 0;
		return true;
	}

	int readBytes(byte[] buf, int start, int count) {
		if (recordPos < 0) return -1;
		byte[] record = records.get(recordPos);
		count = Math.min(count, record.length - readPos);
		System.arraycopy(record, readPos, buf, start, count);
		readPos += count;
		return count;
	}

	/** A created catalog is written here: header, record list, 2 pad bytes, records. */
	public boolean close() {
		open = false;
		if (out == null) return true;
		try (DataOutputStream pdb = new DataOutputStream(new BufferedOutputStream(out))) {
			int now = (int) (System.currentTimeMillis() / 1000 + PALM_EPOCH);
			pdb.write(Arrays.copyOf(dbName.getBytes(StandardCharsets.ISO_8859_1), 32));
			pdb.writeShort(0);              // attributes
			pdb.writeShort(0);              // version
			pdb.writeInt(now);              // creation date
			pdb.writeInt(now);              // modification date
			pdb.writeInt(0);                // last backup date
			pdb.writeInt(0);                // modification number
			pdb.writeInt(0);                // appInfo offset
			pdb.writeInt(0);                // sortInfo offset
			pdb.write(Arrays.copyOf(type.getBytes(StandardCharsets.ISO_8859_1), 4));
			pdb.write(Arrays.copyOf(creator.getBytes(StandardCharsets.ISO_8859_1), 4));
			pdb.writeInt(records.size() + 1); // unique ID seed
			pdb.writeInt(0);                // next record list
			pdb.writeShort(records.size());

			int offset = HEADER_SIZE + records.size() * ENTRY_SIZE + 2;
			for (int i = 0; i < records.size(); i++) {
				pdb.writeInt(offset);
				pdb.writeInt(i + 1);        // attribute byte 0, then the 3-byte unique ID
				offset += records.get(i).length;
			}
			pdb.writeShort(0);
			for (byte[] record : records) pdb.write(record);
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
