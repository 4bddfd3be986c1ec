/*
 * Shows one kind of rate list for a single day; the "index" argument picks the kind and a date
 * picker picks the day. updateDate turns the shared Calendar into both the query string and the
 * on-screen label, then calls onRefresh, which sends one request whose answer replaces the whole
 * list. A new request cancels the one before it, and destroying the view cancels the last one. A
 * network error shows a snackbar and leaves the current rows in place.
 */
package app.market;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.twotoasters.jazzylistview.JazzyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import app.documents.RateListAdapter;
import www.bceao.bceao.R;
import www.bceao.object.AppController;

public class ExchangeRateFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private TextView dateLabel;
    /**
     * The chosen day in query form, always yyyy-MM-dd with US formatting, set by updateDate before
     * every fetch.
     */
    private String dateString;
    /**
     * The selected day; it starts at the current time and changes only through the date picker.
     */
    Calendar calendar;
    View rootView;
    JazzyListView listView;
    private SwipeRefreshLayout refreshLayout;
    String endpoint = "";
    ArrayList items = new ArrayList();
    RateListAdapter adapter;
    /**
     * Latest request, kept so it can be cancelled.
     */
    JsonObjectRequest request;


    /**
     * Updates both date forms and then fetches again, so every date change loads data, including
     * the first one made from onCreateView. The label uses French month names only when the saved
     * language is exactly fr; any other value, including an empty one, gets English names.
     */
    private void updateDate(){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateString = sdf.format(calendar.getTime());

        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String language = app_preferences.getString(getActivity().getString(R.string.bceao_locale_key), "");

        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        if (language.equals("fr")){
            displayDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
        }

        dateLabel.setText(displayDateFormat.format(calendar.getTime()));

        onRefresh();
    }

    private void fetchRates(){

        // The day is sent in the dateJour parameter after the endpoint, e.g. api_url +
        // api_directory + "cours/get_all_reference_by_date_json?dateJour=" followed by dateString;
        // no language is part of this URL.
        String url = getString(R.string.api_url)
                + getString(R.string.api_directory)
                + "cours/"+endpoint
                + "?dateJour="+dateString;

        Log.e("url","url="+url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Response",""+response);
                        try {
                            // The rows sit under current_devise; if that key is missing,
                            // getJSONArray throws and the catch shows the failure snackbar.
                            JSONArray rates = response.getJSONArray("current_devise");
                            // Each answer replaces the list, since this screen has no paging.
                            items.clear();
                            if (rates.length() > 0) {
                                rootView.findViewById(R.id.noItems).setVisibility(View.GONE);
                                rootView.findViewById(R.id.btn_reload).setVisibility(View.GONE);
                                for (int i = 0; i < rates.length(); i++) {
                                    JSONObject item = rates.getJSONObject(i);
                                    items.add(item);
                                }
                            }else{
                                rootView.findViewById(R.id.noItems).setVisibility(View.VISIBLE);
                                ((TextView)rootView.findViewById(R.id.noItems)).setText(getString(R.string.empty_exchange_rate_list));
                                rootView.findViewById(R.id.btn_reload).setVisibility(View.VISIBLE);
                            }

                            adapter.notifyDataSetChanged();

                        }catch (Exception e){
                            Snackbar.make(rootView.findViewById(R.id.coordinator), getString(R.string.data_fetch_failed), Snackbar.LENGTH_LONG)
                                    .show();
                            e.printStackTrace();
                        }
                        refreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(rootView.findViewById(R.id.coordinator), getString(R.string.data_fetch_failed), Snackbar.LENGTH_LONG)
                        .show();
                error.printStackTrace();
                refreshLayout.setRefreshing(false);
            }
        });

        // An older date's request still in flight is dropped, so its answer can't replace this one.
        if (request != null) request.cancel();
        request = jsonObjReq;
        AppController.getInstance().addToRequestQueue(jsonObjReq, "tag");

    }


    @Override
    public void onRefresh(){
        refreshLayout.setRefreshing(true);
        fetchRates();
    }

    @Override
    public View onCreateView(LayoutInflater infl, ViewGroup container, Bundle bundle){

        rootView = infl.inflate(R.layout.list_view, container, false);

        Bundle args = getArguments();
        // Each index picks the endpoint, with index 0 also used when none is given; only index 2
        // hides the filter panel, shows the top panel and passes true to the adapter.
        switch(args.getInt("index",0)){

            case 1:
                endpoint = "get_all_cours_change_by_date_json";
                adapter = new RateListAdapter(items, getActivity(), false);
                break;
            case 2:
                endpoint = "get_all_reference_by_date_json";
                rootView.findViewById(R.id.filter_panel).setVisibility(View.GONE);
                rootView.findViewById(R.id.top_panel).setVisibility(View.VISIBLE);
                adapter = new RateListAdapter(items, getActivity(), true);
                break;
            case 0:
                endpoint = "get_all_cours_transfert_by_date_json";
                adapter = new RateListAdapter(items, getActivity(), false);
                break;
        }

        refreshLayout = rootView.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.blue);

        listView = rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        calendar = Calendar.getInstance();
        dateLabel = rootView.findViewById(R.id.date_label);

        rootView.findViewById(R.id.btn_calendar).setOnClickListener(this);
        // Called only after refreshLayout, listView and dateLabel are set, because it writes the
        // label and starts the first fetch through onRefresh.
        updateDate();
        rootView.findViewById(R.id.btn_reload).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The listeners use getString and the views, so no answer may come once the view is gone.
        if (request != null) request.cancel();
    }


    @Override
    public void onClick(View view){

        switch (view.getId()){
            case R.id.btn_calendar:

                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based like Calendar's, so month is stored as
                        // it comes.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        updateDate();
                    }
                };

                // The dialog opens on the day currently chosen.
                DatePickerDialog dpDialog=new DatePickerDialog(getContext(), R.style.AppBaseTheme, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Days after today cannot be picked.
                dpDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 1000);
                dpDialog.show();

                break;

            case R.id.btn_reload:
                onRefresh();
                break;
        }
    }
}
