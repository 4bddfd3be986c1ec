/*
 * Shows a paged, filterable list of regulation documents fetched as JSON arrays with Volley, and
 * opens a tapped document's file through a view intent. The filters (code page from the arguments,
 * theme from the spinner, date from a picker, free search text) live in fields and become path
 * segments of the request URL. Each filter change sets page to 0 and calls onRefresh, which calls
 * loadItems. At startup onCreateView calls loadThemes, and the first item load runs only after the
 * themes have arrived, come from the cache, or failed. Each successful response is written to
 * FileCache under a key built from the request, and on a network error that copy is read back
 * instead.
 */
package app.market;

import app.documents.DocumentListAdapter;
import app.documents.ThemeAdapter;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import com.twotoasters.jazzylistview.JazzyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.twotoasters.jazzylistview.effects.WaveEffect;

import org.json.JSONArray;
import org.json.JSONObject;

import cache.FileCache;

import www.bceao.bceao.R;
import www.bceao.object.AppController;

/**
 * Filter fields, paging fields and the items and themes lists are shared by the UI listeners and
 * the Volley callbacks, which all run on the main thread.
 */
public class RegulationsFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,AbsListView.OnScrollListener {
    View rootView;
    private SwipeRefreshLayout refreshLayout;
    JazzyListView listView;
    DocumentListAdapter listAdapter;
    ThemeAdapter themeAdapter;

    Spinner themeSpinner;
    EditText searchField;
    Calendar calendar;
    private TextView dateView;
    /**
     * Holds either "all" or a server date in yyyy-MM-dd form, and is used as-is as the date
     * segment of the items URL and its cache key.
     */
    private String date;
    /**
     * Set only by onScrollStateChanged and cleared by both items callbacks, so at most one
     * next-page load is started by scrolling at a time.
     */
    boolean loading;
    /**
     * Taken from the "code_page" argument when present; it is sent in both the items URL and the
     * themes query.
     */
    String codePage="all";

    /**
     * Holds the JSONObject items shown by listAdapter, which receives this same list, so it must
     * be changed in place and followed by notifyDataSetChanged.
     */
    ArrayList items=new ArrayList();
    /**
     * Index 0 is always the "all" entry added by populateThemes, so spinner positions map straight
     * onto this list.
     */
    ArrayList themes=new ArrayList();
    String themeCode="all";
    String searchText="";


