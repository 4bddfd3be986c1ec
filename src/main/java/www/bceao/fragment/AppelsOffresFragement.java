/*
 * Shows a paged list of calls for tenders, fetched as JSON arrays from one of three feeds chosen
 * by the "index" argument. onResume and a pull on the refresh layout set page to 0 and call
 * onRefresh, which shows the spinner and runs loadAppelsOffres. When scrolling stops near the end
 * of the list, page goes up and the next page loads; charger blocks another scroll load until the
 * response or error handler clears it. Each reply goes through setAppelsOffres, which clears the
 * list on page 0 and appends otherwise, and is cached under a key built from language, method and
 * page. On a network error the cached copy for that key is shown if one exists. Tapping a row
 * opens the detail activity with that row's nid.
 */
package www.bceao.fragment;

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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.twotoasters.jazzylistview.JazzyListView;
import com.twotoasters.jazzylistview.effects.WaveEffect;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import www.bceao.R;
import www.bceao.adapters.AppelsOffresAdapter;
import www.bceao.bceao.AppelsOffresDetailsActivity;
import www.bceao.object.AppController;
import www.bceao.object.CacheHelper;

public class AppelsOffresFragement extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    View myFragmentView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Endpoint segment set from index in onCreateView; it stays empty if index is outside 0 to 2.
     */
    String method = "";
    String msg_no_data = "";
    AppelsOffresAdapter adapter;
    JazzyListView list;

    ArrayList<JSONObject> listResults = new ArrayList<>();
    /**
     * True only for the results feed (index 2); it is passed to the detail activity with each
     * tapped row.
     */
    boolean result = false;

    /**
     * Zero-based page of the next or current request, read by the URL, the cache key and
     * setAppelsOffres, which clears the list when it is 0.
     */
    private int page = 0;
    /**
     * Set once a page comes back empty, which stops further scroll loads until a page-0 reply
     * resets it.
     */
    boolean lastpage = false;
    /**
     * True while a scroll-triggered load is pending, so repeated idle events don't queue the same
     * page twice.
     */
    boolean charger;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.fragement_devises, container, false);
        // The currency layout is reused, so its date button, list header and separator are hidden
        // here.
        myFragmentView.findViewById(R.id.btn_date).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.header_list).setVisibility(View.GONE);
        myFragmentView.findViewById(R.id.sep).setVisibility(View.GONE);
        // getArguments() must be non-null; a missing index defaults to the ongoing-tenders feed.
        int index = getArguments().getInt("index", 0);


        switch (index) {
            case 0:
                method = "export_appels_offres_encours";
                msg_no_data = getActivity().getString(R.string.msgNoDataAppelOffreEnCours);
                break;
            case 1:
                method = "export_appels_offres_clos";
                msg_no_data = getActivity().getString(R.string.msgNoDataAppelOffreClos);

                break;
            case 2:
                method = "export_appels_offres_resultat";
                msg_no_data = getActivity().getString(R.string.msgNoDataAppelOffreResult);
                result = true;
                break;
        }

        swipeRefreshLayout = myFragmentView.findViewById(R.id.swipe_refresh_layout);
        // A pull reloads from the first page, as onResume does.
        swipeRefreshLayout.setOnRefreshListener(() -> { page = 0; onRefresh(); });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        list = myFragmentView.findViewById(R.id.list);
        adapter = new AppelsOffresAdapter(listResults, getActivity());
        list.setAdapter(adapter);
        list.setOnScrollListener(this);
        list.setTransitionEffect(new WaveEffect());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // The adapter wraps this same list, so the clicked position indexes
                    // listResults directly.
                    JSONObject json = listResults.get(position);
                    Intent intent = new Intent(getActivity(), AppelsOffresDetailsActivity.class);
                    Bundle bn = new Bundle();
                    bn.putString("nid", json.getString("nid"));
                    bn.putBoolean("result", result);
                    intent.putExtras(bn);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        myFragmentView.findViewById(R.id.btn_retry).setOnClickListener(this);
        return myFragmentView;

    }

    @Override
    public void onResume() {
        super.onResume();
        page = 0;
        onRefresh();
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loadAppelsOffres();
    }

    private void loadAppelsOffres() {
        String url = "";
        try {

            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String langue = mPreferences.getString(getActivity().getString(R.string.langue), "");

            // With langue "fr", method "export_appels_offres_clos" and page 2, this gives URL_WEB
            // + URL_MOBILE + "/fr/export_appels_offres_clos/fr?page=2". If building it throws, url
            // stays "".
            url = getString(R.string.URL_WEB) + getString(R.string.URL_MOBILE) + "/" + langue + "/" + method + "/" + langue + "?page=" + page;
            Log.e("url", "url=" + url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        // The list is updated before caching, so a failure while caching doesn't
                        // keep the rows from showing.
                        setAppelsOffres(response);
                        try {
                            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            String langue = mPreferences.getString(getActivity().getString(R.string.langue), "");
                            // The key mirrors the URL tail, and page is read when this listener
                            // runs; after the slash replacement it looks like
                            // "fr_export_appels_offres_encours_fr?page=0".
                            String key = langue + "/" + method + "/" + langue + "?page=" + page;
                            CacheHelper cacheHelper = new CacheHelper();
                            cacheHelper.printInCache(key.replace("/", "_"), response.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        // Clearing charger here and in the error path lets the next idle scroll
                        // request a further page.
                        charger = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    String langue = mPreferences.getString(getActivity().getString(R.string.langue), "");
                    String key = langue + "/" + method + "/" + langue + "?page=" + page;
                    CacheHelper cacheHelper = new CacheHelper();
                    // The same key format as the success path, so a page cached earlier is found
                    // for the same language, feed and page.
                    String cachedResponse = cacheHelper.getCache(key.replace("/", "_"));
                    if (cachedResponse != null) {
                        JSONArray cachedArray=new JSONArray(cachedResponse);
                        Log.e("responce", "from cache");
                        setAppelsOffres(cachedArray);
                    } else {
                        // With no cached copy, page steps back so the next scroll asks for the
                        // page that failed; page 0 is left alone.
                        if (page > 0) {
                            page--;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                error.printStackTrace();

                swipeRefreshLayout.setRefreshing(false);
                charger = false;
            }
        });

        AppController.getInstance().addToRequestQueue(req, "tag");
    }

    private void setAppelsOffres(JSONArray response) {
        try {
            Log.e("response", "response=" + response);

            // Page 0 means a fresh load, so earlier rows are dropped and paging is re-enabled
            // before the new rows are added.
            if (page == 0) {
                listResults.clear();
                lastpage = false;
            }

            if (response.length() > 0) {
                myFragmentView.findViewById(R.id.txt_vide).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.btn_retry).setVisibility(View.GONE);


                for (int i = 0; i < response.length(); i++) {
                    JSONObject json = response.getJSONObject(i);
                    listResults.add(json);

                }

            } else {
                // An empty array marks the end of the feed; on the first page it also shows the
                // feed's no-data text and the retry button.
                lastpage = true;
                if (page == 0) {
                    myFragmentView.findViewById(R.id.txt_vide).setVisibility(View.VISIBLE);
                    ((TextView) myFragmentView.findViewById(R.id.txt_vide)).setText(msg_no_data);
                    myFragmentView.findViewById(R.id.btn_retry).setVisibility(View.VISIBLE);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Fires only when the last row is visible: with 20 rows, a last visible index of 18
            // gives 20 > 20 (false), and 19 gives 21 > 20 (true).
            if (((view.getLastVisiblePosition() + 2) > view.getCount()) && !charger && !lastpage) {
                charger = true;
                page++;
                onRefresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retry:
                // Retry reloads whatever page currently holds, without resetting it to 0.
                onRefresh();
                break;
            default:
                break;
        }

    }


}
