/*
 * Shows one day's currency rates from one of three feeds chosen by the "index" argument, for a
 * date held in calendar. onCreateView formats the current date and starts the first load through
 * getDateFromDatePicker. A date chosen in the picker goes through that same method, while a pull
 * and the retry button reload for the stored str_date. loadCoursDevises cancels any pending
 * request before sending a new one, then replaces the whole list with the reply's "current_devise"
 * array, or shows a no-data message and retry button when that array is empty. Network and parse
 * failures show a short snackbar. Index 2 swaps in the reference-rate header and builds the
 * adapter with true.
 */
package www.bceao.fragment;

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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.twotoasters.jazzylistview.JazzyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import www.bceao.R;
import www.bceao.adapters.CoursDevisesAdapter;
import www.bceao.object.AppController;

public class DeviseFragement extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    View myFragmentView;
    Calendar calendar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView txt_date;
    /**
     * The calendar date as yyyy-MM-dd, sent as the dateJour query parameter on every load.
     */
    private String str_date;
    CoursDevisesAdapter adapter;
    JazzyListView list;

    /**
     * Rate endpoint name chosen by index; the URL puts it after the "cours/" segment.
     */
    String method = "";

    ArrayList<JSONObject> listResults = new ArrayList<>();

    /** The rate request in flight, cancelled by a newer one or when the view goes. */
    private JsonObjectRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        myFragmentView = inflater.inflate(R.layout.fragement_devises, container, false);
        int index = getArguments().getInt("index", 0);

        switch (index) {
            case 0:
                method = "get_all_cours_transfert_by_date_json";
                adapter = new CoursDevisesAdapter(listResults, getActivity(), false);
                break;
            case 1:
                method = "get_all_cours_change_by_date_json";
                adapter = new CoursDevisesAdapter(listResults, getActivity(), false);
                break;
            case 2:
                method = "get_all_reference_by_date_json";
                // The reference feed uses its own column header, so the default header is hidden
                // and the reference one shown.
                myFragmentView.findViewById(R.id.header_list).setVisibility(View.GONE);
                myFragmentView.findViewById(R.id.header_list_reference).setVisibility(View.VISIBLE);
                adapter = new CoursDevisesAdapter(listResults, getActivity(), true);
                break;
        }

        swipeRefreshLayout = myFragmentView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        list = myFragmentView.findViewById(R.id.list);
        list.setAdapter(adapter);


        calendar = Calendar.getInstance();
        txt_date = myFragmentView.findViewById(R.id.txt_date);

        myFragmentView.findViewById(R.id.btn_date).setOnClickListener(this);
        // This formats the date, labels it and calls onRefresh, so it must run after txt_date and
        // swipeRefreshLayout are assigned above.
        getDateFromDatePicker();
        myFragmentView.findViewById(R.id.btn_retry).setOnClickListener(this);
        return myFragmentView;

    }


    private void getDateFromDatePicker() {
        SimpleDateFormat formatDate;
        SimpleDateFormat displayFormat;
        // Locale.US keeps the query date in ASCII digits whatever the device locale is.
        formatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        str_date = formatDate.format(calendar.getTime());

        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String langue = mPreferences.getString(getActivity().getString(R.string.langue), "");

        // The on-screen label uses English month names unless the stored language is "fr", in
        // which case it uses French ones.
        displayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
        if (langue.equals("fr"))
            displayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);

        txt_date.setText(displayFormat.format(calendar.getTime()));

        onRefresh();
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loadCoursDevises();
    }

    private void loadCoursDevises() {
        // Unlike the tender feeds, this URL has no language segment; only str_date varies between
        // loads of the same feed.
        String url = getString(R.string.URL_WEB) + getString(R.string.URL_MOBILE) + "cours/" + method + "?dateJour=" + str_date;

        Log.e("url", "url=" + url);
        // Cancelling the earlier request keeps a slow reply for a previously picked date from
        // overwriting the list for the new one.
        if (request != null) request.cancel();
        request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Response", "" + response);
                        try {

                            JSONArray resultat = response.getJSONArray("current_devise");
                            // The list is cleared before the length check, so a day with no rates
                            // shows no rows left over from the previous date.
                            listResults.clear();
                            if (resultat.length() > 0) {
                                myFragmentView.findViewById(R.id.txt_vide).setVisibility(View.GONE);
                                myFragmentView.findViewById(R.id.btn_retry).setVisibility(View.GONE);
                                for (int i = 0; i < resultat.length(); i++) {
                                    JSONObject json = resultat.getJSONObject(i);
                                    listResults.add(json);

                                }
                            } else {
                                myFragmentView.findViewById(R.id.txt_vide).setVisibility(View.VISIBLE);
                                ((TextView) myFragmentView.findViewById(R.id.txt_vide)).setText(getString(R.string.msgNoData));
                                myFragmentView.findViewById(R.id.btn_retry).setVisibility(View.VISIBLE);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Reached when "current_devise" is missing or an element isn't an
                            // object; the spinner is still stopped below.
                            Snackbar.make(myFragmentView.findViewById(R.id.content), getString(R.string.msgErreur), Snackbar.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(myFragmentView.findViewById(R.id.content), getString(R.string.msgErreur), Snackbar.LENGTH_SHORT).show();
                error.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        AppController.getInstance().addToRequestQueue(request, "tag");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Its listeners call getString, which a detached fragment can't answer.
        if (request != null) request.cancel();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_date:
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {

                        // DatePicker months are zero-based, the same as Calendar.MONTH, so m is
                        // stored unchanged.
                        calendar.set(Calendar.YEAR, y);
                        calendar.set(Calendar.MONTH, m);
                        calendar.set(Calendar.DAY_OF_MONTH, d);
                        // Reuses the initial path, so a new date updates str_date and the label
                        // and then reloads.
                        getDateFromDatePicker();
                    }
                };
                // The dialog opens on the date already held in calendar.
                DatePickerDialog dpd = new DatePickerDialog(getContext(), R.style.DialogTheme, onDateSetListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // Caps the picker at the current moment, so no future date can be chosen.
                dpd.getDatePicker().setMaxDate(System.currentTimeMillis() + 1000);
                dpd.show();
                break;
            case R.id.btn_retry:
                // Reloads the same date; str_date is unchanged until a new date is picked.
                onRefresh();
                break;

            default:
                break;
        }

    }


}
