/*
 * Reads a 1024-record memory from a device on a serial port, saves and loads it as files, and
 * writes it back; each record is 7 bytes. The Read and Write buttons open the chosen port, wrap it
 * in an AsyncStreams and send a version query. Replies reach _astream_newdata, which gathers bytes
 * in a 50-slot ring buffer and scans it for frames that carry a checksum. Once the version frame
 * is accepted, the 500 ms timer drives the transfer: each tick resends the pending request, and
 * each accepted reply moves _miejsce_odczytu on until all 1024 records are done or the miss count
 * passes five. All state sits in static fields shared by the event handlers, and _co_robie selects
 * idle (0), read (1) or write (2).
 */
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.B4AException;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4a.randomaccessfile.AsyncStreams;
import anywheresoftware.b4j.objects.B4XViewWrapper;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.ComboBoxWrapper;
import anywheresoftware.b4j.objects.FileChooserWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.ProgressIndicatorWrapper;
import anywheresoftware.b4j.serial.Serial;

import javafx.application.Application;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * JavaFX Application subclass; all program state is static, so every handler reaches it no matter
 * which instance runs.
 */
public class main extends Application{

	/**
	 * Instance made at class load; launch builds its own separate instance to call start on.
	 */
	public static main mostCurrent;
	public static BA ba;
	
	static {
        // Runs at class load, before main: creates the BA context for this module and loads this
        // class's handler methods into it so events such as appstart can be raised by name; with a
        // shell BA it also raises SHELL and CREATE at once.
        mostCurrent = new main();
		ba = new FxBA("b4j.example", "b4j.example.main", null);
		ba.loadHtSubs(main.class);
        if (ba.getClass().getName().endsWith("ShellBA")) {
			
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.main", ba);
			
		}
	}

	public static void main(String[] args) {
		// launch builds a new instance and calls start on the JavaFX application thread.
		launch(args);
	}

	@Override
	public void start (Stage stage) {
		// Any failure during startup prints the exception and exits with status 1 rather than
		// leaving a half-built window.
		try {
			System.setProperty("prism.lcdtext", "false");
			FxBA.application = this;
			Common.setDensity(Screen.getPrimary().getDpi());
			Common.LogDebug("Program started.");
			// Globals must exist before the form is built and appstart runs, because both use the
			// wrappers and the timer created there.
			initializeProcessGlobals();		
            Form form = new Form();
            form.initWithStage(ba, stage, 400, 400);
			// Raises appstart by name with the new 400×400 form and the raw command-line
			// arguments, which reaches _appstart.
			ba.raiseEvent(null, "appstart", form, (String[])getParameters().getRaw().toArray(new String[0]));
		} catch (Throwable t) {
            BA.printException(t, true);
            System.exit(1);
        }

	}

/**
 * The flag is set before the call, so _process_globals runs at most once; if it throws, the error
 * is rethrown unchecked and never retried.
 */
private static boolean processGlobalsRun;
public static void initializeProcessGlobals() {
    	if (!processGlobalsRun) {
            processGlobalsRun = true;
            try {
                _process_globals();
            } catch (Exception e) {
	            throw new RuntimeException(e);
	        }
    	}
    }

public static Class<?> getObject() {
		return main.class;
	}
public static Common __c = null;
public static B4XViewWrapper.XUI _xui = null;
public static JFX _fx = null;
/**
 * Timeout timer: each tick counts a missed reply and resends the pending request.
 */
public static Timer _timer_czekania_na_odpowiedz = null;
/**
 * Consecutive ticks without an accepted reply; it is reset when a record succeeds or a transfer
 * starts, and a transfer aborts once it exceeds 5.
 */
public static int _liczba_errorow = 0;
public static Form _mainform = null;
/**
 * True while the version frame is awaited; the query sets it and the newdata handler clears it,
 * which moves both the parser and the timer's resend over to record traffic.
 */
public static boolean _pytanie_o_wersje = false;
public static ButtonWrapper _open_file = null;
public static ButtonWrapper _save_file = null;
public static ButtonWrapper _read_rts = null;
public static ButtonWrapper _write_rts = null;
public static LabelWrapper _aktualny_stan = null;
public static ProgressIndicatorWrapper.ProgressBarWrapper _postep = null;
public static LabelWrapper _wskazowka = null;
public static Serial _sp = null;
public static AsyncStreams _astream = null;
public static ComboBoxWrapper _nr_portu = null;
/**
 * Memory image of 1024 records of 7 bytes, with 0xFF meaning empty; read, write, open and save all
 * share it.
 */
public static byte[][] _pamiec = null;
/**
 * Ring buffer of incoming bytes held as 0–255 ints; frames are searched for at every start slot,
 * modulo 50.
 */
public static int[] _bufor_danych_wejsciowych = null;
/**
 * Slot of the last byte written; it is advanced before each write, so after a reset to 0 the first
 * byte lands in slot 1.
 */
public static int _wskaznik_buf_danych_wej = 0;
/**
 * Both button handlers refuse to start a transfer unless this is 0.
 */
public static int _co_robie = 0;
/**
 * Record index used for both reading and writing, from 0 to 1024; reaching 1024 ends the transfer.
 */
public static int _miejsce_odczytu = 0;
/**
 * Returns true for every uncaught error without looking at it.
 */
public static boolean  _application_error(B4AException _error,String _stacktrace) throws Exception{
if (true) return anywheresoftware.b4a.keywords.Common.True;
return false;
}
/**
 * Turns the five controls back on; runs when a transfer finishes or is aborted.
 */
public static String  _aktywuj_klawisze() throws Exception{
_open_file.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_save_file.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_write_rts.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_read_rts.setEnabled(anywheresoftware.b4a.keywords.Common.True);
_nr_portu.setEnabled(anywheresoftware.b4a.keywords.Common.True);
return "";
}
/**
 * Runs once at startup: shows the layout, fills the port list with a prompt at index 0 followed by
 * the ports found, and hides Read and Write until a real port is chosen.
 */
public static String  _appstart(Form _form1,String[] _args) throws Exception{
_co_robie = (int) (0);
_mainform = _form1;
_mainform.getRootPane().LoadLayout(ba,"Layout1");
_mainform.Show();
_sp.Initialize("");
_nr_portu.getItems().Add((Object)("Choose the COM port"));
_nr_portu.getItems().AddAll(_sp.ListPorts());
_nr_portu.setSelectedIndex((int) (0));
_wskazowka.setText("Choose the COM port");
_read_rts.setVisible(anywheresoftware.b4a.keywords.Common.False);
_write_rts.setVisible(anywheresoftware.b4a.keywords.Common.False);
// The timer is initialized only once, with 500 ms and the prefix that routes ticks to
// _timer_czekania_na_odpowiedz_tick; it stays off until a request is written.
if (_timer_czekania_na_odpowiedz.IsInitialized()) { 
 }else {
_timer_czekania_na_odpowiedz.Initialize(ba,"timer_czekania_na_odpowiedz",(long) (500));
 };
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_pytanie_o_wersje = anywheresoftware.b4a.keywords.Common.False;
// Starts with every record at 0xFF, the empty value that _sprawdz_czy_pusta_pamiec tests for.
_skasuj_bufor_pamieci();
return "";
}
/**
 * Logs the last exception, closes the stream and then runs the same logging as a normal end of
 * connection.
 */
public static String  _astream_error() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("Error: "+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.LastException(ba)));
_astream.Close();
_astream_terminated();
return "";
}
/**
 * Handles each chunk the stream delivers. While the version query is pending, bytes go to the ring
 * buffer and a version frame is sought; otherwise the mode decides: read mode buffers bytes and
 * looks for the requested record, write mode waits for a lone CR.
 */
