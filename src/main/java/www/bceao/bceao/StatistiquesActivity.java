/*
 * Shows a paged, pull-to-refresh list of documents fetched as JSON arrays from the server, and
 * opens a tapped document's file in a browser. fetchDocuments asks for the current page,
 * appendDocuments adds each answer to the shared items list behind the adapter, and the scroll
 * listener moves to the next page when the last row comes into view. The page, loading and
 * endReached fields are shared by these callbacks: page 0 restarts the list, loading blocks a
 * second scroll fetch while one is in flight, and endReached stops paging after an empty page.
 * Each good answer is written to a file cache, so a failed request can show the last saved copy of
 * that page.
 */
package www.bceao.bceao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.documents.DocumentListAdapter;

import cache.FileCache;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;
import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;

import com.twotoasters.jazzylistview.effects.WaveEffect;

import org.json.JSONArray;
import org.json.JSONObject;

import www.bceao.object.AppController;

public class StatistiquesActivity extends DrawerActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener
{

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private SwipeRefreshLayout swipeRefresh;
    JazzyListView listView;
    DocumentListAdapter adapter;
    /**
     * Set only by the scroll listener and cleared by both request callbacks, so a pull-to-refresh
     * neither checks nor sets it.
     */
    boolean loading;
    /**
     * Holds one JSONObject per row; the adapter reads this same list, so it is changed in place
     * and never replaced.
     */
    ArrayList items = new ArrayList();
    /**
     * Zero-based index sent as the page query value; it also decides whether appendDocuments
     * restarts the list.
     */
    private int page = 0;
    /**
     * Set once a page comes back empty and reset when page 0 loads again, so scrolling stops
     * asking for pages past the end.
     */
    boolean endReached = false;

    private void fetchDocuments()
    {
        final String lang = super.getSavedLanguage();
        // The language appears twice in the path, once after the menu path and once after
        // export_documents; with page 2 the URL ends in "/536?page=2".
        final String url = getString(R.string.url_base) +
                getString(R.string.path_menu) + "/" + lang +
                "/export_documents/" + lang + "/536?page=" + page;

        Log.e("url", "url=" + url);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONArray>()
                {

                    @Override
                    public void onResponse(final JSONArray response)
                    {

                        appendDocuments(response);
                        FileCache cache = new FileCache();
                        // The request path without the base URL, with slashes turned into
                        // underscores so it can name one cache entry; with lang L and page 0 the
                        // key is "L_export_documents_L_536?page=0".
                        String cacheKey = (lang +
                                "/export_documents/" + lang + "/536?page=" + page).replace("/", "_");
                        cache.write(cacheKey, response.toString());
                        // Stops the spinner that onRefresh started, for scroll fetches as well as
                        // pulls.
                        swipeRefresh.setRefreshing(false);

                        loading = false;
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

                error.printStackTrace();
                // Cleared before the cache lookup, so the list can ask again even if reading the
                // cache throws.
                swipeRefresh.setRefreshing(false);
                loading = false;
                try
                {
                    FileCache cache = new FileCache();
                    String cacheKey = (lang +
                            "/export_documents/" + lang + "/536?page=" + page).replace("/", "_");
                    // Reads the copy saved by the success branch for the same key, or null when
                    // none was saved.
                    String data = cache.read(cacheKey);
                    if (data != null)
                    {
                        JSONArray res = new JSONArray(data);
                        Log.e("responce", "from cache");

                        // A cached page takes the same path as a live one, so page 0 still clears
                        // the list and an empty cached page ends paging.
                        appendDocuments(res);


                    }
                    else
                    {
                        // Nothing was shown for this page, so the increment from scrolling is
                        // undone and the next scroll asks for the same page again. Retry asks
                        // for the page that failed.
                        final int failedPage = page;
                        if (page > 0)
                        {
                            page--;
                        }

                        // The bar stays until dismissed or until its action is tapped.
                        Snackbar.make(findViewById(R.id.coordinator),
                                getString(R.string.errormsg), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {

                                page = failedPage;
                                fetchDocuments();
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

    private void appendDocuments(final JSONArray response)
    {
        try
        {
            Log.e("response", "response=" + response);
            // Page 0 means a fresh load, whether from the first load, a pull or a retry of page 0,
            // so old rows and the end flag are dropped before new rows go in.
            if (page == 0)
            {
                items.clear();
                endReached = false;
            }
            if (response.length() > 0)
            {
                for (int i = 0; i < response.length(); i++)
                {
                    JSONObject item = response
                            .getJSONObject(i);
                    items.add(item);
                }
            }
            else
            {
                // An empty page ends paging; only an empty first page tells the user there is no
                // data, since otherwise earlier rows stay on screen.
                endReached = true;
                if (page == 0)
                {
                    Snackbar.make(findViewById(R.id.coordinator),
                            getString(R.string.errordatamsg), Snackbar.LENGTH_LONG).show();
                }
            }
            // Runs on both branches, so a list cleared by an empty first page is redrawn as empty.
            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh()
    {
        // Fetches whatever page is current and does not reset it; the pull listener sets page to 0
        // before calling here, and the scroll listener increments it first.
        swipeRefresh.setRefreshing(true);
        fetchDocuments();
    }

    @Override
    public void onClick(View v)
    {
        // The drawer activity handles its own clicks first; this screen adds no cases.
        super.onClick(v);
        switch (v.getId())
        {
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistiques);
        super.setTitleText("Statistiques Et Recherches");
        findViewById(R.id.section).setVisibility(View.VISIBLE);
        findViewById(R.id.section_menu).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.section))
                .setText(getString(R.string.section_mobile));

        drawerLayout = findViewById(R.id.drawer_layout);
        // The same string resource is passed as both the open and the close description.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null,
                R.string.drawer_open, R.string.drawer_open);
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(StatistiquesActivity.this, drawerLayout);
        savedLanguage = super.getSavedLanguage();
        swipeRefresh = findViewById(R.id.news_list_container);
        // Resetting page to 0 makes a pull reload from the first page, which appendDocuments
        // treats as a fresh list.
        swipeRefresh.setOnRefreshListener(() -> { page = 0; onRefresh(); });
        swipeRefresh.setColorSchemeResources(R.color.primary);
        findViewById(R.id.tabs).setVisibility(View.GONE);
        findViewById(R.id.header).setVisibility(View.GONE);

        listView = findViewById(R.id.list);
        // The adapter is given the items list itself, so changes made by appendDocuments show
        // after notifyDataSetChanged.
        adapter = new DocumentListAdapter(items, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setTransitionEffect(new WaveEffect());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // field_fichier is a path joined to the base URL and opened by whichever app
                    // handles ACTION_VIEW; a missing field or an intent no app handles is only
                    // logged.
                    JSONObject item = (JSONObject) items.get(position);
                    String path = getString(R.string.url_base) + item.getString("field_fichier");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    startActivity(browserIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // First load; page is still 0, so the list starts fresh.
        onRefresh();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Fires only when scrolling stops with the final row on screen: with 20 rows, a last
        // visible position of 19 gives 21 > 20, while 18 gives 20, which is not greater.
        if (scrollState == SCROLL_STATE_IDLE
                && (view.getLastVisiblePosition() + 2) > view.getCount()
                && !loading && !endReached)
        {
            // Set before page moves, so later idle events are ignored until a callback clears it.
            loading = true;
            page++;

            onRefresh();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount)
    {
    }
}
