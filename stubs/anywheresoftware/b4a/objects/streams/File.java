// Small replacement of the B4J runtime's File, with the stream wrappers that main.java uses.
package anywheresoftware.b4a.objects.streams;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolves paths with java.io.File and opens plain file streams; GetFileParent gives "" for a path
 * without a parent.
 */
public class File {
	/** The folder the program runs in. */
	public String getDirApp() {
		return System.getProperty("user.dir");
	}

	public String GetFileParent(String path) {
		String parent = new java.io.File(path).getParent();
		return parent == null ? "" : parent;
	}

	public String GetName(String path) {
		return new java.io.File(path).getName();
	}

	public InputStreamWrapper OpenInput(String dir, String name) throws IOException {
		return new InputStreamWrapper(new FileInputStream(new java.io.File(dir, name)));
	}

	public OutputStreamWrapper OpenOutput(String dir, String name, boolean append) throws IOException {
		OutputStreamWrapper out = new OutputStreamWrapper();
		out.stream = new FileOutputStream(new java.io.File(dir, name), append);
		return out;
	}

	public static class InputStreamWrapper {
		private final InputStream stream;

		InputStreamWrapper(InputStream stream) {
			this.stream = stream;
		}

		public InputStream getObject() {
			return stream;
		}
	}

	public static class OutputStreamWrapper {
		private OutputStream stream;

		public void WriteBytes(byte[] data, int start, int length) throws IOException {
			stream.write(data, start, length);
		}

		public void Close() throws IOException {
			stream.close();
		}
	}
}
