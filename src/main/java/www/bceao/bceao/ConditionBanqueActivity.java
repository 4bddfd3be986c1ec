/*
 * Lists the documents of one fixed document id in a paged, swipe-refreshable JazzyListView and
 * opens a tapped row's field_fichier URL with ACTION_VIEW. loadDocuments fetches the current page
 * through Volley, appends its rows via addDocumentsToList, and caches the response per language
 * and page in FileCache, replaying that cache when the request fails. page, loading and endReached
 * are shared by the listeners: a swipe resets page to 0 so the next bind clears the list, reaching
 * the last row increments page and loads more, and an empty page stops further scroll loads.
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

public class ConditionBanqueActivity extends DrawerActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private SwipeRefreshLayout refreshLayout;

    JazzyListView listView;

    DocumentListAdapter adapter;
    ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * True while a scroll-triggered request is in flight; both listeners clear it, and
     * onScrollStateChanged will not start another load until then.
     */
    boolean loading;
    /**
     * Zero-based index sent as the page query parameter; page 0 means the list is rebuilt from
     * scratch.
     */
    private int page = 0;
    /**
     * Set by an empty page so scrolling stops requesting more; it is reset only when page 0 is
     * bound again.
     */
    boolean endReached = false;

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * The cache key must match the request. It repeats the literal 755 instead of documentId and
     * reads page when the callback runs; for example, language fr and page 2 give
     * "fr_export_documents_fr_755?page=2".
     */
    private void loadDocuments() {
        final String language = super.getSavedLanguage();

        String documentId = 755 + "";
        String url = getString(R.string.base_url) + "" + getString(R.string.rest_url) + "/" + language + "/export_documents/" + language + "/" + documentId + "?page=" + page;
        Log.e("url", "url=" + url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                addDocumentsToList(response);

                FileCache fileCache = new FileCache();
                String cacheName = language + "/export_documents/" + language + "/" + 755 + "?page=" + page;
                cacheName = cacheName.replace("/", "_");
                fileCache.write(cacheName, response.toString());

                refreshLayout.setRefreshing(false);
                loading = false;
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                refreshLayout.setRefreshing(false);
                // loading is cleared before the cache fallback, so a later scroll can try again
                // even when no cached page exists.
                loading = false;

                try {
                    FileCache fileCache = new FileCache();
                    String cacheName = language + "/export_documents/" + language + "/" + 755 + "?page=" + page;
                    cacheName = cacheName.replace("/", "_");

                    String jsonString = fileCache.read(cacheName);

                    if (jsonString != null) {
                        JSONArray response = new JSONArray(jsonString);

                        Log.e("responce", "from cache");
                        addDocumentsToList(response);
                    } else {
                        // Rolling the page back after a failed load with no cache makes the next
                        // scroll request the same page again; the retry asks for the page that
                        // failed. Page 0 is never decremented.
                        final int failedPage = page;
                        if (page > 0) {
                            page--;
                        }

                        Snackbar.make(findViewById(R.id.parent), getString(R.string.error_loading), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                page = failedPage;
                                loadDocuments();
                            }
                        }).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "tag");
    }

    private void addDocumentsToList(JSONArray response) {
        try {
            Log.e("response", "response=" + response);

            // Page 0 is a fresh load, so old rows are dropped and paging is re-enabled before the
            // new rows are appended.
            if (page == 0) {
                items.clear();
                endReached = false;
            }

            if (response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);

                    items.add(jsonObject);
                }
            } else {
                // An empty page marks the end; only an empty first page means there is no data at
                // all.
                endReached = true;

                if (page == 0) {
                    Snackbar.make(findViewById(R.id.parent), getString(R.string.no_data_found), Snackbar.LENGTH_SHORT).show();
                }
            }

            // Also runs for an empty page, so a list cleared on page 0 is redrawn.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is shown for scroll-triggered loads too; both Volley listeners turn it off.
        refreshLayout.setRefreshing(true);

        loadDocuments();
    }

    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_documents);
        super.setTitleText("Condition De La Banque");

        findViewById(R.id.btn_help).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_menu).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.btn_help)).setText(getString(R.string.menu_condition_de_la_banque));

        // DRAWER
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.openmanu, R.string.openmanu);

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(this, drawerLayout);

        savedLanguage = super.getSavedLanguage();

        refreshLayout = findViewById(R.id.refreshlay);
        // The swipe resets to the first page before loading, so addDocumentsToList clears the old
        // rows.
        refreshLayout.setOnRefreshListener(() -> { page = 0; onRefresh(); });
        refreshLayout.setColorSchemeResources(R.color.loading_color);

        findViewById(R.id.btnAddFavorite).setVisibility(View.GONE);
        findViewById(R.id.btn_search).setVisibility(View.GONE);

        listView = findViewById(R.id.listdata);
        adapter = new DocumentListAdapter(this.items, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setTransitionEffect(new WaveEffect());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    JSONObject jsonObject = items.get(position);
                    // A row without field_fichier throws inside the try, and nothing is opened.
                    String file = getString(R.string.base_url) + "" + jsonObject.getString("field_fichier");

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(file));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The first load uses the initial page value of 0.
        onRefresh();

    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getLastVisiblePosition is at most getCount() - 1, so this passes only when the last row
        // is visible: with 20 rows, 19 + 2 > 20 triggers a load, 18 + 2 > 20 does not.
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() + 2 > view.getCount()) {
            if (!loading && !endReached) {
                loading = true;
                page++;
                onRefresh();
            }
        }
    }

}
