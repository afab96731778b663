/*
 * Immutable holder for a notification's title, body, vibrate and sound values, whose text form
 * joins title and body with " : ".
 */
package air.Novinarnica.push;

public class NotificationModel {
	private final String title, body;
	private final int vibrate, sound;
	
	public NotificationModel(String title, String body, int vibrate, int sound) {
		this.title = title;
		this.body = body;
		this.vibrate = vibrate;
		this.sound = sound;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public int getVibrate() {
		return vibrate;
	}

	public int getSound() {
		return sound;
	}
	
	@Override
	public String toString() {
		return getTitle() + " : " + getBody();
	}
}
