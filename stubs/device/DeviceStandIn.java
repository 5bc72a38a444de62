// Stands in for the memory device, which these machines lack; it is not the device. It makes a serial port
// with Debian's socat (a pty pair, one end linked to a /dev/ttyS name that the program lists), keeps
// 1024 records of 7 bytes loaded from a .rt1 file (0xFF where there is none) and answers the version,
// read and write requests on the other end, writing programmed records back to the file.
// Start, as root: java stubs/device/DeviceStandIn.java memory.rt1 [/dev/ttyS90]
package device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class DeviceStandIn {
	private static final int LONGEST_REQUEST = 16;
	private final Path file;
	private final byte[] memory = new byte[1024 * 7];

	public DeviceStandIn(Path file) throws IOException {
		this.file = file;
		Arrays.fill(memory, (byte) 0xFF);
		if (Files.exists(file)) {
			byte[] data = Files.readAllBytes(file);
			System.arraycopy(data, 0, memory, 0, Math.min(data.length, memory.length));
		}
	}

	public static void main(String[] args) throws Exception {
		String port = args.length > 1 ? args[1] : "/dev/ttyS90";
		new DeviceStandIn(Path.of(args[0])).serve(pty(port));
	}

	/** Starts a socat pty pair, one end linked at port; returns the path of the device's own end. */
	public static String pty(String port) throws IOException, InterruptedException {
		String end = Path.of(System.getProperty("java.io.tmpdir"), Path.of(port).getFileName() + ".device").toString();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + end)
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while (!(Files.exists(Path.of(port)) && Files.exists(Path.of(end)))) {
			if (!socat.isAlive()) throw new IOException("socat could not make " + port);
			Thread.sleep(20);
		}
		return end;
	}

	/** Answers the requests that arrive on the device's end until it closes. */
	public void serve(String end) throws IOException {
		try (InputStream in = new FileInputStream(end); OutputStream out = new FileOutputStream(end)) {
			byte[] pending = new byte[4096];
			int count = 0;
			for (int n; (n = in.read(pending, count, pending.length - count)) > 0;) {
				count += n;
				while (count > 0) {
					int used = answer(pending, count, out);
					if (used == 0 && count < LONGEST_REQUEST && startsLikeRequest(pending, count)) break;
					used = Math.max(used, 1);
					System.arraycopy(pending, used, pending, 0, count - used);
					count -= used;
				}
			}
		}
	}

	private static boolean startsLikeRequest(byte[] b, int count) {
		int[] header = {0xCD, 0xEF, 0x34};
		for (int i = 0; i < Math.min(count, header.length); i++)
			if ((b[i] & 0xFF) != header[i]) return false;
		return true;
	}

	/** Answers the complete request at the start of b and returns its length, or 0 when there is none. */
	private int answer(byte[] b, int count, OutputStream out) throws IOException {
		if (!startsLikeRequest(b, count) || count < 8) return 0;
		if (count >= 9 && b[3] == 1 && b[4] == 2 && b[5] == 3 && b[6] == 4 && hasChecksumAt(b, 7)) {
			out.write(frame(0xCD, 0xEF, 0x34, 1, 0, 3, 4));
			return 9;
		}
		if (count >= LONGEST_REQUEST && b[13] == 2 && hasChecksumAt(b, 14) && record(b[11], b[12]) < 1024) {
			System.arraycopy(b, 3, memory, record(b[11], b[12]) * 7, 7);
			Files.write(file, memory);
			out.write(0x0D);
			return LONGEST_REQUEST;
		}
		if (b[5] == 1 && hasChecksumAt(b, 6) && record(b[3], b[4]) < 1024) {
			out.write(reply(record(b[3], b[4])));
			return 8;
		}
		return 0;
	}

	/** The answer to a read request for record nr: its 7 bytes and its number, checksum and CR. */
	public byte[] reply(int nr) {
		int[] values = {0xCD, 0xEF, 0x34, 1, 0, 0, 0, 0, 0, 0, 0, nr >> 8, nr & 0xFF};
		for (int i = 0; i < 7; i++) values[4 + i] = memory[nr * 7 + i] & 0xFF;
		return frame(values);
	}

	private static int record(byte high, byte low) {
		return (high & 0xFF) << 8 | (low & 0xFF);
	}

	/** True when a checksum stands at offset sum and a CR after it. */
	private static boolean hasChecksumAt(byte[] b, int sum) {
		int total = 0;
		for (int i = 0; i < sum; i++) total += b[i] & 0xFF;
		return (b[sum] & 0xFF) == (-total & 0xFF) && b[sum + 1] == 0x0D;
	}

	/** The values, their checksum (the sum's two's complement, low byte) and a CR. */
	private static byte[] frame(int... values) {
		byte[] f = new byte[values.length + 2];
		int total = 0;
		for (int i = 0; i < values.length; i++) {
			f[i] = (byte) values[i];
			total += values[i];
		}
		f[values.length] = (byte) -total;
		f[values.length + 1] = 0x0D;
		return f;
	}
}
