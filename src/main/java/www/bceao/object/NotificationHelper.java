package www.bceao.object;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import data.NotificationItem;
import data.UnreadNotificationCounter;
import www.bceao.bceao.R;
import www.bceao.bceao.AppelsOffresActivity;
import www.bceao.bceao.CommuniqueDePresseActivity;
import www.bceao.bceao.EvenementsActivity;
import www.bceao.bceao.InterventionDuGouverneurActivity;
import www.bceao.bceao.DrawerActivity;
import www.bceao.bceao.PublicationActivity;
import www.bceao.bceao.ReglementationsActivity;

public class NotificationHelper extends ContextWrapper {

    public static final String PRIMARY_CHANNEL = "default";

    private NotificationManager manager;

    public static String groupName = "";
    public static final String groupId = "2";

    public String titre = "";
    public String description = "";
    public String type_notification = "";


    public NotificationHelper(Context base) {
        super(base);
        // Set before getManager() runs below, because the channel group is created with this name
        // on first access.
        groupName = getString(R.string.app_name);
        NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Creating a channel whose id already exists does not duplicate it, so building a helper
        // per notification is harmless.
        getManager().createNotificationChannel(notificationChannel);
    }

    /**
     * Stores the title, body and type on this instance because notify() reads them from these
     * fields, so call this before notify() on the same helper.
     */
    public Notification.Builder getNotification(String title, String body,String type_notif) {

        this.titre=title;
        this.description=body;
        this.type_notification=type_notif;

        return new Notification.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(getLargeIcon())
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true);
    }

    public void notify(Notification.Builder notification, int id) {

        Intent intent=null;
        String[] storedTypes = {"publications","reglementation","communiques_presses","evenements","appel_offres","intervention_du_gouverneur"};
        Log.e("type_notification", type_notification);

        // Only these content types are recorded in the database and open their matching activity;
        // any other type skips storage and the badge update.
        if ( Arrays.asList(storedTypes).contains(type_notification)) {

            if(type_notification.equals("publications")){
                intent = new Intent(getApplicationContext(), PublicationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else if(type_notification.equals("reglementation")){
                intent = new Intent(getApplicationContext(), ReglementationsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else if(type_notification.equals("communiques_presses")){
                intent = new Intent(getApplicationContext(), CommuniqueDePresseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else if(type_notification.equals("evenements")){
                intent = new Intent(getApplicationContext(), EvenementsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else if(type_notification.equals("appel_offres")){
                intent = new Intent(getApplicationContext(), AppelsOffresActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else if(type_notification.equals("intervention_du_gouverneur")){
                intent = new Intent(getApplicationContext(), InterventionDuGouverneurActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Minute precision; Locale.US keeps ASCII digits whatever the device locale.
            String dateLocal =  new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Calendar.getInstance().getTime());
            NotificationItem baseNotification = new NotificationItem(0, titre, description, type_notification, "0",dateLocal);
            UnreadNotificationCounter bdd = new UnreadNotificationCounter(getApplicationContext());
            bdd.insertNotification(baseNotification);

            // Counted after the insert so the badge includes the notification just stored.
            int countBadge = new UnreadNotificationCounter(getApplicationContext()).getUnreadCount();
            DrawerActivity.updateBadgeCount(getApplicationContext(), countBadge);

            PendingIntent pendingIntent;

            // FLAG_IMMUTABLE exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 0 with FLAG_UPDATE_CURRENT means notifications that open the same
                // activity share one PendingIntent.
                pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notification.setContentIntent(pendingIntent);
            getManager().notify(id, notification.build());
        }else {
            // Type "1" opens this app's store listing through the market scheme; any other type
            // is shown with no action on tap.
            if(type_notification.equals("1") ){
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            if (intent != null) {
                // From API 31 a PendingIntent must say whether it is mutable.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

                notification.setContentIntent(pendingIntent);
            }
            getManager().notify(id, notification.build());
        }
    }

    private Bitmap getLargeIcon() {
        return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    }

    private int getSmallIcon() {
        return R.mipmap.ic_launcher;
    }

    /**
     * Get the notification manager.
     * <p>
     * Utility method as this helper works with it a lot.
     *
     * @return The system service NotificationManager
     */
    private NotificationManager getManager() {
        // Created lazily once per helper, along with the channel group.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannelGroup channelGroup = new NotificationChannelGroup(groupId, groupName);
            manager.createNotificationChannelGroup(channelGroup);
        }
        return manager;
    }
}