public static String  _astream_newdata(byte[] _buffer) throws Exception{
String _waga = "";
int[] _ok_crc = null;
String _o = "";
int _i = 0;
int _j = 0;
// Holds the bytes summed for the checksum; unfilled entries stay 0 and add nothing, so the 7-byte
// version frame can use the same 13-entry array.
_ok_crc = new int[(int) (13)];
;
anywheresoftware.b4a.keywords.Common.Log("dlugosc danych:"+BA.NumberToString(_buffer.length));
_o = "";
if (_pytanie_o_wersje==anywheresoftware.b4a.keywords.Common.True) { 
// incoming bytes go into a 50-byte ring buffer
{
final int step39 = 1;
final int limit39 = (int) (_buffer.length-1);
_i = (int) (0) ;
for (;_i <= limit39 ;_i = _i + step39 ) {
_wskaznik_buf_danych_wej = (int) (_wskaznik_buf_danych_wej+1);
// Wraps the pointer: from 49 it steps to 50 and is set back to 0.
if (_wskaznik_buf_danych_wej==50) { 
_wskaznik_buf_danych_wej = (int) (0);
 };
_bufor_danych_wejsciowych[_wskaznik_buf_danych_wej] = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_buffer[_i]),(int) (255));
 }
};
// look for a version frame: CD EF 34 .. .. .. 04, checksum at offset 7
{
final int step44 = 1;
final int limit44 = (int) (49);
_i = (int) (0) ;
for (;_i <= limit44 ;_i = _i + step44 ) {
// Header bytes at offsets 0–2 and the value 4 at offset 6 must all match, with offsets taken
// modulo 50 so a frame that wraps past slot 49 is still found; stale bytes from earlier frames can
// match too, so the checksum decides.
if (_bufor_danych_wejsciowych[_i]==(int) (0xcd) && _bufor_danych_wejsciowych[(_i+1)%50]==(int) (0xef) && _bufor_danych_wejsciowych[(_i+2)%50]==(int) (0x34) && _bufor_danych_wejsciowych[(_i+6)%50]==(int) (4)) { 
anywheresoftware.b4a.keywords.Common.Log("jest CD na pozycji "+BA.NumberToString(_i));
_o = "";
{
final int step49 = 1;
final int limit49 = (int) (6);
_j = (int) (0) ;
for (;_j <= limit49 ;_j = _j + step49 ) {
// Offsets 0–6 are kept for the checksum and logged as two-digit upper-case hex.
_ok_crc[_j] = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_bufor_danych_wejsciowych[(_j+_i)%50]),(int) (0xff));
_waga = "";
_waga = anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(_j+_i)%50],(int) (0xff))).toUpperCase();
// Pads a single hex digit: 0x0A gives "A", then "0A".
if (_waga.length()<2) { 
_waga = "0"+_waga;
 };
_o = _o+_waga;
 }
};
// Offsets 7 and 8 are logged after the frame body; only offset 7 takes part in the check.
_waga = anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(7+_i)%50],(int) (0xff))).toUpperCase();
if (_waga.length()<2) { 
_waga = "0"+_waga;
 };
_o = _o+_waga;
_waga = anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(8+_i)%50],(int) (0xff))).toUpperCase();
if (_waga.length()<2) { 
_waga = "0"+_waga;
 };
