/*
 * Runs frq2pdb.main on a temporary file and checks the .pdb bytes at fixed offsets of the Palm
 * database header. It reads the records back through FileIO.readCatFile and also checks the empty
 * results and FileIO.isValidCatName.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** frq2pdb and the Palm OS database files FileIO writes and reads. */
public class Frq2pdbTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void linesBecomeRecordsThatReadCatFileReadsBack() throws Exception {
		File in = folder.newFile("prog.frq");
		// CRLF, a blank line and a comment line each make a record: five lines, five records.
		Files.writeString(in.toPath(), "dwell 1\r\n1000\n\n# pause\npause 2\n");
		String out = new File(folder.getRoot(), "prog").getPath();

		frq2pdb.main(new String[] { in.getPath(), out });

		ByteBuffer pdb = ByteBuffer.wrap(Files.readAllBytes(new File(out + ".pdb").toPath()));
		assertEquals("prog", new String(pdb.array(), 0, 4, StandardCharsets.ISO_8859_1));
		// The 4-character name is followed by a zero byte.
		assertEquals(0, pdb.get(4));
		// Offset 60 holds the 4-byte type and the 4-byte creator.
		assertEquals("F100F100", new String(pdb.array(), 60, 8, StandardCharsets.ISO_8859_1));
		// The record count, a big-endian short at 76, is the last field of the 78-byte header.
		assertEquals(5, pdb.getShort(76));
		// Records are joined with \n, CRLF comes back as \n, and no final newline is added.
		assertEquals("dwell 1\n1000\n\n# pause\npause 2", new FileIO().readCatFile(out));
	}

	@Test
	public void fewerThanTwoArgumentsWriteNothing() throws Exception {
		File in = folder.newFile("prog.frq");
		frq2pdb.main(new String[] { in.getPath() });
		// Only the input file remains, so no .pdb was written.
		assertEquals(1, folder.getRoot().list().length);
	}

	@Test
	public void readCatFileGivesNothingForAMissingOrForeignFile() throws Exception {
		String name = new File(folder.getRoot(), "prog").getPath();
		// A missing file and one that is not a database both read as "".
		assertEquals("", new FileIO().readCatFile(name));
		Files.writeString(new File(name + ".pdb").toPath(), "not a database");
		assertEquals("", new FileIO().readCatFile(name));
	}

	@Test
	public void catalogNameMustEndInPdbWithNoOtherDot() {
		assertEquals("prog", FileIO.isValidCatName("prog.pdb"));
		assertNull(FileIO.isValidCatName("prog.frq"));
		assertNull(FileIO.isValidCatName(".pdb"));
		assertNull(FileIO.isValidCatName("my.prog.pdb"));
	}
}
