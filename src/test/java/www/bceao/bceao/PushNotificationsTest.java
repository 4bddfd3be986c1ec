/*
 * Pushes go through PushMessagingService.onMessageReceived, and the tests read the results back in
 * three places: the notifications the shadowed NotificationManager recorded, the store read
 * through UnreadNotificationCounter, and the NotificationsActivity list and badge. The push type
 * decides whether a message is stored and what tapping it opens. Stored pushes are counted as
 * unread by the badge and become read once their row is opened. The list loads pages of twenty
 * when scrolled to its end, stops at an empty page and starts again from page one on a pull. Tests
 * that open a screen again cycle it through pause to resume, then idle the main looper before
 * asserting.
 */
package www.bceao.bceao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import contentserver.ContentServer;
import data.NotificationItem;
import data.UnreadNotificationCounter;

/** A push is shown and stored, the badge counts unread ones, the list pages and opens them. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * Gives each test a new empty directory, which the first test uses as the content server's
     * root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Notifications, started activities, colours, strings and the store are all read through this
     * one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so each one starts with Host set to "fr".
        Host.language("fr");
    }

    /** Delivers a message as the FCM host does. */
    private void push(String title, String type) {
        // create() runs the service's onCreate before the message is delivered. Map.of throws on a
        // null key or value, so title and type must both be non-null. The body is always "texte".
        Robolectric.buildService(PushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of("title", title, "body", "texte", "type", type)));
    }

    private List<Notification> shown() {
        // The shadow keeps every notification posted in the current test, so the size counts the
        // pushes shown so far.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** What tapping the shown notification with this title opens. */
    private Intent opens(String title) {
        for (Notification n : shown()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                // A notification with no content intent gives null, which is how a push that opens
                // nothing is detected. getSavedIntent returns the Intent wrapped by the
                // PendingIntent.
                return n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        // A missing title fails the test here, so null can only mean "shown but opens nothing".
        throw new AssertionError("not shown: " + title);
    }

    private static String title(ListView list, int row) {
        // getChildAt counts laid-out children, not adapter positions, so this only holds while the
        // list is unscrolled and the row is on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /** Whether a shown view has this text. */
    private static boolean shown(View view, String text) {
        // A matching TextView answers with isShown, which also checks its ancestors. A hidden
        // match only ends that branch, so the result is true if any matching text is actually
        // visible.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shown(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        // Runs every queued main-looper task, so posted list and badge updates land before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushIsStoredListedAndOpened() throws Exception {
        ContentServer server = Host.startServer(folder.getRoot());
        // The finally block stops the server even when an assertion fails.
        try {
            ActivityController<AccueilActivity> home = Robolectric.buildActivity(AccueilActivity.class).setup();
            push("Nouveau communiqué", "communiques_presses");
            push("Nouvel appel d'offres", "appel_offres");
            // Both stored types show a notification.
            assertEquals(2, shown().size());
            assertEquals(CommuniqueDePresseActivity.class.getName(), opens("Nouveau communiqué").getComponent().getClassName());

            home.get().findViewById(R.id.notifLeftMenuButton).performClick();
            // getNextStartedActivity removes the intent, and it is reused below so the screen
            // starts exactly as the button asked.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(NotificationsActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class, intent).setup();
            ListView list = screen.get().findViewById(R.id.jazzyList);
            TextView badge = screen.get().findViewById(R.id.notifLeftMenuInfo);
            // Both pushes are stored unread, so the badge reads "2".
            assertEquals("2", badge.getText().toString());
            // Newest first: the offer notice, pushed second, is row 0.
            assertEquals("Nouvel appel d'offres", title(list, 0));
            assertEquals("Nouveau communiqué", title(list, 1));

            // Opens the older row, position 1.
            list.performItemClick(list.getChildAt(1), 1, 1);
            assertEquals(CommuniqueDePresseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // Coming back to the screen refreshes it. After that, only the opened row takes the
            // notice_read background and the badge drops from 2 to 1.
            screen.pause().stop().restart().start().resume();
            idle();
            assertEquals(app.getColor(R.color.notice_read), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
            assertNull(list.getChildAt(0).getBackground());
            assertEquals("1", badge.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void otherTypesAreShownButNotStored() {
        // Types "1" and "autre" are still shown but are never stored, as the counter checks below
        // prove.
        push("Mise à jour", "1");
        push("Bonjour", "autre");
        assertEquals(2, shown().size());
        // Type "1" opens a details URI for the app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), opens("Mise à jour").getDataString());
        assertNull(opens("Bonjour"));
        // New counter instances read the same stored data: zero unread and an empty page 0.
        assertEquals(0, new UnreadNotificationCounter(app).getUnreadCount());
        assertTrue(new UnreadNotificationCounter(app).getNotificationsPage(0).isEmpty());
    }

    @Test
    public void theBadgeCountsUnreadOnesAndHidesAtZero() {
        ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class).setup();
        // With nothing stored, the badge is gone and the empty-list text is shown once the looper
        // is idle.
        idle();
        TextView badge = screen.get().findViewById(R.id.notifLeftMenuInfo);
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(shown(screen.get().getWindow().getDecorView(), app.getString(R.string.aucune_notification)));

        // A push while the screen is away: back on it, the badge shows again.
        screen.pause().stop();
        // The push arrives while the screen is stopped. The badge only updates when the screen is
        // shown again.
        push("Évènement", "evenements");
        screen.restart().start().resume();
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        ListView list = screen.get().findViewById(R.id.jazzyList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        screen.pause().stop().restart().start().resume();
        // Opening the only unread row leaves zero unread, and at zero the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void theListPagesByTwentyNewestFirstUntilAnEmptyPage() throws Exception {
        UnreadNotificationCounter store = new UnreadNotificationCounter(app);
        for (int i = 0; i < 25; i++) {
            // All 25 share one date, so n24 coming first follows insertion order, not the date.
            store.insertNotification(new NotificationItem(0, "n" + i, "d", "evenements", "0", "2024-01-01 10:00"));
        }
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.jazzyList);
        // Only the first page of 20 is loaded.
        assertEquals(20, list.getCount());
        assertEquals("n24", title(list, 0));

        // Scrolled to the last row: the next page is added, then an empty page ends the paging.
        for (int page = 1; page <= 2; page++) {
            list.setSelection(list.getCount() - 1);
            // Lays out the jump to the last row, so the idle scroll event passed next sees the
            // end. The cast requires the ListView itself to be the listener. Round 1 adds 5 rows
            // (20 + 5 = 25); round 2 gets an empty page and sets endReached.
            idle();
            ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            idle();
        }
        assertEquals(25, list.getCount());
        // Items are JSONObjects keyed "titre". The last one, index 24, is the oldest, n0.
        assertEquals("n0", ((JSONObject) screen.items.get(24)).optString("titre"));
        assertTrue(screen.endReached);
        // An empty page after earlier rows does not bring back the empty-list text.
        assertFalse(shown(screen.getWindow().getDecorView(), app.getString(R.string.aucune_notification)));

        // Pulled down, the list is rebuilt from its first page.
        Host.pull(screen.findViewById(R.id.swipeRefresh));
        // The pull resets the list to one page of 20 and clears endReached, so paging can run
        // again.
        assertEquals(20, list.getCount());
        assertFalse(screen.endReached);
    }
}