_o = _o+_waga;
anywheresoftware.b4a.keywords.Common.Log(_o);
// The frame counts only if the checksum of offsets 0–6 equals offset 7; both sides lie in 0–255.
if (_docrc(_ok_crc)==_bufor_danych_wejsciowych[(_i+7)%50]) { 
// clear the header so the same frame is not matched again
_bufor_danych_wejsciowych[_i] = (int) (0);
_o = "zamiast CD jest: "+anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[_i],(int) (0xff))).toUpperCase();
anywheresoftware.b4a.keywords.Common.Log(_o);
anywheresoftware.b4a.keywords.Common.Log("ramka z wersja poprawna");
// Offsets 3, 4 and 5 must be 1, 0 and 3, the version the hint text names; any other version leaves
// the query pending, so the timer keeps resending it until the miss count aborts.
if (anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(_i+3)%50],(int) (0xff))==1 && anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(_i+4)%50],(int) (0xff))==0 && anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(_i+5)%50],(int) (0xff))==3) { 
// Clearing the flag sends nothing itself: the next timer tick sees it down and sends the request
// or record for _miejsce_odczytu, which is 0 at this point.
_pytanie_o_wersje = anywheresoftware.b4a.keywords.Common.False;
switch (_co_robie) {
case 1: {
_wskazowka.setText("RTS-1000 version 1.03 reading in progress...");
 break; }
case 2: {
_wskazowka.setText("RTS-1000 version 1.03 programming is in progress...");
 break; }
}
;
 };
 };
 };
 }
};
 }else {
// Maps mode 0, 1 and 2 to the matching cases; any other value falls to default.
switch (BA.switchObjectToInt(_co_robie,(int) (0),(int) (1),(int) (2))) {
case 0: {
anywheresoftware.b4a.keywords.Common.Log("na nic nie czekam");
 break; }
case 1: {
anywheresoftware.b4a.keywords.Common.Log("czekam na ramke z pamieci");
_o = "";
{
final int step77 = 1;
final int limit77 = (int) (_buffer.length-1);
_i = (int) (0) ;
for (;_i <= limit77 ;_i = _i + step77 ) {
_wskaznik_buf_danych_wej = (int) (_wskaznik_buf_danych_wej+1);
if (_wskaznik_buf_danych_wej==50) { 
_wskaznik_buf_danych_wej = (int) (0);
 };
_bufor_danych_wejsciowych[_wskaznik_buf_danych_wej] = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_buffer[_i]),(int) (255));
 }
};
// look for a memory frame: CD EF ..., checksum at offset 13
{
final int step83 = 1;
final int limit83 = (int) (49);
_i = (int) (0) ;
for (;_i <= limit83 ;_i = _i + step83 ) {
// Only the first two header bytes are tested here; offset 2 and the record number are checked once
// the checksum passes.
if (_bufor_danych_wejsciowych[_i]==(int) (0xcd) && _bufor_danych_wejsciowych[(_i+1)%50]==(int) (0xef)) { 
anywheresoftware.b4a.keywords.Common.Log("jest CD na pozycji "+BA.NumberToString(_i));
_o = "";
{
final int step88 = 1;
final int limit88 = (int) (12);
_j = (int) (0) ;
for (;_j <= limit88 ;_j = _j + step88 ) {
// Offsets 0–12 are summed; the checksum sits at offset 13, and offset 14 is only logged.
_ok_crc[_j] = anywheresoftware.b4a.keywords.Common.Bit.And((int) (_bufor_danych_wejsciowych[(_j+_i)%50]),(int) (0xff));
_waga = "";
_waga = anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(_j+_i)%50],(int) (0xff))).toUpperCase();
if (_waga.length()<2) { 
_waga = "0"+_waga;
 };
_o = _o+_waga;
 }
};
_waga = anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(13+_i)%50],(int) (0xff))).toUpperCase();
if (_waga.length()<2) { 
_waga = "0"+_waga;
 };
_o = _o+_waga;
_waga = anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(14+_i)%50],(int) (0xff))).toUpperCase();
if (_waga.length()<2) { 
_waga = "0"+_waga;
 };
_o = _o+_waga;
anywheresoftware.b4a.keywords.Common.Log(_o);
if (_docrc(_ok_crc)==_bufor_danych_wejsciowych[(_i+13)%50]) { 
_bufor_danych_wejsciowych[_i] = (int) (0);
_o = "zamiast CD jest: "+anywheresoftware.b4a.keywords.Common.Bit.ToHexString(anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[_i],(int) (0xff))).toUpperCase();
anywheresoftware.b4a.keywords.Common.Log(_o);
// The record number is big-endian: 0x01 at offset 11 and 0x2C at offset 12 give 1*256+44 = 300.
if (_bufor_danych_wejsciowych[(_i+2)%50]==(int) (0x34) && (_bufor_danych_wejsciowych[(_i+11)%50]*256+_bufor_danych_wejsciowych[(_i+12)%50])==_miejsce_odczytu) { 
anywheresoftware.b4a.keywords.Common.Log("ramka z pamieci poprawna");
// the 7 data bytes start at offset 4
{
final int step111 = 1;
final int limit111 = (int) (6);
_j = (int) (0) ;
for (;_j <= limit111 ;_j = _j + step111 ) {
// The record goes to slot _miejsce_odczytu, which the frame's record number (offsets 11 and 12) must
// match, so a late second reply for an earlier record is dropped.
_pamiec[_miejsce_odczytu][_j] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_bufor_danych_wejsciowych[(_i+4+_j)%50],(int) (0xff)));
 }
};
// Moves to the next record and requests it at once with the miss count reset; the send rearms the
// timer.
_miejsce_odczytu = (int) (_miejsce_odczytu+1);
if (_miejsce_odczytu!=1024) { 
_liczba_errorow = (int) (0);
_zapytaj_o_pilota_nr(_miejsce_odczytu);
// Progress is index/1023, so it shows 1.0 once record 1023 is requested, and the last reply ends
// the transfer without another update.
_postep.setProgress(_miejsce_odczytu/(double)1023);
 }else {
// After record 1023 everything returns to idle: timer off, mode 0, controls on, stream and port
// closed.
anywheresoftware.b4a.keywords.Common.Log("odczytano wszystkie piloty");
_wskazowka.setText("The memory has been read");
_postep.setVisible(anywheresoftware.b4a.keywords.Common.False);
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_co_robie = (int) (0);
_aktywuj_klawisze();
_astream.Close();
_sp.Close();
 };
 };
 }
};
 }
};
 break; }
