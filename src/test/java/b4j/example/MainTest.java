/*
 * Runs the JavaFX program once in this JVM against two pseudo-terminal serial ports and checks, in
 * @Order order, what its views, message boxes, files and ports do. DEVICE is answered by
 * DeviceStandIn from a .rt1 memory file; SILENT only counts the bytes written to it and never
 * replies. Tests share state: each starts from the port, buffer, hint and files the previous one
 * left, so running one alone or reordering them changes results. Views are read and changed only
 * through fx on the JavaFX thread, while clicks are posted without waiting so that dialogs and
 * file choosers may block the handler.
 */
package b4j.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fazecast.jSerialComm.SerialPort;
import device.DeviceStandIn;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Drives the real program, launched once, through its views; the device stand-in answers on a pty. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
	/**
	 * Links that DeviceStandIn.pty makes with socat; the program has to list them among its ports,
	 * as startShowsTheLayoutAndEveryPort checks for DEVICE.
	 */
	static final String DEVICE = "/dev/ttyS91";
	static final String SILENT = "/dev/ttyS92";
	/**
	 * Running total of bytes the program has written to SILENT; nothing answers there, so every
	 * resent request adds to it.
	 */
	static final AtomicInteger silentBytes = new AtomicInteger();
	@TempDir
	static Path dir;
	static Path deviceFile;
	/**
	 * The device's own end of DEVICE's pty pair, through which readFillsTheBufferFromTheDevice
	 * injects an extra answer.
	 */
	static String deviceEnd;
	static DeviceStandIn device;

	@BeforeAll
	static void start() throws Exception {
		deviceFile = dir.resolve("device.rt1");
		// pattern(3) holds only values below 200, so a correct read can never be mistaken for
		// blank 0xFF memory.
		Files.write(deviceFile, pattern(3));
		device = new DeviceStandIn(deviceFile);
		deviceEnd = DeviceStandIn.pty(DEVICE);
		daemon(() -> device.serve(deviceEnd));
		String silentEnd = DeviceStandIn.pty(SILENT);
		daemon(() -> {
			// Reading SILENT's far end drains whatever the program sends without ever writing
			// back.
			try (InputStream in = new FileInputStream(silentEnd)) {
				byte[] b = new byte[256];
				for (int n; (n = in.read(b)) > 0;) silentBytes.addAndGet(n);
			}
		});
		// Application.launch blocks until the toolkit exits, so it gets its own daemon thread.
		Thread app = new Thread(() -> Application.launch(main.class));
		app.setDaemon(true);
		app.start();
		// Polls for up to 200 × 100 ms = 20 s until the hint label exists; before the toolkit is
		// up, Platform.runLater inside fx throws IllegalStateException, which means "not yet".
		for (int i = 0; i < 200; i++) {
			try {
				if (fx(() -> node("wskazowka") != null)) return;
			} catch (IllegalStateException notYetStarted) {
				// the toolkit is still starting
			}
			Thread.sleep(100);
		}
		fail("the window did not open");
	}

	@Test
	@Order(1)
	void startShowsTheLayoutAndEveryPort() throws Exception {
		// The combo box must hold the prompt first, then every port path in getCommPorts order.
		List<Object> expected = new ArrayList<>(List.of("Choose the COM port"));
		for (SerialPort p : SerialPort.getCommPorts()) expected.add(p.getSystemPortPath());
		assertTrue(expected.contains(DEVICE));
		assertEquals(expected, fx(() -> new ArrayList<>(combo().getItems())));
		assertFalse(fx(() -> node("read_rts").isVisible() || node("write_rts").isVisible()));
		assertEquals("Choose the COM port", fx(MainTest::hint));
	}

	@Test
	@Order(2)
	void choosingAPortShowsReadAndWrite() throws Exception {
		// Clearing first makes selecting index 0, the prompt, a real change of the selected index,
		// so the selection handler runs; the prompt must keep read and write hidden and the hint
		// unchanged.
		fx(() -> {
			combo().getSelectionModel().clearSelection();
			combo().getSelectionModel().select(0);
			return null;
		});
		assertFalse(fx(() -> node("read_rts").isVisible()));
		assertEquals("Choose the COM port", fx(MainTest::hint));
		choose(DEVICE);
		assertTrue(fx(() -> node("read_rts").isVisible() && node("write_rts").isVisible()));
		// Once a real port is chosen the prompt item is gone from the list.
		assertFalse(fx(() -> combo().getItems().contains("Choose the COM port")));
		assertEquals("Port " + DEVICE + " selected", fx(MainTest::hint));
	}

	@Test
	@Order(3)
	void readFillsTheBufferFromTheDevice() throws Exception {
		click("read_rts");
		// Waits until the read is past record 50, then writes a second answer for record 50 into
		// the port; the buffer must still equal the file byte for byte, so that late reply may not
		// shift or overwrite any record.
		await(() -> main._co_robie == 1 && main._miejsce_odczytu > 50);
		try (OutputStream late = new FileOutputStream(deviceEnd)) {
			late.write(device.reply(50));
		}
		await(() -> hint().equals("The memory has been read"));
		assertArrayEquals(Files.readAllBytes(deviceFile), fx(MainTest::buffer));
		// After the read the progress bar is hidden, read is enabled again and the port has been
		// released.
		assertFalse(fx(() -> node("postep").isVisible() || node("read_rts").isDisabled()));
		assertPortClosed(DEVICE);
	}

	@Test
	@Order(4)
	void writeProgramsTheDeviceAndAsksFirstWhenTheBufferIsBlank() throws Exception {
		byte[] data = pattern(11);
		fx(() -> setBuffer(data));
		click("write_rts");
		await(() -> hint().equals("The memory has been programmed"));
		assertArrayEquals(data, Files.readAllBytes(deviceFile));

		// _skasuj_bufor_pamieci leaves the buffer blank, so writing it now asks before erasing;
		// after "Yes" the device file is expected to be 7168 bytes of 0xFF.
		fx(main::_skasuj_bufor_pamieci);
		click("write_rts");
		answer("Memory will be erased, are you sure?", "Cancel");
		// Cancel must not open the port or touch the file.
		assertFalse(fx(main._astream::IsInitialized));
		assertArrayEquals(data, Files.readAllBytes(deviceFile));

		click("write_rts");
		answer("Memory will be erased, are you sure?", "Yes, clear memory");
		byte[] blank = new byte[7168];
		Arrays.fill(blank, (byte) 0xFF);
		await(() -> main._co_robie == 0 && Arrays.equals(blank, Files.readAllBytes(deviceFile)));
	}

	@Test
	@Order(5)
	void openLoadsAFileAndACancelledChooserDoesNothing() throws Exception {
		Path file = dir.resolve("opened.rt1");
		Files.write(file, pattern(5));
		chooseFile("open_file", "Select file to open", file.toString());
		await(() -> hint().equals("Wczytano plik opened.rt1"));
		assertArrayEquals(pattern(5), fx(MainTest::buffer));

		// An Escape-cancelled chooser must leave hint and buffer as they were; the last exception
		// is still null because no handler has failed in any earlier test.
		chooseFile("open_file", "Select file to open", null);
		assertEquals("Wczytano plik opened.rt1", fx(MainTest::hint));
		assertNull(main.ba.getLastException());
	}

	@Test
	@Order(6)
	void saveWritesTheBufferAndACancelledChooserDoesNothing() throws Exception {
		fx(() -> setBuffer(pattern(13)));
		Path file = dir.resolve("saved.rt1");
		chooseFile("save_file", "Select file to save", file.toString());
		await(() -> hint().equals("Zapisano plik saved.rt1"));
		assertArrayEquals(pattern(13), Files.readAllBytes(file));

		// Deleting the file makes any save after the cancelled chooser visible.
		Files.delete(file);
		chooseFile("save_file", "Select file to save", null);
		assertFalse(Files.exists(file));
		assertNull(main.ba.getLastException());
	}

	@Test
	@Order(7)
	void anErrorInAnEventSubIsLoggedAndTheProgramGoesOn() throws Exception {
		// System.err is swapped to catch the printed trace and restored in finally, even when the
		// wait times out.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// A new file cannot be created under /proc, so the save handler fails with
			// FileNotFoundException; the trace in the log shows it was printed.
			chooseFile("save_file", "Select file to save", "/proc/saved.rt1");
			await(() -> main.ba.getLastException() != null);
		} finally {
			System.setErr(err);
		}
		assertTrue(main.ba.getLastException() instanceof FileNotFoundException);
		assertTrue(log.toString().contains("FileNotFoundException"));
		// The hint still shows the previous test's save, so this check depends on test order.
		assertEquals("Zapisano plik saved.rt1", fx(MainTest::hint));
		assertFalse(fx(() -> node("open_file").isDisabled()));
	}

	@Test
	@Order(8)
	void przeniesNaKoniecMovesTheFirstThreeRecordsToTheEnd() throws Exception {
		byte[] data = pattern(17);
		fx(() -> setBuffer(data));
		fx(main::_przenies_na_koniec);
		byte[] expected = data.clone();
		// Bytes 0–20, records 0–2, must land at offset 1020 × 7 = 7140, records 1020–1022, with
		// 0xFF left in their place; record 1023 keeps its data.
		System.arraycopy(data, 0, expected, 1020 * 7, 21);
		Arrays.fill(expected, 0, 21, (byte) 0xFF);
		assertArrayEquals(expected, fx(MainTest::buffer));
	}

	@Test
	@Order(9)
	void noAnswerResendsFiveTimesThenGivesUp() throws Exception {
		// SILENT stays chosen for the remaining tests.
		choose(SILENT);
		click("read_rts");
		await(() -> hint().equals("Transmission error"));
		answer("Communication error", "OK");
		// Six 9-byte requests: the first send and five resends, 54 bytes in all.
		assertEquals(6 * 9, silentBytes.get());
		assertFalse(fx(() -> node("postep").isVisible() || node("read_rts").isDisabled()));
		assertPortClosed(SILENT);
	}

	@Test
	@Order(10)
	void aPortThatCannotBeOpenedIsReportedBusy() throws Exception {
		SerialPort other = SerialPort.getCommPort(SILENT);
		// The test holds SILENT open itself, so the program's own open has to fail.
		assertTrue(other.openPort());
		try {
			click("read_rts");
			answer("Port " + SILENT + " is busy", "OK");
			assertEquals("Port " + SILENT + " is busy", fx(MainTest::hint));
			// The count is unchanged, so nothing was sent to the busy port.
			assertEquals(6 * 9, silentBytes.get());
		} finally {
			other.closePort();
		}
	}

	@Test
	@Order(11)
	void closingTheWindowClosesThePort() throws Exception {
		click("read_rts");
		// The stream is initialized once the program has opened SILENT, so the close below has a
		// port to release.
		await(main._astream::IsInitialized);
		Window window = fx(() -> node("read_rts").getScene().getWindow());
		fx(() -> {
			// Turning implicit exit off keeps the toolkit running after the last window closes, so
			// the fx calls that follow still execute.
			Platform.setImplicitExit(false);
			// An unconsumed close request hides the stage, and hiding raises mainform_closed
			// through Form's onHidden handler.
			window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});
		assertFalse(fx(window::isShowing));
		assertPortClosed(SILENT);
	}

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Exceptions are only printed; daemon threads never keep the JVM from exiting.
	 */
	static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static byte[] pattern(int seed) {
		byte[] b = new byte[7168];
		// Each byte is (i × seed + 1) mod 200, so for seed 3, i = 100 gives 301 mod 200 = 101;
		// values stay within 0–199 and never equal 0xFF.
		for (int i = 0; i < b.length; i++) b[i] = (byte) ((i * seed + 1) % 200);
		return b;
	}

	static byte[] buffer() {
		byte[] b = new byte[7168];
		// Flattens the program's 1024 records of 7 bytes, so record i occupies bytes i × 7 to i ×
		// 7 + 6; record 2 is bytes 14–20.
		for (int i = 0; i < 1024; i++) System.arraycopy(main._pamiec[i], 0, b, i * 7, 7);
		return b;
	}

	/**
	 * Returns null only so it can be passed to fx as a Callable.
	 */
	static Object setBuffer(byte[] b) {
		for (int i = 0; i < 1024; i++) System.arraycopy(b, i * 7, main._pamiec[i], 0, 7);
		return null;
	}

	/**
	 * Must not be called on the JavaFX thread: the task could not run while get blocks, and get
	 * would time out after 20 s. An exception from the action comes back wrapped in
	 * ExecutionException.
	 */
	static <T> T fx(Callable<T> action) throws Exception {
		FutureTask<T> task = new FutureTask<>(action);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Polls every 50 ms for up to 30 s, each check on the JavaFX thread; on timeout the failure
	 * message carries the current hint.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!fx(condition)) {
			if (System.currentTimeMillis() > end) fail("timed out; the hint says: " + fx(MainTest::hint));
			Thread.sleep(50);
		}
	}

	/**
	 * Returns the first node with this fx:id in any window, or null when none has it yet.
	 */
	static Node node(String id) {
		for (Window w : Window.getWindows()) {
			Node n = w.getScene() == null ? null : w.getScene().lookup("#" + id);
			if (n != null) return n;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static ComboBox<Object> combo() {
		return (ComboBox<Object>) node("nr_portu");
	}

	static String hint() {
		return ((Label) node("wskazowka")).getText();
	}

	static void click(String id) {
		// Posted without waiting, because the handler may open a file chooser or message box that
		// blocks until answered.
		Platform.runLater(() -> ((Button) node(id)).fire());
	}

	static void choose(String port) throws Exception {
		fx(() -> {
			combo().getSelectionModel().select(port);
			return null;
		});
	}

	/**
	 * Matches only a showing message box whose content text equals the message.
	 */
	static DialogPane dialog(String message) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane p && message.equals(p.getContentText()))
				return p;
		return null;
	}

	/** Waits for the message box with this message and presses its button with this text. */
	static void answer(String message, String button) throws Exception {
		await(() -> dialog(message) != null);
		fx(() -> {
			DialogPane p = dialog(message);
			for (ButtonType t : p.getButtonTypes())
				if (t.getText().equals(button)) ((Button) p.lookupButton(t)).fire();
			return null;
		});
	}

	static void assertPortClosed(String port) {
		SerialPort p = SerialPort.getCommPort(port);
		// Opening succeeds only while nobody else holds the port, the same exclusivity
		// aPortThatCannotBeOpenedIsReportedBusy relies on.
		assertTrue(p.openPort(), port + " is still open");
		p.closePort();
	}

	/** Presses the button and answers the native file chooser with xdotool: the path and Enter, or Escape. */
	static void chooseFile(String button, String title, String path) throws Exception {
		click(button);
		// Waits for the chooser window with this title and focuses it; the pause lets it accept
		// keystrokes.
		xdotool("search", "--sync", "--name", title, "windowfocus", "--sync");
		Thread.sleep(500);
		if (path != null) xdotool("type", "--delay", "20", path);
		// xdotool search exits with 0 while the window still exists, so Return or Escape is
		// pressed again, up to 10 times 700 ms apart.
		for (int i = 0; i < 10 && xdotool("search", "--name", title) == 0; i++) {
			xdotool("key", path == null ? "Escape" : "Return");
			Thread.sleep(700);
		}
		// Runs an empty task so that the handler which was waiting on the chooser has finished
		// before the caller checks anything.
		fx(() -> null);
	}

	/**
	 * Returns xdotool's exit code; its output is discarded, and a run longer than 20 s fails the
	 * test.
	 */
	static int xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("xdotool"));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (!p.waitFor(20, TimeUnit.SECONDS)) fail("xdotool " + String.join(" ", args) + " did not end");
		return p.exitValue();
	}
}
