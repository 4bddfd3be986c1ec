/*
 * Exercises the publications, regulations, statistics and bank-conditions screens against a
 * ContentServer serving a temporary folder. Each test seeds JSON items and files, then opens a
 * screen either from the home side menu or directly. It then waits for the lists, which load
 * asynchronously, and scrolls them to the end to drive paging in pages of ten. Stopping the server
 * or corrupting its data drives the error snackbars and the cache. Helpers locate tab fragments by
 * their "code_page" argument, read the date lines of visible rows, and walk the view tree to find
 * snackbar text and its retry action.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;

/** Jobs 11-14: publications, regulations, statistics and bank conditions, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w360dp-h640dp-xhdpi")
public class DocumentScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The root the server serves; a new folder for each test, so files and data never carry over.
     */
    private File data;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder();
        Host.language("fr");
        // Every seeded document points at this 5000-byte file, which the lists show as "PDF (4
        // Ko)".
        file("sites/doc.pdf", 5000);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Writes size zero bytes at path under data, creating parent folders and replacing any
     * existing file.
     */
    private void file(String path, int size) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
    }

    /** n items in one list, newest (n) first: day i of January 2020, theme 31 (odd) or 32 (even), "Note" for i <= 3. */
    private static JSONObject[] docs(String list, int n) {
        // items[i - 1] is day i, so docs[0] is 1 January and docs[n - 1] the newest. field_date
        // keeps a trailing space that the expected date lines do not show. With n = 12 each theme
        // has six items, and the titles run Note 1-3 then Rapport 4-12.
        JSONObject[] items = new JSONObject[n];
        for (int i = 1; i <= n; i++) {
            items[i - 1] = Host.item("_lang", "fr", "_list", list, "_theme", i % 2 == 0 ? "32" : "31",
                    "_date", String.format("2020-01-%02d", i), "field_date", String.format("%02d/01/2020 ", i),
                    "title", (i <= 3 ? "Note " : "Rapport ") + i, "field_fichier", "sites/doc.pdf");
        }
        return items;
    }

    /** Home screen, then the side menu entry: the screen it starts. */
    private Activity fromMenu(int entry) throws Exception {
        Activity home = Robolectric.buildActivity(AccueilActivity.class).setup().get();
        home.findViewById(entry).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The class comes from the intent's component, so one helper opens any menu entry's
        // screen; the intent itself is passed so its extras reach the new activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    private static View tab(Activity a, String page) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            // Each tab fragment must carry arguments; its "code_page" is the page nid, or "all"
            // for the single tab built when there is no page list.
            if (page.equals(f.getArguments().getString("code_page"))) return f.getView();
        }
        throw new AssertionError("no tab " + page);
    }

    private static List<String> tabs(Activity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /** Scrolls to the last row and lets the list come to rest. */
    private static void scrollToEnd(ListView list) {
        // setSelection jumps without a fling. So after the last row becomes visible, the list is
        // cast to a scroll listener and told the scroll is idle, which is when the screens ask for
        // the next page.
        list.setSelection(list.getCount() - 1);
        Host.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Scrolls to the end three times: page 1 is added, page 2 is empty, page 3 is never asked. */
    private static void pagingEnds(ListView list, SwipeRefreshLayout refresh, int count) {
        // With count 12, the first scroll adds the 2 items of page 1 to the first 10. The second
        // asks for page 2, which must start refreshing at once and return nothing. The third must
        // start no request and leaves the count at 12.
        scrollToEnd(list);
        Host.waitFor(() -> !refresh.isRefreshing() && list.getCount() == count);
        scrollToEnd(list);
        assertTrue(refresh.isRefreshing());
        Host.waitFor(() -> !refresh.isRefreshing());
        scrollToEnd(list);
        assertFalse(refresh.isRefreshing());
        assertEquals(count, list.getCount());
    }

    private static String dateLine(ListView list, int row) {
        // Rows are child views only while they are visible, so the position is offset by the first
        // visible one; the row must be on screen.
        return ((TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.date)).getText().toString();
    }

    private static Intent tap(Activity a, ListView list, int row) {
        // Clicks the row with its position as id and returns the intent it started, which the
        // tests expect to carry the document's full URL.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The first view with this id, or with this text when text isn't null. */
    private static TextView find(View v, int id, String text) {
        // A view whose id matches is cast to TextView, so the id must belong to one; the search is
        // depth first, parent before children.
        if (v.getId() == id && (text == null || text.equals(((TextView) v).getText().toString()))) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), id, text);
            if (t != null) return t;
        }
        return null;
    }

    private static boolean snackbar(Activity a, int text) {
        // True only if a snackbar text exactly equal to the string is shown anywhere in the
        // window.
        return find(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, getString(text)) != null;
    }

    private static void retry(Activity a) {
        // Clicks the snackbar action labelled retry; a snackbar offering it must be showing.
        find(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action, getString(R.string.retry)).performClick();
    }

    private static DatePickerDialog datePicker(View button) {
        // The click is expected to open the dialog, which is then taken as the latest dialog
        // shown.
        button.performClick();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void publicationsTabsFiltersPagingAndCache() throws Exception {
        // The page list is seeded 141 then 131, yet the tabs are expected as Rapports then
        // Autorités, with the &eacute; entity shown as é.
        Host.data(data, "page_publications", Host.item("_lang", "fr", "nid", "141", "title", "Autorit&eacute;s"),
                Host.item("_lang", "fr", "nid", "131", "title", "Rapports"));
        Host.data(data, "taxonomy_publications", Host.item("_list", "131", "tid", "31", "field_theme_publication", "Annuels"),
                Host.item("_list", "131", "tid", "32", "field_theme_publication", "Notes"));
        Host.data(data, "publications", docs("131", 12));
        server = Host.startServer(data);

        Activity a = fromMenu(R.id.sideMenupublications);
        Host.waitFor(() -> tabs(a).size() == 2);
        assertEquals(List.of("Rapports", "Autorités"), tabs(a));
        View page = tab(a, "131");
        ListView list = page.findViewById(R.id.publications_list);
        // The first page is 10 rows with day 12 on top, and its size part "(4 Ko)" is waited for
        // along with the row.
        Host.waitFor(() -> list.getCount() == 10 && dateLine(list, 0).equals("12/01/2020 / PDF (4 Ko)"));
        // Three spinner entries: the two themes from the taxonomy plus one more.
        assertEquals(3, ((Spinner) page.findViewById(R.id.spinnerPerioriciteTheme)).getCount());
        // Tapping opens base_url joined with the item's field_fichier.
        assertEquals(getString(R.string.base_url) + "sites/doc.pdf", tap(a, list, 0).getDataString());

        pagingEnds(list, page.findViewById(R.id.activity_main_swipe_refresh_layout), 12);

        // theme 32 (even days), then a day, then a search with no hit; cancel drops the day only
        ((Spinner) page.findViewById(R.id.spinnerPerioriciteTheme)).setSelection(2);
        Host.waitFor(() -> list.getCount() == 6);
        DatePickerDialog picker = datePicker(page.findViewById(R.id.ibBeforeMoth));
        // Month 0 is January; the 2nd is an even day, so theme 32, and one item, Note 2, remains.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2020, 0, 2);
        Host.waitFor(() -> list.getCount() == 1);
        assertEquals("02 janvier 2020", ((TextView) page.findViewById(R.id.tvDate)).getText().toString());
        ((EditText) page.findViewById(R.id.etSearch)).setText("rapport");
        // The remaining title is "Note 2", so "rapport" matches nothing, and the empty message
        // shows with its refresh button.
        page.findViewById(R.id.btnSearch).performClick();
        TextView empty = page.findViewById(R.id.tvEmpty);
        Host.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(getString(R.string.Pas_de_Publication), empty.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ibRefresh).getVisibility());
        // Cancelling keeps theme 32 and the search. Even days titled Rapport are 4, 6, 8, 10 and
        // 12, five items, so the lowercase query must match "Rapport".
        datePicker(page.findViewById(R.id.ibBeforeMoth)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> list.getCount() == 5 && empty.getVisibility() == View.GONE);
        assertEquals(getString(R.string.Toutes_les_dates), ((TextView) page.findViewById(R.id.tvDate)).getText().toString());

        // offline: the page list, themes and first page come from the cache
        server.stop();
        server = null;
        // A new screen built directly, without the menu, must rebuild the tabs, themes and rows
        // with no server.
        Activity offline = Robolectric.buildActivity(PublicationActivity.class).setup().get();
        Host.waitFor(() -> tabs(offline).size() == 2);
        ListView cached = tab(offline, "131").findViewById(R.id.publications_list);
        Host.waitFor(() -> cached.getCount() == 10);
        assertEquals(3, ((Spinner) tab(offline, "131").findViewById(R.id.spinnerPerioriciteTheme)).getCount());
    }

    @Test
    public void publicationsWithoutPagesRetryIntoOneAllPage() throws Exception {
        // With no server and no data, the screen offers a retry through the load_content_alert
        // snackbar.
        PublicationActivity a = Robolectric.buildActivity(PublicationActivity.class).setup().get();
        Host.waitFor(() -> snackbar(a, R.string.load_content_alert));

        // Only publications are served, with no page list: one item in page 131 and one in page
        // 141.
        Host.data(data, "publications", docs("131", 2)[0], Host.item("_lang", "fr", "_list", "141", "_date", "2020-02-01",
                "field_date", "01/02/2020", "title", "Statuts", "field_fichier", "sites/doc.pdf"));
        server = Host.startServer(data);
        retry(a);
        // Without pages the screen shows a single tab coded "all" holding both items, and hides
        // the tab strip.
        Host.waitFor(() -> a.findViewById(R.id.invisibleContentPager).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.tabs).getVisibility());
        ListView list = tab(a, "all").findViewById(R.id.publications_list);
        Host.waitFor(() -> list.getCount() == 2);
    }

    @Test
    public void regulationsTabsInServerOrderWithFilters() throws Exception {
        // Here the tabs keep the server's order, 202 before 201.
        Host.data(data, "page_reglementations", Host.item("_lang", "fr", "nid", "202", "title", "Instructions"),
                Host.item("_lang", "fr", "nid", "201", "title", "Textes"));
        Host.data(data, "taxonomy_reglementations", Host.item("_list", "201", "tid", "31", "field_theme_reglementations", "Banques"));
        Host.data(data, "reglementations", docs("201", 12));
        server = Host.startServer(data);

        Activity a = fromMenu(R.id.sideMenuReglementations);
        assertEquals(List.of("Instructions", "Textes"), tabs(a));
        View page = tab(a, "201");
        ListView list = page.findViewById(R.id.items_list);
        Host.waitFor(() -> list.getCount() == 10 && dateLine(list, 0).endsWith("(4 Ko)"));
        assertEquals(getString(R.string.base_url) + "sites/doc.pdf", tap(a, list, 0).getDataString());
        pagingEnds(list, page.findViewById(R.id.refresh_layout), 12);

        ((Spinner) page.findViewById(R.id.theme_spinner)).setSelection(1);
        // Position 1 is the only theme, 31, which covers the odd days: 6 items.
        Host.waitFor(() -> list.getCount() == 6);
        EditText query = page.findViewById(R.id.query_text);
        query.setText("note");
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Among the odd days only Note 1 and Note 3 match "note", so 2 rows remain.
        Host.waitFor(() -> list.getCount() == 2);
        DatePickerDialog picker = datePicker(page.findViewById(R.id.pick_date_button));
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2020, 0, 3);
        // 3 January keeps Note 3 alone; cancelling the date restores both search hits.
        Host.waitFor(() -> list.getCount() == 1);
        assertEquals("03 janvier 2020", ((TextView) page.findViewById(R.id.date_view)).getText().toString());
        datePicker(page.findViewById(R.id.pick_date_button)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> list.getCount() == 2);
        assertEquals(getString(R.string.all_dates), ((TextView) page.findViewById(R.id.date_view)).getText().toString());

        View other = tab(a, "202");
        // Page 202 has no documents, so it shows the no-document message.
        Host.waitFor(() -> other.findViewById(R.id.message_view).getVisibility() == View.VISIBLE);
        assertEquals(getString(R.string.no_document_displayed_message), ((TextView) other.findViewById(R.id.message_view)).getText().toString());
    }

    @Test
    public void regulationsPullReloadsTheFirstPageAndSearchKeepsItsSlash() throws Exception {
        Host.data(data, "page_reglementations", Host.item("_lang", "fr", "nid", "201", "title", "Textes"));
        JSONObject[] docs = docs("201", 12);
        // docs[0] is day 1, the last row of the second page; its title holds a slash for the
        // search below.
        docs[0].put("title", "Circulaire 1/2020");
        Host.data(data, "reglementations", docs);
        server = Host.startServer(data);
        Activity a = Robolectric.buildActivity(ReglementationsActivity.class).setup().get();
        Host.waitFor(() -> tabs(a).size() == 1);
        View page = tab(a, "201");
        ListView list = page.findViewById(R.id.items_list);
        SwipeRefreshLayout refresh = page.findViewById(R.id.refresh_layout);
        Host.waitFor(() -> list.getCount() == 10 && !refresh.isRefreshing());
        scrollToEnd(list);
        Host.waitFor(() -> list.getCount() == 12 && !refresh.isRefreshing());
        // Pulling down replaces the 12 loaded rows with the first 10 only.
        Host.pull(refresh);
        Host.waitFor(() -> !refresh.isRefreshing());
        assertEquals(10, list.getCount());

        ((EditText) page.findViewById(R.id.query_text)).setText("1/2020");
        page.findViewById(R.id.search_button).performClick();
        Host.waitFor(() -> !refresh.isRefreshing());
        // The query, slash included, is expected to find exactly that one item.
        assertEquals(1, list.getCount());
    }

    @Test
    public void statisticsPagesSizesAndCache() throws Exception {
        // The 500-byte file is listed with no size and the 2,500,000-byte file as "2 Mo".
        file("sites/small.pdf", 500);
        file("sites/big.pdf", 2_500_000);
        JSONObject[] docs = docs("536", 12);
        // docs[11] is day 12, the top row; docs[10] is day 11, the second row.
        docs[11].put("field_fichier", "sites/small.pdf");
        docs[10].put("field_fichier", "sites/big.pdf");
        Host.data(data, "documents", docs);
        server = Host.startServer(data);

        Activity a = fromMenu(R.id.sideMenuStatistiques);
        ListView list = a.findViewById(R.id.list);
        // Sizes may fill in after the rows appear, so rows 1 and 2 are waited for until they end
        // with ")".
        Host.waitFor(() -> list.getCount() == 10 && dateLine(list, 1).endsWith(")") && dateLine(list, 2).endsWith(")"));
        assertEquals("12/01/2020", dateLine(list, 0));
        assertEquals("11/01/2020 / PDF (2 Mo)", dateLine(list, 1));
        assertEquals("10/01/2020 / PDF (4 Ko)", dateLine(list, 2));
        assertEquals(getString(R.string.base_url) + "sites/big.pdf", tap(a, list, 1).getDataString());
        // On this screen the refresh layout is news_list_container.
        pagingEnds(list, a.findViewById(R.id.news_list_container), 12);

        server.stop();
        server = null;
        // Offline, the cached first page and cached paging must give the same 12 rows without the
        // errormsg snackbar.
        Activity offline = Robolectric.buildActivity(StatistiquesActivity.class).setup().get();
        ListView cached = offline.findViewById(R.id.list);
        Host.waitFor(() -> cached.getCount() == 10);
        pagingEnds(cached, offline.findViewById(R.id.news_list_container), 12);
        assertFalse(snackbar(offline, R.string.errormsg));
    }

    @Test
    public void bankConditionsOfflineRetryEmptyAndRefresh() throws Exception {
        // Opened with no server running, so the error_loading snackbar appears.
        ConditionBanqueActivity a = (ConditionBanqueActivity) fromMenu(R.id.sideMenuConditions);
        Host.waitFor(() -> snackbar(a, R.string.error_loading));

        // A server with no documents gives the no_data_found snackbar after the retry.
        server = Host.startServer(data);
        retry(a);
        Host.waitFor(() -> snackbar(a, R.string.no_data_found));

        Host.data(data, "documents", docs("755", 12));
        // onRefresh is called directly to reload once the data is seeded.
        a.onRefresh();
        ListView list = a.findViewById(R.id.listdata);
        Host.waitFor(() -> list.getCount() == 10);
        assertEquals(getString(R.string.base_url) + "sites/doc.pdf", tap(a, list, 0).getDataString());
        pagingEnds(list, a.findViewById(R.id.refreshlay), 12);
    }

    @Test
    public void pullingDownStartsAgainAndRetryAsksForThePageThatFailed() throws Exception {
        server = Host.startServer(data);
        // One row per screen: the list id, the refresh layout id, and the error string its
        // snackbar shows.
        int[][] screens = {{R.id.list, R.id.news_list_container, R.string.errormsg}, {R.id.listdata, R.id.refreshlay, R.string.error_loading}};
        for (int[] s : screens) {
            boolean stats = s[0] == R.id.list;
            // 25 documents make pages of 10, 10 and 5.
            Host.data(data, "documents", docs(stats ? "536" : "755", 25));
            Class<? extends Activity> screen = stats ? StatistiquesActivity.class : ConditionBanqueActivity.class;
            Activity a = Robolectric.buildActivity(screen).setup().get();
            ListView list = a.findViewById(s[0]);
            SwipeRefreshLayout refresh = a.findViewById(s[1]);
            Host.waitFor(() -> list.getCount() == 10);
            scrollToEnd(list);
            Host.waitFor(() -> !refresh.isRefreshing() && list.getCount() == 20);
            // Pulling drops back to the first 10; scrolling again fetches page 1 and reaches 20.
            Host.pull(refresh);
            Host.waitFor(() -> !refresh.isRefreshing());
            assertEquals(10, list.getCount());
            scrollToEnd(list);
            Host.waitFor(() -> !refresh.isRefreshing() && list.getCount() == 20);
            // Page 2 fails with nothing cached; back online, retry asks for page 2.
            file("documents.json", 1);
            // The documents data has just been replaced by a single zero byte before this scroll.
            scrollToEnd(list);
            Host.waitFor(() -> snackbar(a, s[2]));
            Host.data(data, "documents", docs(stats ? "536" : "755", 25));
            retry(a);
            // A count of 25, the last 5 added to the 20, is reached only by fetching page 2.
            Host.waitFor(() -> list.getCount() > 20);
            assertEquals(25, list.getCount());
        }
    }

    private static String getString(int id) {
        // Strings come from the app's resources under this class's French qualifier.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