case 2: {
// In write mode a chunk of more than one byte is not an acknowledgement; the ring buffer is
// refilled with 0xFF and its pointer reset instead.
if (_buffer.length>1) { 
{
final int step151 = 1;
final int limit151 = (int) (49);
_i = (int) (0) ;
for (;_i <= limit151 ;_i = _i + step151 ) {
_bufor_danych_wejsciowych[_i] = (int) (0xff);
 }
};
_wskaznik_buf_danych_wej = (int) (0);
}else 
{if (((int) (_buffer[(int) (0)]))==13) { 
// a single CR acknowledges the last record sent
_miejsce_odczytu = (int) (_miejsce_odczytu+1);
// Same stepping as reading: reset misses, send the next record, and close everything after record
// 1023 is acknowledged; a single byte other than CR is ignored.
if (_miejsce_odczytu!=1024) { 
_liczba_errorow = (int) (0);
_wyslij_pilota_nr(_miejsce_odczytu);
_postep.setProgress(_miejsce_odczytu/(double)1023);
 }else {
anywheresoftware.b4a.keywords.Common.Log("zapisano wszystkie piloty");
_wskazowka.setText("The memory has been programmed");
_postep.setVisible(anywheresoftware.b4a.keywords.Common.False);
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_co_robie = (int) (0);
_aktywuj_klawisze();
_astream.Close();
_sp.Close();
 };
 };};
 break; }
default: {
anywheresoftware.b4a.keywords.Common.Log("nieznany stan");
 break; }
}
;
 };
return "";
}
/**
 * Only logs; mode, timer and controls are left as they are.
 */
public static String  _astream_terminated() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("Connection is broken.");
return "";
}
/**
 * Disables the same five controls that _aktywuj_klawisze enables, so no file action or second
 * transfer can start mid-transfer; the version query calls it.
 */
public static String  _deaktywuj_klawisze() throws Exception{
_open_file.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_save_file.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_write_rts.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_read_rts.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_nr_portu.setEnabled(anywheresoftware.b4a.keywords.Common.False);
return "";
}
// checksum: two's complement of the low byte of the sum
public static int  _docrc(int[] _byte_array) throws Exception{
// Example: CD EF 34 00 05 01 sum to 502, whose low byte is 0xF6, and 0xF6 xor 0xFF plus 1 gives
// 0x0A, so the bytes plus the checksum sum to 0 modulo 256. Only the low 8 bits survive, so
// negative entries from signed bytes give the same result as their unsigned values, and an empty
// array gives 0.
int _sum = 0;
int _i = 0;
_sum = 0;
_sum = (int) (0);
{
final int step2 = 1;
final int limit2 = (int) (_byte_array.length-1);
_i = (int) (0) ;
for (;_i <= limit2 ;_i = _i + step2 ) {
_sum = (int) (_sum+(_byte_array[_i]));
 }
};
if (true) return anywheresoftware.b4a.keywords.Common.Bit.And((int) (anywheresoftware.b4a.keywords.Common.Bit.Xor(_sum,(int) (0xff))+1),(int) (0xff));
return 0;
}
/**
 * Closes the serial port when the window is closed.
 */
public static String  _mainform_closed() throws Exception{
_sp.Close();
return "";
}
/**
 * Index 0 is the prompt; picking a real port shows Read and Write and removes the prompt once,
 * since IndexOf returns -1 after that.
 */
public static String  _nr_portu_selectedindexchanged(int _index,Object _value) throws Exception{
if (_index>0) { 
_read_rts.setVisible(anywheresoftware.b4a.keywords.Common.True);
_write_rts.setVisible(anywheresoftware.b4a.keywords.Common.True);
anywheresoftware.b4a.keywords.Common.Log("usuwam prompt");
if (_nr_portu.getItems().IndexOf((Object)("Choose the COM port"))>=0) { 
_nr_portu.getItems().RemoveAt(_nr_portu.getItems().IndexOf((Object)("Choose the COM port")));
 };
_wskazowka.setText("Port "+BA.ObjectToString(_value)+" selected");
 };
return "";
}
/**
 * Loads a chosen file into the memory image; names of 4 characters or fewer are skipped, and
 * records past the end of the file keep their current bytes.
 */
public static String  _open_file_click() throws Exception{
String _dir = "";
String _filename = "";
FileChooserWrapper _myfilechooser = null;
String _chosenfile = "";
byte[] _zawartosc_pliku = null;
int _i = 0;
_myfilechooser = new FileChooserWrapper();
_chosenfile = "";
_myfilechooser.Initialize();
_myfilechooser.setTitle("Select file to open");
_myfilechooser.SetExtensionFilter("RTS-1000 memory files",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"*.rt1"}));
_myfilechooser.setInitialDirectory(anywheresoftware.b4a.keywords.Common.File.getDirApp());
_chosenfile = _myfilechooser.ShowOpen(_mainform);
_dir = anywheresoftware.b4a.keywords.Common.File.GetFileParent(_chosenfile);
_filename = anywheresoftware.b4a.keywords.Common.File.GetName(_chosenfile);
anywheresoftware.b4a.keywords.Common.Log("Wybrałem plik: "+_chosenfile);
if (_filename.length()>4) { 
_zawartosc_pliku = anywheresoftware.b4a.keywords.Common.Bit.InputStreamToBytes((java.io.InputStream)(anywheresoftware.b4a.keywords.Common.File.OpenInput(_dir,_filename).getObject()));
// the file holds 1024 records of 7 bytes each
{
final int step34 = 1;
final int limit34 = (int) (Math.min(1024*7,_zawartosc_pliku.length)-1);
_i = (int) (0) ;
for (;_i <= limit34 ;_i = _i + step34 ) {
// The record index is i/7, truncated and masked to 0–1023, and the byte index is i%7. For example,
// i = 20 gives record 2, byte 6. A shorter file fills only the bytes it holds; bytes past 7168 are
// ignored.
_pamiec[anywheresoftware.b4a.keywords.Common.Bit.And((int) (_i/(double)7),(int) (1023))][_i%7] = _zawartosc_pliku[_i];
 }
};
anywheresoftware.b4a.keywords.Common.Log(_dir);
anywheresoftware.b4a.keywords.Common.Log(_filename);
_wskazowka.setText("Wczytano plik "+_filename);
 };
