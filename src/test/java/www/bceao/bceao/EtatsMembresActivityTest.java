/*
 * Robolectric tests drive the member-states map screen against a local content server started over
 * a temporary folder of JSON data. They check the map's recorded markers and camera moves, the
 * filter spinner, the detail panel and the loader. Each test writes member items with Host.data,
 * starts the server, launches the activity and waits with Host.waitFor for the asynchronous load
 * before asserting. French is set before each test, and any server a test started is stopped
 * afterwards. The offline test starts the server late and stops it early to reach the failure,
 * retry and cache paths.
 */
package www.bceao.bceao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;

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

import cache.FileCache;
import contentserver.ContentServer;

/** The member states on the map stand-in, its spinner, panel and offline paths. */
@RunWith(RobolectricTestRunner.class)
public class EtatsMembresActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by tests that start a server; it stays null otherwise, so stop() skips it.
     */
    private ContentServer server;

    @Before
    public void french() {
        Host.language("fr");
    }

    @After
    public void stop() {
        if (server != null)
            server.stop();
    }

    /**
     * The position is the raw "lat, lng" text that the screen parses. The address ends with a
     * newline, which shows up in the expected description "\nAdr Mali\nTel Mali".
     */
    private static JSONObject member(String nid, String title, String position) {
        return Host.item("nid", nid, "title", title, "field_positions", position,
                "field_text1", "Adr " + title + "\n", "field_text2", "Tel " + title);
    }

    /** Started as the side menu starts it. */
    private static EtatsMembresActivity start() {
        // setup() takes the activity through create, start and resume, so its load is already
        // under way when the caller starts waiting.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EtatsMembresActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(EtatsMembresActivity.class, intent).setup().get();
    }

    private static GoogleMap map(EtatsMembresActivity a) {
        // The test relies on the callback running before getMapAsync returns. Otherwise map[0]
        // would still be null when it is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static void idle() {
        // Runs the queued main-looper tasks, so spinner listeners and click handlers have taken
        // effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(EtatsMembresActivity a, int id) {
        TextView view = a.getWindow().getDecorView().findViewById(id);
        // Returns null when no such view exists, which lets the snackbar checks poll with waitFor
        // until one appears.
        return view == null ? null : view.getText().toString();
    }

    /**
     * Compares the last camera move's bounds and padding within 1e-9. A focus on a single member
     * shows up as equal southwest and northeast corners.
     */
    private static void assertCamera(GoogleMap map, double south, double west, double north, double east, int padding) {
        assertEquals(south, map.camera.bounds.southwest.latitude, 1e-9);
        assertEquals(west, map.camera.bounds.southwest.longitude, 1e-9);
        assertEquals(north, map.camera.bounds.northeast.latitude, 1e-9);
        assertEquals(east, map.camera.bounds.northeast.longitude, 1e-9);
        assertEquals(padding, map.camera.padding);
    }

    @Test
    public void membersBecomeMarkersAndEntriesThatFocusFromSpinnerAndTapUntilCloseOrBack() throws Exception {
        File dir = tmp.newFolder();
        Host.data(dir, "etat_membres", member("1", "Bénin", "6.37, 2.39"), member("2", "Mali", "12.64, -8.00"),
                member("3", "Togo", "6.17, 1.23"));
        server = Host.startServer(dir);
        EtatsMembresActivity a = start();
        GoogleMap map = map(a);
        // Markers are added only after the asynchronous load, so the test waits for all three.
        Host.waitFor(() -> map.markers.size() == 3);
        Spinner spinner = a.findViewById(R.id.filterSpinner);
        // Four entries: "all" at position 0 plus one per member, so member i sits at spinner
        // position i + 1.
        assertEquals(4, spinner.getCount());
        assertEquals(a.getString(R.string.all), ((JSONObject) spinner.getItemAtPosition(0)).getString("libelle"));
        assertEquals("Mali", ((JSONObject) spinner.getItemAtPosition(2)).getString("libelle"));
        assertEquals("Togo", map.markers.get(2).getTitle());
        // The overview bounds all three members: south 6.17 (Togo), west -8.00 (Mali), north 12.64
        // (Mali), east 2.39 (Bénin), with padding 100.
        assertCamera(map, 6.17, -8.00, 12.64, 2.39, 100);
        View panel = a.findViewById(R.id.map_desc);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loader).getVisibility());

        // Position 2 is Mali, member index 1. The panel opens and the camera closes in on its
        // single point with padding 250.
        spinner.setSelection(2);
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Mali", text(a, R.id.title));
        assertEquals("\nAdr Mali\nTel Mali", text(a, R.id.description));
        assertCamera(map, 12.64, -8.00, 12.64, -8.00, 250);

        // Marker index 2 is Togo, so the tap selects spinner position 3 and moves the panel and
        // camera to it.
        map.tap(map.markers.get(2));
        idle();
        assertEquals(3, spinner.getSelectedItemPosition());
        assertEquals("Togo", text(a, R.id.title));
        assertCamera(map, 6.17, 1.23, 6.17, 1.23, 250);

        // Closing the panel resets the spinner to "all" and restores the overview bounds and
        // padding.
        a.findViewById(R.id.close_box).performClick();
        idle();
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(View.GONE, panel.getVisibility());
        assertCamera(map, 6.17, -8.00, 12.64, 2.39, 100);

        spinner.setSelection(1);
        idle();
        // While a member is selected, Back only clears the selection and hides the panel. A second
        // Back finishes the activity.
        a.onBackPressed();
        idle();
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void positionsParseWithSpacesAndAMemberWithoutACommaLeavesLaterMarkersOnTheirMembers() throws Exception {
        File dir = tmp.newFolder();
        Host.data(dir, "etat_membres", member("1", "A", " 14.69 , -17.44 "), member("2", "B", "12.3"),
                member("3", "C", "5.36,-4.01"));
        server = Host.startServer(dir);
        EtatsMembresActivity a = start();
        GoogleMap map = map(a);
        Spinner spinner = a.findViewById(R.id.filterSpinner);
        // The test waits on the spinner count rather than the markers, because only two markers
        // are expected.
        Host.waitFor(() -> spinner.getCount() == 4);
        // B has no comma: it keeps its spinner entry but gets no marker.
        assertEquals(2, map.markers.size());
        // " 14.69 , -17.44 " parses to 14.69 and -17.44, so spaces around each number are trimmed.
        assertEquals(14.69, map.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-17.44, map.markers.get(0).getPosition().longitude, 1e-9);
        assertEquals("C", map.markers.get(1).getTitle());

        // Entry 3 is member C: its panel and its own marker, not one past it.
        spinner.setSelection(3);
        idle();
        assertEquals("C", text(a, R.id.title));
        assertCamera(map, 5.36, -4.01, 5.36, -4.01, 250);

        // A marker tap selects the entry of its member (marker index = member index, + 1 for "all").
        map.tap(map.markers.get(0));
        idle();
        assertEquals(1, spinner.getSelectedItemPosition());
        assertCamera(map, 14.69, -17.44, 14.69, -17.44, 250);
        map.tap(map.markers.get(1));
        idle();
        assertEquals(3, spinner.getSelectedItemPosition());
        assertEquals("C", text(a, R.id.title));
        assertCamera(map, 5.36, -4.01, 5.36, -4.01, 250);
    }

    @Test
    public void anEmptyListShowsNoResultsAndIsCached() throws Exception {
        File dir = tmp.newFolder();
        Host.data(dir, "etat_membres");
        server = Host.startServer(dir);
        EtatsMembresActivity a = start();
        // The empty array produces the no-results snackbar rather than markers.
        Host.waitFor(() -> text(a, com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(a.getString(R.string.no_results), text(a, com.google.android.material.R.id.snackbar_text));
        assertEquals(View.GONE, a.findViewById(R.id.loader).getVisibility());
        // The cache key joins the data name with the active language, here "fr". An empty list is
        // still stored, as "[]".
        assertEquals("[]", new FileCache().read("export_etat_membres_fr"));
    }

    @Test
    public void offlineShowsRetryWithNothingCachedAndTheCachedListOnceLoaded() throws Exception {
        File dir = tmp.newFolder();
        Host.data(dir, "etat_membres", member("1", "A", "14.69, -17.44"), member("2", "B", "12.3, -1.5"));
        // No server is running yet, so the first load fails and, with nothing cached, the fail
        // snackbar with its retry action appears.
        EtatsMembresActivity a = start();
        GoogleMap map = map(a);
        Host.waitFor(() -> text(a, com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(a.getString(R.string.fail), text(a, com.google.android.material.R.id.snackbar_text));
        assertEquals(0, map.markers.size());
        assertEquals(View.GONE, a.findViewById(R.id.loader).getVisibility());

        server = Host.startServer(dir);
        // The snackbar's action repeats the load, which now succeeds and both fills and caches the
        // list.
        a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Host.waitFor(() -> map.markers.size() == 2);
        // With the server stopped, the second activity can only show the cached copy.
        server.stop();
        server = null;

        EtatsMembresActivity b = start();
        GoogleMap cached = map(b);
        // A count of 3 is "all" plus the two cached members. No snackbar is expected, so a load
        // from the cache shows no failure message.
        Host.waitFor(() -> b.findViewById(R.id.loader).getVisibility() == View.GONE && ((Spinner) b.findViewById(R.id.filterSpinner)).getCount() == 3);
        assertEquals("B", cached.markers.get(1).getTitle());
        assertNull(text(b, com.google.android.material.R.id.snackbar_text));
    }
}
