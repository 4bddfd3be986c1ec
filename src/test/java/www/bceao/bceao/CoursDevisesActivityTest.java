/*
 * Drives the exchange-rate screen end to end under Robolectric. Each test seeds rate items into a
 * temporary folder, starts a ContentServer on it, builds the activity and waits for the rows,
 * which load asynchronously. Rows are read back by flattening every TextView under a view into one
 * "|"-joined string. Pages are reached through the fragment tags the pager gives them. Tab state
 * is checked both by text colour and by pixels sampled from the drawn tab indicator, with the
 * class set to native graphics mode so drawing produces real pixels.
 */
package www.bceao.bceao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;

/** Exchange rates (CoursDevisesActivity, ExchangeRateFragment, RateListAdapter). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CoursDevisesActivityTest {

    /**
     * Value of "_list" that puts an item in the transfer-rate table; the other two tables are
     * named inline where they are used.
     */
    private static final String TRANSFER = "get_all_cours_transfert_by_date_json";
    /**
     * Today's date in the default time zone, formatted once when the class loads; rates dated with
     * it are the ones the screen shows before any date is picked. Locale.US keeps the digits
     * ASCII.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    /**
     * A fresh folder for each test, which the server started in that test serves.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Null when no server is running: either none was started, or the test stopped it and cleared
     * the field.
     */
    private ContentServer server;

    @Before
    public void french() {
        // The picked-date label is expected with French month names, as in "05 mars 2025".
        Host.language("fr");
    }

    @After
    public void stop() {
        // Tests that stop the server themselves set the field to null first, so it is not stopped
        // twice.
        if (server != null) server.stop();
    }

    @Test
    public void menuOpensTransferExchangeAndReferenceRatesByTabAndSwipe() throws Exception {
        // Two transfer rates plus one rate in each of the other two tables, all dated today; the
        // reference rate carries a single "fcfa" value instead of a buy and sell pair.
        Host.data(dir.getRoot(), "cours",
                rate(TRANSFER, TODAY, "EUR", "achat", "654.645", "vente", "657.269"),
                rate(TRANSFER, TODAY, "USD", "achat", "564.070", "vente", "566.330"),
                rate("get_all_cours_change_by_date_json", TODAY, "GBP", "achat", "740.619", "vente", "755.581"),
                rate("get_all_reference_by_date_json", TODAY, "CHF", "fcfa", "701.350"));
        server = Host.startServer(dir.getRoot());
        // Going through the home side menu checks that the entry starts this screen; the started
        // intent is then handed to the new activity.
        AccueilActivity home = Robolectric.buildActivity(AccueilActivity.class).setup().get();
        home.findViewById(R.id.sideMenuCoursDevises).performClick();
        CoursDevisesActivity screen = Robolectric.buildActivity(CoursDevisesActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ViewPager pager = screen.findViewById(R.id.pager);

        ListView transfer = page(screen, 0).findViewById(R.id.list);
        Host.waitFor(() -> transfer.getChildCount() == 2);
        // The flattened row reads iso, label, buy and sell, each followed by "|".
        assertEquals("EUR|EUR name|654.645|657.269|", texts(transfer.getChildAt(0)));
        assertEquals("USD|USD name|564.070|566.330|", texts(transfer.getChildAt(1)));
        // Rows alternate: the first carries the row_alternate colour and the second has no
        // background at all.
        assertEquals(screen.getColor(R.color.row_alternate), ((ColorDrawable) transfer.getChildAt(0).getBackground()).getColor());
        assertNull(transfer.getChildAt(1).getBackground());
        assertTabs(screen, 0);

        // The third tab selects page 2, the reference rates; settle lets the pager's scroll finish
        // before its position is read.
        screen.findViewById(R.id.tab_semestriel).performClick();
        settle(screen);
        assertEquals(2, pager.getCurrentItem());
        assertTabs(screen, 2);
        View reference = page(screen, 2);
        // The reference page hides the filter panel but keeps the top panel.
        assertEquals(View.GONE, reference.findViewById(R.id.filter_panel).getVisibility());
        assertEquals(View.VISIBLE, reference.findViewById(R.id.top_panel).getVisibility());
        ListView references = reference.findViewById(R.id.list);
        Host.waitFor(() -> references.getChildCount() == 1);
        // Only one value follows the label, because a reference rate has no buy and sell pair.
        assertEquals("CHF|CHF name|701.350|", texts(references.getChildAt(0)));

        // A swipe to the right goes back one page.
        long t = SystemClock.uptimeMillis();
        // The gesture runs at mid-height: down at x 100, then ten moves of 50 px every 10 ms up to
        // x 600, then up at 110 ms. That is a fast 500 px drag to the right.
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 50, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 600, y, 0));
        settle(screen);
        // From page 2 the swipe lands on page 1, the exchange rates, and the tab colours and
        // underline follow it.
        assertEquals(1, pager.getCurrentItem());
        assertTabs(screen, 1);
        ListView exchange = page(screen, 1).findViewById(R.id.list);
        Host.waitFor(() -> exchange.getChildCount() == 1);
        assertEquals("GBP|GBP name|740.619|755.581|", texts(exchange.getChildAt(0)));
    }

    @Test
    public void pickedDateIsAskedForAndShown() throws Exception {
        // A month or a day off by one would get another table.
        Host.data(dir.getRoot(), "cours", rate(TRANSFER, "2025-03-04", "A", "achat", "1", "vente", "1"),
                rate(TRANSFER, "2025-03-05", "B", "achat", "2", "vente", "2"),
                rate(TRANSFER, "2025-03-06", "C", "achat", "3", "vente", "3"),
                rate(TRANSFER, "2025-04-05", "D", "achat", "4", "vente", "4"),
                rate(TRANSFER, TODAY, "E", "achat", "5", "vente", "5"));
        // The seeded dates sit one day either side of 2025-03-05 and one month after it, with E
        // alone dated today.
        server = Host.startServer(dir.getRoot());
        CoursDevisesActivity screen = Robolectric.buildActivity(CoursDevisesActivity.class).setup().get();
        View page = page(screen, 0);
        ListView list = page.findViewById(R.id.list);
        Host.waitFor(() -> list.getChildCount() == 1);
        // Before any pick the screen shows today's rate, and the label shows today in the French
        // long format.
        assertEquals("E|E name|5|5|", texts(list.getChildAt(0)));
        assertEquals(new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE).format(new Date()),
                ((TextView) page.findViewById(R.id.date_label)).getText().toString());

        page.findViewById(R.id.btn_calendar).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March and the pick is 5 March 2025.
        dialog.updateDate(2025, 2, 5);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // texts returns an empty string for a missing row, so this wait does not fail while the
        // list is being refilled.
        Host.waitFor(() -> texts(list.getChildAt(0)).startsWith("B|"));
        assertEquals("05 mars 2025", ((TextView) page.findViewById(R.id.date_label)).getText().toString());
    }

    @Test
    public void emptyListOffersReloadAndFailureShowsSnackbar() throws Exception {
        // With an empty "cours" data set the page shows the empty-list message and a reload button
        // instead of rows.
        Host.data(dir.getRoot(), "cours");
        server = Host.startServer(dir.getRoot());
        CoursDevisesActivity screen = Robolectric.buildActivity(CoursDevisesActivity.class).setup().get();
        View page = page(screen, 0);
        TextView message = page.findViewById(R.id.noItems);
        Host.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.empty_exchange_rate_list), message.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_reload).getVisibility());

        // The data is rewritten while the server runs, and the reload is expected to fetch the new
        // row.
        Host.data(dir.getRoot(), "cours", rate(TRANSFER, TODAY, "EUR", "achat", "1", "vente", "2"));
        page.findViewById(R.id.btn_reload).performClick();
        ListView list = page.findViewById(R.id.list);
        Host.waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_reload).getVisibility());

        // With the server gone a reload fails; the failure text is searched for across the whole
        // window, where the snackbar is, and the row already shown must stay.
        server.stop();
        server = null;
        page.findViewById(R.id.btn_reload).performClick();
        Host.waitFor(() -> texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.data_fetch_failed)));
        assertEquals(1, list.getChildCount());
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipeRefresh)).isRefreshing());
    }

    @Test
    public void leavingBeforeTheRatesAnswerIsQuiet() throws Exception {
        // The server takes the requests and answers none before the screen is gone, then drops them.
        try (ServerSocket silent = new ServerSocket(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort(),
                50, InetAddress.getByName("localhost"))) {
            // The socket is bound to base_url's port on localhost with a backlog of 50 and never
            // accepts, so the screen's requests connect and then wait.
            ActivityController<CoursDevisesActivity> screen = Robolectric.buildActivity(CoursDevisesActivity.class).setup();
            assertTrue(((SwipeRefreshLayout) page(screen.get(), 0).findViewById(R.id.swipeRefresh)).isRefreshing());
            // The screen is destroyed inside the try block, so the socket closes, and the pending
            // requests are dropped, only afterwards.
            screen.pause().stop().destroy();
        }
        // The failures reach the main looper.
        int[] waits = {0};
        // The condition turns true on its 151st check, giving the waiting loop 150 rounds; the
        // test passes if none of the late failures throws.
        Host.waitFor(() -> ++waits[0] > 150);
    }

    /**
     * Builds one rate item with its list, date, iso and a label "<iso> name". The extra values are
     * read as key/value pairs, so their count must be even or values[i + 1] runs past the end.
     */
    private static JSONObject rate(String list, String date, String iso, String... values) throws Exception {
        JSONObject rate = Host.item("_list", list, "_date", date, "iso", iso, "label", iso + " name");
        for (int i = 0; i < values.length; i += 2) rate.put(values[i], values[i + 1]);
        return rate;
    }

    private static View page(CoursDevisesActivity screen, int index) {
        // Looks the page up by the tag the support FragmentPagerAdapter gives its fragments,
        // "android:switcher:<pager id>:<index>"; the page must already have been created.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
    }

    /** The current tab is drawn in white_inactif, the others in white; the underline is under it. */
    private static void assertTabs(CoursDevisesActivity screen, int current) {
        int[] tabs = {R.id.tab_mensuel, R.id.tab_trimestriel, R.id.tab_semestriel};
        View indicator = screen.findViewById(R.id.titles);
        // The indicator is drawn into a bitmap so that its underline can be sampled.
        Bitmap line = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(line));
        for (int i = 0; i < 3; i++) {
            assertEquals(screen.getColor(i == current ? R.color.white_inactif : R.color.white),
                    ((TextView) screen.findViewById(tabs[i])).getCurrentTextColor());
            // Each tab is sampled at the middle of its third of the width, x = width·(2i+1)/6; for
            // a width of 1080 that is 180, 540 and 900. Only the current tab's sample may be pure
            // white.
            assertEquals(i == current, line.getPixel(line.getWidth() * (2 * i + 1) / 6, line.getHeight() / 2) == Color.WHITE);
        }
    }

    /** Runs the looper and draws the screen, so that the pager's scroll runs to its end. */
    private static void settle(CoursDevisesActivity screen) {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // 60 frames of 16 ms move the looper clock about 960 ms, and each draw lets the pager
        // advance its scroll.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    private static String texts(View view) {
        // A TextView, buttons included, ends the walk and gives its text plus "|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        // Children are joined depth first, in order; a view that is neither a TextView nor a
        // ViewGroup, or a null view, adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
