/*
 * A content server sends three images from a temporary directory, one per tab of
 * VisiteVirtuelleActivity. Each image has its own width, so a width identifies which file is on
 * screen. The tests click tabs, wait for the image view to become visible, then check the width,
 * the tab text and indicator colours, and the error snackbar. FileCache is checked after a
 * successful load and is seeded beforehand to show the fallback when the server has nothing.
 * NATIVE graphics mode runs the PNG encoding and decoding for real, so widths survive the round
 * trip.
 */
package www.bceao.bceao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cache.FileCache;
import contentserver.ContentServer;

/** The virtual tour's three tabs, their images from the server and the cached copies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisiteVirtuelleActivityTest {

    /**
     * These server-relative paths are also the keys FileCache uses, as the saveBitmap and
     * loadBitmap calls show. They map to tabs one, two and three in order.
     */
    private static final String ONE = "sites/default/files/inline-images/vuedensemble.jpg";
    private static final String TWO = "sites/default/files/inline-images/delaboaalabceao.jpg";
    private static final String THREE = "sites/default/files/inline-images/cyclemonnaie.jpg";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stopped after each test by stop().
     */
    private ContentServer server;

    @After
    public void stop() {
        if (server != null)
            server.stop();
    }

    /** An image file the server sends, told apart by its width. */
    private static void image(File dir, String path, int width) throws Exception {
        File file = new File(dir, path);
        // Creates the nested directories of the path before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each image is 2 pixels high and differs only in width. PNG is lossless, so the
            // quality value of 100 has no effect.
            Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static VisiteVirtuelleActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisiteVirtuelleActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(VisiteVirtuelleActivity.class, intent).setup().get();
    }

    /** Waits until the image shows (Volley's image loader delivers after a delay) and gives its width, -1 for none. */
    private static int shown(VisiteVirtuelleActivity a) {
        ImageView image = a.findViewById(R.id.image);
        // Each round advances the main looper by 100 ms of fake time. VISIBLE marks the end of a
        // load whether it succeeded or not, which is why a failed load can give -1.
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getVisibility() == View.VISIBLE;
        });
        // The image is read from the view's background, not its source. A null bitmap means
        // nothing was available, for example an uncached tab when the load fails.
        Bitmap bitmap = ((BitmapDrawable) image.getBackground()).getBitmap();
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    private static String snackbar(VisiteVirtuelleActivity a) {
        TextView text = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Gives null when no snackbar was made, so a successful run can assertNull.
        return text == null ? null : text.getText().toString();
    }

    private static void assertTab(VisiteVirtuelleActivity a, int tab, int textColor, int indicator, int indicatorColor) {
        // Compares resolved colour values, not resource ids.
        assertEquals(a.getColor(textColor), ((TextView) a.findViewById(tab)).getCurrentTextColor());
        assertEquals(a.getColor(indicatorColor), ((ColorDrawable) a.findViewById(indicator).getBackground()).getColor());
    }

    @Test
    public void eachTabLoadsItsImageAndTakesTheColours() throws Exception {
        File dir = tmp.newFolder();
        image(dir, ONE, 10);
        image(dir, TWO, 20);
        image(dir, THREE, 30);
        server = Host.startServer(dir);
        VisiteVirtuelleActivity a = start();
        // Tab one is selected first and shows width 10.
        assertEquals(10, shown(a));

        a.findViewById(R.id.tab_three).performClick();
        // Right after a click the old image is hidden until the new one arrives.
        assertEquals(View.GONE, a.findViewById(R.id.image).getVisibility());
        assertEquals(30, shown(a));
        // The selected tab gets red text and a red indicator; the others get primary text and a
        // red_faded indicator.
        assertTab(a, R.id.tab_one, R.color.primary, R.id.indicator_one, R.color.red_faded);
        assertTab(a, R.id.tab_two, R.color.primary, R.id.indicator_two, R.color.red_faded);
        assertTab(a, R.id.tab_three, R.color.red, R.id.indicator_three, R.color.red);
        // A successful load writes the bitmap to FileCache under its path.
        assertEquals(30, new FileCache().loadBitmap(THREE).getWidth());

        a.findViewById(R.id.tab_two).performClick();
        assertEquals(20, shown(a));
        assertTab(a, R.id.tab_one, R.color.primary, R.id.indicator_one, R.color.red_faded);
        assertTab(a, R.id.tab_two, R.color.red, R.id.indicator_two, R.color.red);
        assertTab(a, R.id.tab_three, R.color.primary, R.id.indicator_three, R.color.red_faded);
        // No error snackbar appears when every load succeeds.
        assertNull(snackbar(a));
    }

    @Test
    public void aFailedLoadShowsThatTabsCachedImageAndRetryLoadsIt() throws Exception {
        File dir = tmp.newFolder();
        // The directory is empty, so every request fails. Only tab two has a cached copy, 7 pixels
        // wide.
        server = Host.startServer(dir);
        new FileCache().saveBitmap(TWO, Bitmap.createBitmap(7, 2, Bitmap.Config.ARGB_8888));
        VisiteVirtuelleActivity a = start();
        // Nothing cached for tab one: no image, and the retry prompt.
        assertEquals(-1, shown(a));
        assertEquals(a.getString(R.string.errormsg), snackbar(a));

        a.findViewById(R.id.tab_two).performClick();
        // Tab two falls back to its cached copy, and the error still shows.
        assertEquals(7, shown(a));
        assertEquals(a.getString(R.string.errormsg), snackbar(a));

        // The file is written after the server started, and the retry action then loads the
        // 20-pixel version.
        image(dir, TWO, 20);
        a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(20, shown(a));
    }
}
