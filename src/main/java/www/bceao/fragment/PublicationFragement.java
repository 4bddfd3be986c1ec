/*
 * Shows a filterable, paged list of publications from a web service, falling back to a local cache
 * when the network fails. onCreateView wires the views, then loadTheme fetches the theme list, and
 * every outcome of that request ends in onRefresh, which starts the first publication load. Theme,
 * keyword, date and page live in fields shared by the URL builder, the cache-key builders and the
 * callbacks. Any filter change resets page to 0 before calling onRefresh. Scrolling to the end
 * raises page and loads the next page, guarded by the charger and lastpage flags.
 */
package www.bceao.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.twotoasters.jazzylistview.JazzyListView;
import com.twotoasters.jazzylistview.effects.WaveEffect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import www.bceao.R;
import www.bceao.adapters.PublicationsAdapter;
import www.bceao.adapters.SpinnersAdapter;
import www.bceao.object.AppController;
import www.bceao.object.CacheHelper;

public class PublicationFragement extends Fragment implements View.OnClickListener  ,SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener{

    EditText edit_recherche ;
    /**
     * Page code sent both in the publication URL and as node_id in the theme query; stays "all"
     * unless the fragment arguments carry "code_page".
     */
    String code_page = "all";
    private TextView txt_date;
    View myFragmentView ;
    PublicationsAdapter adapter ;
    JazzyListView list ;
     /**
      * Holds the date chosen in the picker; it starts at the current time, so the first dialog
      * opens on today.
      */
     Calendar calendar ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        myFragmentView=inflater.inflate(R.layout.fragement_publication, container, false);

        Bundle bundle=this.getArguments();
        if(bundle != null){
            if(bundle.containsKey("code_page")){
                // The "all" default here only matters if the key is present with a null value.
                code_page= bundle.getString("code_page","all");
            }
        }

