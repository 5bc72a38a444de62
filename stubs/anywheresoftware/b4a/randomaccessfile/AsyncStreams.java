// Small replacement of the B4J runtime's AsyncStreams: a reader thread raises <prefix>_newdata with the
// bytes of each read, <prefix>_error or <prefix>_terminated, all on the JavaFX thread.
package anywheresoftware.b4a.randomaccessfile;

import anywheresoftware.b4a.BA;
import javafx.application.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AsyncStreams {
	private BA ba;
	private String prefix;
	private InputStream in;
	private OutputStream out;

	public void Initialize(BA ba, InputStream in, OutputStream out, String prefix) {
		this.ba = ba;
		this.prefix = prefix;
		this.in = in;
		this.out = out;
		Thread reader = new Thread(() -> read(in), "AsyncStreams " + prefix);
		reader.setDaemon(true);
		reader.start();
	}

	private void read(InputStream stream) {
		byte[] buffer = new byte[1024];
		try {
			for (int n; (n = stream.read(buffer)) >= 0;)
				if (n > 0) raise(stream, "_newdata", null, Arrays.copyOf(buffer, n));
			raise(stream, "_terminated", null);
		} catch (IOException e) {
			raise(stream, "_error", e);
		}
	}

	/** Raises the event (after setting the last exception, if any) unless the streams were closed or replaced. */
	private void raise(InputStream stream, String event, IOException error, Object... params) {
		Platform.runLater(() -> {
			if (in != stream) return;
			if (error != null) ba.setLastException(error);
			ba.raiseEvent(this, prefix + event, params);
		});
	}

	public boolean IsInitialized() {
		return in != null;
	}

	public void Write(byte[] data) {
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			raise(in, "_error", e);
		}
	}

	public void Close() {
		try {
			if (in != null) in.close();
			if (out != null) out.close();
		} catch (IOException ignored) {
			// the port is closed anyway
		}
		in = null;
		out = null;
	}
}
