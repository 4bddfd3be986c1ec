/*
 * Shows the detail of one item from one of three REST endpoints (press releases, events or
 * governor interventions), chosen by the intent extras read in onCreate, in one shared layout.
 * Each load method builds a URL from the saved language and nodeId and fetches a JSON array
 * through the app's Volley queue. Its bind method puts the first object's title, description, body
 * and optional image into the views, and the raw response is written to a FileCache file. When the
 * request fails, that cache file is read back and bound; with no cache, an indefinite Snackbar
 * offers a retry that calls the same load method. The bind methods store path and fileUrl for the
 * share and file buttons in onClick, and FileSizeTask fills tv_size from the attachment's
 * Content-Length.
 */
package www.bceao.bceao;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import cache.FileCache;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import www.bceao.object.AppController;

public class CommuniqueDePresseDetailsActivity extends DrawerActivity  implements View.OnClickListener {

    /**
     * Node id from the "nid" extra, used as the last segment of both the request URL and the cache
     * key; it stays empty when the extra is absent.
     */
    String nodeId = "";
    /**
     * Share text, assigned by the bind methods only when the response has a non-empty "path";
     * onClick sends it unchanged.
     */
    String path = "";
    /**
     * Relative attachment address from "field_fichier", set only by bindCommunique; onClick
     * prefixes it with base_url.
     */
    String fileUrl = "";
    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Fetches the press-release detail and shows the progress view until a listener fires.
     * language is final so both listeners can rebuild the cache key, which mirrors the URL suffix
     * with slashes replaced: "export_communiques_presses_detail/fr/42" becomes
     * "export_communiques_presses_detail_fr_42", a flat file name.
     */
    private void loadCommunique()
    {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        final String language = super.getSavedLanguage();

        String url = getString(R.string.base_url)+""+getString(R.string.rest_url)+"export_communiques_presses_detail/" + language + "/"+nodeId;

        Log.e("url", "url="+url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                // The cache is written only after a successful response, so the error path below
                // can replay the latest response received for this language and node.
                bindCommunique(response);

                FileCache fileCache = new FileCache();
                String cacheName = "export_communiques_presses_detail/" + language + "/"+nodeId ;
                cacheName = cacheName.replace("/", "_");
                fileCache.write(cacheName, response.toString());

                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Progress is hidden before the cache attempt, so it stays hidden whether the
                // fallback binds data, shows the retry Snackbar or throws.
                findViewById(R.id.progress).setVisibility(View.GONE);

                try {
                    FileCache fileCache = new FileCache();
                    String cacheName = "export_communiques_presses_detail/" + language + "/"+nodeId ;
                    cacheName = cacheName.replace("/", "_");

                    String jsonString = fileCache.read(cacheName);

                    // A null read means no cached copy. A cached string that is not a valid JSON
                    // array throws, and the catch below only logs it, with no Snackbar shown.
                    if(jsonString != null)
                    {
                        JSONArray response = new JSONArray(jsonString);

                        Log.e("responce", "from cache");
                        bindCommunique(response);
                    }
                    else
                    {
                        Snackbar.make(findViewById(R.id.parent), getString(R.string.error_loading), Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Retry reruns the whole request, which shows the progress
                                        // view again.
                                        loadCommunique();
                                    }
                                }).show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "tag");
    }


    /**
     * Same request, cache and retry flow as loadCommunique, against the event endpoint with its
     * own cache key, binding through bindEvenement.
     */
    private void loadEvenement()
    {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        final String language = super.getSavedLanguage();

        String url = getString(R.string.base_url)+""+getString(R.string.rest_url)+"export_evenements_detail/" + language + "/"+nodeId;

        Log.e("url", "url="+url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                bindEvenement(response);

                FileCache fileCache = new FileCache();
                String cacheName = "export_evenements_detail/" + language + "/"+nodeId ;
                cacheName = cacheName.replace("/", "_");
                fileCache.write(cacheName, response.toString());

                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                findViewById(R.id.progress).setVisibility(View.GONE);

                try {
                    FileCache fileCache = new FileCache();
                    String cacheName = "export_evenements_detail/" + language + "/"+nodeId ;
                    cacheName = cacheName.replace("/", "_");

                    String jsonString = fileCache.read(cacheName);

                    if(jsonString != null)
                    {
                        JSONArray response = new JSONArray(jsonString);

                        Log.e("responce", "from cache");
                        bindEvenement(response);
                    }
                    else
                    {
                        Snackbar.make(findViewById(R.id.parent), getString(R.string.error_loading), Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadEvenement();
                                    }
                                }).show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "tag");
    }


    /**
     * Same flow for the intervention endpoint, binding through bindIntervention, the only bind
     * method that checks for an empty array.
     */
    private void loadIntervention()
    {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);

