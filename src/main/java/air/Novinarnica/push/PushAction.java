package air.Novinarnica.push;

import air.Novinarnica.synchronization.SynchronizationActivity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.studio.data.SharedStorage;

import java.io.Serializable;

/**
 * Helper class which saves current Push notification action. 
 * 
 */
@SuppressWarnings("serial")
public class PushAction implements Serializable {
	// Constants
	public static final String INTENT_KEY = "rs.dalmeria.slickguns.push::PushAction::INTENT_KEY";
	public static final String SHARED_STORAGE_KEY = "rs.dalmeria.slickguns.push::PushAction::SHARED_STORAGE_KEY";

	// Fields
	private Action action;
	private String id;

	/**
	 * Push action constructor
	 * @param action Action for a push notification
	 * @param id 		 Id of an item according to the {@link Action}
	 */
	public PushAction(Action action, String id) {
		this.action = action;
		this.id = id;
	}

	/**
	 * Helper method which creates a PendingIntent instance which can be used for push notification, creating a new intent within the App.
	 * The intent always targets {@link SynchronizationActivity}.
	 * It also adds PushAction as serialized data.
	 * @param context  Context
	 * @param activity Activity class (unused)
	 * @param action   String representation of the Action
	 * @param id 		   Id of an item according to the {@link Action}
	 * @return PendingIntent
	 */
	public static PendingIntent createPendingIntent(Context context, Class<?> activity, String action, String id) {
		Intent intent = new Intent(context, SynchronizationActivity.class);
		intent.putExtra(INTENT_KEY, new PushAction(Action.fromString(action), id));
		intent.setAction(Long.toString(System.currentTimeMillis())); // Add time-stamp to intent, so it creates a different intent everytime

		// The request code is always 0, so without the distinct action each new PendingIntent
		// would match and reuse the previous one; FLAG_ONE_SHOT lets it fire once.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * Helper static method which returns a {@link PushAction} if the Activity has came to Front after a Push notification (or app starts after a Push notification)
	 * It also REGISTERS last {@link PushAction} to to SharedStorage.
	 * @param activity Activity which is called
	 * @return {@link PushAction}
	 */
	public static PushAction fromActivityIntent(Activity activity) {
		// Null when the activity was not opened from a notification; only a non-null action is
		// stored.
		PushAction action = (PushAction) activity.getIntent().getSerializableExtra(INTENT_KEY);

		if (action != null) {
			action.register(activity);
		}

		return action;
	}

	/**
	 * Registers this {@link PushAction} to SharedStorage.
	 * @param context Context
	 */
	private void register(Context context) {
		SharedStorage.put(context, SHARED_STORAGE_KEY, serialize());
	}

	/**
	 * Clears saved {@link PushAction} from SharedStorage
	 * @param context Context
	 */
	public static void clear(Context context) {
		SharedStorage.remove(context, SHARED_STORAGE_KEY);
	}

	/**
	 * Helper method which returns currently waiting {@link PushAction}
	 * @param context Context
	 * @return {@link PushAction}
	 */
	public static PushAction getActive(Context context) {
		// The last registered action, or null if none was stored or it has been cleared.
		return unserialize(SharedStorage.getString(context, SHARED_STORAGE_KEY, null));
	}

	private String serialize() {
		// Stored as the action's enum name and the id joined by ':', e.g. NEWS with id 42 gives
		// "NEWS:42".
		return action + ":" + id;
	}

	private static PushAction unserialize(String data) {
		if (data != null) {
			String[] result = data.split(":");
			// Anything but exactly two parts yields null, e.g. an id containing ':' or an empty
			// id, since "NEWS:" splits into one part.
			if (result.length == 2) {
				Action.fromString(result[0]);
				// serialize stores the enum name, so the name is read back by valueOf.
				return new PushAction(Action.valueOf(result[0]), result[1]);
			}
		}
		return null;
	}

	public Action getAction() {
		return action;
	}

	public String getId() {
		return id;
	}
	
	public String toString() {
		return "Push action(" + getAction().toString() + ":" + getId() + ")";
	}
}
