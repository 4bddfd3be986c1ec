/*
 * Builds the home screen. On creation it sends five independent GET requests through the shared
 * Volley queue, one each for banners, current calls for tenders, indicators, the latest regulation
 * and the latest publication, all built from the saved language. Each success handler renders its
 * section and then writes the raw JSON array to FileCache under a key derived from the URL path.
 * Each failure handler reads that same key back and renders it, so the last good response is shown
 * when offline. The show methods store the nid and file path that onClick later uses to launch a
 * detail screen or open a file.
 */
package www.bceao.bceao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.documents.BannerPagerAdapter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;

import cache.FileCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import www.bceao.object.AppController;

public class AccueilActivity extends DrawerActivity implements View.OnClickListener {

    /**
     * Banner JSONObjects handed to bannerAdapter in onCreate; showBanners refills this same
     * instance in place and then calls notifyDataSetChanged, so the pager sees the new pages.
     */
    private ArrayList banners = new ArrayList<>();

    /**
     * Relative path of the latest publication's file, set by showPublication and prefixed with
     * base_url when btn_publications is clicked; it stays empty until a publication has been
     * rendered.
     */
    private String fileUrl = "";
    /**
     * Nid of the first current offer, sent as the "nid" extra to AppelsOffresDetailsActivity; it
     * stays empty until showAppelsOffre succeeds.
     */
    private String offerNid = "";
    private String offerReference = "";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ViewPager viewPager;
    private BannerPagerAdapter bannerAdapter;

