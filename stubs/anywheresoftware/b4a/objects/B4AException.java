// Small replacement of the B4J runtime's B4AException: the error that _application_error receives.
package anywheresoftware.b4a.objects;

public class B4AException {
	private final Throwable error;

	public B4AException(Throwable error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return String.valueOf(error);
	}
}
