/*
 * Shows a list of events loaded page by page from a JSON web service and filtered by theme, day
 * and search text. onCreate first fetches the theme list, and every outcome of that request ends
 * in onRefresh, which starts the first event load. Filter changes and pull-to-refresh set page to
 * 0 before calling onRefresh, and reaching the bottom of the list increments it. fetchEvents
 * builds the URL from the shared filter fields and page, and appendEvents replaces or extends
 * events. Each response is stored in FileCache under a key made from the URL path and is read back
 * when the network fails.
 */
package www.bceao.bceao;

import app.documents.NewsListAdapter;
import app.documents.ThemeAdapter;

import android.app.Activity;
import android.app.DatePickerDialog;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;
import com.twotoasters.jazzylistview.JazzyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.twotoasters.jazzylistview.effects.WaveEffect;

import org.json.JSONArray;
import org.json.JSONObject;

import cache.FileCache;

import www.bceao.object.AppController;

public class EvenementsActivity extends DrawerActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {


    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private SwipeRefreshLayout swipeRefreshLayout;
    JazzyListView listView;
    NewsListAdapter adapter;
    ThemeAdapter themeAdapter;
    Spinner themeSpinner;
    EditText searchField;
    Calendar calendar;
    private TextView dateView;
    /**
     * Either the literal "all", meaning no date filter, or a day formatted year-month-day by
     * updateDateLabel. It is sent as one path segment of the events URL.
     */
    private String selectedDate;
    /**
     * True only while a scroll-triggered next-page load is pending. Both response listeners reset
     * it, so onScrollStateChanged cannot queue a second page before the first answers.
     */
    boolean loading;

    /**
     * Holds the JSONObject items of every page loaded so far, in server order. The adapter and the
     * click handler index into it by list position.
     */
    ArrayList events = new ArrayList();
    /**
     * Spinner entries as JSONObjects with "code" and "libelle". populateThemes keeps a synthetic
     * "all" entry at index 0.
     */
    ArrayList themes = new ArrayList();
    /**
     * The code of the selected theme, sent as a URL segment. "all" means no theme filter.
     */
    String themeCode = "all";
    String searchQuery="";