    /**
     * Zero-based page number for the next request; it goes into both the URL and the cache key, so
     * a cached page is found again only with the same number.
     */
    private int page=0;
    /**
     * Set when a page comes back empty and reset when page 0 is reloaded; while set, scrolling
     * asks for no more pages.
     */
    boolean endReached=false;
    /**
     * Keeps the latest items request so the next loadItems can cancel it; theme requests are not
     * stored here.
     */
    JsonArrayRequest itemsRequest;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.regulations_layout, container, false);

        Bundle bundle=getArguments();
        if(bundle!=null&&bundle.containsKey("code_page")){
            // Bundle.getString with a default returns "all" when the key maps to null as well.
            codePage=bundle.getString("code_page","all");
        }

        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        // The swipe path resets page itself because onRefresh never touches page, so a swipe
        // always reloads from the first page.
        refreshLayout.setOnRefreshListener(() -> { page=0; onRefresh(); });
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        listView = rootView.findViewById(R.id.items_list);

        listAdapter = new DocumentListAdapter(items,getActivity());
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(this);
        listView.setTransitionEffect(new WaveEffect());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // The file path in "field_fichier" is appended to base_url; a missing field or
                    // a bad position throws, is caught, and the tap does nothing.
                    String link=getActivity().getString(R.string.base_url)+((JSONObject)items.get(position)).getString("field_fichier");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(browserIntent);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });




        themeSpinner =rootView.findViewById(R.id.theme_spinner);
        themeAdapter = new ThemeAdapter(getActivity().getApplicationContext(), themes);
        themeSpinner.setAdapter(themeAdapter);
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try{
                    // Position indexes themes directly, so position 0 selects the synthetic "all"
                    // code.
                    themeCode=((JSONObject)themes.get(position)).getString("code");
                    page=0;
                    onRefresh();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        searchField=rootView.findViewById(R.id.query_text);
        searchField.setHint(getString(R.string.search_here));


        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for any other action leaves
                // the default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText=searchField.getText().toString();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    page=0;
                    onRefresh();
                    return true;
                }
                return false;
            }
        });

        rootView.findViewById(R.id.search_button).setOnClickListener(this);

        // The calendar starts at the current time and keeps the last picked day, so the picker
        // reopens on it.
        calendar = Calendar.getInstance();
        dateView = rootView.findViewById(R.id.date_view);
        rootView.findViewById(R.id.pick_date_button).setOnClickListener(this);
        // "all" is sent as the date segment until a date is picked.
        date="all";
        dateView.setText(getString(R.string.all_dates));

        // loadThemes turns the refresh indicator on, and populateThemes or its error path then
        // calls onRefresh to load the first items.
        loadThemes();

        rootView.findViewById(R.id.refresh_button).setOnClickListener(this);

        return rootView;
    }
    /**
     * The server string uses Locale.US so its digits stay ASCII; the displayed text uses French
     * month names only when the language preference is "fr". Month index 2, day 5 gives a date
     * ending in "-03-05", shown as "05 mars ..." in French and "05 March ..." otherwise.
     */
    private void applyDate(){
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        date = serverDateFormat.format(calendar.getTime());

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String lang=appPreferences.getString(getActivity().getString(R.string.default_language),"");
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMMM yyyy",Locale.US);
        if(lang.equals("fr")){
            displayDateFormat = new SimpleDateFormat("dd MMMM yyyy",Locale.FRANCE);
        }
        dateView.setText(displayDateFormat.format(calendar.getTime()));
        page=0;
        onRefresh();
    }
    /**
     * Builds the items URL from the current filters and page, sends a GET request, appends the
     * result on success and falls back to the cached copy for the same key on error.
     */
    private void loadItems(){
        String url="";
        try{
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // An unset preference gives lang "", so both language segments of the path are empty.
            final String lang=appPreferences.getString(getActivity().getString(R.string.default_language),"");
            String searchSegment="all";
            if(searchText.length()>0){
                searchSegment=searchText;
            }

            // Every filter is a path segment, and an unset one is sent as "all". The query is
            // percent-encoded. With lang "fr" and no filters, the tail is
            // "/fr/export_reglementations/fr/all/all/all/all?page=0".
            url=getString(R.string.base_url)+getString(R.string.app_path)+"/"+lang+"/export_reglementations/"+lang+"/"+codePage+"/"+themeCode+"/"+date+"/"+Uri.encode(searchSegment)+"?page="+page;
            Log.e("url","url="+url);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        JsonArrayRequest req = new JsonArrayRequest( Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Items are appended before the cache write, so the list still updates if
                        // the write throws.
                        appendItems(response);
                        try{
                            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            final String lang=appPreferences.getString(getActivity().getString(R.string.default_language),"");

                            FileCache cache=new FileCache();
                            String searchSegment="all";
                            if(searchText.length()>0){
                                searchSegment=searchText;
                            }
                            // the request path, with '/' turned into '_', is the cache key
                            cache.write((lang + "/export_reglementations/" + lang + "/" + codePage + "/" + themeCode + "/" + date + "/" + searchSegment.replace(" ", "%20") + "?page=" + page).replace("/", "_"), response.toString());
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        // Both lines run after a response has been handled, so a scroll can start
                        // the next page.
                        refreshLayout.setRefreshing(false);
                        loading=false;
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The indicator and flag are cleared before the cache lookup, so they are reset
                // even when reading or parsing the cache throws.
                refreshLayout.setRefreshing(false);
                loading=false;

                try{
                    SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    final String lang=appPreferences.getString(getActivity().getString(R.string.default_language),"");

                    FileCache cache=new FileCache();
                    String searchSegment="all";
                    if(searchText.length()>0){
                        searchSegment=searchText;
                    }
                    // offline: fall back to the last cached response for this page
                    String rawResponse=cache.read((lang + "/export_reglementations/" + lang + "/" + codePage + "/" + themeCode + "/" + date + "/" + searchSegment.replace(" ", "%20") + "?page=" + page).replace("/", "_"));
                    if(rawResponse!=null){
                        JSONArray response=new JSONArray(rawResponse);
                        Log.e("responce","from cache");
                        appendItems(response);
                    }else{
                        // page was raised by the scroll before this request, so stepping it back
                        // lets the next scroll ask for the same page again; page 0 is left as is.
                        if(page>0) page--;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        });

        // A request for an older filter or page still in flight is dropped, so its answer can't
        // be shown as this one's.
        if(itemsRequest!=null) itemsRequest.cancel();
        itemsRequest=req;
        // The request goes to the app-wide queue held by AppController under the tag "tag".
        AppController.getInstance().addToRequestQueue(req, "tag");
    }

    /**
     * Fetches the theme list for this code page and language, caches it, and falls back to the
     * cache on error; every path ends in an items load.
     */
    private void loadThemes(){
        refreshLayout.setRefreshing(true);
        String url="";
        try{
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            final String lang=appPreferences.getString(getActivity().getString(R.string.default_language),"");
            url=getString(R.string.base_url)+getString(R.string.app_path)+"mobile-api/get_taxonomy_by_type_page?node_type=reglementations&node_id="+codePage+"&langue="+lang;
            Log.e("url","url="+url);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        JsonArrayRequest req = new JsonArrayRequest( Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // populateThemes runs before the cache write, and it calls onRefresh
                        // itself, so the items load starts even if caching fails.
                        populateThemes(response);
                        try{
                            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            final String lang=appPreferences.getString(getActivity().getString(R.string.default_language),"");


                            FileCache cache=new FileCache();
                            cache.write(("mobile-api/get_taxonomy_by_type_page?node_type=reglementations&node_id="+codePage+"&langue="+lang).replace("/","_"), response.toString());
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                try{
                    SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    final String lang=appPreferences.getString(getActivity().getString(R.string.default_language),"");

                    FileCache cache=new FileCache();
                    String rawResponse=cache.read(("mobile-api/get_taxonomy_by_type_page?node_type=reglementations&node_id="+codePage+"&langue="+lang).replace("/","_"));
                    if(rawResponse!=null){
                        JSONArray response=new JSONArray(rawResponse);
                        Log.e("responce","from cache");
                        populateThemes(response);
                    }else{
                        // With no cached themes the spinner stays empty and items still load with
                        // the current themeCode, which is "all" unless one was picked.
                        onRefresh();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    // A cache entry that fails to parse also falls through to an items load.
                    onRefresh();
                }
            }
        });

        // Theme requests are not tracked, so a later items request never cancels one.
        AppController.getInstance().addToRequestQueue(req, "tag");
    }



    /**
     * Page 0 replaces the list, while any later page is appended. An empty page sets endReached,
     * and the "no document" message and refresh button are shown only on page 0. For example, an
     * empty page 2 leaves the list as it was and shows no message.
     */
    private void appendItems(JSONArray response){
        try{
            Log.e("response","response="+response);

            if(page==0){
                items.clear();
                endReached=false;
            }
            if(response.length()>0){
                // Any non-empty page hides the message and refresh button, since they may still be
                // visible from an earlier empty page 0.
                rootView.findViewById(R.id.message_view).setVisibility(View.GONE);
                rootView.findViewById(R.id.refresh_button).setVisibility(View.GONE);
                for (int i=0;i<response.length();i++){
                    JSONObject item=response.getJSONObject(i);
                    items.add(item);
                }
            }else{
                endReached=true;
                if(page==0){
                    rootView.findViewById(R.id.message_view).setVisibility(View.VISIBLE);
                    ((TextView)rootView.findViewById(R.id.message_view)).setText(getString(R.string.no_document_displayed_message));
                    rootView.findViewById(R.id.refresh_button).setVisibility(View.VISIBLE);
                }
            }
            // This runs even when nothing was added, so a list cleared for page 0 is redrawn
            // empty.
            listAdapter.notifyDataSetChanged();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the spinner list as the "all" entry followed by one entry per server theme, mapping
     * "tid" to code and "field_theme_reglementations" to libelle.
     */
    private void populateThemes(JSONArray response){
        try{
            themes.clear();
            JSONObject theme0=new JSONObject();
            theme0.put("code","all");
            theme0.put("libelle",getString(R.string.all_theme));
            themes.add(theme0);
            if(response.length()>0){
                for (int i=0;i<response.length();i++){
                    JSONObject theme=response.getJSONObject(i);
                    JSONObject entry=new JSONObject();
                    entry.put("code",theme.getString("tid"));
                    entry.put("libelle",theme.getString("field_theme_reglementations"));
                    themes.add(entry);
                }
            }
            themeAdapter.notifyDataSetChanged();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Runs outside the try, so items are loaded even if parsing the themes fails.
        onRefresh();
    }
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        loadItems();
    }
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.pick_date_button:
                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        applyDate();
                    }

                };

                // The dialog opens on the calendar's current day, and picking a day calls
                // applyDate, which refreshes from page 0.
                DatePickerDialog dialog=new DatePickerDialog(getActivity(),R.style.DatePickerDialogTheme,dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // the negative button clears the date filter
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "ANNULER",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This listener is set for the negative button only, so the check
                                // holds whenever it runs.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    date = "all";
                                    dateView.setText(getString(R.string.all_dates));
                                    page=0;
                                    onRefresh();
                                }
                            }
                        });
                // The extra second keeps today selectable while blocking every later day.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis()+1000);
                dialog.show();
                break;
            case R.id.search_button:
                // Same steps as the keyboard search action: read the text, hide the keyboard,
                // restart at page 0.
                searchText=searchField.getText().toString();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                page=0;
                onRefresh();
                break;
            case R.id.refresh_button:
                // Reloads with the current page value, unlike the filter paths, which reset it.
                onRefresh();
                break;
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // load the next page once scrolling stops near the end of the list
        if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition()+2 > view.getCount() && !loading&&!endReached){
            // The flag is set before the load starts, so another idle event arriving before the
            // response cannot raise page again.
            loading=true;
            page++;
            onRefresh();
        }
    }
}
