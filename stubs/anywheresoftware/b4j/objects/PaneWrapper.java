// Small replacement of the B4J runtime's pane: LoadLayout reads Files/<name>.fxml and puts each view
// with an fx:id into the wrapper held by the static field _<id> of the module that ba names.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import java.util.Map;

public class PaneWrapper {
	private final Pane pane;

	PaneWrapper(Pane pane) {
		this.pane = pane;
	}

	public void LoadLayout(BA ba, String name) throws Exception {
		FXMLLoader loader = new FXMLLoader(PaneWrapper.class.getResource("/Files/" + name + ".fxml"));
		pane.getChildren().add(loader.load());
		Class<?> module = Class.forName(ba.className);
		for (Map.Entry<String, Object> view : loader.getNamespace().entrySet())
			if (view.getValue() instanceof Node) {
				String id = view.getKey().toLowerCase();
				((NodeWrapper<?>) module.getField("_" + id).get(null)).setObject(ba, (Node) view.getValue(), id);
			}
	}
}
