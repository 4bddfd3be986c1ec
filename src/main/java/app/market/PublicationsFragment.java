/*
 * Shows a paged, filterable list of publication documents fetched as JSON arrays with Volley,
 * filtered by a theme spinner, a search box and a date picker. At startup loadThemes runs first,
 * and its result (or the error path) calls onRefresh, which shows the refresh indicator and calls
 * loadPublications to build a URL from the shared filter fields code_page, code_theme, date,
 * search and page. Every filter change resets page to 0 before refreshing, while scrolling near
 * the list end increments page so showPublications appends instead of replacing. Each successful
 * response is written to FileCache under a key built from the same path, and a network error shows
 * that cached entry instead.
 */
package app.market;

import app.documents.DocumentListAdapter;
import app.documents.ThemeAdapter;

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
 * Acts as the click listener for the search, refresh and date buttons and as the list's scroll
 * listener; the fields below hold the filter state that every URL and cache key is built from.
 */
public class PublicationsFragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

	View rootView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	JazzyListView publications_list;
	DocumentListAdapter adapterPublication;
	ThemeAdapter adapterThemes;
	Spinner spinnerTopics;
	
	EditText etSearch;
	
	Calendar myCalendar;
	private TextView tvDate;
	private String date ;
	
	/**
	 * Set when scrolling starts the next page and cleared by either response callback, so
	 * scrolling starts only one page load at a time.
	 */
	boolean loading;
	
	/**
	 * Sent in both the theme and publication URLs; replaced by the "code_page" argument when one
	 * is given.
	 */
	String code_page = "all";
	/**
	 * Raw JSONObject items shared with DocumentListAdapter; item clicks read field_fichier from
	 * the same index.
	 */
	ArrayList publications = new ArrayList();
	/**
	 * Spinner entries, each a JSONObject with "code" and "libelle"; showThemes puts the "all
	 * themes" entry at index 0.
	 */
	ArrayList themes = new ArrayList();
	
	String code_theme="all";
	String search ="";
	/**
	 * Zero-based page index sent as ?page=; 0 makes showPublications replace the list, higher
	 * values append to it.
	 */
	private int page= 0;
	/**
	 * Set when a page comes back empty, which stops further scroll-triggered loads until a page-0
	 * response clears it.
	 */
	boolean endReached = false;
	/**
	 * Last queued publication request, kept so that the next load can cancel it.
	 */
	JsonArrayRequest publicationsRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.publications, container, false);
		
		Bundle mArgs = getArguments();
		if (mArgs != null && mArgs.containsKey("code_page")) {
			code_page = mArgs.getString("code_page", "all");
		} 

		mSwipeRefreshLayout = rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
		// The swipe gesture reloads from the first page, while onRefresh itself leaves page alone,
		// which the scroll and refresh-button paths rely on.
		mSwipeRefreshLayout.setOnRefreshListener(() -> { page = 0; onRefresh(); });
		
		mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);

		publications_list = rootView.findViewById(R.id.publications_list);
		adapterPublication = new DocumentListAdapter(publications, getActivity());
		publications_list.setAdapter(adapterPublication);
		publications_list.setOnScrollListener(this);
		
		publications_list.setTransitionEffect(new WaveEffect());
		
		publications_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView adapter, View arg1,
					int position, long arg3) {
				
				try {
					// field_fichier is a path relative to base_url. A missing field, or no app
					// able to open the URI, is caught here and the click does nothing.
					String urlPublication = getActivity().getString(
							R.string.base_url)
							+ ((JSONObject) publications.get(position))
									.getString("field_fichier");
					Log.e("urlPublication", urlPublication);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(urlPublication));

					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		
		spinnerTopics = rootView .findViewById(R.id.spinnerPerioriciteTheme);
		adapterThemes =  new ThemeAdapter(getActivity().getApplicationContext(),
				themes);
		spinnerTopics.setAdapter(adapterThemes);
		spinnerTopics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				try {
					// pos indexes the same themes list the adapter shows, so position 0 selects
					// "all".
					code_theme = ((JSONObject) themes.get(pos))
							.getString("code");
					page = 0;
					onRefresh();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		etSearch= rootView .findViewById(R.id.etSearch);
		etSearch.setHint(getString(R.string.Rechercher));
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				// Only the keyboard's search action is handled; returning false for other actions
				// leaves them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					search = etSearch.getText().toString() ;
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

					page= 0;
					onRefresh();
					return true;
				}

				return false;
			}
		}); 

		
		rootView.findViewById(R.id.btnSearch).setOnClickListener(this);
		

		myCalendar = Calendar.getInstance();		
		tvDate= rootView .findViewById(R.id.tvDate);

		rootView.findViewById(R.id.ibBeforeMoth).setOnClickListener(this);

		// date is either "all" or a yyyy-MM-dd string from the picker, used as a segment of both
		// the URL and the cache key.
		date = "all";
		
		tvDate.setText(getString(R.string.Toutes_les_dates));
		

		// No publication load is started here: it follows once themes arrive, from the cache or
		// from the network.
		loadThemes();

		rootView.findViewById(R.id.ibRefresh).setOnClickListener(this);
		
		return rootView;
	}

	@Override
	public void onRefresh() {


		// Every reload passes through here, and callers set page first: 0 to replace the list,
		// incremented to append to it.
		mSwipeRefreshLayout.setRefreshing(true);

		loadPublications();
	}
	private void loadPublications() {

		String url = "";

		try {
			String lang = PreferenceManager.getDefaultSharedPreferences(
					getActivity().getApplicationContext()).getString(
							getActivity().getString(R.string.lang), "");
			
			// "all" stands for no filter in every path segment, so an empty search is sent as
			// "all". The search text is percent-encoded.
			String searchSegment = "all";
			if (search.length() > 0)
				searchSegment = search;
			// With lang "fr", the default filters and page 2, the URL ends in
			// /fr/export_publications/fr/all/all/all/all?page=2.
			url = getString(R.string.base_url)
					+ getString(R.string.site_dir)
					+ "/"
					+ lang
					+ "/export_publications/"
					+ lang + "/" + code_page + "/" + code_theme
					+ "/" + date + "/" + Uri.encode(searchSegment)
					+"?page="+page;
			Log.e("url", "url=" + url);

		} catch (Exception e) {
			e.printStackTrace();
		}

		JsonArrayRequest request = new JsonArrayRequest(
				Request.Method.GET, url, null,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {

						// The list is shown before caching, so a failed cache write does not
						// affect what is displayed.
						showPublications(response);
						// Keep the response under its request path so it can be shown when the network fails
						try {
							String lang = PreferenceManager.getDefaultSharedPreferences(
									getActivity().getApplicationContext()).getString(
											getActivity().getString(R.string.lang), "");
							
							String searchSegment = "all";
							if (search.length() > 0)
								searchSegment = search;
														
							// Same path as the URL minus base_url and site_dir, with spaces
							// written as %20; it is built from the filter fields as they are when
							// the response arrives, and the error path builds the key the same way
							// so the two match.
							String cache_key = lang
									+ "/export_publications/"
									+ lang + "/" + code_page + "/" + code_theme
									+ "/" + date + "/" + searchSegment.replace(" ", "%20") 
									+"?page="+page;
							
							FileCache cache = new FileCache();
							
							// Slashes become underscores so the key is one flat name, for example
							// fr_export_publications_fr_all_all_all_all?page=0.
							cache.write(cache_key.replace("/", "_"), response.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}

						mSwipeRefreshLayout.setRefreshing(false);
						loading=false;
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						error.printStackTrace();

						// The indicator and the loading flag are reset before the cache lookup, so
						// a cache miss or a parse failure still leaves scroll paging usable.
						mSwipeRefreshLayout.setRefreshing(false);
						loading=false;
						try {
							String lang = PreferenceManager.getDefaultSharedPreferences(
									getActivity().getApplicationContext()).getString(
											getActivity().getString(R.string.lang), "");
							
							String searchSegment = "all";
							if (search.length() > 0)
								searchSegment = search;

							String cache_key = lang
									+ "/export_publications/"
									+ lang + "/" + code_page + "/" + code_theme
									+ "/" + date + "/" + searchSegment.replace(" ", "%20") 
									+"?page="+page;
							
							FileCache cache = new FileCache();
							
							String cachedResponse = cache
									.read( cache_key.replace("/", "_"));

							// A cached page is appended or shown like a fresh one. On a miss past
							// page 0, page is stepped back so the next scroll asks for the same
							// page again instead of skipping it.
							if (cachedResponse != null) {
								JSONArray array = new JSONArray(cachedResponse);
								Log.e("responce","from cache");
								
								showPublications(array);

							}else if (page > 0){
								page--;
							}
						} catch (Exception e) {
							e.printStackTrace();

						}

					}
				});


		// A request for an older filter or page still in flight is dropped, so its answer can't be
		// shown as this one's.
		if (publicationsRequest != null)
			publicationsRequest.cancel();
		publicationsRequest = request;
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(request,
				"tag");

	}
	
	private void loadThemes() {
		// The indicator stays on through the publication load that follows, because onRefresh
		// turns it on again and only the publication callbacks turn it off.
		mSwipeRefreshLayout.setRefreshing(true);
		String url = "";

		try {
			String lang = PreferenceManager.getDefaultSharedPreferences(
					getActivity().getApplicationContext()).getString(
					getActivity().getString(R.string.lang), "");
			
			// The query asks for the publication taxonomy of code_page in the chosen language.
			url = getString(R.string.base_url)
					+ getString(R.string.site_dir)
					+
					"mobile-api/" +
							"get_taxonomy_by_type_page"
							+ "?node_type="+"publications"+"&node_id="+code_page+"&langue="+lang;
		} catch (Exception e) {
			e.printStackTrace();
		}				
	
		JsonArrayRequest request = new JsonArrayRequest(
				Request.Method.GET, url, null,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						showThemes(response);
						
						try {
							String lang = PreferenceManager.getDefaultSharedPreferences(
									getActivity().getApplicationContext()).getString(
									getActivity().getString(R.string.lang), "");
							
							// The key is the URL without base_url and site_dir; the error path
							// below builds the same key to read it back.
							String cache_key = 						
							"mobile-api/" +
									"get_taxonomy_by_type_page"
									+ "?node_type="+"publications"+"&node_id="+code_page+"&langue="+lang;
							
							FileCache cache = new FileCache();
							
							cache.write(cache_key.replace("/", "_"), response.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						error.printStackTrace();

						try {
							String lang = PreferenceManager.getDefaultSharedPreferences(
									getActivity().getApplicationContext()).getString(
									getActivity().getString(R.string.lang), "");
							
							String cache_key = 						
							"mobile-api/" +
									"get_taxonomy_by_type_page"
									+ "?node_type="+"publications"+"&node_id="+code_page+"&langue="+lang;
							FileCache cache = new FileCache();
							String cachedResponse = cache
									.read( cache_key.replace("/", "_"));
							// Publications load whether or not a cached theme list exists:
							// showThemes ends by calling onRefresh, and the miss and exception
							// branches call it directly.
							if (cachedResponse != null) {
								JSONArray array = new JSONArray(cachedResponse);
								Log.e("responce","from cache");
								
								showThemes(array);

							}else
								onRefresh();
						} catch (Exception e) {
							e.printStackTrace();
							onRefresh();
						}

					}
				});


		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(request,
				"tag");

	}


	/**
	 * An empty array marks the end of the list. At page 0 it also shows the empty message and the
	 * refresh button; at later pages the rows already shown stay.
	 */
	private void showPublications(JSONArray response) {
		try {
			Log.e("response", "response=" + response);

			if (page == 0){
				publications.clear();
				endReached = false;
			}
			if (response.length() > 0) {
				rootView.findViewById(R.id.tvEmpty).setVisibility(View.GONE);
				rootView.findViewById(R.id.ibRefresh).setVisibility(
						View.GONE);

				// Items are stored as JSONObject so the adapter and the click handler can read
				// fields by name.
				for (int i = 0; i < response.length(); i++) {
					JSONObject jsonObject = response
							.getJSONObject(i);
					publications.add(jsonObject);
				}

			} else {
				endReached = true;
				if (page == 0){
					rootView.findViewById(R.id.tvEmpty).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.tvEmpty)).setText(getString(R.string.Pas_de_Publication));
					rootView.findViewById(R.id.ibRefresh).setVisibility(
							View.VISIBLE);
				}


			}

			adapterPublication.notifyDataSetChanged();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the spinner from scratch, mapping each taxonomy item's tid to "code" and
	 * field_theme_publication to "libelle". onRefresh runs even if parsing fails partway, so
	 * publications still load with whatever themes were built.
	 */
	private void showThemes(JSONArray response) {
		try {
			themes.clear();


			JSONObject jsonObject_init = new JSONObject();
			jsonObject_init.put("code",
					"all");
			jsonObject_init.put("libelle",
					getString(R.string.tous_les_themes));
			themes.add(jsonObject_init);

			if (response.length() > 0) {

				for (int i = 0; i < response.length(); i++) {
					JSONObject thematique = response.getJSONObject(i);

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code",
							thematique.getString("tid"));
					jsonObject.put("libelle",
							thematique.getString("field_theme_publication"));

					themes.add(jsonObject);

				}

			}

			adapterThemes.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}

		onRefresh();
	}

	/**
	 * myCalendar keeps the picked day so the dialog reopens on it. date is formatted in Locale.US
	 * so its digits stay stable for URLs, while the label shows month names, in French when lang
	 * is "fr".
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			String myFormat = "yyyy-MM-dd";

			SimpleDateFormat sdf = new SimpleDateFormat(myFormat,
					Locale.US);

			date = sdf.format(myCalendar.getTime());
			
		    String language = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(getActivity().getString(R.string.lang), "");
		    String displayFormat = "dd MMMM yyyy";

			SimpleDateFormat displayDateFormat = new SimpleDateFormat(displayFormat,
					Locale.US);
			if (language.equals("fr")) {
				displayDateFormat = new SimpleDateFormat(displayFormat,
						Locale.FRANCE);
			}
			tvDate.setText(displayDateFormat.format(myCalendar.getTime()));
			page=0;
			onRefresh();

		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:

			search = etSearch.getText().toString() ;
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

			page=0;
			onRefresh();

			break;
		// Reloads without resetting page.
		case R.id.ibRefresh:
			onRefresh();

			break;


		case R.id.ibBeforeMoth:
			DatePickerDialog dpd = new DatePickerDialog(getActivity(),
					2131886372, dateSetListener, myCalendar
					.get(Calendar.YEAR), myCalendar
					.get(Calendar.MONTH), myCalendar
					.get(Calendar.DAY_OF_MONTH));

			// The negative button clears the date filter back to "all" and reloads from page 0,
			// rather than only closing the dialog.
			dpd.setButton(DatePickerDialog.BUTTON_NEGATIVE, "ANNULER",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								date = "all";
								
								tvDate.setText(getString(R.string.Toutes_les_dates));
								page=0;
								onRefresh();
								// cancel
								break;
							}
						}
					});

			// The limit is the current time plus one second, so today can be picked and later days
			// cannot.
			dpd.getDatePicker()
			.setMaxDate(System.currentTimeMillis() + 1000);
			
			dpd.show();
			break;


		}
	}
	
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Paging is checked only once scrolling stops.
		if (scrollState == SCROLL_STATE_IDLE) {
			// Triggers when the last visible row is within one of the end. With 20 rows, last
			// visible position 18 gives 20 > 20, false, while 19 gives 21 > 20, true.
			if ((view.getLastVisiblePosition() + 2) > view.getCount()) {
				// loading blocks a second trigger while a page is in flight, and endReached stops
				// paging after an empty page.
				if (!loading && !endReached) {
					loading = true;
					++page ;	

					onRefresh();
				}
			}
		}

	}
}