    /**
     * The language is read once and captured by both listeners, so the URL and the cache key
     * always agree even if the language changes mid-request; for language "xx" the key is
     * "xx_export_appels_offres_encours_xx" because every "/" becomes "_".
     */
    private void loadAppelsOffres(){

        final String language = super.getSavedLanguage();

        String url = getString(R.string.base_url) + getString(R.string.api_endpoint) + "/" + language + "/export_appels_offres_encours/" + language;
        Log.e("url", "url=" + url);

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    // showAppelsOffre catches all of its own exceptions, so the write below always
                    // runs and even a response that renders badly is cached.
                    public void handleArray(JSONArray response) {
                        showAppelsOffre(response);
                        new FileCache().write((language + "/export_appels_offres_encours/" + language).replace("/", "_") , response.toString());
                    }

                    @Override
                    public void onResponse(JSONArray response) {
                        handleArray(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Fall back to the cached copy when the request fails
                    String data = new FileCache().read((language + "/export_appels_offres_encours/" + language).replace("/", "_"));
                    // Null means nothing is cached for this key, so the offer button is hidden;
                    // cached text that fails to parse throws into the catch below and leaves the
                    // section as it was.
                    if(data != null){
                        JSONArray response = new JSONArray(data);
                        Log.e("responce", "from cache");
                        showAppelsOffre(response);
                    }else{
                        findViewById(R.id.btn_offre).setVisibility(View.GONE);
                        error.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // No retry policy is set here, so Volley's default applies, unlike the publication and
        // regulation requests.
        AppController.getInstance().addToRequestQueue(req, "tag");

    }

    /**
     * Shows the banner spinner before the request; showBanners and the no-cache branch of the
     * error handler are the places that hide it again. Only this request's failure offers the
     * network retry Snackbar.
     */
    private void loadBanners(){

        this.findViewById(R.id.prg_banners).setVisibility(View.VISIBLE);
        final String language = super.getSavedLanguage();

        String url = getString(R.string.base_url) + getString(R.string.api_endpoint) + "/" + language + "/export_banniere_home/" + language;
        Log.e("url", "url=" + url);

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    public void handleArray(JSONArray response) {
                        showBanners(response);
                        new FileCache().write((language + "/export_banniere_home/" + language).replace("/", "_") , response.toString());
                    }

                    @Override
                    public void onResponse(JSONArray response) {
                        handleArray(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                try {
                    // Fall back to the cached copy when the request fails
                    String data = new FileCache().read((language + "/export_banniere_home/" + language).replace("/", "_"));
                    if(data != null){
                        JSONArray response = new JSONArray(data);
                        Log.e("responce", "from cache");
                        showBanners(response);
                    }else{
                        findViewById(R.id.prg_banners).setVisibility(View.GONE);
                        viewPager.setVisibility(View.GONE);
                        // The indefinite Snackbar stays up until tapped, and its retry reloads all
                        // five sections, not just the banners.
                        Snackbar.make(
                                findViewById(R.id.container_acc), getString(R.string.try_network_again), Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadBanners();
                                        loadPublications();
                                        loadAppelsOffres();
                                        loadIndicateurs();
                                        loadReglementations();
                                    }
                                }).show();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        AppController.getInstance().addToRequestQueue(req, "tag");

    }

    /**
     * Same request, render, cache and fallback flow as the other loaders; the cache key for
     * language "xx" is "xx_export_publications_home_xx".
     */
    private void loadPublications() {

        final String language = super.getSavedLanguage();

        String url = getString(R.string.base_url) + getString(R.string.api_endpoint) + "/" + language + "/export_publications_home/" + language;
        Log.e("url", "url=" + url);

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    public void handleArray(JSONArray response) {
                        showPublication(response);
                        new FileCache().write((language + "/export_publications_home/" + language).replace("/", "_") , response.toString());
                    }

                    @Override
                    public void onResponse(JSONArray response) {
                        handleArray(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Fall back to the cached copy when the request fails
                    String data = new FileCache().read((language + "/export_publications_home/" + language).replace("/", "_"));
                    if(data != null){
                        JSONArray response = new JSONArray(data);
                        Log.e("responce", "from cache");
                        showPublication(response);
                    }else{
                        error.printStackTrace();
                        findViewById(R.id.btn_publications).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A 20000 ms initial timeout, one retry and a backoff multiplier of 1.
        req.setRetryPolicy(new DefaultRetryPolicy(20000,
                1,
                1));
        AppController.getInstance().addToRequestQueue(req, "tag");

    }

    /**
     * Loads the latest regulation text, from onCreate and the retry. The cache key keeps the
     * four "all" segments, e.g. "xx_export_reglementations_xx_all_all_all_all".
     */
    private void loadReglementations() {

        final String language = super.getSavedLanguage();

        String url = getString(R.string.base_url) + getString(R.string.api_endpoint) + "/" + language + "/export_reglementations/" + language + "/all/all/all/all";
        Log.e("url", "url=" + url);

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    public void handleArray(JSONArray response) {
                        showReglementation(response);
                        new FileCache().write((language + "/export_reglementations/" + language + "/all/all/all/all").replace("/", "_") , response.toString());
                    }

                    @Override
                    public void onResponse(JSONArray response) {
                        handleArray(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Fall back to the cached copy when the request fails
                    String data = new FileCache().read((language + "/export_reglementations/" + language + "/all/all/all/all").replace("/", "_"));
                    if(data != null){
                        JSONArray response = new JSONArray(data);
                        Log.e("responce", "from cache");
                        showReglementation(response);
                    }else{
                        findViewById(R.id.btn_reglementations).setVisibility(View.GONE);
                        error.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        req.setRetryPolicy(new DefaultRetryPolicy(20000,
                1,
                1));
        AppController.getInstance().addToRequestQueue(req, "tag");

    }

    /**
     * Unlike the other loaders, both the URL and the cache key start at "export_indicateur" with
     * no leading language segment; for language "xx" the key is "export_indicateur_xx".
     */
    private void loadIndicateurs() {

        final String language = super.getSavedLanguage();

        String url = getString(R.string.base_url) + getString(R.string.api_endpoint) + "export_indicateur/" + language;
        Log.e("url", "url=" + url);

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    public void handleArray(JSONArray response) {
                        showIndicateurs(response);
                        new FileCache().write(("export_indicateur/" + language).replace("/", "_") , response.toString());
                    }

                    @Override
                    public void onResponse(JSONArray response) {
                        handleArray(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Fall back to the cached copy when the request fails
                    String data = new FileCache().read(("export_indicateur/" + language).replace("/", "_"));
                    if(data != null){
                        JSONArray response = new JSONArray(data);
                        Log.e("responce", "from cache");
                        showIndicateurs(response);
                    }else{
                        findViewById(R.id.btn_indc).setVisibility(View.GONE);
                        error.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(req, "tag");

    }

    /**
     * Only the first element is shown. A missing key throws JSONException, which hides the button;
     * any text fields already set before the throw keep their new values.
     */
    private void showAppelsOffre(JSONArray response) {
        try {
            if(response.length() > 0) {
                Log.e("response", "response=" + response);
                JSONObject obj = response.getJSONObject(0);

                ((TextView)
                        findViewById(R.id.txt_titre_offre)).setText(Html.fromHtml(obj.getString("title")));
                ((TextView)
                        findViewById(R.id.txt_delai_offre)).setText(getString(R.string.delai_remise) + " " + obj.getString("field_date_fin").trim());

                // Saved for onClick, which forwards it to the details screen.
                this.offerNid = obj.getString("nid");
                this.offerReference = obj.getString("field_reference");

                findViewById(R.id.btn_offre).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.btn_offre).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            findViewById(R.id.btn_offre).setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * The spinner is hidden first so it disappears even when parsing fails below.
     */
    private void showBanners(JSONArray response){

        findViewById(R.id.prg_banners).setVisibility(View.GONE);

        try {
            Log.e("response", "response=" + response);
            // Clearing before refilling stops a retry or cache fallback from adding duplicate
            // pages.
            this.banners.clear();

            if(response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.getJSONObject(i);
                    this.banners.add(obj);
                }

                viewPager.setVisibility(View.VISIBLE);
            }else{
                viewPager.setVisibility(View.GONE);
                // An empty array from the server or the cache hides the pager and offers the same
                // five-section retry as the network failure.
                Snackbar.make(
                        findViewById(R.id.container_acc), getString(R.string.no_banner_found), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadBanners();
                                loadPublications();
                                loadAppelsOffres();
                                loadIndicateurs();
                                loadReglementations();
                            }
                        }).show();
            }

            // The adapter is notified even when the list is empty, so stale pages from an earlier
            // load are dropped.
            this.bannerAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            viewPager.setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    /**
     * Shows the first publication with a "theme | date" subtitle, e.g. theme "T" and date " 2 "
     * render as "T | 2".
     */
    private void showPublication(JSONArray response) {

        try {
            if (response.length() > 0) {
                Log.e("response", "response=" + response);
                JSONObject obj = response.getJSONObject(0);

                ((TextView)
                        findViewById(R.id.txt_titre_publication)).setText(Html.fromHtml(obj.getString("title")));
                ((TextView)
                        findViewById(R.id.txt_delai_publication)).setText(obj.getString("field_theme_publication") + " | " + obj.getString("field_date").trim());

                // Kept for the btn_publications click.
                this.fileUrl = obj.getString("field_fichier");

                findViewById(R.id.btn_publications).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btn_publications).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            findViewById(R.id.btn_publications).setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    /**
     * Shows the title of the first regulation. Any JSON error hides the button.
     */
    private void showReglementation(JSONArray response){

        try {
            if (response.length() > 0) {

                Log.e("response", "response=" + response);
                final JSONObject obj = response.getJSONObject(0);
                ((TextView)
                        findViewById(R.id.txt_label_reglementation)).setText(getString(R.string.label_reglementation));

                ((TextView)
                        findViewById(R.id.txt_reglementation)).setText(Html.fromHtml(obj.getString("title")));

                // This replaces the listener onCreate set on btn_reglementations, so once a
                // regulation is shown, a click opens its file through ACTION_VIEW instead of
                // reaching onClick. obj is final so the click can still read it.
                findViewById(R.id.btn_reglementations).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // field_fichier is a path relative to base_url, as with publications.
                            String fileUrl = getString(R.string.base_url) + obj.getString("field_fichier");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(fileUrl));
                            startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                findViewById(R.id.btn_reglementations).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.btn_reglementations).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            findViewById(R.id.btn_reglementations).setVisibility(View.GONE);
        }

    }

    /**
     * Expects at least two elements: index 0 fills the inflation fields and index 1 the riposte
     * fields. A one-element array throws at getJSONObject(1) after the inflation text is already
     * set, and the catch then hides btn_indc.
     */
    private void showIndicateurs(JSONArray response){

        try {
            if (response.length() > 0) {
                Log.e("response", "response=" + response);
                JSONObject inflation = response.getJSONObject(0);

                ((TextView)
                        findViewById(R.id.txt_inflation)).setText(Html.fromHtml(inflation.getString("field_valeur") + "<small><small>%</small></small>"));
                ((TextView)
                        findViewById(R.id.txt_label_inflation)).setText(inflation.getString("field_text_valeur"));

                JSONObject riposte = response.getJSONObject(1);

                ((TextView)
                        findViewById(R.id.txt_riposte)).setText(Html.fromHtml(riposte.getString("field_valeur") + "<small><small>%</small></small>"));
                ((TextView)
                        findViewById(R.id.txt_label_riposte)).setText(riposte.getString("field_text_valeur"));

                findViewById(R.id.btn_indc).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.btn_indc).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            findViewById(R.id.btn_indc).setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Every click goes to DrawerActivity first; only the three home buttons are handled here.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.btn_reglementations:
                startActivity(new Intent(this, ReglementationsActivity.class));
                break;

            case R.id.btn_publications:
                // If no publication has been shown yet, this.fileUrl is empty and the URI is
                // base_url alone.
                String fileUrl = getString(R.string.base_url) + this.fileUrl;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(fileUrl));
                startActivity(intent);
                break;

            // The nid comes from showAppelsOffre; it is an empty string if no offer has been
            // rendered.
            case R.id.btn_offre:
                Intent offre = new Intent(this, AppelsOffresDetailsActivity.class);
                Bundle b = new Bundle();
                b.putString("nid", this.offerNid);
                offre.putExtras(b);
                startActivity(offre);
                break;

        }
    }

    /**
     * viewPager and bannerAdapter are assigned before any load starts, because showBanners
     * dereferences both when a response or cached copy arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivty_accueil);
        super.setTitleText("Accueil");

        // The home screen shows the left logo and menu icon in place of the text title.
        findViewById(R.id.txt_title_toolbar).setVisibility(View.GONE);
        findViewById(R.id.img_logo_toolbar).setVisibility(View.VISIBLE);
        findViewById(R.id.img_logo_toolbar_middle).setVisibility(View.GONE);
        findViewById(R.id.img_menu).setVisibility(View.VISIBLE);

        drawerLayout = findViewById(R.id.drawer_layout);
        // No toolbar is passed; the toggle is registered as the drawer listener before
        // DrawerActivity wires up the drawer.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, null, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(this, drawerLayout);
        // Field kept in DrawerActivity. Each load still reads the language itself at call time, so a
        // retry uses the current language.
        this.savedLanguage = super.getSavedLanguage();
        this.findViewById(R.id.btn_publications).setOnClickListener(this);
        this.findViewById(R.id.btn_offre).setOnClickListener(this);
        this.findViewById(R.id.btn_reglementations).setOnClickListener(this);
        this.viewPager = findViewById(R.id.pager_banner);
        this.bannerAdapter = new BannerPagerAdapter(this, this.banners);
        this.viewPager.setAdapter(bannerAdapter);
        loadBanners();
        loadAppelsOffres();
        loadIndicateurs();
        loadReglementations();
        loadPublications();
    }
}
