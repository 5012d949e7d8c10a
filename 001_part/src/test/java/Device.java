import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the device stand-in in a process of its own, on a free port, with every line it
 * prints collected; and f100 started as the user starts it, with COM1 mapped to the device.
 */
class Device implements AutoCloseable {

	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	static final String CLASSPATH = System.getProperty("java.class.path");

	final Process process;
	final int port;
	final List<String> lines = new ArrayList<>();

	Device(int model) throws IOException {
		process = new ProcessBuilder(JAVA, "-cp", CLASSPATH, "DeviceStub", "0", "" + model).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		port = Integer.parseInt(out.readLine().replaceAll("\\D", ""));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) {
					synchronized (lines) {
						lines.add(line);
						lines.notifyAll();
					}
				}
			} catch (IOException e) {
				// the device ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Waits up to 20 s for the count-th line that starts with prefix; returns the lines up to it. */
	List<String> await(String prefix, int count) throws InterruptedException {
		return await(0, prefix, count);
	}

	/** The same, counting from line from on; returns the lines from there up to it. */
	List<String> await(int from, String prefix, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		synchronized (lines) {
			while (System.currentTimeMillis() < end) {
				int seen = 0;
				for (int i = from; i < lines.size(); i++)
					if (lines.get(i).startsWith(prefix) && ++seen == count) return new ArrayList<>(lines.subList(from, i + 1));
				lines.wait(100);
			}
		}
		throw new AssertionError("device never printed " + prefix + ": " + lines);
	}

	/** What the device printed so far. */
	List<String> lines() {
		synchronized (lines) {
			return new ArrayList<>(lines);
		}
	}

	/** The lines that start with prefix, the prefix dropped. */
	static List<String> values(List<String> lines, String prefix) {
		List<String> values = new ArrayList<>();
		for (String line : lines)
			if (line.startsWith(prefix)) values.add(line.substring(prefix.length()));
		return values;
	}

	/** The output frequencies the device was set to, in whole Hz. */
	static List<Long> frequencies(List<String> lines) {
		List<Long> hz = new ArrayList<>();
		for (String value : values(lines, "frequency "))
			hz.add(Math.round(Double.parseDouble(value.replaceAll(".*= | Hz", ""))));
		return hz;
	}

	public void close() {
		process.destroy();
	}

	/** Starts f100 in dir with args; device null leaves COM1 unmapped. */
	static Process start(File dir, Device device, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", CLASSPATH));
		if (device != null) command.add("-Dcomm.COM1=localhost:" + device.port);
		command.add("f100");
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir)
			.redirectOutput(new File(dir, "out.txt")).redirectError(new File(dir, "err.txt")).start();
	}

	/** Runs f100 to its end; returns its exit code, what it printed and what it printed as errors. */
	static String[] run(File dir, Device device, String... args) throws Exception {
		Process f100 = start(dir, device, args);
		if (!f100.waitFor(60, TimeUnit.SECONDS)) {
			f100.destroyForcibly();
			throw new AssertionError("f100 did not end");
		}
		return new String[] { "" + f100.exitValue(),
			Files.readString(new File(dir, "out.txt").toPath()), Files.readString(new File(dir, "err.txt").toPath()) };
	}
}