return "";
}
/**
 * Opens the selected port only if the stream is not yet initialized, so repeated calls reuse the
 * open connection; callers test _astream.IsInitialized() afterwards to learn whether it worked.
 */
public static String  _otworz_port() throws Exception{
if ((_nr_portu.getValue()).equals((Object)("Choose the COM port")) == false) { 
if (_astream.IsInitialized()==anywheresoftware.b4a.keywords.Common.False) { 
// A port that fails to open shows a busy message and returns with the stream still uninitialized,
// which stops the caller's transfer.
try {
_sp.Open(BA.ObjectToString(_nr_portu.getValue()));
 } 
       catch (Exception e) {
			ba.setLastException(e);
B4XViewWrapper.XUI.MsgboxAsync(ba,"Port "+BA.ObjectToString(_nr_portu.getValue())+" is busy","Error");
_wskazowka.setText("Port "+BA.ObjectToString(_nr_portu.getValue())+" is busy");
if (true) return "";
 };
// Sets 38400 baud before the stream takes over the port's input and output; with the prefix
// "astream", incoming data reaches _astream_newdata.
_sp.SetParams((int) (38400),(int) (8),(int) (1),(int) (0));
_astream.Initialize(ba,_sp.GetInputStream(),_sp.GetOutputStream(),"astream");
};
 }else {
B4XViewWrapper.XUI.MsgboxAsync(ba,"Serial Port isn't selected","Error");
anywheresoftware.b4a.keywords.Common.LogError("Com Port isn't chosed");
};
return "";
}
/**
 * Moves records 0, 1 and 2 into slots 1020, 1021 and 1022 byte by byte, overwriting them, and
 * marks records 0–2 empty with 0xFF.
 */
public static String  _przenies_na_koniec() throws Exception{
int _i = 0;
{
final int step1 = 1;
final int limit1 = (int) (6);
_i = (int) (0) ;
for (;_i <= limit1 ;_i = _i + step1 ) {
_pamiec[(int) (1020)][_i] = _pamiec[(int) (0)][_i];
_pamiec[(int) (0)][_i] = (byte) (0xff);
_pamiec[(int) (1021)][_i] = _pamiec[(int) (1)][_i];
_pamiec[(int) (1)][_i] = (byte) (0xff);
_pamiec[(int) (1022)][_i] = _pamiec[(int) (2)][_i];
_pamiec[(int) (2)][_i] = (byte) (0xff);
 }
};
return "";
}
/**
 * Creates each shared object: control wrappers, serial port and stream, the 1024×7 image, the
 * 50-slot ring buffer and the timer, with counters and mode at 0.
 */
public static String  _process_globals() throws Exception{
_fx = new JFX();
_mainform = new Form();
_open_file = new ButtonWrapper();
_save_file = new ButtonWrapper();
_read_rts = new ButtonWrapper();
_write_rts = new ButtonWrapper();
_aktualny_stan = new LabelWrapper();
_postep = new ProgressIndicatorWrapper.ProgressBarWrapper();
_wskazowka = new LabelWrapper();
_sp = new Serial();
_astream = new AsyncStreams();
_nr_portu = new ComboBoxWrapper();
_pamiec = new byte[(int) (1024)][];
{
int d0 = _pamiec.length;
int d1 = (int) (7);
for (int i0 = 0;i0 < d0;i0++) {
_pamiec[i0] = new byte[d1];
}
}
;
_bufor_danych_wejsciowych = new int[(int) (50)];
;
_wskaznik_buf_danych_wej = 0;
_co_robie = 0;
_miejsce_odczytu = 0;
_timer_czekania_na_odpowiedz = new Timer();
_liczba_errorow = 0;
_xui = new B4XViewWrapper.XUI();
_pytanie_o_wersje = false;
return "";
}
/**
 * Starts a read only when idle and the port opens: resets the record index and miss count, fills
 * the ring buffer with 0xFF so no stale byte matches a header, sends the version query and sets
 * mode 1.
 */
public static String  _read_rts_click() throws Exception{
int _i = 0;
if (_co_robie==0) { 
_otworz_port();
if (_astream.IsInitialized()) { 
_miejsce_odczytu = (int) (0);
_liczba_errorow = (int) (0);
{
final int step12 = 1;
final int limit12 = (int) (49);
_i = (int) (0) ;
for (;_i <= limit12 ;_i = _i + step12 ) {
_bufor_danych_wejsciowych[_i] = (int) (0xff);
 }
};
_wskaznik_buf_danych_wej = (int) (0);
_zapytaj_o_wersje();
_postep.setVisible(anywheresoftware.b4a.keywords.Common.True);
_postep.setProgress(0);
// The mode is set after the query is sent; replies go to the version branch until it clears the
// flag.
_co_robie = (int) (1);
 };
 };
return "";
}
/**
 * Writes the whole image as 7168 bytes, record after record, replacing any earlier file content;
 * names of 4 characters or fewer are skipped.
 */
