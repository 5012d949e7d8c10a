/*
 * Runs f100 as separate JVM processes in a temporary folder and checks what each run leaves
 * behind: the exit code, stdout, stderr, the config file and the frequency lines the DeviceStub
 * process printed. Each test starts with an f100.cfg naming COM1 and a one-frequency prog.frq.
 * Device.run waits for the process to end and returns {exit code, out.txt, err.txt}. Device.start
 * returns the live process, for tests that must act while it waits. The last two tests call f100's
 * static testSerialPort and simul inside this JVM instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** f100 started from the command line, each run a process of its own, against the device stand-in. */
public class CommandLineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The rule gives each test a fresh root, so setUp's files never carry over from one test to
	 * the next.
	 */
	File dir;

	@Before
	public void setUp() throws Exception {
		dir = folder.getRoot();
		// Device.start maps COM1 to the device's TCP port through -Dcomm.COM1; passing a null
		// device leaves COM1 unmapped.
		write("f100.cfg", "port=COM1\n");
		// Half a second is the shortest hold for which f100 prints the Running line checked below.
		write("prog.frq", "dwell 0.5\n1000\n");
	}

	void write(String name, String text) throws Exception {
		Files.writeString(new File(dir, name).toPath(), text);
	}

	String read(String name) throws Exception {
		return Files.readString(new File(dir, name).toPath());
	}

	@Test
	public void batchRunsTheProgramOnTheDevice() throws Exception {
		try (Device device = new Device(2)) {
			String[] result = Device.run(dir, device, "-b", "prog.frq");
			assertEquals("0", result[0]);
			assertTrue(result[1], result[1].contains("Running 1000.0  (999.961) HZ"));
			// The device is set to 0 Hz before the program, then to 1000. Device.frequencies
			// rounds 999.961 to 1000. Waiting for the first "disconnected" line makes sure all of
			// the run's lines have arrived.
			assertEquals(Arrays.asList(0L, 1000L), Device.frequencies(device.await("disconnected", 1)));
		}
	}

	@Test
	public void batchSyntaxErrorExitsOneBeforeTheDeviceRuns() throws Exception {
		// The third line, foo, fails the check made before anything is sent, so the device gets no
		// frequency at all, not even the initial 0.
		write("prog.frq", "dwell 0.001\n1000\nfoo\n");
		try (Device device = new Device(2)) {
			String[] result = Device.run(dir, device, "-b", "prog.frq");
			assertEquals("1", result[0]);
			assertTrue(result[2], result[2].contains("ERROR: syntax error near line 3"));
			assertEquals(Arrays.asList(), Device.frequencies(device.await("disconnected", 1)));
		}
	}

	@Test
	public void batchWithoutFileShowsUsage() throws Exception {
		// With no file name after -b, no device is needed; the usage text goes to stderr.
		String[] result = Device.run(dir, null, "-b");
		assertTrue(result[2], result[2].contains("Missing program file name"));
	}

	@Test
	public void syncRunsOnlyOnceTheSyncFileExists() throws Exception {
		try (Device device = new Device(2)) {
			Process f100 = Device.start(dir, device, "-s", "sync", "prog.frq");
			// The ID request shows the port is open; the second of sleep then shows f100 holds off
			// while the file "sync" is absent.
			device.await("ID request", 1);
			Thread.sleep(1000);
			assertTrue(f100.isAlive());
			assertEquals(Arrays.asList(), Device.frequencies(device.lines()));

			// An empty file is enough; f100 must then run the program and exit within 30 s.
			write("sync", "");
			assertTrue(f100.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, f100.exitValue());
			assertEquals(Arrays.asList(0L, 1000L), Device.frequencies(device.await("disconnected", 1)));
		}
	}

	@Test
	public void unmappedPortDoesNotExistAndIsDropped() throws Exception {
		// With no device, COM1 has no mapping, so f100 finds no such port and removes the port=
		// entry from f100.cfg.
		String[] result = Device.run(dir, null, "-b", "prog.frq");
		assertTrue(result[2], result[2].contains("Communication port does not exist"));
		assertFalse(read("f100.cfg").contains("port="));
	}

	@Test
	public void portHeldByAnotherProcessIsInUse() throws Exception {
		try (Device device = new Device(2)) {
			// This process waits for a sync file named "never", which no test writes, so it holds
			// COM1 for the whole try block.
			Process holder = Device.start(dir, device, "-s", "never", "prog.frq");
			try {
				device.await("ID request", 1);
				String[] result = Device.run(dir, device, "-b", "prog.frq");
				assertTrue(result[2], result[2].contains("Communication port is in use"));
				assertFalse(read("f100.cfg").contains("port="));
			} finally {
				// Destroying the holder and waiting for it releases the port and its output files
				// before the folder is deleted.
				holder.destroy();
				holder.waitFor();
			}
		}
	}

	@Test
	public void missingPortMustBeDefined() throws Exception {
		write("f100.cfg", "");
		String[] result = Device.run(dir, null, "-b", "prog.frq");
		assertTrue(result[2], result[2].contains("Device port needs to be defined in file f100.cfg"));

		write("f100.cfg", "port=COM1\ncurdir=C:\\users\\\n");
		result = Device.run(dir, null, "-b", "prog.frq");
		assertTrue(result[2], result[2].contains("Error reading properties file"));
	}

	@Test
	public void silentDeviceIsReportedAndTheRunGoesOn() throws Exception {
		// The device's process has ended before f100 starts, so nothing answers on the mapped
		// port; f100 reports this and still exits 0.
		Device device = new Device(2);
		device.close();
		device.process.waitFor();
		String[] result = Device.run(dir, device, "-b", "prog.frq");
		assertEquals("0", result[0]);
		assertTrue(result[2], result[2].contains("Can't find device!"));
	}

	@Test
	public void testSerialPortSendsAnIdRequest() throws Exception {
		try (Device device = new Device(2)) {
			// testSerialPort runs in this JVM, so the mapping is set as a system property here and
			// cleared afterwards, keeping it from leaking into later tests.
			System.setProperty("comm.COM1", "localhost:" + device.port);
			try {
				f100.testSerialPort();
			} finally {
				System.clearProperty("comm.COM1");
			}
			device.await("ID request", 1);
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void simulPrintsTheCyclesWhoseSplitChanged() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		Thread simul = new Thread(f100::simul);
		simul.start();
		try {
			// Polls every 100 ms for at most 10 s and stops once 100 bytes have been printed,
			// enough for the header and the three cycle lines checked below.
			for (int i = 0; i < 100 && printed.size() < 100; i++) Thread.sleep(100);
		} finally {
			// The thread is stopped before System.out is restored, so it prints nothing more into
			// the capture.
			simul.stop();
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("f100 simulation\n1:  -1 -2\n1:  -1 1\n1:  1 -1\n"));
	}
}