        // SwipeRefreshLayout
        swipeRefreshLayout = myFragmentView.findViewById(R.id.swipe_refresh_layout);
        // A pull reloads from the first page.
        swipeRefreshLayout.setOnRefreshListener(() -> { page = 0; onRefresh(); });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);


        //listview
        list = myFragmentView.findViewById(R.id.list);
        adapter = new PublicationsAdapter(listResults, getActivity());
        list.setAdapter(adapter);
        list.setOnScrollListener(this);
        // Tapping a row opens the row's "field_fichier" path, appended to the site root, in
        // whatever app handles the view intent. A failure such as no handling app or a missing
        // field is caught and only logged.
        list.setTransitionEffect(new WaveEffect());

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes listResults directly, which holds because that list backs
                    // the adapter.
                    String url = getActivity().getString(R.string.URL_WEB) + listResults.get(position).getString("field_fichier");
                    Log.e("urlPublication",url);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


       // Spinner
         spinnerThemes = myFragmentView.findViewById(R.id.spinner_theme);
        adapterThemes = new SpinnersAdapter(getActivity().getApplicationContext(), listThemes);
        spinnerThemes.setAdapter(adapterThemes);
        spinnerThemes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Picking a theme stores its code, built in setTheme from the item's "tid" or
                    // "all", and reloads from the first page.
                    code_theme = listThemes.get(position).getString("code");
                    page = 0 ;
                    onRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        //EditText
         edit_recherche = myFragmentView.findViewById(R.id.edit_recherche);
        edit_recherche.setHint(getString(R.string.hint_publication));
        edit_recherche.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mot_cle = edit_recherche.getText().toString();
                    // Hiding the keyboard before reloading leaves the refreshed list uncovered.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit_recherche.getWindowToken(), 0);
                    page= 0 ;
                    onRefresh();
                    handled = true;
                }
                return handled;

            }
        });


        //icone recherche
        myFragmentView.findViewById(R.id.ic_recherche).setOnClickListener(this);


        //date
         calendar = Calendar.getInstance();
        txt_date = myFragmentView.findViewById(R.id.txt_date);
        myFragmentView.findViewById(R.id.btn_date).setOnClickListener(this);
        // "all" is the URL segment meaning no date filter; the label shows the generic date text
        // until a day is picked.
        str_date = "all";
        txt_date.setText(getString(R.string.date));

        //get theme
        loadTheme();


        myFragmentView.findViewById(R.id.btn_retry).setOnClickListener(this);

        return myFragmentView ;
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Every loaded publication across pages, in arrival order; page 0 clears it and later pages
     * append to it.
     */
    ArrayList<JSONObject> listResults = new ArrayList<JSONObject>();
    /**
     * Spinner entries, each an object with "code" and "libelle"; index 0 is always the synthetic
     * "all" entry.
     */
    ArrayList<JSONObject> listThemes = new ArrayList<JSONObject>();
    SpinnersAdapter adapterThemes;
    Spinner spinnerThemes;
    String code_theme = "all" ;
    String mot_cle = "" ;
    /**
     * Zero-based page number sent as the "page" query parameter; the scroll handler raises it and
     * filter changes reset it to 0.
     */
    private int page = 0 ;
    private String str_date ;
    /**
     * Kept so a new load can cancel the one still in flight.
     */
    private JsonArrayRequest pageRequest ;

    private void getDateFromDatePicker(){
        String pattern = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        // The URL value always uses Locale.US, so its digits do not depend on the device language.
        str_date = simpleDateFormat.format(calendar.getTime());

        String langue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(getActivity().getString(R.string.langue), "");
        // The label spells out the month, in French when the stored language is "fr" and in
        // English for any other value, including an empty one.
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        if(langue.equals("fr")){
            displayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
        }

        String date = displayFormat.format(calendar.getTime());
        txt_date.setText(date);
        page = 0 ;
        onRefresh();
    }

    /**
     * Shows the refresh indicator and loads the current page. It does not touch page, so callers
     * that want a fresh list must set page to 0 first.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loadPublications();
    }

    private void loadPublications() {
        String url = "" ;
        try {
            String langue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(getActivity().getString(R.string.langue), "");

            String keyword = "all";
            // An empty keyword is sent as the "all" segment; the URL has it percent-encoded.
            if(mot_cle.length() > 0){
                keyword = mot_cle ;
            }

             // The URL path carries every filter as a segment: language twice, page code, theme
             // code, date and keyword, with "all" for any filter not set. The cache keys built in
             // both callbacks repeat this same shape without the host (only spaces encoded in the
             // keyword), so the three must change together.
             url = getString(R.string.URL_WEB) + getString(R.string.URL_MOBILE)  + "/" + langue + "/export_publications/" + langue + "/" + code_page + "/" + code_theme + "/" + str_date  + "/" + Uri.encode(keyword)  +    "?page=" + page ;
            Log.e("url", "url="+url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A newer load (a filter change or a pull) replaces the one in flight.
        if (pageRequest != null) pageRequest.cancel();
        pageRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                setPublications(response);
                // The cache write follows the display, so a failure while writing cannot hide the
                // results.
                try{
                    String langue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(getActivity().getString(R.string.langue), "");
                    String keyword = "all";
                    if(mot_cle.length() > 0){
                        keyword = mot_cle ;
                    }
                    String path  = langue +  "/export_publications/" + langue + "/" + code_page + "/" + code_theme + "/" + str_date + "/" + keyword.replace(" ","%20")   + "?page=" + page;
                    path = path.replace("/" , "_");
                    new CacheHelper().printInCache(path, response.toString());
                }catch (Exception e){e.printStackTrace();}
                swipeRefreshLayout.setRefreshing(false);
                // Clearing charger lets the scroll handler ask for the next page.
                charger = false ;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
                // Cleared before the cache lookup, so a throw inside the lookup cannot leave
                // paging blocked.
                charger = false ;
                try{
                    String langue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(getActivity().getString(R.string.langue), "");
                    String keyword = "all";
                    if(mot_cle.length() > 0){
                        keyword = mot_cle ;
                    }
                    String path  = langue +  "/export_publications/" + langue + "/" + code_page + "/" + code_theme + "/" + str_date + "/" + keyword.replace(" ","%20")  + "?page=" + page;
                    path = path.replace("/" , "_");
                    // Fall back to the cached copy when the network fails
                    String cachedResponse = new CacheHelper().getCache(path);
                    if(cachedResponse  != null){
                        JSONArray reponse = new JSONArray(cachedResponse);
                        Log.e("responce", "from cache");
                        setPublications(reponse);
                    }else{
                        // With no cached copy, paging steps back so the next scroll to the end
                        // asks for the same page again. Page 0 is never lowered.
                        if(page > 0){
                            page--;
                        }

                    }
                }catch (Exception e){e.printStackTrace();}

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(pageRequest, "tag");


    }

    /**
     * Merges one page of results into listResults and updates the empty-state views. On page 0 it
     * replaces the list and re-enables paging. A non-empty page hides the empty message and the
     * retry button. An empty page marks the end, and if it is page 0 it also shows the no-data
     * message and retry button.
     */
    private void setPublications(JSONArray response){
        try {
            Log.e("response", "response="+response);
               if(page == 0){
                   listResults.clear();
                   lastpage = false ;
               }
                if(response.length() > 0) {
                    myFragmentView.findViewById(R.id.txt_vide).setVisibility(View.GONE);
                    myFragmentView.findViewById(R.id.btn_retry).setVisibility(View.GONE);
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject item = response.getJSONObject(i);
                        listResults.add(item);
                    }
                }else{
                    // Any empty page, even a later one, sets lastpage. Paging then stays off until
                    // a page-0 load clears it.
                    lastpage = true ;
                    if(page==0){
                        myFragmentView.findViewById(R.id.txt_vide).setVisibility(View.VISIBLE);
                        ((TextView)myFragmentView.findViewById(R.id.txt_vide)).setText(getString(R.string.msgNoData));
                        myFragmentView.findViewById(R.id.btn_retry).setVisibility(View.VISIBLE);
                    }

                }




                // The adapter is told after every merge, including an empty one, so a cleared page
                // 0 also clears the screen.
                adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Infinite scroll: it acts only once the list has stopped moving.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load the next page once the end of the list is reached
        if (scrollState == SCROLL_STATE_IDLE) {
            // The sum exceeds the count only when the last row is visible. With 10 rows, a last
            // visible index of 9 gives 11 > 10 and loads, while 8 gives 10 and does not.
            if(view.getLastVisiblePosition() + 2 > view.getCount()){
                // charger stops a second request while one is in flight; lastpage stops requests
                // after an empty page.
                if(!charger && !lastpage){
                    charger = true ;
                    page++;
                    onRefresh();
                }
            }
        }
    }
    /**
     * True from the scroll-triggered page request until either of its callbacks runs.
     */
    boolean charger = false ;
    /**
     * Set by an empty response and cleared only when page 0 is loaded again.
     */
    boolean lastpage = false ;


    /**
     * Fetches the themes for this page code and language to fill the spinner. On success it caches
     * the JSON under the request path with "/" turned into "_". On failure it tries that cache,
     * and with no usable cache it still calls onRefresh, so publications load even without themes.
     */
    private void loadTheme(){
        String url = "" ;
        swipeRefreshLayout.setRefreshing(true);
        try{
            String langue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(getActivity().getString(R.string.langue), "");
            // This URL also carries code_page and the language, so the spinner lists only the
            // themes of this publication page.
            url = getString(R.string.URL_WEB) + getString(R.string.URL_MOBILE) +"mobile-api/get_taxonomy_by_type_page?node_type=publications&node_id="+code_page+"&langue=" + langue;
        }catch (Exception e){e.printStackTrace();}

        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                setTheme(response);
                try{
                    String langue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(getActivity().getString(R.string.langue), "");
                    String path = "mobile-api/get_taxonomy_by_type_page?node_type=publications&node_id="+code_page+"&langue=" + langue ;
                    path = path.replace("/" , "_");
                    new CacheHelper().printInCache(path, response.toString());
                }catch (Exception e){e.printStackTrace();}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                try{
                    String langue = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(getActivity().getString(R.string.langue), "");
                    String path = "mobile-api/get_taxonomy_by_type_page?node_type=publications&node_id="+code_page+"&langue=" + langue ;
                    path = path.replace("/" , "_");
                    String cachedResponse = new CacheHelper().getCache(path);
                    if(cachedResponse  != null){
                        JSONArray reponse = new JSONArray(cachedResponse);
                        Log.e("responce", "from cache");
                        setTheme(reponse);
                    }else{
                        // No themes are shown in this case, but the publication list still loads
                        // with theme "all".
                        onRefresh();
                    }
                }catch (Exception e){e.printStackTrace();
                    onRefresh();}


            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "tag");
    }



    /**
     * Rebuilds the spinner list: first the "all" entry with the localized label, then one entry
     * per item, mapping "tid" to "code" and "field_theme_publication" to "libelle". An item
     * without those keys stops the loop, leaving the entries added so far.
     */
    private void setTheme(JSONArray response){

        try {

            listThemes.clear();
            JSONObject eltAll = new JSONObject();
            eltAll.put("code", "all");
            eltAll.put("libelle", getString(R.string.theme_all));
            listThemes.add(eltAll);

            if(response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject item = response.getJSONObject(i);
                    JSONObject obj = new JSONObject();
                    obj.put("code", item.getString("tid"));
                    obj.put("libelle", item.getString("field_theme_publication"));
                    listThemes.add(obj);
                }
            }


            adapterThemes.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Placed outside the try so the publication load starts even if building the list failed.
        // It reloads whatever page is current, which is 0 at startup.
        onRefresh();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_date:
                final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        getDateFromDatePicker();
                    }
                };
                // The dialog opens on the last picked date, or today before any pick.
                DatePickerDialog dateDialog =new DatePickerDialog(getActivity(), R.style.DialogTheme , listener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // The negative button does more than close the dialog: it clears the date filter
                // back to "all", restores the generic label and reloads from page 0.
                dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "ANNULER", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            str_date = "all";
                            txt_date.setText(getString(R.string.date));
                            page = 0;
                            onRefresh();
                        }
                    }
                });
                // The extra second keeps today selectable while blocking every future day.
                dateDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 1000);
                dateDialog.show();
                break;
            // Same steps as the keyboard search action: store the keyword, hide the keyboard,
            // reload from page 0.
            case R.id.ic_recherche:
                mot_cle = edit_recherche.getText().toString();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit_recherche.getWindowToken(), 0);
                page= 0 ;
                onRefresh();
                break;
            // Retries the current page without resetting it. The button is shown only after an
            // empty page 0, so that is the page reloaded.
            case R.id.btn_retry:
                onRefresh();
                break;
        }

    }
}
