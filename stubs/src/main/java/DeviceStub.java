import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stands in for the device, the function generator that f100 drives, which is not rebuilt here.
 * It listens on localhost on the TCP port given as the first argument (0: a free port, printed),
 * answers reset and ID requests as the device model given as the second argument (default 2),
 * and prints one line for each command it decodes. A new connection is served once the last one
 * closes.
 *
 * Usage: java DeviceStub PORT [MODEL]
 */
public class DeviceStub {

	static final double XTAL = 50000000;
	static final double PULSE_XTAL = 800000;

	public static void main(String[] args) throws IOException {
		int model = (args.length > 1) ? Integer.parseInt(args[1]) : 2;
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
		System.out.println("listening on port " + server.getLocalPort());
		while (true) {
			try (Socket socket = server.accept()) {
				System.out.println("connected");
				serve(socket.getInputStream(), socket.getOutputStream(), model);
			} catch (IOException e) {
				// the connection broke off
			}
			System.out.println("disconnected");
		}
	}

	static void serve(InputStream in, OutputStream out, int model) throws IOException {
		int b;
		while ((b = in.read()) >= 0) {
			if (b == 0) {
				// filler before a reset
			} else if (b == 't') {
				System.out.println("reset");
			} else if (b == 'x') {
				// bytes 6, 8 and 10: model, type and variant 1, the 50 MHz crystal
				System.out.println("ID request");
				out.write(("DEVICE" + model + ".1.1").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			} else if (b == 'N') {
				long word = readWord(in, (model == 4) ? 4 : 3);
				printWord("frequency", word, word * XTAL / ((model == 4) ? 0x100000000L : 0x20000000));
			} else if (b == 'C') {
				System.out.println("duty " + in.read() + "/31");
			} else if (b == 'c') {
				System.out.println("pulse duty " + in.read() + "/255");
			} else if (b == 'n') {
				long word = readWord(in, 3);
				printWord("pulse frequency", word, word * PULSE_XTAL / 0x1000000);
			} else {
				System.out.println("unknown " + b);
			}
		}
	}

	static long readWord(InputStream in, int bytes) throws IOException {
		long word = 0;
		for (int i = 0; i < bytes; i++) {
			int b = in.read();
			if (b < 0) throw new EOFException();
			word = word << 8 | b;
		}
		return word;
	}

	static void printWord(String what, long word, double hz) {
		System.out.println(String.format(Locale.ROOT, "%s %d = %.3f Hz", what, word, hz));
	}
}
