/*
 * Fetches the regulation pages for the saved language and presents them as tabs, one
 * RegulationsFragment per page with the page's nid in the "code_page" argument, reusing the
 * publications layout. loadReglementations caches each successful response under a key derived
 * from the request path and, on a network error, rebuilds the tabs from that cache or offers a
 * retry. populateTabs keeps the array order with no page set aside, and falls back to a hidden
 * pager with a single "all" fragment when the array is empty.
 */
package www.bceao.bceao;

import app.documents.TabPagerAdapter;
import app.market.RegulationsFragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import cache.FileCache;

import www.bceao.object.AppController;

public class ReglementationsActivity extends DrawerActivity implements View.OnClickListener 
{
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    ViewPager contentPager;
    ViewPager emptyPager;
    TabPagerAdapter tabAdapter;
    TabPagerAdapter emptyAdapter;
    private TabLayout tabLayout;

    /**
     * Page objects in tab order, rebuilt on each populateTabs call.
     */
    ArrayList pageJson = new ArrayList();
    ArrayList jsonItems = new ArrayList();

    /**
     * These list objects are passed to tabAdapter, and populateTabs clears and refills them in
     * place before notifying it.
     */
    private List tabFragments = new ArrayList();
    private List tabTitles = new ArrayList();

    /**
     * Used by emptyAdapter, and filled only when the server returns an empty array.
     */
    private List emptyFragments = new ArrayList();
    private List emptyTitles = new ArrayList();


    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);

        // Shares the publications layout, so the same view ids (contentPager,
        // invisibleContentPager, tabs, pBar) serve here.
        setContentView(R.layout.activity_publications);
        
        super.setTitleText("Reglementations");
        findViewById(R.id.textViewBack).setVisibility(View.VISIBLE);
        findViewById(R.id.localisation).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.textViewBack)).setText(getString(R.string.reglementation));
        
        this.drawerLayout = this.findViewById(R.id.accueil_menu_coulissant);
        this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.drawer_open, R.string.drawer_open);
        this.drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(this, drawerLayout);

        this.savedLanguage = super.getSavedLanguage();

        contentPager = findViewById(R.id.contentPager);
        tabAdapter = new TabPagerAdapter( getSupportFragmentManager(), tabFragments, tabTitles);
        contentPager.setAdapter(tabAdapter);

        emptyPager = findViewById(R.id.invisibleContentPager);
        // Second pager for the empty case, sharing the support fragment manager with the main one.
        emptyAdapter = new TabPagerAdapter( getSupportFragmentManager(), emptyFragments, emptyTitles);
        emptyPager.setAdapter(emptyAdapter);
        
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }

            public void onPageSelected(int position) {
            }
        });
        tabLayout = findViewById(R.id.tabs);
        // The tabs take their titles from the pager adapter and follow its later
        // notifyDataSetChanged calls.
        tabLayout.setupWithViewPager(contentPager);

        loadReglementations();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        view.getId();
    }

    private void loadReglementations() {
        findViewById(R.id.pBar).setVisibility(View.VISIBLE);
        // Read on each load, so a retry uses the current saved language for both the URL and the
        // cache key.
        final String language = this.getSavedLanguage();
        String urlServer = getString(R.string.code_app_url_server);
        String extensionUrl = "export_page_reglementations/" + language;

        String url = urlServer + getString(R.string.code_app_ext_folder) + extensionUrl;
        Log.e("urlReglementation", url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                handleResponse(response);
            }

            public void handleResponse(JSONArray response) {
                // The tabs are built before the write, so the raw response text is cached even if
                // building them fails part way.
                populateTabs(response);
                FileCache fileCache = new FileCache();
                // For example the language "fr" gives the cache key
                // "export_page_reglementations_fr".
                fileCache.write(("export_page_reglementations/"+language).replace("/","_"),response.toString());
                findViewById(R.id.pBar).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                findViewById(R.id.pBar).setVisibility(View.GONE);

                try {
                    FileCache fileCache = new FileCache();
                    String cachedResponse = fileCache.read(("export_page_reglementations/"+language).replace("/","_"));
                    // A null read means nothing was cached for this language; unparsable cached
                    // text throws and is only logged, leaving neither tabs nor the retry prompt.
                    if (cachedResponse != null) {
                        JSONArray json = new JSONArray(cachedResponse);
                        Log.e("responce", "from cache");
                        populateTabs(json);

                    }else{

                        Snackbar snackbar = Snackbar
                                .make(
                                        findViewById(R.id.coordinatorLayoutAccueil),
                                        getString(R.string.load_content_alert),
                                        Snackbar.LENGTH_INDEFINITE)

                                .setAction(getString(R.string.retry_content), new View.OnClickListener() {

                                    public void onClick(View view) {
                                        // Sends a new request, with the same cache fallback if it
                                        // fails again.
                                        loadReglementations();
                                    }
                                });

                        snackbar.show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "tag");
    }


    private void populateTabs(JSONArray reponse) {
        try {

            Log.e("response page", "response=" + reponse);

            // Cleared first so each response replaces the earlier tabs instead of adding to them.
            pageJson.clear();
            tabFragments.clear();
            tabTitles.clear();
            jsonItems.clear();

            emptyFragments.clear();
            emptyTitles.clear();

            if (reponse.length() > 0) {
                tabLayout.setVisibility(View.VISIBLE);

                // Every entry becomes a tab, in array order, with no entry held back for the end.
                for (int m = 0; m < reponse.length(); m++) {
                    JSONObject reponsePage = reponse.getJSONObject(m);

                    
                        pageJson.add(reponsePage);

                        // Html.fromHtml turns the title markup into plain text for the tab label.
                        String pageName = Html.fromHtml(
                                reponsePage.getString("title"))
                                .toString();


                        Fragment fragment = new RegulationsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("code_page", reponsePage.getString("nid"));
                        fragment.setArguments(bundle);
                        tabFragments.add(fragment);
                        tabTitles.add(pageName);
                        // Hidden once any page is added, so only the tabbed pager is visible.
                        findViewById(R.id.invisibleContentPager).setVisibility(View.GONE);
                    
                }
            } else {
                // With no pages the tab strip is hidden and the hidden pager shows a single
                // fragment for "all".
                tabLayout.setVisibility(View.GONE);
                Fragment fragment = new RegulationsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("code_page", "all");
                fragment.setArguments(bundle);
                emptyFragments.add(fragment);
                emptyTitles.add("");
                findViewById(R.id.invisibleContentPager).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both adapters are called every time, because one of the two lists may have just been
            // emptied. An entry lacking a field stops the lists part way, and they are still told.
            tabAdapter.notifyDataSetChanged();
            emptyAdapter.notifyDataSetChanged();
        }
    }


}
