// Small replacement of the B4J runtime's ComboBoxWrapper: a new selection raises
// <event>_selectedindexchanged(index, value).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public class ComboBoxWrapper extends NodeWrapper<ComboBox<Object>> {
	@Override
	void setObject(BA ba, Node node, String event) {
		super.setObject(ba, node, event);
		this.node.getSelectionModel().selectedIndexProperty().addListener((o, old, index) -> {
			int i = index.intValue();
			ba.raiseEvent(this, event + "_selectedindexchanged", i, i < 0 ? null : this.node.getItems().get(i));
		});
	}

	/** The combo box's own items. */
	public List getItems() {
		return new List(node.getItems());
	}

	public void setSelectedIndex(int index) {
		node.getSelectionModel().select(index);
	}

	public Object getValue() {
		return node.getValue();
	}
}
