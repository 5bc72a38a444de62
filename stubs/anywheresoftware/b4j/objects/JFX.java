// Small replacement of the B4J runtime's JFX object; main.java only creates it.
package anywheresoftware.b4j.objects;

public class JFX {
}
