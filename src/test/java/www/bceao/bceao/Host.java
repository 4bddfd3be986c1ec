package www.bceao.bceao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

/**
 * The host's side for tests and the start: the content server stand-in on the port that the app's
 * base_url names, data files for it, and waiting on the main looper for Volley's answers.
 */
final class Host {

    private Host() {
    }

    static ContentServer startServer(File dataDir) throws IOException {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        return ContentServer.start(port, dataDir);
    }

    /** Stores the app's language choice, as the side menu's language buttons do. */
    static void language(String lang) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.key_language), lang).commit();
    }

    /** Writes the items as dataDir/type.json, the server's data format. */
    static void data(File dataDir, String type, JSONObject... items) throws IOException {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        Files.write(new File(dataDir, type + ".json").toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An item from key, value pairs. */
    static JSONObject item(String... pairs) {
        JSONObject item = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                item.put(pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return item;
    }

    /** A pull to refresh: what the layout calls once the user has pulled it down and let go. */
    static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Runs the main looper until the condition holds, for about 15 s at most. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric's Thread.sleep only moves its own clock: this waits for real, so that
            // Volley's and AsyncTask's threads get to run.
            LockSupport.parkNanos(10_000_000);
        }
    }
}
