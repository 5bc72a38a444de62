// Small replacement of the B4J runtime's Common keywords, with only the members that main.java calls.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class Common {
	public static final boolean True = true;
	public static final boolean False = false;
	public static final Object Null = null;
	public static final File File = new File();
	/** Layout1 is laid out in pixels, so nothing here scales by the screen's density. */
	public static void setDensity(double dpi) {
	}

	public static void Log(String message) {
		System.out.println(message);
	}

	public static void LogDebug(String message) {
		System.out.println(message);
	}

	public static void LogError(String message) {
		System.err.println(message);
	}

	public static B4AException LastException(BA ba) {
		return new B4AException(ba.getLastException());
	}

	public static List ArrayToList(Object[] items) {
		return new List(new ArrayList<>(Arrays.asList(items)));
	}

	/** Registers the resumable sub to be resumed when the sender raises the event. */
	public static void WaitFor(String event, BA ba, BA.ResumableSub sub, Object sender) {
		ba.waitFor(event, sub, sender);
	}

	public static class Bit {
		public static int And(int a, int b) {
			return a & b;
		}

		public static int Xor(int a, int b) {
			return a ^ b;
		}

		public static int ShiftRight(int n, int shift) {
			return n >> shift;
		}

		public static String ToHexString(int n) {
			return Integer.toHexString(n);
		}

		public static byte[] InputStreamToBytes(InputStream in) throws IOException {
			try (in) {
				return in.readAllBytes();
			}
		}
	}
}
