/*
 * Drives the calls-for-tenders list screen and its detail screen against a local content server
 * whose answers come from files in a temporary folder. Host.data writes those files before or
 * during a test. Each test builds activities with Robolectric and waits with Host.waitFor for the
 * asynchronous loads. It then checks texts, visibilities and the intents the screens fire.
 * Overwriting a data file with "-" makes the server fail, which is how the tests reach the paths
 * that fall back to cached copies or offer a retry.
 */
package www.bceao.bceao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;

/** Jobs 5 and 6: the calls for tenders (three tabs of paged lists) and their details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppelsOffresTest {

    /**
     * A fresh folder per test keeps one test's data files from reaching the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder();
        // Both the Host language and the app locale are French, so texts such as "En cours" and
        // "Aucune donnée" match.
        Host.language("fr");
        DrawerActivity.setAppLocale(RuntimeEnvironment.getApplication(), "fr");
        // The server serves from this test's folder, and tearDown stops it after every test,
        // passed or failed.
        server = Host.startServer(dir);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** n tenders, newest first: nid 100+i, title Ti, reference Ri, start di, end fi. */
    private static JSONObject[] tenders(int n) {
        JSONObject[] items = new JSONObject[n];
        for (int i = 0; i < n; i++) {
            // _date falls as i grows, so item 0 is the newest and leads the list. Each end date
            // carries a trailing space, which the rows shown do not: "f0 " appears as "Date limite
            // f0".
            items[i] = Host.item("_date", "" + (5000 - i), "nid", "" + (100 + i), "title", "T" + i,
                    "field_reference", "R" + i, "field_date_debut", "d" + i, "field_date_fin", "f" + i + " ");
        }
        return items;
    }

    private static Intent next() {
        // Each call takes and removes the next recorded activity start, so every click that opens
        // a screen is followed by one next().
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static View page(AppelsOffresActivity screen, int position) {
        // This is the tag FragmentPagerAdapter gives its fragments, so a tab's page is found
        // without reaching into the screen's fields.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static ListView list(AppelsOffresActivity screen, int position) {
        return page(screen, position).findViewById(R.id.list);
    }

    private static boolean loading(ListView list) {
        // The list's parent SwipeRefreshLayout shows its spinner while a page loads, so
        // isRefreshing serves as the loading flag.
        return ((SwipeRefreshLayout) list.getParent()).isRefreshing();
    }

    /** The user scrolls to the last row and lets go. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        // Idling lets the selection be laid out before the list, itself the OnScrollListener, is
        // told scrolling stopped, which is what starts the next page's request.
        shadowOf(Looper.getMainLooper()).idle();
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Lets the screen draw frames for about a second, so the pager's animated scroll runs. */
    private static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms each, about 960 ms of clock, are each drawn so the pager's scroll
        // advances.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** The tab whose text is white, the page the underline is drawn under, and the pager's page agree. */
    private static void assertOnPage(AppelsOffresActivity screen, int position) {
        assertEquals(position, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        int[] tabs = {R.id.tab_first, R.id.tab_second, R.id.tab_third};
        View indicator = screen.findViewById(R.id.indicator);
        Bitmap line = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(line));
        for (int i = 0; i < 3; i++) {
            int color = screen.getColor(i == position ? R.color.colorWhite : R.color.colorBlue);
            assertEquals(color, ((TextView) screen.findViewById(tabs[i])).getCurrentTextColor());
            // Row 1 is sampled at the middle of each third of the indicator (1/6, 3/6 and 5/6 of
            // its width); only the current tab's third may be blue.
            assertEquals(i == position, line.getPixel(indicator.getWidth() * (2 * i + 1) / 6, 1) == screen.getColor(R.color.colorBlue));
        }
    }

    @Test
    public void menuEntryOpensTheTabsAndARowOpensItsDetails() throws Exception {
        // The closed tab gets no data; this test only opens the first and third tabs.
        Host.data(dir, "appels_offres_encours", tenders(1));
        Host.data(dir, "appels_offres_resultat", tenders(2));
        AccueilActivity home = Robolectric.buildActivity(AccueilActivity.class).setup().get();
        home.findViewById(R.id.sideMenuAppelsOffres).performClick();
        // The menu click only records an intent; building the screen from it checks that it
        // targets this activity.
        AppelsOffresActivity screen = Robolectric.buildActivity(AppelsOffresActivity.class, next()).setup().get();
        assertEquals("En cours", text(screen, R.id.tab_first));
        assertEquals("Résultats", text(screen, R.id.tab_third));

        ListView ongoing = list(screen, 0);
        Host.waitFor(() -> ongoing.getCount() == 1);
        // getView builds the row directly, so its texts can be read before the list lays it out.
        View row = ongoing.getAdapter().getView(0, null, ongoing);
        assertEquals("R0 / Date limite f0", text(row, R.id.row_date));
        assertEquals("T0", text(row, R.id.row_title));
        assertEquals("Publié le d0", text(row, R.id.row_subtitle));
        // The ongoing tab opens the details with tender 0's nid and result false.
        ongoing.performItemClick(row, 0, 0);
        Intent details = next();
        assertEquals(AppelsOffresDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("100", details.getStringExtra("nid"));
        assertFalse(details.getBooleanExtra("result", true));

        screen.findViewById(R.id.tab_third).performClick();
        // The tab click scrolls the pager with animation, so frames lets it finish before the
        // indicator is checked.
        frames(screen);
        assertOnPage(screen, 2);
        ListView results = list(screen, 2);
        Host.waitFor(() -> results.getCount() == 2);
        // In the results tab the second row gives nid 101 and result true.
        results.performItemClick(results.getChildAt(1), 1, 1);
        details = next();
        assertEquals("101", details.getStringExtra("nid"));
        assertTrue(details.getBooleanExtra("result", false));

        // A swipe to the right goes back to the middle page.
        ViewPager pager = screen.findViewById(R.id.pager);
        // Ten drags of a twelfth of the width move the page 10/12 of a width to the right, and
        // letting go settles on the middle page.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(pager.getWidth() / 12f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        pager.endFakeDrag();
        frames(screen);
        assertOnPage(screen, 1);
    }

    @Test
    public void listPagesOnToAnEmptyPageAndAnEmptyFirstPageOffersReload() throws Exception {
        // Eleven tenders: the first page holds 10, so the second holds only the eleventh.
        Host.data(dir, "appels_offres_encours", tenders(11));
        AppelsOffresActivity screen = Robolectric.buildActivity(AppelsOffresActivity.class).setup().get();
        ListView list = list(screen, 0);
        Host.waitFor(() -> list.getCount() == 10 && !loading(list));

        // The second page's one row follows the first ten, in the server's order.
        scrollToEnd(list);
        Host.waitFor(() -> !loading(list));
        assertEquals(11, list.getCount());
        assertEquals("R0 / Date limite f0", text(list.getAdapter().getView(0, null, list), R.id.row_date));
        assertEquals("R10 / Date limite f10", text(list.getAdapter().getView(10, null, list), R.id.row_date));

        // Page 2 is empty: the list ends, and later scrolls ask nothing even when the server has more.
        scrollToEnd(list);
        // The spinner shows as soon as the request for the empty page goes out.
        assertTrue(loading(list));
        Host.waitFor(() -> !loading(list));
        // Even with 25 tenders on the server, a scroll after the empty page starts no load and
        // adds no row.
        Host.data(dir, "appels_offres_encours", tenders(25));
        scrollToEnd(list);
        assertFalse(loading(list));
        assertEquals(11, list.getCount());

        // The closed tab has no data file, so its first page is empty and shows the message and a
        // reload button.
        View closed = page(screen, 1);
        Host.waitFor(() -> closed.findViewById(R.id.noItems).getVisibility() == View.VISIBLE);
        assertEquals("Aucun appel d'offres clos", text(closed, R.id.noItems));
        assertEquals(View.VISIBLE, closed.findViewById(R.id.btn_reload).getVisibility());
        Host.data(dir, "appels_offres_clos", tenders(1));
        // Reload asks for the first page again; with one tender now written, its row appears and
        // both the message and the button hide.
        closed.findViewById(R.id.btn_reload).performClick();
        Host.waitFor(() -> list(screen, 1).getCount() == 1);
        assertEquals(View.GONE, closed.findViewById(R.id.noItems).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.btn_reload).getVisibility());
    }

    @Test
    public void pullAndResumeReloadTheFirstPageAfterPaging() throws Exception {
        // Both a pull and a pause/resume drop the paged rows, taking the list from 11 back to the
        // first page's 10.
        Host.data(dir, "appels_offres_encours", tenders(11));
        ActivityController<AppelsOffresActivity> controller = Robolectric.buildActivity(AppelsOffresActivity.class).setup();
        ListView list = list(controller.get(), 0);
        Host.waitFor(() -> list.getCount() == 10 && !loading(list));
        for (int i = 0; i < 2; i++) {
            scrollToEnd(list);
            Host.waitFor(() -> list.getCount() == 11 && !loading(list));
            // The first round pulls; the second pauses and resumes the activity.
            if (i == 0) Host.pull((SwipeRefreshLayout) list.getParent());
            else controller.pause().resume();
            Host.waitFor(() -> !loading(list));
            assertEquals(10, list.getCount());
        }
    }

    @Test
    public void offlineListShowsTheCachedPageAndAFailedPageIsAskedAgain() throws Exception {
        Host.data(dir, "appels_offres_encours", tenders(11));
        AppelsOffresActivity first = Robolectric.buildActivity(AppelsOffresActivity.class).setup().get();
        ListView list = list(first, 0);
        Host.waitFor(() -> list.getCount() == 10 && !loading(list));

        // The server fails from now on (its data can't be read): the app's error path, as offline.
        Files.write(new File(dir, "appels_offres_encours.json").toPath(), "-".getBytes());
        // The failed page adds nothing, and the ten rows already shown stay.
        scrollToEnd(list);
        Host.waitFor(() -> !loading(list));
        assertEquals(10, list.getCount());
        // A new screen built while the server fails shows the first page from the copy saved when
        // it last loaded.
        AppelsOffresActivity second = Robolectric.buildActivity(AppelsOffresActivity.class).setup().get();
        ListView cached = list(second, 0);
        Host.waitFor(() -> cached.getCount() == 10 && !loading(cached));
        assertEquals("T9", text(cached.getAdapter().getView(9, null, cached), R.id.row_title));

        // Back online, the next scroll asks page 1 again (not page 2, which would be empty).
        Host.data(dir, "appels_offres_encours", tenders(11));
        // The failed page was not counted as loaded, so this scroll asks for page 1 and the
        // eleventh row arrives.
        scrollToEnd(list);
        Host.waitFor(() -> !loading(list));
        assertEquals(11, list.getCount());
    }

    /**
     * The PDFs are real files of the given size under files/, so the details screen can show their
     * sizes.
     */
    private void pdf(String name, int size) throws Exception {
        new File(dir, "files").mkdirs();
        Files.write(new File(dir, "files/" + name).toPath(), new byte[size]);
    }

    private static AppelsOffresDetailsActivity details(String nid, boolean result) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppelsOffresDetailsActivity.class)
                .putExtra("nid", nid).putExtra("result", result);
        return Robolectric.buildActivity(AppelsOffresDetailsActivity.class, intent).setup().get();
    }

    /**
     * Each link starts on a new line of the body. The details screen takes it out of the text and
     * lists PDF targets as rows.
     */
    private static String link(String file, String label) {
        return "\n<a href=\"files/" + file + "\" target=\"_blank\">" + label + "</a>";
    }

    @Test
    public void detailsShowTheBodyWithoutLinksTwoPdfRowsWithSizesShareAndOpen() throws Exception {
        pdf("a.pdf", 3000);
        // Sizes round down: 3000 / 1024 ≈ 2.9 gives "2 Ko", and 3 × 1048576 − 1 bytes, just under
        // 3 × 1024 Ko, gives "2 Mo".
        pdf("b.pdf", 3 * 1048576 - 1);
        Host.data(dir, "appels_offres_encours", Host.item("nid", "7", "title", "Titre <b>sept</b>", "field_theme_offres", "Travaux",
                "body", "Texte" + link("a.pdf", "Avis") + link("b.pdf", "DAO"), "field_fichier", "", "path", "/fr/node/7"));
        AppelsOffresDetailsActivity screen = details("7", false);
        Host.waitFor(() -> text(screen, R.id.size_pdf_1).length() > 0 && text(screen, R.id.size_pdf_2).length() > 0);
        // The title's markup is stripped.
        assertEquals("Titre sept", text(screen, R.id.detail_title));
        assertEquals("Travaux", text(screen, R.id.theme));
        // Each removed link leaves its leading newline: two links give two newlines after "Texte".
        assertEquals("Texte\n\n", text(screen, R.id.content));
        assertEquals("PDF (2 Ko)", text(screen, R.id.size_pdf_1));
        assertEquals("PDF (2 Mo)", text(screen, R.id.size_pdf_2));

        screen.findViewById(R.id.img_share).performClick();
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the item's path field as given.
        assertEquals("/fr/node/7", share.getStringExtra(Intent.EXTRA_TEXT));
        String base = screen.getString(R.string.base_url);
        screen.findViewById(R.id.layout_pdf_1).performClick();
        // Each PDF row opens base_url followed by the link's href.
        assertEquals(base + "files/a.pdf", next().getDataString());
        screen.findViewById(R.id.layout_pdf_2).performClick();
        assertEquals(base + "files/b.pdf", next().getDataString());
    }

    @Test
    public void detailsWithOneLinkOrAResultFileShowOneRowAndOfflineUseTheCacheOrOfferRetry() throws Exception {
        // 2048 bytes is exactly 2 Ko, and 5000 / 1024 ≈ 4.9 gives "4 Ko".
        pdf("a.pdf", 2048);
        pdf("r.pdf", 5000);
        JSONObject one = Host.item("nid", "8", "title", "Huit", "field_theme_offres", "Services",
                "body", "Un" + link("a.pdf", "Avis"), "field_fichier", "", "path", "/fr/node/8");
        JSONObject result = Host.item("nid", "9", "title", "Neuf", "field_theme_offres", "Services",
                "body", "Deux" + link("a.pdf", "Avis") + link("a.pdf", "DAO"), "field_fichier", "files/r.pdf", "path", "/fr/node/9");
        Host.data(dir, "appels_offres_encours", one);
        Host.data(dir, "appels_offres_resultat", result);

        AppelsOffresDetailsActivity single = details("8", false);
        Host.waitFor(() -> text(single, R.id.size_pdf_1).length() > 0);
        assertEquals("Un\n", text(single, R.id.content));
        assertEquals("PDF (2 Ko)", text(single, R.id.size_pdf_1));
        assertEquals(View.GONE, single.findViewById(R.id.layout_pdf_2).getVisibility());

        AppelsOffresDetailsActivity file = details("9", true);
        Host.waitFor(() -> text(file, R.id.size_pdf_1).length() > 0);
        assertEquals("PDF (4 Ko)", text(file, R.id.size_pdf_1));
        assertEquals(View.GONE, file.findViewById(R.id.layout_pdf_2).getVisibility());
        file.findViewById(R.id.layout_pdf_1).performClick();
        assertEquals(file.getString(R.string.base_url) + "files/r.pdf", next().getDataString());

        // Offline: the copy kept of nid 8 is shown; a nid never loaded gets the retry snackbar,
        // which loads it once the server is back.
        Files.write(new File(dir, "appels_offres_encours.json").toPath(), "-".getBytes());
        // With the server failing, nid 8, loaded once above, comes from the kept copy.
        AppelsOffresDetailsActivity cached = details("8", false);
        Host.waitFor(() -> text(cached, R.id.detail_title).length() > 0);
        assertEquals("Huit", text(cached, R.id.detail_title));
        AppelsOffresDetailsActivity missing = details("10", false);
        // nid 10 was never loaded, so there is no copy to fall back to and the retry snackbar
        // shows.
        Host.waitFor(() -> missing.findViewById(R.id.snackbar_text) != null);
        assertEquals("Aucune donnée", text(missing, R.id.snackbar_text));
        // nid 8 is written back alongside nid 10, so the server answers again; the snackbar's
        // action then loads nid 10.
        Host.data(dir, "appels_offres_encours", one, Host.item("nid", "10", "title", "Dix", "field_theme_offres", "",
                "body", "Dix" + link("a.pdf", "Avis"), "field_fichier", "", "path", ""));
        missing.findViewById(R.id.snackbar_action).performClick();
        Host.waitFor(() -> text(missing, R.id.detail_title).equals("Dix"));
    }

    @Test
    public void detailsWithoutAPdfLinkShowTheBodyAndShareAndAResultItsFile() throws Exception {
        pdf("r.pdf", 5000);
        // A link to a page that is not a PDF is still taken out of the text, but it gives no PDF
        // row.
        Host.data(dir, "appels_offres_encours", Host.item("nid", "11", "title", "Onze", "field_theme_offres", "Travaux",
                "body", "Voir" + link("page.html", "Site"), "field_fichier", "", "path", "/fr/node/11"));
        Host.data(dir, "appels_offres_resultat", Host.item("nid", "12", "title", "Douze", "field_theme_offres", "Travaux",
                "body", "Attribué", "field_fichier", "files/r.pdf", "path", "/fr/node/12"));

        AppelsOffresDetailsActivity page = details("11", false);
        Host.waitFor(() -> text(page, R.id.detail_title).length() > 0);
        assertEquals("Voir\n", text(page, R.id.content));
        // Sharing stays available without any PDF row.
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_share).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_pdf_1).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_pdf_2).getVisibility());

        AppelsOffresDetailsActivity file = details("12", true);
        Host.waitFor(() -> text(file, R.id.size_pdf_1).length() > 0);
        // A body with no link is shown unchanged, and the result's row comes from field_fichier
        // alone.
        assertEquals("Attribué", text(file, R.id.content));
        assertEquals("PDF (4 Ko)", text(file, R.id.size_pdf_1));
    }
}
