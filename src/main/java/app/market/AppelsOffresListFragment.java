/*
 * Shows one of three tender lists, picked by the "index" argument, and loads it from the server
 * one page at a time, adding each page to the rows already shown. A fetch starts in onRefresh and
 * builds its URL from the saved language, the endpoint and the shared page counter. The JSON array
 * that comes back goes to populateList, which clears the rows on page 0 and otherwise appends to
 * them. Each page that loads is written to a FileCache entry, and on a network error that entry is
 * read back instead. The page counter goes back to 0 on resume and swipe, goes up on scrolling to
 * the end, and goes down when a failed page has no cached copy.
 */
package app.market;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;

import com.twotoasters.jazzylistview.effects.WaveEffect;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import cache.FileCache;
import app.documents.ReferenceListAdapter;
import www.bceao.bceao.AppelsOffresDetailsActivity;
import www.bceao.bceao.R;
import www.bceao.object.AppController;

public class AppelsOffresListFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    View rootView;
    JazzyListView listView;
    ReferenceListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    String endpoint = "";
    String emptyMessage = "";
    /**
     * Shared with the adapter and the click handler, so a list position is an index into this list
     * of JSONObject rows.
     */
    ArrayList items = new ArrayList();
    /**
     * loading stops a second scroll-triggered page while one is in flight; showResults goes to the
     * details screen and is set only for index 2.
     */
    boolean loading, showResults=false;

    /**
     * Zero-based page number sent as the page query parameter; it also decides whether
     * populateList replaces or appends.
     */
    private int page = 0;
    /**
     * Set once a page comes back empty, which stops scroll paging until a page-0 load clears it
     * again.
     */
    boolean endOfList = false;
    /**
     * Most recent request, kept so the next fetch can cancel it.
     */
    JsonArrayRequest request;

    /**
     * Builds the URL from the language saved in preferences, e.g. language fr, endpoint
     * export_appels_offres_encours and page 2 give api_url + api_directory +
     * "/fr/export_appels_offres_encours/fr?page=2".
     */
    private void fetchList(){

        String url = "";

        try {
            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String language = app_preferences.getString(getActivity().getString(R.string.bceao_locale_key), "");
            url = getString(R.string.api_url)
                    + getString(R.string.api_directory)
                    + "/"+language+"/"
                    + endpoint + "/"+language
                    + "?page="+page;

            Log.e("url","url="+url);
        }catch (Exception e){
            e.printStackTrace();
        }

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        populateList(response);
                        try {
                            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            String language = app_preferences.getString(getActivity().getString(R.string.bceao_locale_key), "");

                            // The key is the URL path without the host, with slashes turned into
                            // underscores for the file name, e.g.
                            // fr_export_appels_offres_encours_fr?page=2; page is read when the
                            // answer arrives, not when the request was sent.
                            String cacheKey = language+"/"+endpoint + "/"+language
                                    + "?page="+page;

                            // Keep a copy of the page so it can be shown offline
                            FileCache cache = new FileCache();
                            cache.write(cacheKey.replace("/","_"),response.toString());
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        refreshLayout.setRefreshing(false);
                        loading = false;
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    String language = app_preferences.getString(getActivity().getString(R.string.bceao_locale_key), "");

                    String cacheKey = language+"/"+endpoint + "/"+language
                            +"?page="+page;

                    FileCache cache = new FileCache();
                    // A miss returns null, which sends control to the else branch below.
                    String cached = cache.read(cacheKey.replace("/","_"));

                    if (cached!=null) {
                        JSONArray response = new JSONArray(cached);
                        Log.e("responce", "from cache");
                        populateList(response);
                    }else{
                        // With no cached copy the counter steps back, so the next scroll to the
                        // end asks for the same page again; page 0 is never made negative.
                        if (page > 0){ page -= 1; }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                error.printStackTrace();
                // Both listeners clear the spinner and the loading flag, so a failed page does not
                // block later paging.
                refreshLayout.setRefreshing(false);
                loading = false;
            }
        });

        // A request still in flight from before a reload is dropped, so its page can't be shown as
        // this one.
        if (request != null) request.cancel();
        request = jsonArrayRequest;
        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "tag");
    }

    /**
     * Page 0 replaces the rows and clears endOfList, and later pages append. An empty array marks
     * the end of the list; only on page 0 does it show the empty message and the reload button, so
     * an empty later page leaves the rows already shown.
     */
    private void populateList(JSONArray response){

        try {
            Log.e("response", "response=" + response);
            if (page == 0){ items.clear(); endOfList=false; }
            if (response.length() > 0) {
                rootView.findViewById(R.id.noItems).setVisibility(View.GONE);
                rootView.findViewById(R.id.btn_reload).setVisibility(View.GONE);
                for (int i = 0; i < response.length(); i++) {
                    JSONObject item = response.getJSONObject(i);
                    items.add(item);
                }
            }else{
                endOfList = true;
                if (page == 0){
                    rootView.findViewById(R.id.noItems).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.noItems)).setText(emptyMessage);
                    rootView.findViewById(R.id.btn_reload).setVisibility(View.VISIBLE);
                }
            }

            // Needed after every change to items, since the adapter holds this same list.
            adapter.notifyDataSetChanged();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the first page every time the fragment resumes.
        page = 0;
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater infl, ViewGroup container, Bundle bundle){

        // All three lists share one layout, so the calendar, filter and search controls are hidden
        // here.
        rootView = infl.inflate(R.layout.list_view, container, false);

        rootView.findViewById(R.id.btn_calendar).setVisibility(View.GONE);
        rootView.findViewById(R.id.filter_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.search_panel).setVisibility(View.GONE);

        Bundle args = getArguments();
        // Index 0, or no index, gives endpoint export_appels_offres_encours, 1 gives the _clos
        // endpoint and 2 the _resultat endpoint; getArguments must not return null here.
        switch(args.getInt("index",0)){

            case 1:
                endpoint = "export_appels_offres_clos";
                emptyMessage = getActivity().getString(R.string.empty_tenders_closed);
                break;
            case 2:
                endpoint = "export_appels_offres_resultat";
                emptyMessage = getActivity().getString(R.string.empty_tenders_results);
                showResults = true;
                break;
            case 0:
                endpoint = "export_appels_offres_encours";
                emptyMessage = getActivity().getString(R.string.empty_tenders_ongoing);
                break;
        }

        refreshLayout = rootView.findViewById(R.id.swipeRefresh);
        // Swiping always restarts from page 0, while the reload button calls onRefresh with the
        // current page.
        refreshLayout.setOnRefreshListener(() -> { page = 0; onRefresh(); });
        refreshLayout.setColorSchemeResources(R.color.blue);

        listView = rootView.findViewById(R.id.list);

        adapter = new ReferenceListAdapter(items, getActivity());
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setTransitionEffect(new WaveEffect());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position maps straight into items because the adapter is built on the
                    // same list.
                    JSONObject item = (JSONObject)items.get(position);

                    Intent intent = new Intent(getActivity(), AppelsOffresDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    // The details screen gets only the item's nid and the showResults flag.
                    bundle.putString("nid", item.getString("nid"));
                    bundle.putBoolean("result", showResults);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        rootView.findViewById(R.id.btn_reload).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onRefresh(){
        // Every fetch path passes through here, so the spinner also shows while scroll paging.
        refreshLayout.setRefreshing(true);
        fetchList();
    }

    @Override
    public void onClick(View view){
        if (view.getId() == R.id.btn_reload){ onRefresh(); }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Paging is checked only once scrolling stops.
        if(scrollState == SCROLL_STATE_IDLE) {

            // Fires when the last row is visible: with 10 rows, last visible position 9 gives 11 >
            // 10, which is true, while position 8 gives 10 > 10, which is false.
            if (absListView.getLastVisiblePosition() + 2 > absListView.getCount()
                    && !loading && !endOfList){
                // loading is set before the fetch, so later idle events wait until a listener
                // clears it.
                loading = true;
                page += 1;
                onRefresh();
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
}
