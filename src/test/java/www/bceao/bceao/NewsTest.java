/*
 * Exercises the three paged news list screens and their shared detail screen against a
 * ContentServer fed JSON files written into a temporary folder. Before each test the language is
 * set to French and a listener is put on AppController's Volley queue; it counts requests not yet
 * finished and answers handed to the main looper. settle, scrollToEnd and settleTitles use these
 * counts to wait until a screen has taken in every answer before the test reads it. Helpers build
 * items with predictable nids, titles, days and themes, open screens from the home side menu or by
 * intent, and read titles, spinner labels and snackbar texts back from the views. Failures come
 * from overwriting a data file with text that isn't JSON.
 */
package www.bceao.bceao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.twotoasters.jazzylistview.JazzyListView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.android.volley.RequestQueue;

import contentserver.ContentServer;

import www.bceao.object.AppController;

/** Jobs 7-10: press releases, events and speeches lists, and their detail screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Each test gets its own empty data folder, so files written by one test never answer
     * another's requests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private ContentServer server;
    /**
     * Static so the static helpers can read it; start replaces it in each test.
     */
    private static AtomicInteger inFlight;
    /**
     * Never reset, so it is only read as a difference from a value taken earlier.
     */
    private static final AtomicInteger answered = new AtomicInteger();

    @Before
    public void start() throws Exception {
        // The items are all tagged "fr", and expected texts such as month names are French.
        Host.language("fr");
        dir = tmp.getRoot();
        server = Host.startServer(dir);
        // Counts the app's Volley requests not yet delivered (the queue is AppController's own). Each
        // test counts anew, so a request of an earlier test's queue that ends late counts nowhere.
        AtomicInteger queued = inFlight = new AtomicInteger();
        // The queue getter is reached by reflection, so the listener sees the very queue the
        // screens send their requests to.
        Method queue = AppController.class.getDeclaredMethod("getRequestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.invoke(AppController.getInstance())).addRequestEventListener((request, event) -> {
            // Queued counts up and finished counts down, so zero means every request has been
            // delivered or dropped.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) queued.decrementAndGet();
            // Sent once the answer is handed to the main looper, where it waits until the test runs it.
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) answered.incrementAndGet();
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pressReleasesFromTheMenu() throws Exception {
        // Press release themes are keyed by tid, and field_theme_communiques is the label the
        // spinner shows.
        Host.data(dir, "taxonomy_communiques_presses", Host.item("_lang", "fr", "tid", "11", "field_theme_communiques", "Monnaie"),
                Host.item("_lang", "fr", "tid", "12", "field_theme_communiques", "Banques"));
        // Twelve items, one more page than the first page of ten; even items get theme 11 and odd
        // items theme 12.
        JSONObject[] news = items(12, "Communiqué", "11", "12");
        news[0].put("field_image", "img.png");
        // Only item 0 gets an image, so the second row checks that a row without one hides its
        // image view.
        Files.copy(new File("stubs/data/sites/default/files/banniere.png").toPath(), new File(dir, "img.png").toPath());
        Host.data(dir, "communiques_presses", news);
        CommuniqueDePresseActivity a = fromMenu(R.id.sideMenuCommuniqueDePresse, CommuniqueDePresseActivity.class);

        assertEquals(Arrays.asList(a.getString(R.string.any_theme), "Monnaie", "Banques"), labels(a.findViewById(R.id.spinner)));
        assertEquals(a.getString(R.string.any_date), text(a, R.id.date_text));
        ListView list = a.findViewById(R.id.listView);
        // Only the first page of ten is loaded until the list is scrolled.
        assertEquals(10, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2025-12-01", ((TextView) row.findViewById(R.id.row_date)).getText().toString());
        assertEquals("Communiqué 0", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.row_image);
        // The thumbnail arrives through Volley's ImageLoader, which hands it over after a delay.
        waitForImage(thumbnail);
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.row_image).getVisibility());

        // Position 1 selects item 1, nid 101; the row view passed in is item 0's, so the nid
        // follows the position and not the view.
        list.performItemClick(row, 1, 1);
        assertOpens(a, "101", "communique");
    }

    @Test
    public void pressReleaseFiltersGoInTheRequestAndRestartAtPageZero() throws Exception {
        Host.data(dir, "taxonomy_communiques_presses", Host.item("_lang", "fr", "tid", "11", "field_theme_communiques", "Monnaie"));
        JSONObject[] news = items(12, "Communiqué", "11", "12");
        // Item 4 is even (theme 11) and item 5 is odd (theme 12), so each filter below can tell
        // them apart.
        news[4].put("title", "Taux directeur");
        news[5].put("title", "Taux de change");
        Host.data(dir, "communiques_presses", news);
        CommuniqueDePresseActivity a = settle(Robolectric.buildActivity(CommuniqueDePresseActivity.class).setup().get());
        scrollToEnd(a);
        // Ten from page 0 plus two from page 1 gives 12.
        assertEquals(12, titles(a).size());

        Spinner themes = a.findViewById(R.id.spinner);
        // Index 1 is "Monnaie", tid 11, which keeps the six even items: 0, 2, 4, 6, 8 and 10.
        themes.setSelection(1, false);
        settle(a);
        assertEquals(Arrays.asList("Communiqué 0", "Communiqué 2", "Taux directeur", "Communiqué 6", "Communiqué 8", "Communiqué 10"), titles(a));
        EditText search = a.findViewById(R.id.searchEdit);
        search.setText("taux");
        // The search is ANDed with the theme, and lower-case "taux" still finds "Taux directeur".
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Taux directeur"), settleTitles(a));
        themes.setSelection(0, false);
        // Back to any theme, the same search finds both titles that contain "Taux".
        assertEquals(Arrays.asList("Taux directeur", "Taux de change"), settleTitles(a));
        search.setText("");
        a.findViewById(R.id.searchButton).performClick();
        // Clearing the search returns to page 0 of the full list, ten rows.
        assertEquals(10, settleTitles(a).size());

        // The picker's month is zero-based, so 10 is November; that day is two days before item
        // 0's, which is item 2.
        pickDate(a, R.id.edit_date, 2025, 10, 29);
        assertEquals("29 novembre 2025", text(a, R.id.date_text));
        assertEquals(Arrays.asList("Communiqué 2"), settleTitles(a));
        // The picker's negative button clears the date filter instead of just closing the picker,
        // so the full list and the any_date label come back.
        a.findViewById(R.id.edit_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(10, settleTitles(a).size());
        assertEquals(a.getString(R.string.any_date), text(a, R.id.date_text));
    }

    @Test
    public void eventsFromTheMenu() throws Exception {
        // Event themes take their key from field_theme_1 and their label from field_theme.
        Host.data(dir, "taxonomy_evenements", Host.item("_lang", "fr", "field_theme_1", "21", "field_theme", "Conférences"),
                Host.item("_lang", "fr", "field_theme_1", "22", "field_theme", "Forums"));
        // Item 3 is odd, so it keeps theme 22 under its new title.
        JSONObject[] events = items(4, "Événement", "21", "22");
        events[3].put("title", "Forum de l'épargne");
        Host.data(dir, "evenements", events);
        EvenementsActivity a = fromMenu(R.id.sideMenuEvenementsOfficiels, EvenementsActivity.class);

        assertEquals(Arrays.asList(a.getString(R.string.all_themes), "Conférences", "Forums"), labels(a.findViewById(R.id.theme)));
        assertEquals(4, titles(a).size());
        ((Spinner) a.findViewById(R.id.theme)).setSelection(2, false);
        // Index 2 is "Forums", theme 22, which keeps the odd items 1 and 3.
        assertEquals(Arrays.asList("Événement 1", "Forum de l'épargne"), settleTitles(a));
        ((EditText) a.findViewById(R.id.searchText)).setText("épargne");
        a.findViewById(R.id.searchIcon).performClick();
        assertEquals(Arrays.asList("Forum de l'épargne"), settleTitles(a));

        ListView list = a.findViewById(R.id.listView);
        // Position 0 of the filtered list is item 3, hence nid 103.
        list.performItemClick(null, 0, 0);
        assertOpens(a, "103", "evenement");
    }

    @Test
    public void speechesFromTheMenu() throws Exception {
        // Null themes are left out by putOpt, so these items have no _theme at all.
        Host.data(dir, "interventions_du_gouverneur", items(3, "Discours", null, null));
        InterventionDuGouverneurActivity a = fromMenu(R.id.sideMenuInterventionGouv, InterventionDuGouverneurActivity.class);

        // This screen hides the theme spinner and the today layout.
        assertEquals(View.GONE, a.findViewById(R.id.spinnerLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.aujourdhuiLayout).getVisibility());
        assertEquals(Arrays.asList("Discours 0", "Discours 1", "Discours 2"), titles(a));
        // One day before item 0's day is item 1.
        pickDate(a, R.id.dateCalendarIcon, 2025, 10, 30);
        assertEquals(Arrays.asList("Discours 1"), settleTitles(a));
        assertEquals("30 novembre 2025", text(a, R.id.date));

        ListView list = a.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        // After the date filter, position 0 is item 1, nid 101.
        assertOpens(a, "101", "intervention");
    }

    @Test
    public void pagingStopsAtTheEndAndAnEmptyListSaysSo() throws Exception {
        Host.data(dir, "evenements", items(12, "Événement", "21", "22"));
        EvenementsActivity a = settle(Robolectric.buildActivity(EvenementsActivity.class).setup().get());
        // Page 1 adds items 10 and 11, so the eleventh title is "Événement 10".
        scrollToEnd(a);
        assertEquals("Événement 10", titles(a).get(10));
        scrollToEnd(a);
        assertEquals(12, titles(a).size());
        // The empty page ended the list: a further scroll asks for nothing.
        JazzyListView list = a.findViewById(R.id.listView);
        // A request added here would raise inFlight at once, since the listener counts it on
        // queueing; zero shows nothing was asked.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, inFlight.get());
        // An empty page at the end of a list doesn't show news_not_found.
        assertFalse(snackbars(a).contains(a.getString(R.string.news_not_found)));

        ((EditText) a.findViewById(R.id.searchText)).setText("rien");
        a.findViewById(R.id.searchIcon).performClick();
        assertEquals(0, settleTitles(a).size());
        // An empty first page is what shows news_not_found.
        assertTrue(snackbars(a).contains(a.getString(R.string.news_not_found)));
    }

    /** The paged list screens: data type, activity, offline message, pull-to-refresh layout. */
    private static final String[][] SCREENS = {{"communiques_presses", "CommuniqueDePresseActivity", "no_network", "swipe_refresh_layout"},
            {"evenements", "EvenementsActivity", "no_connection", "swipe_refresh"},
            {"interventions_du_gouverneur", "InterventionDuGouverneurActivity", "no_connection", "swipe_refresh"}};

    /**
     * Each screen runs the same steps, with the data type, activity, message and refresh layout
     * names read from SCREENS.
     */
    @Test
    public void offlinePagesComeFromTheCacheAndAFailedPageIsAskedAgain() throws Exception {
        for (String[] s : SCREENS) {
            Class<? extends Activity> cls = Class.forName("www.bceao.bceao." + s[1]).asSubclass(Activity.class);
            Host.data(dir, s[0], items(25, "Titre", null, null));
            // The first launch runs online so that page 0 is in the app's cache; the data file is
            // then overwritten with text that isn't JSON.
            settle(Robolectric.buildActivity(cls).setup().get());
            // An unreadable data file makes the server fail (500): the app's error path, while the port stays ours.
            Files.write(new File(dir, s[0] + ".json").toPath(), "x".getBytes());

            // Offline, page 0 still shows from the cache.
            Activity a = settle(Robolectric.buildActivity(cls).setup().get());
            // The screen name is the assertion message, so a failure tells which screen broke.
            assertEquals(s[1], "Titre 9", titles(a).get(9));
            scrollToEnd(a);
            assertEquals(s[1], 10, titles(a).size());
            // Each screen uses its own offline message, found by name at run time.
            assertTrue(s[1], snackbars(a).contains(a.getString(a.getResources().getIdentifier(s[2], "string", a.getPackageName()))));
            // Back online, the next scroll asks again for the page that failed.
            Host.data(dir, s[0], items(25, "Titre", null, null));
            scrollToEnd(a);
            assertEquals(s[1], 20, titles(a).size());
            // "Titre 10" at index 10 shows that page 1 was asked again; had it skipped ahead to
            // page 2, "Titre 20" would be there.
            assertEquals(s[1], "Titre 10", titles(a).get(10));
        }
    }

    @Test
    public void pullingDownStartsAgainAndRetryAsksForThePageThatFailed() throws Exception {
        for (String[] s : SCREENS) {
            Host.data(dir, s[0], items(25, "Titre", null, null));
            Activity a = settle(Robolectric.buildActivity(Class.forName("www.bceao.bceao." + s[1]).asSubclass(Activity.class)).setup().get());
            scrollToEnd(a);
            // The layout's id differs between screens, so it is looked up by name; pulling resets
            // to page 0, ten rows.
            Host.pull(a.findViewById(a.getResources().getIdentifier(s[3], "id", a.getPackageName())));
            assertEquals(s[1], 10, settleTitles(a).size());
            scrollToEnd(a);
            // Page 2 fails with nothing cached; back online, retry asks for page 2.
            Files.write(new File(dir, s[0] + ".json").toPath(), "x".getBytes());
            // Page 2 was never loaded, so no cached copy exists and the screen shows a snackbar
            // with a retry action.
            scrollToEnd(a);
            Host.data(dir, s[0], items(25, "Titre", null, null));
            a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            List<String> titles = settleTitles(a);
            // Twenty rows plus page 2's five rows make 25, and "Titre 20" at index 20 shows that
            // page 2, not page 0 or 3, was fetched.
            assertEquals(s[1], 25, titles.size());
            assertEquals(s[1], "Titre 20", titles.get(20));
        }
    }

    @Test
    public void aSearchWhileTheNextPageLoadsIsNotGivenThatPage() throws Exception {
        Host.data(dir, "communiques_presses", items(12, "Communiqué", null, null));
        CommuniqueDePresseActivity a = settle(Robolectric.buildActivity(CommuniqueDePresseActivity.class).setup().get());
        // The first ten titles, which must still be shown at the end.
        List<String> shown = titles(a);
        JazzyListView list = a.findViewById(R.id.listView);
        // Row 9 is the last loaded row; idling lays out the list so the scroll below asks for page
        // 1.
        list.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        // Snapshot of the global counter, since it keeps counts from earlier tests.
        int before = answered.get();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Page 1 is answered but not yet delivered when the search starts, and the search fails.
        for (int i = 0; answered.get() == before; i++) {
            // The loop waits in real time without idling the looper, so page 1's answer arrives
            // but isn't delivered before the search.
            assertTrue("timed out", i < 1500);
            LockSupport.parkNanos(10_000_000);
        }
        // The data file is broken before the search, so the search's request fails.
        Files.write(new File(dir, "communiques_presses.json").toPath(), "x".getBytes());
        EditText search = a.findViewById(R.id.searchEdit);
        search.setText("taux");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Nothing cached for the search: the list stays as it was, not the old list's page 1.
        assertEquals(shown, settleTitles(a));
        assertTrue(snackbars(a).contains(a.getString(R.string.no_network)));
    }

    @Test
    public void detailScreenShowsEachKind() throws Exception {
        // The title and body carry HTML tags, which must not show on screen.
        Host.data(dir, "communiques_presses", Host.item("_lang", "fr", "nid", "7", "title", "<b>Taux</b> directeur",
                "field_description", "Dakar, 1er décembre 2025", "body", "<p>Le taux reste.</p>", "field_image", "img.png",
                "path", "/fr/node/7", "field_fichier", "doc.pdf"));
        Host.data(dir, "evenements", Host.item("_lang", "fr", "nid", "8", "title", "Forum", "field_description", "Abidjan",
                "body", "<p>Forum.</p>", "field_image", "", "path", "/fr/node/8"));
        // An empty path and no field_fichier, to check that the share button is hidden.
        Host.data(dir, "interventions_du_gouverneur", Host.item("_lang", "fr", "nid", "9", "title", "Discours",
                "field_description", "Lomé", "body", "<p>Allocution.</p>", "path", ""));
        Files.copy(new File("stubs/data/sites/default/files/banniere.png").toPath(), new File(dir, "img.png").toPath());
        // A 3000-byte file, expected below to read as 2 Ko.
        Files.write(new File(dir, "doc.pdf").toPath(), new byte[3000]);

        Activity a = details("7", "communique");
        // Tags are stripped from the title and body, and trailing space left by the paragraph is
        // trimmed here.
        assertEquals(Arrays.asList("Taux directeur", "Dakar, 1er décembre 2025", "Le taux reste."),
                Arrays.asList(text(a, R.id.tv_title), text(a, R.id.tv_date), text(a, R.id.tv_body).trim()));
        // btn_help shows the menu label of the kind set in the intent's extras.
        assertEquals(a.getString(R.string.menu_communique_de_presse), text(a, R.id.btn_help));
        // The size text comes later than the rest of the screen, so it is polled.
        Host.waitFor(() -> text(a, R.id.tv_size).equals("PDF (2 Ko)"));
        waitForImage(a.findViewById(R.id.img_thumbnail));
        a.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the item's path.
        assertEquals("/fr/node/7", share.getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.btn_file).performClick();
        // The file button opens base_url followed by field_fichier.
        assertEquals(a.getString(R.string.base_url) + "doc.pdf", shadowOf(a).getNextStartedActivity().getDataString());

        Activity e = details("8", "evenement");
        assertEquals("Forum", text(e, R.id.tv_title));
        assertEquals(e.getString(R.string.menu_evenement), text(e, R.id.btn_help));
        assertEquals(View.VISIBLE, e.findViewById(R.id.btn_share).getVisibility());
        Activity i = details("9", "intervention");
        assertEquals(Arrays.asList("Discours", "Lomé"), Arrays.asList(text(i, R.id.tv_title), text(i, R.id.tv_date)));
        assertEquals(i.getString(R.string.menu_intervention_du_gouverneur), text(i, R.id.btn_help));
        assertEquals(View.GONE, i.findViewById(R.id.btn_share).getVisibility());
    }

    @Test
    public void offlineDetailsComeFromTheCacheOrOfferARetry() throws Exception {
        Host.data(dir, "communiques_presses", items(2, "Communiqué", null, null));
        // Opened online once so nid 100 is in the cache before the data file is broken.
        details("100", "communique");
        Files.write(new File(dir, "communiques_presses.json").toPath(), "x".getBytes());

        assertEquals("Communiqué 0", text(details("100", "communique"), R.id.tv_title));
        // Nid 101 was never opened, so nothing is cached: the title stays empty and error_loading
        // is shown.
        Activity a = details("101", "communique");
        assertEquals("", text(a, R.id.tv_title));
        assertTrue(snackbars(a).contains(a.getString(R.string.error_loading)));
        Host.data(dir, "communiques_presses", items(2, "Communiqué", null, null));
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The retry's answer comes from Volley's threads, so the title is polled.
        Host.waitFor(() -> text(a, R.id.tv_title).equals("Communiqué 1"));

        // The kind chooses the data type; no interventions file exists in this test, and the
        // screen reports no_data_found.
        Activity none = details("100", "intervention");
        assertTrue(snackbars(none).contains(none.getString(R.string.no_data_found)));
    }

    /** n items, newest first: nid 100+i, title "prefix i", date 2025-12-01 less i days, themes alternating. */
    private static JSONObject[] items(int n, String prefix, String evenTheme, String oddTheme) throws Exception {
        // Item i gets nid 100 + i, title "prefix i" and a day i days before item 0's, so item 2 is
        // two days before item 0.
        JSONObject[] items = new JSONObject[n];
        for (int i = 0; i < n; i++) {
            String day = LocalDate.of(2025, 12, 1).minusDays(i).toString();
            items[i] = Host.item("_lang", "fr", "_date", day, "nid", "" + (100 + i), "title", prefix + " " + i,
                    "field_date", day, "field_image", "", "field_description", day, "body", "", "path", "/node/" + i);
            // putOpt leaves _theme out when the value is null, so items(n, p, null, null) have no
            // theme.
            items[i].putOpt("_theme", i % 2 == 0 ? evenTheme : oddTheme);
        }
        return items;
    }

    /**
     * Opens home, taps a side menu entry, checks the target class, then builds and settles the
     * screen from that intent.
     */
    private static <T extends Activity> T fromMenu(int entry, Class<T> cls) {
        AccueilActivity home = Robolectric.buildActivity(AccueilActivity.class).setup().get();
        home.findViewById(entry).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return settle(Robolectric.buildActivity(cls, intent).setup().get());
    }

    private static Activity details(String nid, String kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommuniqueDePresseDetailsActivity.class);
        // The kind is a boolean extra whose name is the kind itself, which the detail screen
        // reads.
        intent.putExtra("nid", nid).putExtra(kind, true);
        return settle(Robolectric.buildActivity(CommuniqueDePresseDetailsActivity.class, intent).setup().get());
    }

    private static void assertOpens(Activity list, String nid, String kind) {
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(CommuniqueDePresseDetailsActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals(nid, extras.getString("nid"));
        // Only the extra named by kind is checked; other kind extras aren't looked at.
        assertTrue(extras.getBoolean(kind));
    }

    /** Waits until every request the app queued has been answered and delivered. */
    private static <T extends Activity> T settle(T a) {
        // Delivering answers can queue new requests, so idling and waiting run three rounds to
        // take in requests queued during a round.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Host.waitFor(() -> inFlight.get() == 0);
        }
        return a;
    }

    /** Lets time pass (Volley's ImageLoader hands bitmaps over after a delay) until the image is set. */
    private static void waitForImage(ImageView image) {
        Host.waitFor(() -> {
            // Each try moves Robolectric's clock by 100 ms so the ImageLoader's delayed delivery
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null;
        });
    }

    private static void scrollToEnd(Activity a) {
        JazzyListView list = a.findViewById(R.id.listView);
        // Selecting the last row moves the view, but the screens ask for the next page only when
        // the scroll state goes idle, so that call follows once the last row is visible.
        list.setSelection(list.getCount() - 1);
        Host.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settle(a);
    }

    /**
     * Opens the picker with the given button, sets a date with a zero-based month and confirms;
     * idling then runs the screen's date listener.
     */
    private static void pickDate(Activity a, int button, int year, int month, int day) {
        a.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> settleTitles(Activity a) {
        return titles(settle(a));
    }

    /**
     * Asks the adapter for each row's view, so rows not currently laid out are included as well.
     */
    private static List<String> titles(Activity a) {
        ListView list = a.findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The spinner adapter's views are TextViews themselves, unlike the list rows.
     */
    private static List<String> labels(Spinner spinner) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            labels.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        }
        return labels;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Snackbars are in the activity's view tree, so the whole decor view is searched for their
     * text views.
     */
    private static List<String> snackbars(Activity a) {
        List<String> texts = new ArrayList<>();
        collect(a.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth-first walk; only views with the snackbar_text id are collected, and a plain View ends
     * the recursion.
     */
    private static void collect(View v, List<String> texts) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
