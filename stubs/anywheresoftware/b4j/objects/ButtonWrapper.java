// Small replacement of the B4J runtime's ButtonWrapper: a click raises <event>_click.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.Node;
import javafx.scene.control.Button;

public class ButtonWrapper extends NodeWrapper<Button> {
	@Override
	void setObject(BA ba, Node node, String event) {
		super.setObject(ba, node, event);
		this.node.setOnAction(e -> ba.raiseEvent(this, event + "_click"));
	}
}
