// Small replacement of the B4J runtime's BA, written from main.java's calls: it finds a module's subs
// and raises events on them by reflection, resumes resumable subs and hands errors to _application_error.
package anywheresoftware.b4a;

import anywheresoftware.b4a.objects.B4AException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keys each static method whose name starts with an underscore by its lower-case name and calls it
 * by reflection for an event; a matching waitFor entry (same event, identical sender) is resumed
 * once instead, and a thrown error goes to _application_error, whose absence or True answer prints
 * the trace.
 */
public class BA {
	public final String className;
	private final Map<String, Method> subs = new HashMap<>();
	private final List<Object[]> waits = new ArrayList<>();
	private Throwable lastException;

	public BA(String className) {
		this.className = className;
	}

	public void loadHtSubs(Class<?> module) {
		for (Method m : module.getDeclaredMethods())
			if (m.getName().startsWith("_")) subs.put(m.getName().toLowerCase(), m);
	}

	public Object raiseEvent(Object sender, String event, Object... params) {
		return raiseEvent2(sender, false, event, false, params);
	}

	/** Calls the sub _event, or resumes the sub that waits for this event from this sender. */
	public Object raiseEvent2(Object sender, boolean unused, String event, boolean errorIfMissing, Object... params) {
		event = event.toLowerCase();
		try {
			ResumableSub waiting = takeWait(event, sender);
			if (waiting != null) {
				waiting.resume(this, params);
				return null;
			}
			Method sub = subs.get("_" + event);
			if (sub == null) {
				if (errorIfMissing) throw new RuntimeException("Sub not found: " + event);
				return null;
			}
			return sub.invoke(null, params);
		} catch (Throwable t) {
			handleError(t instanceof InvocationTargetException ? t.getCause() : t);
			return null;
		}
	}

	public void waitFor(String event, ResumableSub sub, Object sender) {
		waits.add(new Object[] {event.toLowerCase(), sender, sub});
	}

	private ResumableSub takeWait(String event, Object sender) {
		for (Iterator<Object[]> it = waits.iterator(); it.hasNext();) {
			Object[] w = it.next();
			if (w[0].equals(event) && w[1] == sender) {
				it.remove();
				return (ResumableSub) w[2];
			}
		}
		return null;
	}

	private void handleError(Throwable t) {
		setLastException(t);
		Method handler = subs.get("_application_error");
		try {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			if (handler == null || Boolean.TRUE.equals(handler.invoke(null, new B4AException(t), trace.toString())))
				printException(t, true);
		} catch (Exception e) {
			printException(e, true);
		}
	}

	public void setLastException(Throwable t) {
		lastException = t;
	}

	public Throwable getLastException() {
		return lastException;
	}

	public static String ObjectToString(Object o) {
		return String.valueOf(o);
	}

	public static String NumberToString(int n) {
		return String.valueOf(n);
	}

	public static int switchObjectToInt(Object test, Object... values) {
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(test)) return i;
		return -1;
	}

	public static void printException(Throwable t, boolean stackTrace) {
		if (stackTrace) t.printStackTrace();
		else System.err.println(t);
	}

	public abstract static class ResumableSub {
		public int state;

		public abstract void resume(BA ba, Object[] result) throws Exception;
	}
}
