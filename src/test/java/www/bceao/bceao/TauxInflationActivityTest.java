/*
 * The tests serve content built with Host.data and Host.item from a temporary directory and open
 * TauxInflationActivity against it, either from the home side menu or directly. The screen loads
 * asynchronously, so each test waits until the chart container has a child or an error snackbar
 * appears. It is checked through the text view, the snackbar text and the ChartConfig read by
 * reflection from the drawn CurveGraphView. The shared server field lets the @After method stop
 * whatever server a test left running.
 */
package www.bceao.bceao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.curve.CurveGraphView;
import contentserver.ContentServer;
import model.ChartConfig;

/** The interest and inflation text and chart (TauxInflationActivity). */
@RunWith(RobolectricTestRunner.class)
public class TauxInflationActivityTest {

    /**
     * A new directory for each test holds the data files the server sends.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Stays null while a test runs offline, and is set back to null once a test stops the server
     * itself.
     */
    private ContentServer server;

    @Before
    public void french() {
        Host.language("fr");
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void menuOpensTextOfLastItemAndChartOfTable() throws Exception {
        // Two French items are served. The asserted text comes from the second item, cut before
        // its trailing "Voir plus", and the chart comes from the first item's table, even though
        // the second item has the earlier date.
        Host.data(dir.getRoot(), "taux",
                Host.item("_lang", "fr", "_date", "2026-01-01", "body", "<p>Ancien</p>",
                        "field_tableau_mobile", table("['Année','Taux directeur','Inflation'],'val':[['2024',3.5,3.5],['2025',3.25,7.4]]")),
                Host.item("_lang", "fr", "_date", "2025-01-01", "body", "<p>Taux directeur 3,25 %. Voir plus</p>",
                        "field_tableau_mobile", table("['x','y'],'val':[['1',1]]")));
        server = Host.startServer(dir.getRoot());
        AccueilActivity home = Robolectric.buildActivity(AccueilActivity.class).setup().get();
        home.findViewById(R.id.sideMenuTauxInflation).performClick();
        TauxInflationActivity screen = Robolectric.buildActivity(TauxInflationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ViewGroup chart = screen.findViewById(R.id.chart);
        // A single child means the chart view was added after the asynchronous load.
        Host.waitFor(() -> chart.getChildCount() == 1);

        assertEquals("Taux directeur 3,25 %.", ((TextView) screen.findViewById(R.id.content)).getText().toString().trim());
        ChartConfig config = config(chart.getChildAt(0));
        // Labels come from the first column of each row. Series are named by the other header
        // columns and take their values from those columns.
        assertArrayEquals(new String[]{"2024", "2025"}, config.getXLabels());
        assertEquals("Taux directeur", config.getSeries().get(0).getLabel());
        assertEquals("Inflation", config.getSeries().get(1).getLabel());
        // A delta of 0 requires exact float equality.
        assertArrayEquals(new float[]{3.5f, 3.25f}, config.getSeries().get(0).getValues(), 0);
        assertArrayEquals(new float[]{3.5f, 7.4f}, config.getSeries().get(1).getValues(), 0);
        // The loading view is hidden once the data is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void offlineRetryThenCachedCopy() throws Exception {
        TauxInflationActivity offline = Robolectric.buildActivity(TauxInflationActivity.class).setup().get();
        // No server is running yet, so the first load fails and shows errormsg with a retry
        // action.
        Host.waitFor(() -> snackbar(offline).equals(offline.getString(R.string.errormsg)));

        Host.data(dir.getRoot(), "taux", Host.item("body", "<p>En ligne</p>", "field_tableau_mobile", table("['x','y'],'val':[['1',1],['2',2]]")));
        server = Host.startServer(dir.getRoot());
        // Data and server now exist, so the snackbar action retries and draws the chart.
        offline.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ViewGroup chart = offline.findViewById(R.id.chart);
        Host.waitFor(() -> chart.getChildCount() == 1);

        server.stop();
        server = null;
        // With the server stopped, a new screen still shows the text and values fetched online,
        // which proves they were cached.
        TauxInflationActivity cached = Robolectric.buildActivity(TauxInflationActivity.class).setup().get();
        ViewGroup cachedChart = cached.findViewById(R.id.chart);
        Host.waitFor(() -> cachedChart.getChildCount() == 1);
        assertEquals("En ligne", ((TextView) cached.findViewById(R.id.content)).getText().toString().trim());
        assertArrayEquals(new float[]{1, 2}, config(cachedChart.getChildAt(0)).getSeries().get(0).getValues(), 0);
    }

    /** The y axis reaches the highest value, rounded up (to the hundred from 100), with five steps. */
    @Test
    public void yAxisTopAndStepFromData() throws Exception {
        Host.data(dir.getRoot(), "taux");
        server = Host.startServer(dir.getRoot());
        TauxInflationActivity screen = Robolectric.buildActivity(TauxInflationActivity.class).setup().get();
        // An empty data set gives the errordatamsg snackbar, which leaves a live screen to call
        // displayData on directly.
        Host.waitFor(() -> snackbar(screen).equals(screen.getString(R.string.errordatamsg)));

        // The method is private, so it is called by reflection. Each call adds one more chart, so
        // call i is read at child i.
        Method display = TauxInflationActivity.class.getDeclaredMethod("displayData", JSONArray.class);
        display.setAccessible(true);
        ViewGroup chart = screen.findViewById(R.id.chart);
        String[] tables = {"[['1',2.5,7.4],['2',-0.7,3]]", "[['1',250],['2',120]]", "[['1',3],['2',1]]"};
        // Largest values and expected top and step: 7.4 gives 8 and 1, 250 gives 300 and 50, and 3
        // gives 4 and 1. The -0.7 value does not change the top.
        float[][] topAndStep = {{8, 1}, {300, 50}, {4, 1}};
        for (int i = 0; i < tables.length; i++) {
            display.invoke(screen, new JSONArray().put(Host.item("body", "", "field_tableau_mobile", table("['x','a','b'],'val':" + tables[i]))));
            ChartConfig config = config(chart.getChildAt(i));
            // The table string is the failure message, so a failure names the case that broke.
            assertEquals(tables[i], topAndStep[i][0], config.getYMax(), 0);
            assertEquals(tables[i], topAndStep[i][1], config.getYStep(), 0);
        }
    }

    private static String table(String namesAndValues) {
        // The argument has to supply the rest of the object after 'names', including 'val'. Every
        // single quote becomes the HTML entity &#039;, so the screen must turn these back into
        // quotes before it reads the table.
        return ("{'names':" + namesAndValues + "}").replace("'", "&#039;");
    }

    private static ChartConfig config(View chart) throws Exception {
        // Reading a private field by reflection means renaming config in CurveGraphView breaks
        // these tests with NoSuchFieldException.
        Field config = CurveGraphView.class.getDeclaredField("config");
        config.setAccessible(true);
        return (ChartConfig) config.get(chart);
    }

    private static String snackbar(TauxInflationActivity screen) {
        TextView text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        // Gives "" rather than null when no snackbar exists, so the equals calls inside waitFor
        // cannot throw.
        return text == null ? "" : text.getText().toString();
    }
}
