/*
 * Firebase messaging service that only adds debug logging for new tokens and for service shutdown;
 * received messages are handed to the base class unchanged.
 */
package air.Novinarnica.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalmeria.studio.LogCat;

/**
 * Firebase implementation of Push Service
 * 
 */
public class FCMPushService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		LogCat.debug("Push notification new token received");
	}

	@Override
	public void onDestroy() {
    	LogCat.debug("Push notification service stopped");
		super.onDestroy();
	}
}