    /**
     * Zero-based page requested next. onRefresh does not touch it, so every caller sets or
     * increments it first.
     */
    private int page=0;
    /**
     * Set once an empty page arrives, which stops further scroll loads until a page-0 load clears
     * it.
     */
    boolean endReached=false;
    /** The request in flight, cancelled when a newer load starts. */
    private JsonArrayRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.documents_activity);


        super.setTitleText("Agenda Des Evenements");
        findViewById(R.id.punaiseButton).setVisibility(View.VISIBLE);
        findViewById(R.id.shareButton).setVisibility(View.GONE);


        ((TextView)findViewById(R.id.punaiseButton)).setText(getString(R.string.placeholder));


        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.drawer_open, R.string.drawer_open);
        drawerLayout.setDrawerListener(drawerToggle);

        super.setupDrawer(this,drawerLayout);

        savedLanguage = super.getSavedLanguage();

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh reloads from the first page with the current filters, so appendEvents
        // clears the list instead of appending.
        swipeRefreshLayout.setOnRefreshListener(() -> { page = 0; onRefresh(); });
        swipeRefreshLayout.setColorSchemeResources(R.color.microsoft_orange);

        listView = findViewById(R.id.listView);

        adapter = new NewsListAdapter(events,this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        listView.setTransitionEffect(new WaveEffect());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // Positions match events because the adapter is built on that list. A missing
                    // "nid" lands in the catch, and nothing opens.
                    JSONObject data = (JSONObject) events.get(position);
                    Intent intent = new Intent(EvenementsActivity.this, CommuniqueDePresseDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("nid", data.getString("nid"));
                    bundle.putBoolean("evenement", true);

                    intent.putExtras(bundle);

                    EvenementsActivity.this.startActivity(intent);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });


        themeSpinner = findViewById(R.id.theme);
        // The spinner shows the themes list, which stays empty until populateThemes fills it.
        themeAdapter=new ThemeAdapter(getApplicationContext(),themes);
        themeSpinner.setAdapter(themeAdapter);
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // The chosen theme's code becomes a URL segment, and the list restarts at page
                    // 0 under the new filter.
                    themeCode=((JSONObject)themes.get(position)).getString("code");
                    page = 0;
                    onRefresh();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        searchField = findViewById(R.id.searchText);
        searchField.setHint(getString(R.string.search_hint));
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action submits. The query is read from the field at
                // submit time, so typing alone changes nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    searchQuery = searchField.getText().toString();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                    page = 0;
                    onRefresh();
                    return true;

                }

                return false;
            }
        });

        findViewById(R.id.searchIcon).setOnClickListener(this);


        calendar = Calendar.getInstance();

        dateView = findViewById(R.id.date);
        findViewById(R.id.dateCalendarIcon).setOnClickListener(this);

        // Starts with no date filter. The label shows the localized "all" text, while the URL gets
        // the literal "all".
        selectedDate="all";
        dateView.setText(getString(R.string.all));



        // Events are not fetched here directly. The theme response, or its fallback, triggers the
        // first onRefresh.
        fetchThemes();
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {

            case R.id.searchIcon:

                // Same submit path as the keyboard search action: capture the text, hide the
                // keyboard, reload from page 0.
                searchQuery = searchField.getText().toString();
                InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                page = 0;
                onRefresh();

                break;

            case R.id.dateCalendarIcon:

                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // calendar keeps the picked day, so the next time the dialog opens it
                        // starts on that day.
                        updateDateLabel();
                    }

                };

                DatePickerDialog pickerDialog = new DatePickerDialog(EvenementsActivity.this, R.style.DatePickerDialogTheme, dateSetListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));


                // The negative button clears the date filter instead of only closing the dialog
                pickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "ANNULER",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    selectedDate="all";
                                    dateView.setText(getString(R.string.all));
                                    page = 0;
                                    onRefresh();
                                }
                            }
                        });

                // The limit is now plus one second, so today stays selectable and later days
                // cannot be picked.
                pickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 1000);
                pickerDialog.show();


                break;
        }
    }


    /**
     * Turns the day held in calendar into two strings. selectedDate is in a fixed US-locale
     * numeric form for the URL, and the label uses a day, full month name and year. The list then
     * reloads from page 0.
     */
    private void updateDateLabel() {

        String myFormat="yyyy-MM-dd";
        SimpleDateFormat sdf1=new SimpleDateFormat(myFormat, Locale.US);
        selectedDate=sdf1.format(calendar.getTime());

        myFormat = "dd MMMM yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        String lg = getSavedLanguage();
        // Month names are French when the saved language is "fr" and English otherwise.
        if(lg.equals("fr")){
            sdf = new SimpleDateFormat(myFormat, Locale.FRANCE);
        }

        dateView.setText(sdf.format(calendar.getTime()));

        page = 0;
        onRefresh();

    }

    private void fetchEvents() {

        // An empty query is sent as the segment "all". Otherwise Uri.encode escapes the text, so
        // "two words" becomes "two%20words" and cannot break the path.
        String qs = "all";
        if(searchQuery.length() > 0){

            qs = searchQuery;
        }


        final String lang = super.getSavedLanguage();
        // With language "fr", no theme, date or search, and page 0, the path ends in
        // "/fr/export_evenements/fr/all/all/all?page=0".
        final String url = getString(R.string.production) + getString(R.string.service)+"/"+lang+"/export_evenements/"+lang+"/"+themeCode+"/"+selectedDate+"/"+Uri.encode(qs)+"?page="+page;
        Log.e("url", "url="+url);


        // A request still in flight was made for another page or filter: a cancelled request
        // delivers nothing.
        if (request != null) request.cancel();
        request = new JsonArrayRequest(
                Request.Method.GET, url,null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {


                        appendEvents(response);

                        String qs = "all";
                        if(searchQuery.length() > 0){

                            qs = searchQuery;
                        }

                        FileCache cache = new FileCache();
                        // The same path without the host, with slashes replaced by underscores, is
                        // the cache key. The example above gives
                        // "fr_export_evenements_fr_all_all_all?page=0", one cached copy per filter
                        // combination and page.
                        cache.write((lang+"/export_evenements/"+lang+"/"+themeCode+"/"+selectedDate+"/"+Uri.encode(qs)+"?page="+page).replace("/","_"), response.toString());

                        swipeRefreshLayout.setRefreshing(false);
                        loading = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                // The spinner stops and loading clears before the fallback, so a later scroll can
                // try again.
                swipeRefreshLayout.setRefreshing(false);
                loading = false;


                // Fall back to the cached copy of this page when the request fails
                try {

                    String qs = "all";
                    if(searchQuery.length() > 0){

                        qs = searchQuery;
                    }

                    FileCache cache = new FileCache();
                    // The key is rebuilt exactly as on success, so only a page that was once
                    // loaded with the same language, filters and page number is found.
                    String cached = cache.read((lang+"/export_evenements/"+lang+"/"+themeCode+"/"+selectedDate+"/"+Uri.encode(qs)+"?page="+page).replace("/","_"));

                    if(cached != null){

                        JSONArray response = new JSONArray(cached);
                        Log.e("responce","from cache");
                        appendEvents(response);
                    } else {

                        // With nothing cached, page steps back so the next scroll requests the
                        // same page again instead of skipping it.
                        final int failedPage = page;
                        // If page 3 fails with nothing cached, page drops to 2, so the next scroll
                        // asks for page 3 again. Page 0 stays 0.
                        if(page > 0){

                            page--;
                        }

                        Snackbar.make(findViewById(R.id.parent), getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.reessayer), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Retry asks for the page that failed, with the current filters.
                                page = failedPage;
                                // fetchEvents is called directly, so the filters current at tap
                                // time apply with the failed page number.
                                fetchEvents();
                            }
                        }).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



        });

        AppController.getInstance().addToRequestQueue(request, "tag");

    }

    /**
     * Loads the theme list for the saved language with a progress indicator shown. On success or a
     * cache hit, populateThemes fills the spinner and starts the event load. With no cache or a
     * parse failure, events load anyway under the default "all" theme.
     */
    private void fetchThemes() {

        findViewById(R.id.pb_loading_indicator).setVisibility(View.VISIBLE);

        final String language = super.getSavedLanguage();
        String url = getString(R.string.production) + getString(R.string.service) + "mobile-api/get_taxonomy_by_type_page?node_type=evenements&langue=" + language;
        Log.e("url", "url=" + url);


        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        populateThemes(response);

                        FileCache cache = new FileCache();
                        // The cache key is the request path after the host, with slashes turned
                        // into underscores.
                        cache.write(("mobile-api/get_taxonomy_by_type_page?node_type=evenements&langue=" + language).replace("/","_"), response.toString());

                        findViewById(R.id.pb_loading_indicator).setVisibility(View.GONE);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                findViewById(R.id.pb_loading_indicator).setVisibility(View.GONE);

                try {

                    FileCache cache = new FileCache();
                    String cached = cache.read(("mobile-api/get_taxonomy_by_type_page?node_type=evenements&langue=" + language).replace("/","_"));

                    if(cached != null){

                        JSONArray response = new JSONArray(cached);
                        Log.e("responce","from cache");
                        populateThemes(response);
                    } else {

                        onRefresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    onRefresh();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "tag");

    }

    /**
     * Merges one page into events. Page 0 replaces the list and clears endReached, and later pages
     * append. An empty page marks the end, and on page 0 it also tells the user nothing was found.
     */
    private void appendEvents(JSONArray response) {

        try {

            Log.e("response", "response=" + response);

            if (page == 0) {

                events.clear();
                endReached = false;
            }

            if (response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {

                    JSONObject object = response.getJSONObject(i);
                    events.add(object);

                }
            } else {

                // Set for an empty page at any index, so scrolling stops asking after the last
                // non-empty page.
                endReached = true;

                if (page == 0) {

                    Snackbar.make(findViewById(R.id.parent), getString(R.string.news_not_found), Snackbar.LENGTH_LONG).show();
                }
            }
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds themes from scratch so repeated calls do not duplicate entries. It maps each server
     * object's "field_theme_1" to code and "field_theme" to libelle behind a leading "all themes"
     * entry. onRefresh runs after the try block, so events load even if the theme data is
     * malformed.
     */
    private void populateThemes(JSONArray response) {

        try{

            Log.e("response", "response="+response);

            themes.clear();
            JSONObject anyTheme = new JSONObject();
            anyTheme.put("code", "all");
            anyTheme.put("libelle", getString(R.string.all_themes));
            themes.add(anyTheme);


            if(response.length() > 0){
                for(int i =0; i<response.length(); i++){

                    JSONObject object = response.getJSONObject(i);
                    JSONObject theme = new JSONObject();
                    theme.put("code", object.getString("field_theme_1"));
                    theme.put("libelle", object.getString("field_theme"));
                    themes.add(theme);
                }
            }

            themeAdapter.notifyDataSetChanged();

        } catch (Exception e){
            e.printStackTrace();
        }

        onRefresh();
    }

    /**
     * Shows the refresh spinner and requests the page held in page. Callers decide between
     * reloading and paging by setting page beforehand.
     */
    @Override
    public void onRefresh() {

        swipeRefreshLayout.setRefreshing(true);
        fetchEvents();
    }



    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {



        if(scrollState == SCROLL_STATE_IDLE){

            // This holds only when the last row is visible. With 10 rows, position 9 gives 11 >
            // 10, while position 8 gives 10 > 10, which is false.
            if ((view.getLastVisiblePosition() + 2) > view.getCount()) {

                // Guards against stacking page requests and against asking past the end. page++
                // here is undone by onErrorResponse if nothing could be shown.
                if(!loading && !endReached){

                    loading = true;
                    page++;
                    onRefresh();
                }
            }
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
