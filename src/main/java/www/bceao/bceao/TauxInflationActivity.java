/*
 * Loads a rate table and its HTML text from the server, draws the table as a multi-series curve
 * chart and shows the text. loadData fetches the JSON array; displayData takes the text from the
 * last object and the table from the first, turns the table rows into one float array per series,
 * and passes them to buildConfig, which uses findMaxValue to size the y axis before the chart view
 * is added to chartContainer. A readable answer is cached, and a failed request falls back to that
 * cached copy through the same displayData path.
 */
package www.bceao.bceao;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import cache.FileCache;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import www.bceao.object.AppController;

public class TauxInflationActivity extends DrawerActivity
{

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * displayData adds the chart view here, so it has to be assigned before the first answer is
     * handled.
     */
    private ViewGroup chartContainer;

    /**
     * Needs at least one series, and the first one must be non-empty. The float maximum is
     * rounded up, so 7.9 becomes 8.
     */
    private int findMaxValue(ArrayList graphs)
    {
        // Seeding with a real value rather than zero lets an all-negative table still return its
        // own highest value, rounded up, so a top of -2.5 gives -2.
        float maxValue = ((float[]) graphs.get(0))[0];
        for (int index = 0; index < graphs.size(); index++)
        {
            // Each series' own maximum is found first and then compared with the running maximum;
            // for {1.5, 3.2} and {2.0, 2.9} that gives 3.2 then 2.9, so the result is ceil(3.2) =
            // 4.
            float currentValue = ((float[]) graphs.get(index))[0];
            for (int index2 = 1; index2 < ((float[]) graphs.get(index)).length; index2++)
            {

                if (((float[]) graphs.get(index))[index2] > currentValue)
                {
                    currentValue = ((float[]) graphs.get(index))[index2];
                }
            }

            if (currentValue > maxValue)
            {
                maxValue = currentValue;
            }
        }

        return (int) Math.ceil(maxValue);

    }

