// Small replacement of the B4J runtime's Form: a stage with a root pane; hiding it raises mainform_closed.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Form {
	Stage stage;
	private PaneWrapper rootPane;

	public void initWithStage(BA ba, Stage stage, double width, double height) {
		this.stage = stage;
		AnchorPane root = new AnchorPane();
		rootPane = new PaneWrapper(root);
		stage.setScene(new Scene(root, width, height));
		stage.setOnHidden(e -> ba.raiseEvent(this, "mainform_closed"));
	}

	public PaneWrapper getRootPane() {
		return rootPane;
	}

	public void Show() {
		stage.show();
	}
}
