// Small replacement of the B4J runtime's progress views.
package anywheresoftware.b4j.objects;

import javafx.scene.control.ProgressBar;

public class ProgressIndicatorWrapper {
	public static class ProgressBarWrapper extends NodeWrapper<ProgressBar> {
		public void setProgress(double progress) {
			node.setProgress(progress);
		}
	}
}