public static String  _save_file_click() throws Exception{
String _dir = "";
String _filename = "";
FileChooserWrapper _myfilechooser = null;
String _chosenfile = "";
byte[] _to_save = null;
int _i = 0;
File.OutputStreamWrapper _out = null;
_myfilechooser = new FileChooserWrapper();
_chosenfile = "";
_myfilechooser.Initialize();
_myfilechooser.setTitle("Select file to save");
_myfilechooser.SetExtensionFilter("RTS-1000 memory files",anywheresoftware.b4a.keywords.Common.ArrayToList(new String[]{"*.rt1"}));
_myfilechooser.setInitialDirectory(anywheresoftware.b4a.keywords.Common.File.getDirApp());
_chosenfile = _myfilechooser.ShowSave(_mainform);
_dir = anywheresoftware.b4a.keywords.Common.File.GetFileParent(_chosenfile);
_filename = anywheresoftware.b4a.keywords.Common.File.GetName(_chosenfile);
anywheresoftware.b4a.keywords.Common.Log("Wybrałem plik: "+_chosenfile);
if (_filename.length()>4) { 
_to_save = new byte[(int) (7*1024)];
;
{
final int step105 = 1;
final int limit105 = (int) (1024*7-1);
_i = (int) (0) ;
for (;_i <= limit105 ;_i = _i + step105 ) {
// Byte i comes from record i/7, byte i%7; i = 15 is record 2, byte 1.
_to_save[_i] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And((int) (_pamiec[anywheresoftware.b4a.keywords.Common.Bit.And((int) (_i/(double)7),(int) (1023))][_i%7]),(int) (255)));
 }
};
anywheresoftware.b4a.keywords.Common.Log(_dir);
anywheresoftware.b4a.keywords.Common.Log(_filename);
_out = new File.OutputStreamWrapper();
_out = anywheresoftware.b4a.keywords.Common.File.OpenOutput(_dir,_filename,anywheresoftware.b4a.keywords.Common.False);
_out.WriteBytes(_to_save,(int) (0),_to_save.length);
_out.Close();
_wskazowka.setText("Zapisano plik "+_filename);
 };
return "";
}
/**
 * Marks all 1024 records empty by setting each of their 7 bytes to 0xFF.
 */
public static String  _skasuj_bufor_pamieci() throws Exception{
int _i = 0;
int _j = 0;
_i = 0;
_j = 0;
{
final int step2 = 1;
final int limit2 = (int) (1024-1);
_i = (int) (0) ;
for (;_i <= limit2 ;_i = _i + step2 ) {
{
final int step3 = 1;
final int limit3 = (int) (6);
_j = (int) (0) ;
for (;_j <= limit3 ;_j = _j + step3 ) {
_pamiec[_i][_j] = (byte) (0xff);
 }
};
 }
};
return "";
}
/**
 * Returns false at the first byte that is not 0xFF and true only if all 7168 are; the compare uses
 * the signed byte -1.
 */
public static boolean  _sprawdz_czy_pusta_pamiec() throws Exception{
int _i = 0;
int _j = 0;
_i = 0;
_j = 0;
{
final int step2 = 1;
final int limit2 = (int) (1024-1);
_i = (int) (0) ;
for (;_i <= limit2 ;_i = _i + step2 ) {
{
final int step3 = 1;
final int limit3 = (int) (6);
_j = (int) (0) ;
for (;_j <= limit3 ;_j = _j + step3 ) {
if (_pamiec[_i][_j]!=(byte) (0xff)) { 
if (true) return anywheresoftware.b4a.keywords.Common.False;
 };
 }
};
 }
};
if (true) return anywheresoftware.b4a.keywords.Common.True;
return false;
}
/**
 * Counts a missed reply every 500 ms; the sixth tick in a row without a reset aborts with stream
 * and port closed, timer off, an error shown, mode 0 and controls enabled.
 */
public static String  _timer_czekania_na_odpowiedz_tick() throws Exception{
_liczba_errorow = (int) (_liczba_errorow+1);
if (_liczba_errorow>5) { 
anywheresoftware.b4a.keywords.Common.Log("Brak komunikacji z RTS");
_astream.Close();
_sp.Close();
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.False);
B4XViewWrapper.XUI.MsgboxAsync(ba,"Communication error","Error");
_postep.setVisible(anywheresoftware.b4a.keywords.Common.False);
_wskazowka.setText("Transmission error");
_co_robie = (int) (0);
_aktywuj_klawisze();
 }else 
{ 
// no answer yet: resend the last request
if (_pytanie_o_wersje==anywheresoftware.b4a.keywords.Common.False) { 
// Resends for the current index, which only moves on when a reply is accepted.
switch (_co_robie) {
case 1: {
_zapytaj_o_pilota_nr(_miejsce_odczytu);
 break; }
case 2: {
_wyslij_pilota_nr(_miejsce_odczytu);
 break; }
default: {
anywheresoftware.b4a.keywords.Common.Log("Larger than 2");
 break; }
}
;
 }else {
_zapytaj_o_wersje();
 }}
;
return "";
}
public static String  _txtinput_action() throws Exception{
return "";
}
/**
 * Runs the Write handler as a resumable routine so it can wait for the confirmation dialog without
 * blocking the UI thread.
 */
public static void  _write_rts_click() throws Exception{
ResumableSub_Write_RTS_Click rsub = new ResumableSub_Write_RTS_Click(null);
rsub.resume(ba, null);
}
/**
 * Each case is one step of the Write handler; resume loops until a step returns, either at the
 * dialog wait (state 31 resumes with its result) or at state -1 when done.
 */
