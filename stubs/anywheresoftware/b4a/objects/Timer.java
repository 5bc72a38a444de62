// Small replacement of the B4J runtime's Timer: a JavaFX Timeline raising <event>_tick on the FX thread.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

public class Timer {
	private Timeline timeline;

	public void Initialize(BA ba, String event, long interval) {
		timeline = new Timeline(new KeyFrame(Duration.millis(interval), e -> ba.raiseEvent(this, event + "_tick")));
		timeline.setCycleCount(Animation.INDEFINITE);
	}

	public boolean IsInitialized() {
		return timeline != null;
	}

	/** Enabling starts the interval over; disabling stops the ticks. */
	public void setEnabled(boolean enabled) {
		timeline.stop();
		if (enabled) timeline.play();
	}
}
