/*
 * Shows the details of one call-for-tenders item picked by its nid. onCreate reads the nid and a
 * show-file flag from the intent extras, wires the drawer and click handlers, then loadDetails
 * asks the server for a JSON array through the shared Volley queue. A successful response is shown
 * by showDetails and written to a file cache, and a failed request reads that cache back instead.
 * showDetails fills the title, theme and body, stores the PDF paths in fields and starts
 * background tasks that fetch each file's size for its row, and onClick later reads those same
 * fields to open a PDF or share the item path.
 */
package www.bceao.bceao;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.net.URL;

import cache.FileCache;

import org.json.JSONArray;
import org.json.JSONObject;

import www.bceao.object.AppController;

public class AppelsOffresDetailsActivity extends DrawerActivity implements View.OnClickListener {

    /**
     * Item id from the "nid" extra, appended to both the request URL and the cache key; it stays
     * empty when the extra is absent.
     */
    String nid = "";
    /**
     * Text sent by the share button; showDetails sets it only when show_file is false and the
     * response has a non-empty path.
     */
    String path = "";
    /**
     * PDF path relative to BASE_URL, taken from field_fichier and used only when show_file is
     * true.
     */
    String fichier = "";
    /**
     * First and last PDF paths cut from the body HTML, relative to BASE_URL; they are equal when
     * the body holds a single PDF link.
     */
    String first_pdf = "";
    String last_pdf = "";


