/*
 * Shows a paged list of press releases, loaded as JSON arrays over Volley and filtered by a theme
 * chosen in a spinner, a search query and an optional day. onCreate wires the views and then calls
 * fetchThemes. Its success or cache path fills the spinner through populateThemes, which then
 * calls onRefresh; if neither network nor cache gives themes, it calls onRefresh directly. Filter
 * changes, the swipe gesture, the date dialog and the search actions set page to 0 before
 * onRefresh, while scrolling to the end increments it, and fetchCommuniques builds its URL from
 * the shared fields theme, date, query and page. Each successful response is written to FileCache
 * under a key built from the same path, and a failed request falls back to that entry before
 * offering a retry.
 */
package www.bceao.bceao;

import app.documents.ThemeAdapter;
import app.documents.NewsListAdapter;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.twotoasters.jazzylistview.JazzyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.twotoasters.jazzylistview.effects.WaveEffect;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import cache.FileCache;

import www.bceao.object.AppController;

/**
 * Acts as its own click, refresh and scroll listener. The swipe layout is given a lambda that
 * resets page first, because onRefresh alone reloads whatever page is current.
 */
public class CommuniqueDePresseActivity extends DrawerActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener{

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    JazzyListView listView;
    NewsListAdapter listAdapter;
    Spinner themeSpinner;
    EditText searchEdit;
    private TextView dateText;
    Calendar calendar;
    private SwipeRefreshLayout swipeRefreshLayout;
    ThemeAdapter themeAdapter;