public static class ResumableSub_Write_RTS_Click extends BA.ResumableSub {
/**
 * Built with null; every member reached through parent is static, so Java resolves those accesses
 * by class and the null is never dereferenced.
 */
public ResumableSub_Write_RTS_Click(b4j.example.main parent) {
this.parent = parent;
}
b4j.example.main parent;
Object _sf = null;
int _result = 0;
int _i = 0;
int step10;
int limit10;
int step25;
int limit25;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 30;
// Writing starts only from idle; otherwise state 30 ends the routine.
if (parent._co_robie==0) { 
this.state = 3;
}if (true) break;

case 3:
this.state = 4;
if (true) break;

case 4:
this.state = 29;
// An all-empty image asks for confirmation first (state 6); any other image goes straight to
// opening the port (state 20).
if (parent._sprawdz_czy_pusta_pamiec()==anywheresoftware.b4a.keywords.Common.True) { 
this.state = 6;
}else {
this.state = 20;
}if (true) break;

case 6:
// empty buffer: confirm before erasing the device memory
this.state = 7;
_sf = B4XViewWrapper.XUI.Msgbox2Async(ba,"Memory will be erased, are you sure?","Warning","Yes, clear memory","Cancel","",(Image)(anywheresoftware.b4a.keywords.Common.Null));
// Suspends until msgbox_result fires for this dialog; resume then continues at state 31 with the
// chosen response in result[0].
Common.WaitFor("msgbox_result", ba, this, _sf);
this.state = 31;
return;
case 31:
this.state = 7;
_result = (Integer) result[0];
;
if (true) break;

case 7:
this.state = 18;
// Only the positive button goes on; any other response ends without touching the port.
if (_result==parent._xui.DialogResponse_Positive) { 
this.state = 9;
}if (true) break;

case 9:
this.state = 10;
parent._otworz_port();
if (true) break;

case 10:
this.state = 17;
// Both branches share one start sequence: record 0, miss count 0, ring buffer set to 0xFF, version
// query, progress shown, then mode 2.
if (parent._astream.IsInitialized()) { 
this.state = 12;
}if (true) break;

case 12:
this.state = 13;
parent._miejsce_odczytu = (int) (0);
parent._liczba_errorow = (int) (0);
if (true) break;

case 13:
this.state = 16;
step10 = 1;
limit10 = (int) (49);
_i = (int) (0) ;
this.state = 32;
if (true) break;

case 15:
this.state = 33;
parent._bufor_danych_wejsciowych[_i] = (int) (0xff);
 if (true) break;

case 16:
this.state = 17;
parent._wskaznik_buf_danych_wej = (int) (0);
parent._zapytaj_o_wersje();
parent._postep.setVisible(anywheresoftware.b4a.keywords.Common.True);
parent._postep.setProgress(0);
parent._co_robie = (int) (2);
 if (true) break;

case 17:
this.state = 18;
;
 if (true) break;

case 18:
this.state = 29;
;
 if (true) break;

case 20:
this.state = 21;
parent._otworz_port();
if (true) break;

case 21:
this.state = 28;
if (parent._astream.IsInitialized()) { 
this.state = 23;
}if (true) break;

case 23:
this.state = 24;
parent._miejsce_odczytu = (int) (0);
parent._liczba_errorow = (int) (0);
if (true) break;

case 24:
this.state = 27;
step25 = 1;
limit25 = (int) (49);
_i = (int) (0) ;
this.state = 34;
if (true) break;

case 26:
this.state = 35;
parent._bufor_danych_wejsciowych[_i] = (int) (0xff);
 if (true) break;

case 27:
this.state = 28;
parent._wskaznik_buf_danych_wej = (int) (0);
parent._zapytaj_o_wersje();
parent._postep.setVisible(anywheresoftware.b4a.keywords.Common.True);
parent._postep.setProgress(0);
parent._co_robie = (int) (2);
 if (true) break;

case 28:
this.state = 29;
;
 if (true) break;

case 29:
this.state = 30;
;
 if (true) break;

case 30:
this.state = -1;
;
if (true) break;
if (true) break;

case 32:
this.state = 16;
// Loop test for filling the 50 slots; states 15 and 33 write one slot and step the index, and
// state 16 follows once the index passes 49.
if ((step10 > 0 && _i <= limit10) || (step10 < 0 && _i >= limit10)) this.state = 15;
if (true) break;
if (true) break;

case 33:
this.state = 32;
_i = ((int)(0 + _i + step10)) ;
if (true) break;
if (true) break;

case 34:
this.state = 27;
if ((step25 > 0 && _i <= limit25) || (step25 < 0 && _i >= limit25)) this.state = 26;
if (true) break;
if (true) break;

case 35:
this.state = 34;
_i = ((int)(0 + _i + step25)) ;
if (true) break;
if (true) break;
}
    }
}
}
/**
 * Has an empty body; the Write routine receives the dialog result through its wait on
 * msgbox_result.
 */
public static void  _msgbox_result(int _result) throws Exception{
}
/**
 * Sends record _pilot_nr as a 16-byte frame only if the stream is initialized; the timer is turned
 * off before the write and on after it, so the wait for the CR is timed from this send.
 */