    /**
     * Set from the "result" extra; when true, showDetails uses field_fichier for the first row and
     * hides the second.
     */
    Boolean show_file = false;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appels_offres_detail);

        super.setTitleText("Appel D'offre Details");
        findViewById(R.id.language).setVisibility(View.VISIBLE);
        findViewById(R.id.logo).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.language)).setText(getString(R.string.lng_fr));

        drawerLayout = findViewById(R.id.drawer_layout);
        // No toolbar is passed, and the same string resource serves as both the open and the close
        // description.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.open, R.string.open);
        drawerLayout.setDrawerListener(drawerToggle);

        super.setupDrawer(this, drawerLayout);

        savedLanguage = getSavedLanguage();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.containsKey("nid")) {
                nid = extras.getString("nid");
            }
            if (extras.containsKey("result")) {
                show_file = extras.getBoolean("result");
            }


        }

        // Listeners are attached before loading so the rows respond as soon as showDetails makes
        // them visible.
        findViewById(R.id.img_share).setOnClickListener(this);
        findViewById(R.id.layout_pdf_1).setOnClickListener(this);
        findViewById(R.id.layout_pdf_2).setOnClickListener(this);

        loadDetails();


    }

    /**
     * Shows the loader, then fires an asynchronous GET whose callbacks hide it again; on a retry
     * this method runs again from the start.
     */
    private void loadDetails() {

        findViewById(R.id.loader).setVisibility(View.VISIBLE);


        // Kept final so both callbacks build the same cache key the request used.
        final String language = getSavedLanguage();
        String url = getString(R.string.BASE_URL) + getString(R.string.call_api) + "export_appels_offres_detail/" + language + "/" + nid;

        Log.e("url", "url=" + url);

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                showDetails(response);
                FileCache fileCache = new FileCache();
                // With language "en" and nid "42" the cache key becomes
                // "export_appels_offres_detail_en_42", because the slashes turn into underscores
                // to form a single file name.
                fileCache.write(("export_appels_offres_detail/" + language + "/" + nid).replace("/", "_"), response.toString());


                findViewById(R.id.loader).setVisibility(View.GONE);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError errorResponse) {
                // The loader is hidden before the branch, so it disappears whether the cache is
                // used or the Snackbar is shown.
                findViewById(R.id.loader).setVisibility(View.GONE);
                try {
                    // Fall back to the cached response when the request fails
                    FileCache fileCache = new FileCache();
                    String cachedResponse = fileCache.read(("export_appels_offres_detail/" + language + "/" + nid).replace("/", "_"));
                    if (cachedResponse != null) {
                        JSONArray response = new JSONArray(cachedResponse);
                        Log.e("responce", "from cache");

                        showDetails(response);
                    } else {
                        // The indefinite Snackbar stays until the user taps retry, which calls
                        // loadDetails again and so runs the whole request and fallback once more.
                        Snackbar.make(findViewById(R.id.parent), getString(R.string.no_data), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadDetails();
                            }
                        }).show();
                        errorResponse.printStackTrace();
                    }
                } catch (Exception e) {
                    // A cache file that is not valid JSON ends here, leaving the screen empty
                    // without the retry Snackbar.
                    e.printStackTrace();
                }

            }
        });
        AppController.getInstance().addToRequestQueue(request, "tag");
    }

    private void showDetails(JSONArray detailsArray) {

        try {

            // Only the first element is read; an empty array throws and is caught below, so
            // nothing is filled in.
            JSONObject details = detailsArray.getJSONObject(0);

            ((TextView) findViewById(R.id.detail_title)).setText(Html.fromHtml(details.getString("title")));
            ((TextView) findViewById(R.id.theme)).setText(details.getString("field_theme_offres"));
            String body = details.getString("body");
            // Strip the first and last links from the body text; a body without links stays whole
            String body_content = body;
            // For "Intro <a ..>A</a> mid <a ..>B</a>" the first removal leaves "Intro  mid <a
            // ..>B</a>" and the next step removes the last link, giving "Intro  mid ". With one
            // link, the second step finds nothing left to remove.
            if (body.contains("<a") && body.contains("</a>"))
                body_content = body.replace(body.substring(body.indexOf("<a"), body.indexOf("</a>") + 4), "");
            Log.e("body_content",body_content);
            try {
                body_content = body_content.replace(body.substring(body.lastIndexOf("<a"), body.lastIndexOf("</a>") + 4), "");
            }
            catch (Exception e)
            {e.printStackTrace();}
            // Triple line breaks left where links were removed are collapsed before the text is
            // shown.
            body_content = body_content.replace("\n\n\n","");
            ((TextView) findViewById(R.id.content)).setText(body_content);
            // Takes the text from just after the first `href="` (6 characters) through ".pdf"
            // (kept by +4). For example, `<a href="files/a.pdf" target="_blank">` gives
            // "files/a.pdf", which is later prefixed with BASE_URL. A body with no link or no pdf
            // leaves both paths empty, so no PDF row is shown for it.
            if (body.contains("href=\"") && body.contains(".pdf")) {
                first_pdf = body.substring(body.indexOf("href=\"") + 6, body.indexOf(".pdf") + 4);
                Log.e("first_pdf", "first_pdf=>" + first_pdf);
                Log.e("firstName_pdf", "firstName_pdf=>" + body.substring(body.indexOf("_blank\">") + 8, body.indexOf("</a>")));

                last_pdf = body.substring(body.lastIndexOf("href=\"") + 6, body.lastIndexOf(".pdf") + 4);
                Log.e("last_pdf", "last_pdf=>" + last_pdf);
                Log.e("lastName_pdf", "lastName_pdf=>" + body.substring(body.lastIndexOf("_blank\">") + 8, body.lastIndexOf("</a>")));
            }

            // With show_file set, the single file row comes from field_fichier; the share icon
            // keeps its layout default here.
            if (show_file) {
                findViewById(R.id.layout_pdf_2).setVisibility(View.GONE);
                if (details.getString("field_fichier").length() > 0) {
                    findViewById(R.id.layout_pdf_1).setVisibility(View.VISIBLE);
                    fichier = details.getString("field_fichier");
                    new FirstPdfSizeTask().execute(getString(R.string.BASE_URL) + fichier);
                } else {
                    findViewById(R.id.layout_pdf_1).setVisibility(View.GONE);
                }
            } else {


                if (first_pdf.length() > 0) {
                    findViewById(R.id.layout_pdf_1).setVisibility(View.VISIBLE);
                    new FirstPdfSizeTask().execute(getString(R.string.BASE_URL) + first_pdf);
                }


                // With no PDF link both paths are empty and equal, so the second row stays in its
                // layout default.
                if (!last_pdf.equals(first_pdf)) {
                    findViewById(R.id.layout_pdf_2).setVisibility(View.VISIBLE);
                    new LastPdfSizeTask().execute(getString(R.string.BASE_URL) + last_pdf);
                }

                // An empty path hides the share icon, so onClick never shares empty text.
                if (details.getString("path").length() > 0) {
                    findViewById(R.id.img_share).setVisibility(View.VISIBLE);
                    path = details.getString("path");
                } else {
                    findViewById(R.id.img_share).setVisibility(View.GONE);
                }
            }


        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // The base class sees every click first, before the ids this screen handles.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.img_share:

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, path);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                break;
            case R.id.layout_pdf_1:


                // Matches the source showDetails used for this row: fichier when show_file is
                // true, otherwise the first body link.
                String pdfUrl = getString(R.string.BASE_URL) + first_pdf;
                if (show_file)
                    pdfUrl = getString(R.string.BASE_URL) + fichier;


                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl));
                startActivity(browserIntent);
                break;


            case R.id.layout_pdf_2:

                // This row becomes visible only when last_pdf differs from first_pdf.
                String lastPdfUrl = getString(R.string.BASE_URL) + last_pdf;


                Intent browserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(lastPdfUrl));
                startActivity(browserIntent2);
                break;

        }
    }

    /**
     * Runs the HTTP size lookup off the main thread; execute takes the full PDF URL as its single
     * argument and onPostExecute writes the label into the first row.
     */
    private class FirstPdfSizeTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Object[] parms) {
            String out = "";
            try {
                String link = (String) parms[0];

                URL url = new URL(link);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();
                // Only the response headers are used; when the server sends no length this is -1,
                // which matches neither branch and leaves the label empty.
                int lenghtOfFile = urlConnection.getContentLength();
                urlConnection.disconnect();

                // Integer division rounds down: 2,621,440 bytes gives "PDF (2 Mo)" and 1,536 bytes
                // gives "PDF (1 Ko)". Files under 1024 bytes get no label.
                if (lenghtOfFile >= 1048576) {
                    out = "PDF (" + (lenghtOfFile / 1048576) + " Mo)";
                } else if (lenghtOfFile >= 1024) {
                    out = "PDF (" + (lenghtOfFile / 1024) + " Ko)";
                }


            } catch (Exception e) {

                e.printStackTrace();
            }
            return out;
        }

        @Override
        protected void onProgressUpdate(Object[] parmas) {
            updateProgress((Void[]) parmas);

        }

        protected void updateProgress(Void... progress) {


        }

        @Override
        protected void onPostExecute(Object result) {

            // Runs on the main thread, so the view can be updated here.
            showSize((String) result);


        }

        protected void showSize(String form_size) {

            try {
                // An empty result, from a small file, an unknown length or a failed connection,
                // leaves the row's existing size text unchanged.
                if (form_size.length() > 0) {

                    ((TextView) findViewById(R.id.size_pdf_1)).setText(form_size);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Works like FirstPdfSizeTask but is started for last_pdf and writes its label into the second
     * row.
     */
    private class LastPdfSizeTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Object[] parms) {
            String out = "";
            try {
                String link = (String) parms[0];

                URL url = new URL(link);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.connect();
                int lenghtOfFile = urlConnection.getContentLength();
                urlConnection.disconnect();

                // Uses the same Mo and Ko thresholds as the first task, so both rows format sizes
                // alike.
                if (lenghtOfFile >= 1048576) {
                    out = "PDF (" + (lenghtOfFile / 1048576) + " Mo)";
                } else if (lenghtOfFile >= 1024) {
                    out = "PDF (" + (lenghtOfFile / 1024) + " Ko)";
                }


            } catch (Exception e) {

                e.printStackTrace();
            }
            return out;
        }

        @Override
        protected void onProgressUpdate(Object[] parmas) {
            updateProgress((Void[]) parmas);

        }

        protected void updateProgress(Void... progress) {


        }

        @Override
        protected void onPostExecute(Object result) {

            showSize((String) result);


        }

        protected void showSize(String form_size) {

            try {
                // As in the first task, an empty label leaves size_pdf_2 unchanged.
                if (form_size.length() > 0) {

                    ((TextView) findViewById(R.id.size_pdf_2)).setText(form_size);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
