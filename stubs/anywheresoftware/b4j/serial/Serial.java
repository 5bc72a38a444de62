// Small replacement of the B4J runtime's Serial, over jSerialComm.
package anywheresoftware.b4j.serial;

import anywheresoftware.b4a.objects.collections.List;
import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a jSerialComm port by name with semi-blocking reads and no timeout; Close also accepts a
 * port that was never opened.
 */
public class Serial {
	private SerialPort port;

	public void Initialize(String eventName) {
	}

	/** The system paths of the machine's serial ports. */
	public List ListPorts() {
		List ports = new List();
		for (SerialPort p : SerialPort.getCommPorts()) ports.Add(p.getSystemPortPath());
		return ports;
	}

	public void Open(String name) throws IOException {
		SerialPort p = SerialPort.getCommPort(name);
		if (!p.openPort()) throw new IOException("Port " + name + " can't be opened");
		p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
		port = p;
	}

	public void SetParams(int baudRate, int dataBits, int stopBits, int parity) {
		port.setComPortParameters(baudRate, dataBits, stopBits, parity);
	}

	/** Reads block until data arrive. */
	public InputStream GetInputStream() {
		return port.getInputStream();
	}

	public OutputStream GetOutputStream() {
		return port.getOutputStream();
	}

	public void Close() {
		if (port != null) port.closePort();
		port = null;
	}
}
