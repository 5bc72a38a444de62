// Small replacement of the B4J runtime's view wrapper: holds a JavaFX node that a layout put into it.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.Node;

public class NodeWrapper<T extends Node> {
	protected T node;

	/** Takes the node from the layout; subclasses wire its events to the subs named after the event. */
	@SuppressWarnings("unchecked")
	void setObject(BA ba, Node node, String event) {
		this.node = (T) node;
	}

	public void setEnabled(boolean enabled) {
		node.setDisable(!enabled);
	}

	public void setVisible(boolean visible) {
		node.setVisible(visible);
	}
}