    private void loadData()
    {
        // Shown until one of the two callbacks hides it.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        final String lang = super.getSavedLanguage();
        final String url = getString(R.string.url_base) +
                getString(R.string.path_menu) + "export_taux/" + lang;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONArray>()
                {

                    @Override
                    public void onResponse(final JSONArray response)
                    {

                        // A response whose table can't be read is not cached over a good copy.
                        if (displayData(response))
                        {
                            FileCache cache = new FileCache();
                            // With lang L the key is "export_taux_L", the same name the error path
                            // reads.
                            String cacheKey = ("export_taux/" + lang).replace("/", "_");
                            cache.write(cacheKey, response.toString());
                        }
                        findViewById(R.id.loading).setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

                error.printStackTrace();
                // Hidden before the cache lookup, so it goes away even when no copy exists.
                findViewById(R.id.loading).setVisibility(View.GONE);
                try
                {
                    FileCache cache = new FileCache();
                    String cacheKey = ("export_taux/" + lang).replace("/", "_");
                    String data = cache.read(cacheKey);
                    if (data != null)
                    {
                        JSONArray res = new JSONArray(data);
                        Log.e("responce", "from cache");

                        // The result is ignored here: a cached table that can't be read only shows
                        // the no-data message.
                        displayData(res);


                    }
                    else
                    {
                        Snackbar.make(findViewById(R.id.coordinator),
                                getString(R.string.errormsg), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {

                                // Retrying restarts the whole load, spinner included.
                                loadData();
                            }
                        }).show();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "tag");
    }

    private model.ChartConfig buildConfig(ArrayList str_names, final String[] dates_arr, ArrayList graphs)
    {

        // Worked cases: max 240 gives a step of 48 and a top of 300; max 8 gives step 1 and top 8;
        // max 3 gives step 0 at first, so the small-value branch raises the top to 4 and sets step
        // 1.
        int max = findMaxValue(graphs);
        // Integer division, so any max below 5 gives 0 here.
        int y_axis_segment = max / 5;
        int yAxisMax = 0;
        if (max >= 100)
        {
            // Rounds up to the next whole hundred, so 240 becomes 300 while 100 stays 100; the
            // step stays one fifth of the unrounded max.
            yAxisMax = (int) (Math.ceil(max / 100.0) * 100d);

        }
        else
        {
            yAxisMax = max;
        }


        // Adds one unit of headroom and makes each step 1, so tiny values still get a usable axis.
        if (yAxisMax < 5)
        {
            yAxisMax = yAxisMax + 1;
            y_axis_segment = 1;
        }

        List dataSeriesList = new ArrayList();

        // The first two series get fixed theme colours on every load, and each further series gets
        // a new random colour each time; str_names needs at least one name per series, or get
        // throws and displayData's catch shows the no-data message.
        for (int index = 0; index < graphs.size(); index++)
        {

            if (index == 0)
            {

                dataSeriesList.add(new model.DataSeries(
                        (String) str_names.get(index),
                        getResources().getColor(R.color.accent),
                        (float[]) graphs.get(index)));

            }
            else if (index == 1)
            {

                dataSeriesList.add(new model.DataSeries(
                        (String) str_names.get(index),
                        getResources().getColor(R.color.red),
                        (float[]) graphs.get(index)));
            }
            else
            {
                dataSeriesList.add(new model.DataSeries(
                        (String) str_names.get(index),
                        Color.parseColor(randomColor()),
                        (float[]) graphs.get(index)));
            }

        }

        // The leading numbers are fixed; only yAxisMax, y_axis_segment, the labels and the series
        // vary with the data.
        model.ChartConfig chartConfig = new model.ChartConfig(100, 10, 100, 30, 10, 100, yAxisMax, y_axis_segment,
                dates_arr, dataSeriesList);
        model.ChartAnimation chartAnimation = new model.ChartAnimation(
                1, 2000);
        chartConfig.setAnimation(chartAnimation);
        chartConfig.setLegend(new legend.LegendStyle());
        return chartConfig;
    }

    /**
     * Returns false, after saying there is no data, when the response can't be read.
     */
    private boolean displayData(final JSONArray response)
    {
        try
        {
            if (response.length() > 0)
            {
                Log.e("response", "response=" + response);

                // The text comes from the last element and the table from the first, so with a
                // single element both come from one object; the literal "Voir plus" is removed
                // from the body before it is rendered as HTML.
                JSONObject obj = response
                        .getJSONObject(response.length() - 1);

                ((TextView) findViewById(R.id.content)).setText(Html.fromHtml(
                        obj.getString("body").replace("Voir plus", "")));

                // The table is JSON stored inside a string field; each HTML apostrophe entity is
                // turned into a double quote so the text parses as JSON.
                String str_data = response.getJSONObject(0).getString("field_tableau_mobile").replace("&#039;", "\"");

                Log.e("field_tableau_mobile", str_data);
                JSONObject json_table = new JSONObject(str_data);

                // "names" holds one header per column and "val" holds the rows, each a label
                // followed by one number per series.
                JSONArray names = json_table.getJSONArray("names");
                JSONArray vals = json_table.getJSONArray("val");
                ArrayList str_names = new ArrayList();
                // Starts at 1 because column 0 is the label column, which leaves one name per
                // series.
                for (int i = 1; i < names.length(); i++)
                {
                    str_names.add(names.getString(i));
                }
                // The series count comes from the first row: a row of a date plus two values gives
                // 2 series. A shorter later row throws: nothing is drawn and the no-data message
                // shows.
                int nbr_graphs = vals.getJSONArray(0).length() - 1;
                Log.e("nbr_graphs", "nbr_graphs=" + nbr_graphs + " / " + vals.getJSONArray(0).toString());
                ArrayList graphs = new ArrayList();
                for (int g = 0; g < nbr_graphs; g++)
                {
                    // One array per series, each as long as the row count, so the table is stored
                    // column by column.
                    graphs.add(new float[vals.length()]);
                }

                String[] dates_arr = new String[vals.length()];
                for (int i = 0; i < vals.length(); i++)
                {
                    // Rows ["2019", 1.2, 3.4] and ["2020", 1.5, 2.9] give labels {"2019", "2020"}
                    // and series {1.2, 1.5} and {3.4, 2.9}.
                    JSONArray arr = vals.getJSONArray(i);
                    String year = arr.getString(0);
                    dates_arr[i] = year;
                    // j runs from 1 to nbr_graphs inclusive because column 0 is the label; series
                    // j - 1 receives column j.
                    for (int j = 1; j <= nbr_graphs; j++)
                    {
                        float val = (float) arr.getDouble(j);
                        ((float[]) graphs.get(j - 1))[i] = val;

                    }
                }

                Log.e("str_names", "str_names=" + str_names);
                Log.e("years", "years=" + dates_arr.length);
                Log.e("graphs", "graphs=" + graphs.size());
                model.ChartConfig chartConfig = buildConfig(str_names, dates_arr, graphs);
                chartContainer.addView(new app.curve.CurveGraphView(
                        this.getApplicationContext(), chartConfig));
            }
            else
            {
                // An empty array shows the no-data message but still returns true, so the caller
                // caches it.
                Snackbar.make(findViewById(R.id.coordinator),
                        getString(R.string.errordatamsg), Snackbar.LENGTH_LONG).show();

            }
        }
        catch (Exception e)
        {
            // Any parse error, missing key, short row or name shortfall ends here; steps already
            // done before the throw, such as setting the text, stay on screen.
            e.printStackTrace();
            Snackbar.make(findViewById(R.id.coordinator),
                    getString(R.string.errordatamsg), Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public String randomColor()
    {
        Random colorPicker = new Random();
        // Split into single hex digits so each pick appends one character.
        String[] charMove = "0123456789ABCDEF".split("");
        String randomColor = "#";

        for (int i = 0; i < 6; i++)
        {
            // nextFloat() * 15 lies in [0, 15), so rounding gives 0 to 15, with 0 and 15 each half
            // as likely as the others; six picks build a "#RRGGBB" string for Color.parseColor.
            randomColor += charMove[Math.round(colorPicker.nextFloat() * 15)];
        }
        return randomColor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taux_inflation);
        super.setTitleText("Taux D'interet Et D'inflation");
        findViewById(R.id.section).setVisibility(View.VISIBLE);
        findViewById(R.id.section_menu).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.section))
                .setText(getString(R.string.section_interne));

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null,
                R.string.drawer_open, R.string.drawer_open);
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(TauxInflationActivity.this, drawerLayout);
        savedLanguage = super.getSavedLanguage();
        chartContainer = findViewById(R.id.chart);

        // Starts the load only after chartContainer is set, since displayData adds to it.
        loadData();
    }

}
