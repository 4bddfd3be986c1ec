/*
 * Shows a paged list of the governor's interventions from a JSON web service, filtered only by an
 * optional day. It follows the events screen's flow without themes or search, and onCreate calls
 * onRefresh directly. Pull-to-refresh and date changes set page to 0, and reaching the list bottom
 * increments it. fetchInterventions builds the URL from selectedDate and page, and
 * appendInterventions replaces or extends the list. Responses are cached in FileCache under a key
 * made from the URL path and read back when the request fails.
 */
package www.bceao.bceao;

import app.documents.NewsListAdapter;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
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

public class InterventionDuGouverneurActivity extends DrawerActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {


    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private SwipeRefreshLayout swipeRefreshLayout;
    JazzyListView listView;
    NewsListAdapter adapter;
    Calendar calendar;
    private TextView dateView;
    private String selectedDate;
    /**
     * True only while a scroll-triggered page load is pending. Both response listeners clear it.
     */
    boolean loading;

    /**
     * JSONObject items from all pages loaded so far. The adapter and the click handler index into
     * it by position.
     */
    ArrayList interventions = new ArrayList();

    /**
     * Zero-based page index. Changing the date resets it to 0 so appendInterventions replaces the list.
     */
    private int page=0;
    /**
     * Set when an empty page arrives, which stops scroll paging until a page-0 load resets it.
     */
    boolean endReached=false;
    /** The request in flight, cancelled when a newer load starts. */
    private JsonArrayRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.documents_activity);


        super.setTitleText("Intervention Du Gouverneur");
        findViewById(R.id.punaiseButton).setVisibility(View.VISIBLE);
        findViewById(R.id.shareButton).setVisibility(View.GONE);


        ((TextView)findViewById(R.id.punaiseButton)).setText(getString(R.string.placeholder1));


        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.drawer_open, R.string.drawer_open);
        drawerLayout.setDrawerListener(drawerToggle);

        super.setupDrawer(this,drawerLayout);

        savedLanguage = super.getSavedLanguage();

        // The theme spinner, the layout with the aujourdhuiLayout id and the progress indicator go
        // unused on this screen, which filters by date only.
        findViewById(R.id.aujourdhuiLayout).setVisibility(View.GONE);
        findViewById(R.id.spinnerLayout).setVisibility(View.GONE);
        findViewById(R.id.pb_loading_indicator).setVisibility(View.GONE);


        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh reloads from page 0, so appendInterventions replaces the list.
        swipeRefreshLayout.setOnRefreshListener(() -> { page = 0; onRefresh(); });
        swipeRefreshLayout.setColorSchemeResources(R.color.microsoft_orange);

        listView = findViewById(R.id.listView);

        adapter = new NewsListAdapter(interventions,this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        listView.setTransitionEffect(new WaveEffect());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // The item at the clicked position opens in the details screen, flagged with
                    // "intervention". A missing "nid" is caught and nothing opens.
                    JSONObject data = (JSONObject) interventions.get(position);
                    Intent intent = new Intent(InterventionDuGouverneurActivity.this, CommuniqueDePresseDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("nid", data.getString("nid"));
                    bundle.putBoolean("intervention", true);

                    intent.putExtras(bundle);

                    InterventionDuGouverneurActivity.this.startActivity(intent);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });


        calendar = Calendar.getInstance();

        dateView = findViewById(R.id.date);
        findViewById(R.id.dateCalendarIcon).setOnClickListener(this);

        // No date filter at first. The label shows the localized "all" text, and the URL gets the
        // literal "all".
        selectedDate="all";
        dateView.setText(getString(R.string.all));



        // With no theme list to wait for, the first page is requested right away.
        onRefresh();
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {

            case R.id.dateCalendarIcon:

                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        updateDateLabel();
                    }

                };

                DatePickerDialog pickerDialog = new DatePickerDialog(InterventionDuGouverneurActivity.this, R.style.DatePickerDialogTheme, dateSetListener, calendar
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

                // Days after today cannot be picked. The extra second keeps today selectable.
                pickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 1000);
                pickerDialog.show();


                break;
        }
    }

    /**
     * Stores the picked day in year-month-day form for the URL and shows it with a full month
     * name, in French when the saved language is "fr". It then reloads from page 0.
     */
    private void updateDateLabel() {

        String myFormat="yyyy-MM-dd";
        SimpleDateFormat sdf1=new SimpleDateFormat(myFormat, Locale.US);
        selectedDate=sdf1.format(calendar.getTime());

        myFormat = "dd MMMM yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        String lg = getSavedLanguage();
        if(lg.equals("fr")){
            sdf = new SimpleDateFormat(myFormat, Locale.FRANCE);
        }


        dateView.setText(sdf.format(calendar.getTime()));

        page = 0;
        onRefresh();

    }

    private void fetchInterventions() {

        final String lang = super.getSavedLanguage();
        // With language "fr", no date and page 0, the path ends in
        // "/fr/export_interventions_du_gouverneur/fr/all?page=0".
        final String url = getString(R.string.production) + getString(R.string.service)+"/"+lang+"/export_interventions_du_gouverneur/"+lang+"/"+selectedDate+"?page="+page;
        Log.e("url", "url="+url);


        // A request still in flight was made for another page or date: a cancelled request
        // delivers nothing.
        if (request != null) request.cancel();
        // A cancelled request calls neither listener, so only the latest load updates the list.
        request = new JsonArrayRequest(
                Request.Method.GET, url,null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {


                        appendInterventions(response);

                        FileCache cache = new FileCache();
                        // The cache key is the path after the host with slashes turned into
                        // underscores, here "fr_export_interventions_du_gouverneur_fr_all?page=0",
                        // one copy per language, date and page.
                        cache.write((lang+"/export_interventions_du_gouverneur/"+lang+"/"+selectedDate+"?page="+page).replace("/","_"), response.toString());

                        swipeRefreshLayout.setRefreshing(false);
                        loading = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
                loading = false;


                // Fall back to the cached copy of this page when the request fails
                try {

                    FileCache cache = new FileCache();
                    // The key is rebuilt as on success, so a hit needs the same language, date and
                    // page number loaded before.
                    String cached = cache.read((lang+"/export_interventions_du_gouverneur/"+lang+"/"+selectedDate+"?page="+page).replace("/","_"));

                    if(cached != null){

                        JSONArray response = new JSONArray(cached);
                        Log.e("responce","from cache");
                        appendInterventions(response);
                    } else {

                        // With nothing cached, page steps back so the next scroll asks for the
                        // same page instead of skipping it. Retry asks for the page that failed.
                        final int failedPage = page;
                        // For example, page 2 failing leaves page at 1. The retry below asks for
                        // page 2 again.
                        if(page > 0){

                            page--;
                        }

                        Snackbar.make(findViewById(R.id.parent), getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.reessayer), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                page = failedPage;
                                fetchInterventions();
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
     * Page 0 clears the list and endReached before adding, and later pages append. An empty page
     * ends scroll paging, and on page 0 it also shows a "not found" message.
     */
    private void appendInterventions(JSONArray response) {

        try {

            Log.e("response", "response=" + response);

            if (page == 0) {

                interventions.clear();
                endReached = false;
            }

            if (response.length() > 0) {
                for (int i = 0; i < response.length(); i++) {

                    JSONObject object = response.getJSONObject(i);
                    interventions.add(object);

                }
            } else {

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
     * Requests whatever page holds. Callers reset or increment it first.
     */
    @Override
    public void onRefresh() {

        swipeRefreshLayout.setRefreshing(true);
        fetchInterventions();
    }



    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {



        if(scrollState == SCROLL_STATE_IDLE){

            // True only once the final row is visible. With 10 rows, position 9 passes and
            // position 8 does not.
            if ((view.getLastVisiblePosition() + 2) > view.getCount()) {

                // This skips paging while a scroll load is pending or after an empty page. On
                // failure with no cache, onErrorResponse undoes the increment.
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
