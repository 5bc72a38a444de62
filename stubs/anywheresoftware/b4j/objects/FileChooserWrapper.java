// Small replacement of the B4J runtime's FileChooserWrapper, over JavaFX's FileChooser.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.objects.collections.List;
import javafx.stage.FileChooser;

/**
 * Wraps one JavaFX FileChooser; Initialize must run before the setters, and SetExtensionFilter
 * replaces any earlier filters.
 */
public class FileChooserWrapper {
	private FileChooser chooser;

	public void Initialize() {
		chooser = new FileChooser();
	}

	public void setTitle(String title) {
		chooser.setTitle(title);
	}

	public void SetExtensionFilter(String description, List extensions) {
		chooser.getExtensionFilters().setAll(new FileChooser.ExtensionFilter(description,
				extensions.getObject().stream().map(String::valueOf).toList()));
	}

	public void setInitialDirectory(String dir) {
		chooser.setInitialDirectory(new java.io.File(dir));
	}

	/** The chosen path, or "" when the chooser was cancelled. */
	public String ShowOpen(Form owner) {
		return path(chooser.showOpenDialog(owner.stage));
	}

	public String ShowSave(Form owner) {
		return path(chooser.showSaveDialog(owner.stage));
	}

	private static String path(java.io.File file) {
		return file == null ? "" : file.getAbsolutePath();
	}
}
