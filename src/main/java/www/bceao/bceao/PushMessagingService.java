package www.bceao.bceao;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import www.bceao.object.NotificationHelper;

/**
 * Receives what the push host sends: a new token goes to the splash screen, which waits for
 * "registrationComplete" to store and post it; a message is shown and stored by
 * NotificationHelper, then announced with "pushNotification".
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        MainActivity.registrationId = token;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        NotificationHelper helper = new NotificationHelper(this);
        helper.notify(helper.getNotification(data.get("title"), data.get("body"), data.get("type")), (int) System.currentTimeMillis());
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("pushNotification"));
    }
}
