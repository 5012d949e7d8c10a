/*
 * Checks each command of the program language end to end. batch writes f100.cfg and prog.frq, runs
 * "f100 -b", asserts the exit code and returns only the device lines of that run. One model-2
 * DeviceStub process serves the whole class. runs counts finished runs and seen marks where the
 * previous run's lines ended; the Nth "disconnected" line closes the Nth run. Assertions read
 * frequency, duty and pulse lines from the device, and Running, Pause and ERROR text from f100's
 * output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The program language as FGen runs it: each program run by "f100 -b" against one device stand-in. */
public class LanguageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The device is shared by all tests, so its line list keeps growing across them; only batch's
	 * bookkeeping separates one run's lines from the next.
	 */
	static Device device;
	/**
	 * runs is how many "disconnected" lines have been awaited so far.
	 */
	static int runs;
	/**
	 * seen is how many device lines earlier batch calls have already returned.
	 */
	static int seen;

	/**
	 * out and err hold the stdout and stderr of the latest batch call, for the assertions that
	 * follow it.
	 */
	String out, err;

	@BeforeClass
	public static void startDevice() throws Exception {
		device = new Device(2);
	}

	@AfterClass
	public static void stopDevice() {
		device.close();
	}

	/** Runs program, checks the exit code, and returns the lines the device printed for this run. */
	List<String> batch(String program, int exit) throws Exception {
		File dir = folder.getRoot();
		Files.writeString(new File(dir, "f100.cfg").toPath(), "port=COM1\n");
		Files.writeString(new File(dir, "prog.frq").toPath(), program);
		String[] result = Device.run(dir, device, "-b", "prog.frq");
		out = result[1];
		err = result[2];
		// err is the failure message, so an unexpected exit code shows what f100 reported.
		assertEquals(err, "" + exit, result[0]);
		// A run that fails its check still connects and disconnects, so every batch waits for one
		// more "disconnected" line. For example, the second run waits for the second one.
		List<String> lines = device.await("disconnected", ++runs);
		List<String> run = lines.subList(seen, lines.size());
		seen = lines.size();
		return run;
	}

	/**
	 * The values are boxed so the result equals Device.frequencies' List<Long>; Arrays.asList on a
	 * long[] would yield one List<long[]>.
	 */
	static List<Long> hz(long... values) {
		Long[] boxed = new Long[values.length];
		for (int i = 0; i < values.length; i++) boxed[i] = values[i];
		return Arrays.asList(boxed);
	}

	@Test
	public void severalFrequenciesOnALine() throws Exception {
		// Commas and spaces both separate frequencies; the leading 0 is the setting made before
		// the program starts.
		List<String> lines = batch("dwell 0.001\n1000, 2000 3000\n", 0);
		assertEquals(hz(0, 1000, 2000, 3000), Device.frequencies(lines));
	}

	@Test
	public void dwellInSecondsAndCdwellInCycles() throws Exception {
		// only a frequency held for 500 ms or more is printed: 1 s, 1 ms, then 100 cycles of 200 Hz
		long start = System.currentTimeMillis();
		batch("dwell 1\n1000\ndwell 0.001\n2000\ncdwell 100\n200\n", 0);
		// 1 s of dwell plus 100 cycles at 200 Hz, which is 0.5 s, gives at least 1.5 s in all.
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertTrue(out, out.contains("Running 1000.0") && out.contains("Running 200.0") && !out.contains("Running 2000.0"));
	}

	@Test
	public void dutyAndVoltageControlledDuty() throws Exception {
		// duty 25 is 7.75/31; vduty gives 50% at 1500 Hz, 15.5/31
		List<String> lines = batch("dwell 0.001\nduty 25\n1000\nvduty 1000 10 2000 90\n1500\n", 0);
		// 1/31 is set before the program. 7.75 and 15.5 round up, to 8 and 16.
		assertEquals(Arrays.asList("1/31", "8/31", "16/31"), Device.values(lines, "duty "));
	}

	@Test
	public void pulseAndVoltageControlledGate() throws Exception {
		// vgate 2 0 25 sets the pulse to twice the output frequency
		List<String> lines = batch("dwell 0.001\npulse 1000 50\n1000\nvgate 2 0 25\n3000\n", 0);
		// Each list starts with the setting made before the program and ends with the zero setting
		// made when the run ends. 50% is 128/255 and 25% is 64/255.
		assertEquals(Arrays.asList("0 = 0.000 Hz", "20972 = 1000.023 Hz", "125829 = 5999.994 Hz", "0 = 0.000 Hz"),
			Device.values(lines, "pulse frequency "));
		assertEquals(Arrays.asList("1/255", "128/255", "64/255", "0/255"), Device.values(lines, "pulse duty "));
	}

	@Test
	public void sweepUpAndDown() throws Exception {
		List<String> lines = batch("dwell 0.001\nsweep 100 300 100\nsweep 300 100 100\n", 0);
		// Each sweep sends both of its ends in steps of 100, so 300 appears twice.
		assertEquals(hz(0, 100, 200, 300, 300, 200, 100), Device.frequencies(lines));
		assertTrue(out, out.contains("Running: sweep 100 300 100"));
	}

	@Test
	public void fuzzAndConvergeAbsoluteAndPercent() throws Exception {
		List<String> lines = batch("dwell 0.001\nfuzz 10 5\n1000\nfuzz 0.5% 5\n2000\n"
			+ "converge 100 50\n1000\nconverge 5% 25\n1000\n", 0);
		// fuzz 10 5 around 1000 gives 5 values from 990 to 1010. 0.5% of 2000 is also 10. converge
		// 100 50 gives ±100, then ±50, then 1000 itself; 5% of 1000 is 50, so converge 5% 25 gives
		// ±50, ±25, 1000.
		assertEquals(hz(0, 990, 995, 1000, 1005, 1010, 1990, 1995, 2000, 2005, 2010,
			900, 1100, 950, 1050, 1000, 950, 1050, 975, 1025, 1000), Device.frequencies(lines));
	}

	@Test
	public void pauseHoldsThePulseLowThenRestoresIt() throws Exception {
		long start = System.currentTimeMillis();
		// The pause must hold for at least 0.6 s before 1000 Hz runs.
		List<String> lines = batch("dwell 0.001\npulse 1000 50\npause 0.6\n1000\n", 0);
		assertTrue(System.currentTimeMillis() - start >= 600);
		assertTrue(out, out.contains("Pause..."));
		// The duties are: the initial 1/255, 50% from pulse, 0 during the pause, 50% restored,
		// then 0 at the end.
		assertEquals(Arrays.asList("1/255", "128/255", "0/255", "128/255", "0/255"), Device.values(lines, "pulse duty "));
	}

	@Test
	public void gotoJumpsToItsLabelAndAnUnknownLabelFails() throws Exception {
		// The goto skips 1000, so only 2000 follows the initial 0.
		List<String> lines = batch("dwell 0.001\ngoto end\n1000\nlabel end\n2000\n", 0);
		assertEquals(hz(0, 2000), Device.frequencies(lines));

		// The unknown label is found by the check before any run, so the exit code is 1.
		batch("dwell 0.001\n1000\ngoto nowhere\n", 1);
		assertTrue(err, err.contains("ERROR: label does not exist near line 3"));
	}

	@Test
	public void printThenExitEndsTheRun() throws Exception {
		// exit ends the run before 1000, leaving only the initial 0.
		List<String> lines = batch("dwell 0.001\nprint hello there\nexit\n1000\n", 0);
		assertTrue(out, out.contains("hello there"));
		assertEquals(hz(0), Device.frequencies(lines));
	}

	@Test
	public void commentsAndUpperCaseKeepTheLineNumbers() throws Exception {
		// A whole-line comment, trailing comments, a non-ASCII letter and upper-case keywords all
		// read as the lower-case program.
		List<String> lines = batch("# a comment, café\nDWELL 0.001 # dwell\n1000 # one\n", 0);
		assertEquals(hz(0, 1000), Device.frequencies(lines));

		batch("# a comment\n#\nDWELL 0.001\nDUTY 150\n", 1);
		assertTrue(err, err.contains("ERROR: value out of range in duty command near line 4"));
	}

	@Test
	public void rangeErrorsStopTheRunBeforeTheDeviceIsSet() throws Exception {
		String[][] cases = {
			{ "1562501\n", "Frequency out of range. Maximum is 1562500.0 near line 1" },
			{ "-5\n", "negative frequency near line 1" },
			{ "dwell 0\n", "value out of range in dwell command. near line 1" },
			{ "pulse 50001 50\n", "value out of range in pulse command near line 1" },
			{ "fuzz 10 30\n", "value out of range in fuzz command near line 1" },
			{ "fuzz 10 0\n1000\n", "value out of range in fuzz command near line 1" },
			{ "converge 10 0\n1000\n", "value out of range in converge command near line 1" },
			{ "sweep 100 300 0\n", "value out of range in sweep command near line 1" },
			{ "vduty 5 10 5 20\n", "x1=x2 in vduty command near line 1" },
		};
		for (String[] c : cases) {
			List<String> lines = batch(c[0], 1);
			assertTrue(err, err.contains("ERROR: " + c[1]));
			assertEquals(hz(), Device.frequencies(lines));
		}
	}

	@Test
	public void model4TakesAFourByteWordAndAHigherMaximum() throws Exception {
		// A separate model-4 device, so the shared device's runs and seen counts are untouched.
		try (Device model4 = new Device(4)) {
			File dir = folder.getRoot();
			Files.writeString(new File(dir, "f100.cfg").toPath(), "port=COM1\n");
			Files.writeString(new File(dir, "prog.frq").toPath(), "dwell 0.001\n1000 2000000\n");
			assertEquals("0", Device.run(dir, model4, "-b", "prog.frq")[0]);
			List<String> lines = model4.await("disconnected", 1);
			// Model 4 accepts 2000000 Hz, above the 1562500 maximum reported for the shared
			// model-2 device.
			assertEquals(Arrays.asList("0 = 0.000 Hz", "85899 = 999.996 Hz", "171798692 = 2000000.002 Hz"),
				Device.values(lines, "frequency "));
		}
	}
}
