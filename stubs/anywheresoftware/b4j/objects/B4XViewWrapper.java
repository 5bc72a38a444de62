// Small replacement of the B4J runtime's B4XViewWrapper: XUI's message boxes as JavaFX alerts.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

public class B4XViewWrapper {
	public static class XUI {
		public static final int DialogResponse_Positive = -1;
		public static final int DialogResponse_Negative = -2;
		public static final int DialogResponse_Cancel = -3;

		public static void MsgboxAsync(BA ba, String message, String title) {
			Alert alert = new Alert(Alert.AlertType.NONE, message, ButtonType.OK);
			alert.setTitle(title);
			alert.show();
		}

		/**
		 * Shows the buttons whose text is not empty and returns the sender that raises msgbox_result with
		 * the answer; closing the box answers Cancel.
		 */
		public static Object Msgbox2Async(BA ba, String message, String title, String positive, String cancel,
				String negative, Image icon) {
			Map<ButtonType, Integer> answers = new LinkedHashMap<>();
			if (!positive.isEmpty()) answers.put(new ButtonType(positive, ButtonData.YES), DialogResponse_Positive);
			if (!negative.isEmpty()) answers.put(new ButtonType(negative, ButtonData.NO), DialogResponse_Negative);
			if (!cancel.isEmpty()) answers.put(new ButtonType(cancel, ButtonData.CANCEL_CLOSE), DialogResponse_Cancel);
			Alert alert = new Alert(Alert.AlertType.NONE, message, answers.keySet().toArray(new ButtonType[0]));
			alert.setTitle(title);
			if (icon != null) alert.setGraphic(new ImageView(icon));
			alert.setOnHidden(e -> ba.raiseEvent(alert, "msgbox_result",
					answers.getOrDefault(alert.getResult(), DialogResponse_Cancel)));
			alert.show();
			return alert;
		}
	}
}