public static String  _wyslij_pilota_nr(int _pilot_nr) throws Exception{
int _i = 0;
byte[] _e = null;
int[] _nr_bajt_szeroko = null;
if (_astream.IsInitialized()) { 
anywheresoftware.b4a.keywords.Common.Log("wysylam rozkaz");
// write frame: header, 7 data bytes, 0, record number, command 2, checksum, CR
_e = new byte[(int) (16)];
;
_nr_bajt_szeroko = new int[(int) (7+6+1)];
;
_nr_bajt_szeroko[(int) (0)] = (int) (0xcd);
_nr_bajt_szeroko[(int) (1)] = (int) (0xef);
_nr_bajt_szeroko[(int) (2)] = (int) (0x34);
_nr_bajt_szeroko[(int) (3)] = _pamiec[_pilot_nr][(int) (0)];
_nr_bajt_szeroko[(int) (4)] = _pamiec[_pilot_nr][(int) (1)];
_nr_bajt_szeroko[(int) (5)] = _pamiec[_pilot_nr][(int) (2)];
_nr_bajt_szeroko[(int) (6)] = _pamiec[_pilot_nr][(int) (3)];
_nr_bajt_szeroko[(int) (7)] = _pamiec[_pilot_nr][(int) (4)];
_nr_bajt_szeroko[(int) (8)] = _pamiec[_pilot_nr][(int) (5)];
_nr_bajt_szeroko[(int) (9)] = _pamiec[_pilot_nr][(int) (6)];
_nr_bajt_szeroko[(int) (10)] = (int) (0x00);
// Record number big-endian: 300 gives 0x01 at offset 11 and 0x2C at offset 12.
_nr_bajt_szeroko[(int) (11)] = anywheresoftware.b4a.keywords.Common.Bit.ShiftRight(anywheresoftware.b4a.keywords.Common.Bit.And(_pilot_nr,(int) (0xff00)),(int) (8));
_nr_bajt_szeroko[(int) (12)] = anywheresoftware.b4a.keywords.Common.Bit.And(_pilot_nr,(int) (0xff));
_nr_bajt_szeroko[(int) (13)] = (int) (0x02);
{
final int step22 = 1;
final int limit22 = (int) (_nr_bajt_szeroko.length-1);
_i = (int) (0) ;
for (;_i <= limit22 ;_i = _i + step22 ) {
// Masking turns signed record bytes back into 0–255, so -1 becomes 0xFF.
_e[_i] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_nr_bajt_szeroko[_i],(int) (0xff)));
 }
};
// The checksum covers offsets 0–13; the CR after it is not included.
_e[(int) (14)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_docrc(_nr_bajt_szeroko),(int) (0xff)));
_e[(int) (15)] = (byte) (0x0d);
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_astream.Write(_e);
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
return "";
}
/**
 * Builds an 8-byte request; for record 5 it is CD EF 34 00 05 01 0A 0D, where 0A is the checksum
 * of the first six bytes.
 */
public static String  _zapytaj_o_pilota_nr(int _pilot_nr) throws Exception{
int _i = 0;
byte[] _e = null;
int[] _nr_bajt_szeroko = null;
if (_astream.IsInitialized()) { 
anywheresoftware.b4a.keywords.Common.Log("wysylam rozkaz");
// read request: header, record number, command 1, checksum, CR
_e = new byte[(int) (8)];
;
_nr_bajt_szeroko = new int[(int) (6)];
;
_nr_bajt_szeroko[(int) (0)] = (int) (0xcd);
_nr_bajt_szeroko[(int) (1)] = (int) (0xef);
_nr_bajt_szeroko[(int) (2)] = (int) (0x34);
_nr_bajt_szeroko[(int) (3)] = anywheresoftware.b4a.keywords.Common.Bit.ShiftRight(anywheresoftware.b4a.keywords.Common.Bit.And(_pilot_nr,(int) (0xff00)),(int) (8));
_nr_bajt_szeroko[(int) (4)] = anywheresoftware.b4a.keywords.Common.Bit.And(_pilot_nr,(int) (0xff));
_nr_bajt_szeroko[(int) (5)] = (int) (0x01);
{
final int step16 = 1;
final int limit16 = (int) (_nr_bajt_szeroko.length-1);
_i = (int) (0) ;
for (;_i <= limit16 ;_i = _i + step16 ) {
_e[_i] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_nr_bajt_szeroko[_i],(int) (0xff)));
 }
};
_e[(int) (6)] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_docrc(_nr_bajt_szeroko),(int) (0xff)));
_e[(int) (7)] = (byte) (0x0d);
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_astream.Write(_e);
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
return "";
}
/**
 * Sends a fixed 9-byte query ending in CR, with no checksum computed, after disabling the controls
 * and raising the version flag; every timer tick resends it while the flag stays up.
 */
public static String  _zapytaj_o_wersje() throws Exception{
int _i = 0;
byte[] _e = null;
int[] _nr_bajt_szeroko = null;
if (_astream.IsInitialized()==anywheresoftware.b4a.keywords.Common.True) { 
_deaktywuj_klawisze();
_pytanie_o_wersje = anywheresoftware.b4a.keywords.Common.True;
anywheresoftware.b4a.keywords.Common.Log("pytam o wersje");
_e = new byte[(int) (9)];
;
_nr_bajt_szeroko = new int[(int) (9)];
;
_nr_bajt_szeroko[(int) (0)] = (int) (0xcd);
_nr_bajt_szeroko[(int) (1)] = (int) (0xef);
_nr_bajt_szeroko[(int) (2)] = (int) (0x34);
_nr_bajt_szeroko[(int) (3)] = (int) (1);
_nr_bajt_szeroko[(int) (4)] = (int) (2);
_nr_bajt_szeroko[(int) (5)] = (int) (3);
_nr_bajt_szeroko[(int) (6)] = (int) (4);
_nr_bajt_szeroko[(int) (7)] = (int) (6);
_nr_bajt_szeroko[(int) (8)] = (int) (0x0d);
{
final int step27 = 1;
final int limit27 = (int) (_nr_bajt_szeroko.length-1);
_i = (int) (0) ;
for (;_i <= limit27 ;_i = _i + step27 ) {
_e[_i] = (byte) (anywheresoftware.b4a.keywords.Common.Bit.And(_nr_bajt_szeroko[_i],(int) (0xff)));
 }
};
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.False);
_astream.Write(_e);
_timer_czekania_na_odpowiedz.setEnabled(anywheresoftware.b4a.keywords.Common.True);
 };
return "";
}
}