    /**
     * Raw list of JSONObject rows handed to listAdapter. appendCommuniques clears it on page 0 and
     * appends on later pages, and item clicks index into it by position.
     */
    ArrayList communiques = new ArrayList();
    /**
     * Spinner entries, each a JSONObject with "code" and "libelle"; populateThemes puts the "all"
     * entry at index 0.
     */
    ArrayList themes= new ArrayList();
    /**
     * Either "all" or a yyyy-MM-dd day, inserted as one URL segment.
     */
    private String date;
    /**
     * Theme code sent as a URL segment: "all" or a "tid" taken from the taxonomy response.
     */
    String theme = "all";
    /**
     * Last submitted search text; only the search action and the search button update it, not
     * typing.
     */
    String query = "";
    /**
     * Zero-based page index appended as ?page=; a response for page 0 rebuilds the list from
     * scratch.
     */
    private int page = 0;
    /**
     * Set only by the scroll pager and cleared by either response listener, so no further page is
     * requested while one is pending.
     */
    boolean loading;
    /**
     * Becomes true when a response is empty and blocks scroll paging until a page-0 response
     * resets it.
     */
    boolean lastPageReached = false;
    /** The press release request in flight, cancelled when a newer load starts. */
    private JsonArrayRequest request;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publications_communiques_de_presse);

        super.setTitleText("Communique De Presse");

        // The logo view is reused as the title and shows the menu label, while the toolbar title
        // view is hidden.
        findViewById(R.id.logo).setVisibility(View.VISIBLE);
        findViewById(R.id.titreToolbar).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.logo)).setText(getString(R.string.menu_publications_communiques));

        //drawer start
        drawerLayout = findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(
                this,                  //Parent activity
                drawerLayout,          //DrawerLayout object
                null,
                R.string.drawer_open,  //nameResourceId describes drawer open
                R.string.drawer_open  //nameResourceId describes drawer close
        );
        //Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        //drawer(left) end
        super.setupDrawer(this, drawerLayout);


        savedLanguage = super.getSavedLanguage();
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // page is reset here because onRefresh itself keeps the current page.
        swipeRefreshLayout.setOnRefreshListener(() -> { page = 0; onRefresh(); });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        listView = findViewById(R.id.listView);
        listAdapter = new NewsListAdapter(communiques,this);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(this);
        listView.setTransitionEffect(new WaveEffect());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The clicked row's JSON supplies the "nid" passed to the details screen,
                    // together with the "communique" flag. A row without "nid" throws, and the
                    // exception is only printed.
                    JSONObject communique = (JSONObject) communiques.get(position);
                    Intent intent = new Intent(CommuniqueDePresseActivity.this, CommuniqueDePresseDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("nid",communique.getString("nid"));
                    bundle.putBoolean("communique",true);
                    intent.putExtras(bundle);
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        themeSpinner = findViewById(R.id.spinner);
        themeAdapter = new ThemeAdapter(getApplicationContext(), themes);
        themeSpinner.setAdapter(themeAdapter);
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try{
                    // The spinner position indexes themes directly, so position 0 selects the
                    // "all" entry.
                    theme = ((JSONObject)themes.get(position)).getString("code");
                    page = 0;

                    onRefresh();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        searchEdit = findViewById(R.id.searchEdit);
        searchEdit.setHint(getString(R.string.search));
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits the query. Returning false for any
                // other action leaves it to the default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    query = searchEdit.getText().toString();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    page = 0; //on redemarre au debut
                    onRefresh();
                    return true;
                }else
                return false;
            }
        });
        findViewById(R.id.searchButton).setOnClickListener(this);

        calendar = Calendar.getInstance();
        dateText = findViewById(R.id.date_text);
        findViewById(R.id.edit_date).setOnClickListener(this);
        // Starts with no date filter; the label shows the "any date" text until a day is picked.
        date = "all";
        dateText.setText(getString(R.string.any_date));

        // Starts the load chain. The theme callbacks end in onRefresh, so the first press release
        // request waits until the theme request succeeds or fails.
        fetchThemes();
    }

    /**
     * Shows the refresh indicator and loads the current page. page is not reset here, so callers
     * that want a fresh list set it to 0 first.
     */
    @Override
    public void onRefresh(){
        swipeRefreshLayout.setRefreshing(true);
        fetchCommuniques();
    }

    @Override
    public void onClick(View v) {
        // DrawerActivity handles its own views first; only the date and search ids are handled
        // below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.edit_date:
                DatePickerDialog.OnDateSetListener datePickerListener
                        = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear,
                                          int selectedMonth, int selectedDay) {
                        // The chosen day is kept in calendar, so the next dialog opens on it.
                        calendar.set(Calendar.YEAR, selectedYear);
                        calendar.set(Calendar.MONTH, selectedMonth);
                        calendar.set(Calendar.DAY_OF_MONTH, selectedDay);

                        updateDateLabel();
                    }
                };

                DatePickerDialog pickerDialog = new DatePickerDialog(CommuniqueDePresseActivity.this,
                        R.style.DatePickerDialog, datePickerListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                        .get(Calendar.DAY_OF_MONTH));

                // The negative button clears the date filter: date returns to "all", the label is
                // reset, and the list reloads from page 0.
                pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "ANNULER",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        date = "all";
                                        dateText.setText(getString(R.string.any_date));
                                        page = 0;
                                        onRefresh();
                                        break;
                                }
                            }
                        });
                // Caps the choice at the current moment plus one second, so today stays selectable
                // and later days do not.
                pickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 1000);
                pickerDialog.show();
                break;
            case R.id.searchButton:
                query = searchEdit.getText().toString();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                page = 0;
                onRefresh();
                break;
        }
    }

    private void updateDateLabel() {
        // The URL form uses Locale.US so its digits stay ASCII whatever the display language.
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        // Only a saved language of "fr" gets French month names; any other value shows English
        // ones.
        if(getSavedLanguage().equals("fr")) {
            sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
        }
        dateText.setText(sdf.format(calendar.getTime()));
        page = 0;
        onRefresh();
    }

    private void fetchCommuniques() {
        // The server path needs a non-empty segment, so an empty query is sent as "all". The query
        // is encoded in the URL (spaces as "%20"); the cache key escapes only spaces.
        String p_query = query.length() > 0 ? query:"all";
        final String language = getSavedLanguage();

        // With language "fr", theme "all", date "all", query "taux directeur" and page 2, the path
        // ends in /fr/export_communiques_presses/fr/all/all/taux%20directeur?page=2.
        final String mUrl = getString(R.string.ipaddress) + getString(R.string.addr)
                + "/"+language+"/export_communiques_presses/"+language+"/" + theme + "/"
                + date + "/" + Uri.encode(p_query) + "?page=" + page;
        Log.e("url", "url=" + mUrl);

        // A request still in flight was made for another page or filter: a cancelled request
        // delivers nothing.
        if (request != null) request.cancel();
        // The listeners read query, theme, date and page when they run, not when this request was
        // built.
        request = new JsonArrayRequest(Request.Method.GET,mUrl,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        appendCommuniques(response);

                        // The cache key replaces every "/" with "_", so the example above is
                        // stored as
                        // fr_export_communiques_presses_fr_all_all_taux%20directeur?page=2.
                        String p_query = query.length() > 0 ? query:"all";
                        //Save reponse to cache
                        new FileCache().write((language+"/export_communiques_presses/"+language+"/" + theme + "/"
                                + date + "/" + p_query.replace(" ", "%20") + "?page=" + page).replace("/","_"),response.toString());
                        swipeRefreshLayout.setRefreshing(false);
                        // Clearing loading lets the next scroll to the end request another page.
                        loading = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // The indicator and the loading flag are cleared before the cache lookup,
                        // so paging can resume whether or not a cached page is found.
                        swipeRefreshLayout.setRefreshing(false);
                        loading = false;
                        try {
                            String p_query = query.length() > 0 ? query:"all";
                            String cachedResponse =  new FileCache().read((language+"/export_communiques_presses/"+language+"/" + theme + "/"
                                    + date + "/" + p_query.replace(" ", "%20") + "?page=" + page).replace("/","_"));
                            // A cached copy is handled like a network response, and the current
                            // page decides between replacing and appending.
                            if(cachedResponse != null){
                                JSONArray response = new JSONArray(cachedResponse);
                                Log.e("responce", "from cache");
                                appendCommuniques(response);
                            }else{
                                // failedPage keeps the page that was asked for. If page 3 fails,
                                // page drops back to 2, so the next scroll to the end asks for 3
                                // again, while Retry sets page to 3 and fetches it directly
                                // without switching the refresh indicator on.
                                final int failedPage = page;
                                if (page > 0) {
                                    page--; //annule le scroll
                                }
                                Snackbar.make(findViewById(R.id.mainContent), getString(R.string.no_network), Snackbar.LENGTH_INDEFINITE)
                                        .setAction(getString(R.string.retry), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Retry asks for the page that failed.
                                                page = failedPage;
                                                fetchCommuniques();
                                            }
                                        }).show();
                            }
                        }catch (Exception e){
                            // Cached text that is not a valid JSON array lands here and is only
                            // printed.
                            e.printStackTrace();
                        }
                    }
                });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "tag");
    }

    /**
     * Loads the theme taxonomy with the same pattern of network first and cache second, showing
     * the loader view until a callback runs.
     */
    private void fetchThemes() {
        findViewById(R.id.loader).setVisibility(View.VISIBLE);
        String language = super.getSavedLanguage();

        final String mUrl = getString(R.string.ipaddress) + getString(R.string.addr) + "mobile-api/get_taxonomy_by_type_page?node_type=communiques_presses&langue=" + language;
        Log.e("url", "url=" + mUrl);

        // The URL tail after the base address, reused as the cache key once its slashes become
        // underscores.
        final String serviceName = "mobile-api/get_taxonomy_by_type_page?node_type=communiques_presses&langue=" + language;
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.GET,mUrl,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        populateThemes(response);
                        new FileCache().write((serviceName).replace("/","_"),response.toString());
                        findViewById(R.id.loader).setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        findViewById(R.id.loader).setVisibility(View.GONE);
                        try{
                            //Use cache
                            String cachedResponse =  new FileCache().read((serviceName).replace("/","_"));
                            if(cachedResponse != null){
                                JSONArray response = new JSONArray(cachedResponse);
                                Log.e("responce", "from cache");
                                populateThemes(response);
                            }else{
                                // With no themes from either source, the spinner stays empty and
                                // the list still loads with theme at its initial "all".
                                onRefresh();
                            }
                        }catch (Exception e){
                           e.printStackTrace();
                            // Unparseable cached themes are treated like a missing cache.
                            onRefresh();
                        }

                    }
                });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "tag");
    }

    /**
     * Page 0 replaces the list, later pages append, and an empty array marks the end of paging.
     * For example, pages of 10, 10 and then 0 rows leave 20 rows, set lastPageReached and show no
     * snackbar, because the empty page is not page 0.
     */
    private void appendCommuniques(JSONArray jsonArray) {
        try {
            Log.e("response", "response=" + jsonArray);
            if(page == 0){
                communiques.clear();
                lastPageReached = false; //on retire les erreurs de pagination lors d'une nouvelle requete
            }
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    communiques.add(obj);
                }

            } else {
                lastPageReached = true; //on a atteint le bout
                if (page == 0) {
                    //affiche le message seulement si la liste est vide
                    Snackbar.make(findViewById(R.id.mainContent), getString(R.string.list_empty), Snackbar.LENGTH_LONG).show();
                }
            }

            // The adapter redraws from communiques only after this call.
            listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            // A row that is not a JSON object stops the loop: rows added before it stay in the
            // list, but the adapter is not notified.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the spinner entries from the taxonomy array, mapping "tid" to code and
     * "field_theme_communiques" to libelle after a fixed "all" entry.
     */
    private void populateThemes(JSONArray themeList) {
        try{
            Log.e("response", "response=" + themeList);
            themes.clear();

            // The "all" entry comes first so that position 0 always means no theme filter.
            JSONObject themeObj = new JSONObject();
            themeObj.put("code","all");
            themeObj.put("libelle",getString(R.string.any_theme));
            themes.add(themeObj);

            if (themeList.length() > 0) {
                for (int i = 0; i < themeList.length(); i++) {
                    JSONObject obj = themeList.getJSONObject(i);

                    //Creation d'un objet associant un code du theme a celui positionné sur le site
                    JSONObject themeEntry = new JSONObject();
                    themeEntry.put("code",obj.getString("tid"));
                    themeEntry.put("libelle",obj.getString("field_theme_communiques"));
                    themes.add(themeEntry);
                }

            }

            themeAdapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Outside the try, so the list still loads after a parse failure.
        onRefresh();
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging is checked once the list stops, not on
        // every scroll frame.
        if (scrollState == SCROLL_STATE_IDLE) {
            // With 10 rows, last visible position 9 gives 11 > 10 and loads the next page, while
            // position 8 gives 10 > 10 and does not, so the last row must be on screen.
            if (view.getLastVisiblePosition() + 2 > view.getCount() && !loading && !lastPageReached) {

                // loading is set before page moves, so further idle events are ignored until a
                // listener clears it.
                loading = true;
                page++;
                onRefresh();
            }
        }
    }

    /**
     * Required by AbsListView.OnScrollListener; nothing is done here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