        final String language = super.getSavedLanguage();

        String url = getString(R.string.base_url)+""+getString(R.string.rest_url)+"export_interventions_du_gouverneur_detail/" + language + "/"+nodeId;

        Log.e("url", "url="+url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                bindIntervention(response);

                FileCache fileCache = new FileCache();
                String cacheName = "export_interventions_du_gouverneur_detail/" + language + "/"+nodeId ;
                cacheName = cacheName.replace("/", "_");
                fileCache.write(cacheName, response.toString());

                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                findViewById(R.id.progress).setVisibility(View.GONE);

                try {
                    FileCache fileCache = new FileCache();
                    String cacheName = "export_interventions_du_gouverneur_detail/" + language + "/"+nodeId ;
                    cacheName = cacheName.replace("/", "_");

                    String jsonString = fileCache.read(cacheName);

                    if(jsonString != null)
                    {
                        JSONArray response = new JSONArray(jsonString);

                        Log.e("responce", "from cache");
                        bindIntervention(response);
                    }
                    else
                    {
                        Snackbar.make(findViewById(R.id.parent), getString(R.string.error_loading), Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadIntervention();
                                    }
                                }).show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "tag");
    }

    /**
     * Binds the first object of the array. An empty array or a missing key throws a JSONException
     * inside the try, so binding stops there and the remaining views keep their previous content.
     * title, field_description and body are rendered as HTML, and the description goes into
     * tv_date.
     */
    private void bindCommunique(JSONArray response){
        try
        {
            Log.e("response", "response=" + response);

            JSONObject jsonObject = response.getJSONObject(0);

            TextView tv_title = findViewById(R.id.tv_title);
            tv_title.setText(Html.fromHtml(jsonObject.getString("title")));

            TextView tv_date = findViewById(R.id.tv_date);
            tv_date.setText(Html.fromHtml(jsonObject.getString("field_description")));

            TextView tv_body = findViewById(R.id.tv_body);
            tv_body.setText(Html.fromHtml(jsonObject.getString("body")));

            String field_image = jsonObject.getString("field_image");

            // An empty field_image skips the request and leaves img_thumbnail unchanged; otherwise
            // the relative path is appended to base_url.
            if(field_image.length() > 0)
            {
                final String url = getString(R.string.base_url) + "" + field_image;
                final ImageView imageView = findViewById(R.id.img_thumbnail);

                AppController.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                    // Volley's ImageLoader can call this first with an immediate container whose
                    // bitmap is still null and again once loaded, hence the null check.
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                        if (imageContainer.getBitmap() != null) {
                            imageView.setImageBitmap(imageContainer.getBitmap());
                        }
                    }

                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });
            }

            // path is assigned only when non-empty, so an older value could remain; the share
            // button is hidden in that case, so it cannot be sent.
            if(jsonObject.getString("path").length() > 0)
            {
                findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
                path = jsonObject.getString("path");
            }
            else
            {
                findViewById(R.id.btn_share).setVisibility(View.GONE);
            }

            // A non-empty field_fichier shows btn_file and starts FileSizeTask on the full URL to
            // fill tv_size; otherwise the button is hidden.
            if(jsonObject.getString("field_fichier").length() > 0)
            {
                fileUrl = jsonObject.getString("field_fichier");
                findViewById(R.id.btn_file).setVisibility(View.VISIBLE);
                FileSizeTask fileSizeTask = new FileSizeTask();
                fileSizeTask.execute(getString(R.string.base_url) + "" + fileUrl);
            }
            else
            {
                findViewById(R.id.btn_file).setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Same binding as bindCommunique without the attachment step, so btn_file, fileUrl and tv_size
     * are left untouched.
     */
    private void bindEvenement(JSONArray response){
        try
        {
            Log.e("response", "response=" + response);

            JSONObject jsonObject = response.getJSONObject(0);

            TextView tv_title = findViewById(R.id.tv_title);
            tv_title.setText(Html.fromHtml(jsonObject.getString("title")));

            TextView tv_date = findViewById(R.id.tv_date);
            tv_date.setText(Html.fromHtml(jsonObject.getString("field_description")));

            TextView tv_body = findViewById(R.id.tv_body);
            tv_body.setText(Html.fromHtml(jsonObject.getString("body")));

            String field_image = jsonObject.getString("field_image");

            if(field_image.length() > 0)
            {
                final String url = getString(R.string.base_url) + "" + field_image;
                final ImageView imageView = findViewById(R.id.img_thumbnail);

                AppController.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                        if (imageContainer.getBitmap() != null) {
                            imageView.setImageBitmap(imageContainer.getBitmap());
                        }
                    }

                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });
            }

            if(jsonObject.getString("path").length() > 0)
            {
                path = jsonObject.getString("path");
                findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.btn_share).setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks for an empty array and shows a short no-data Snackbar instead of throwing; no image
     * or attachment is bound for this kind.
     */
    private void bindIntervention(JSONArray response){
        try
        {
            if(response.length() > 0)
            {
                Log.e("response", "response=" + response);

                JSONObject jsonObject = response.getJSONObject(0);

                TextView tv_title = findViewById(R.id.tv_title);
                tv_title.setText(Html.fromHtml(jsonObject.getString("title")));

                TextView tv_date = findViewById(R.id.tv_date);
                tv_date.setText(Html.fromHtml(jsonObject.getString("field_description")));

                TextView tv_body = findViewById(R.id.tv_body);
                tv_body.setText(Html.fromHtml(jsonObject.getString("body")));

                if(jsonObject.getString("path").length() > 0)
                {
                    path = jsonObject.getString("path");
                    findViewById(R.id.btn_share).setVisibility(View.VISIBLE);
                }
                else
                {
                    findViewById(R.id.btn_share).setVisibility(View.GONE);
                }
            }
            else
            {
                Snackbar.make(findViewById(R.id.parent), getString(R.string.no_data_found), Snackbar.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The click is first passed to DrawerActivity; only the share and file buttons are handled
     * here, and other ids fall through.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.btn_share:
                // Shares the stored path as plain text through ACTION_SEND; it is still empty if
                // no bind has set it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, path);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;

            case R.id.btn_file:
                // Builds the same full URL that FileSizeTask measured and opens it with
                // ACTION_VIEW.
                String url = getString(R.string.base_url) + "" + fileUrl;

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
                break;

            default:
                break;
        }
    }


    /**
     * Reads the attachment's length off the main thread and turns it into a PDF size label;
     * execute passes the full URL as args[0].
     */
    private class FileSizeTask extends AsyncTask<Object, Void, String> {


        protected String doInBackground(final Object... args) {

            int size = 0;
            String fileSize = "";

            try
            {
                // create a new URL from the file address
                String url_to_load = (String) args[0];
                URL url = new URL(url_to_load);

                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                // this creates the actual network connection.
                ucon.connect();

                // getContentLength returns -1 when the server sends no length. That value, and any
                // value under 1024, leaves fileSize empty, so no label is shown.
                size = ucon.getContentLength();
                ucon.disconnect();

                // Integer division truncates: 2,500,000 bytes gives 2,500,000 / 1,048,576 = 2,
                // shown as "PDF (2 Mo)"; 5,000 bytes gives 5,000 / 1,024 = 4, shown as "PDF (4
                // Ko)".
                if (size >= 1024 * 1024) {
                    size = size / (1024*1024);
                    fileSize = "PDF (" + size + " Mo)";
                }
                else if (size >= 1024) {
                    size = size / 1024;
                    fileSize = "PDF (" + size + " Ko)";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return fileSize;
        }

        protected void updateProgress(Void... args) {
            // No progress is shown
        }

        protected void showFileSize(String result) {
            try
            {
                // An empty result, from a failed connection or a small or unknown length, leaves
                // tv_size as it was.
                if(result.length() > 0)
                {
                    TextView view = findViewById(R.id.tv_size);
                    view.setText(result);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread, which is why the view is updated here and not in
         * doInBackground.
         */
        protected void onPostExecute(final String result) {
            showFileSize(result);
        }

        protected void onPreExecute() {
        }

        protected void onProgressUpdate(Void... args) {
            updateProgress((Void[]) args);
        }
    }


    /**
     * Sets up the shared detail layout and the drawer, reads the node id, then starts the load
     * named by the extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        super.setTitleText("Communique De Presse Details");

        findViewById(R.id.btn_help).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_menu).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.btn_help)).setText(getString(R.string.menu_communique_de_presse));

        // DRAWER

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.openmanu, R.string.openmanu);
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(this, drawerLayout);

        savedLanguage = super.getSavedLanguage();

        // nid must be read before any load call, because each load builds its URL from nodeId.
        // Each content key is checked on its own, so an intent carrying several of them starts
        // several loads into the same views.
        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            if (b.containsKey("nid"))
            {
                nodeId = b.getString("nid");
            }

            if (b.containsKey("intervention"))
            {
                TextView btn_help = findViewById(R.id.btn_help);
                btn_help.setText(getString(R.string.menu_intervention_du_gouverneur));

                loadIntervention();
            }

            if (b.containsKey("evenement"))
            {
                TextView btn_help = findViewById(R.id.btn_help);
                btn_help.setText(getString(R.string.menu_evenement));

                loadEvenement();
            }

            // This case keeps the btn_help label set above.
            if (b.containsKey("communique"))
            {
                loadCommunique();
            }
        }

        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_file).setOnClickListener(this);
    }
}
