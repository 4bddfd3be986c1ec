/*
 * Shows a paged, filterable list of regulation documents fetched as JSON arrays with Volley, and
 * opens a document's file in an external viewer when its row is tapped. The theme list loads
 * first; setTheme then triggers the first list load through onRefresh. After that, any change to
 * the theme, keyword or date resets page to 0 and reloads, while scrolling to the bottom raises
 * page and appends. Each successful response is stored through CacheHelper under a key built from
 * the same filter fields, and a failed request replays that stored copy when one exists. The
 * fields code_page, code_theme, str_date, mot_cle, page, charger and lastpage are shared by every
 * listener.
 */
package www.bceao.fragment;

import android.app.DatePickerDialog;
import android.app.Service;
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

/**
 * Acts as its own click, refresh and scroll listener, so onClick, onRefresh and
 * onScrollStateChanged all run on the fragment's shared filter and paging fields.
 */
public class ReglementationsFragement extends Fragment implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
		AbsListView.OnScrollListener {

	/**
	 * Kept so setReglementations can later find the empty-state text and retry button.
	 */
	View myFragmentView;

	private SwipeRefreshLayout swipeRefreshLayout;

	// list
	JazzyListView list;

	PublicationsAdapter adapter;

	/**
	 * Comes from the "code_page" argument and is used in the list URL, the theme URL and both
	 * cache keys.
	 */
	String code_page = "all";
	/**
	 * Filled in place by setReglementations and read by the row click handler by position, so it
	 * must keep the order in which rows are shown.
	 */
	ArrayList<JSONObject> listResults = new ArrayList<JSONObject>();;

	// Theme
	Spinner spinnerThemes;
	EditText edit_recherche;

	SpinnersAdapter adapterThemes;
	/**
	 * Rebuilt by setTheme with an "all" entry at index 0, so spinner positions index straight into
	 * it.
	 */
	ArrayList<JSONObject> listThemes = new ArrayList<JSONObject>();
	/**
	 * Defaults to "all" and takes the "code" of the selected spinner entry.
	 */
	String code_theme = "all";

	// search query
	String mot_cle = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.fragement_publication,
				container, false);

		// Without a "code_page" argument the fragment keeps the "all" default.
		Bundle args = getArguments();
		if (args != null && args.containsKey("code_page")) {
			code_page = args.getString("code_page", "all");
		}

		// swipe Refresh
		swipeRefreshLayout = myFragmentView
				.findViewById(R.id.swipe_refresh_layout);
		// A pull reloads from the first page.
		swipeRefreshLayout.setOnRefreshListener(() -> { page = 0; onRefresh(); });
		swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

		// liste
		list = myFragmentView.findViewById(R.id.list);
		// The adapter is built over listResults and is told about changes through
		// notifyDataSetChanged in setReglementations.
		adapter = new PublicationsAdapter(listResults, getActivity());
		list.setAdapter(adapter);
		// Needed for infinite scroll; see onScrollStateChanged.
		list.setOnScrollListener(this);

		// Choix d'effet
		list.setTransitionEffect(new WaveEffect());

		// Click sur un element : ouverture du fichier
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				try {

					// The file path is relative, so it is appended to the site base URL; a row
					// without "field_fichier", or no app able to view the URL, ends in the catch
					// and nothing opens.
					String url = getActivity().getString(R.string.URL_WEB)
							+ listResults.get(position).getString(
							"field_fichier");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// spinner themes
		spinnerThemes = myFragmentView
				.findViewById(R.id.spinner_theme);
		// listThemes is empty until loadTheme's response reaches setTheme.
		adapterThemes = new SpinnersAdapter(getActivity()
				.getApplicationContext(), listThemes);
		spinnerThemes.setAdapter(adapterThemes);
		spinnerThemes
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {

						try {

							// A selection starts a new query from page 0; the previous in-flight
							// list request is cancelled by loadReglementations.
							code_theme = listThemes.get(position)
									.getString("code");
							page = 0;
							onRefresh();

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		edit_recherche = myFragmentView
				.findViewById(R.id.edit_recherche);

		// hint recherche
		edit_recherche.setHint(getString(R.string.hint_reglementation));

		// rechercher
		edit_recherche
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						// Only the keyboard's search action runs a search; other editor actions
						// return false so the default handling runs.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {

							mot_cle = edit_recherche.getText().toString();

							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Service.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									edit_recherche.getWindowToken(), 0);

							page = 0;
							onRefresh();

							return true;
						}
						return false;
					}
				});

		// clic ic_recherche
		myFragmentView.findViewById(R.id.ic_recherche)
				.setOnClickListener(this);

		// date
		calendar = Calendar.getInstance();
		txt_date = myFragmentView.findViewById(R.id.txt_date);
		myFragmentView.findViewById(R.id.btn_date).setOnClickListener(this);

		// str_date must be set before any list load, because it is concatenated into the URL and
		// the cache key.
		str_date = "all";
		txt_date.setText(getString(R.string.date));

		// Load themes
		loadTheme();

		// clic recharger
		myFragmentView.findViewById(R.id.btn_retry).setOnClickListener(
				this);

		return myFragmentView;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			// recharger
			case R.id.btn_retry:
				// Retry does not reset page, so it asks again for the current page number.
				onRefresh();
				break;

			case R.id.ic_recherche:

				// Same steps as the keyboard search action: read the keyword, hide the keyboard,
				// reload from page 0.
				mot_cle = edit_recherche.getText().toString();

				// recherche
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Service.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit_recherche.getWindowToken(), 0);

				page = 0;
				onRefresh();

				break;

			// datePicker
			case R.id.btn_date:
				DatePickerDialog dialog;
				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						getDateFromDatePicker();
					}
				};
				// The dialog opens on the fields of calendar, which holds the last picked date,
				// and its maximum date is now plus one second, so future days cannot be chosen.
				dialog = new DatePickerDialog(getActivity(),
						R.style.DialogTheme, listener,
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));

				// Annuler : retour a toutes les dates
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "ANNULER",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// Cancelling removes the
								// date filter rather than keeping the last date.
								if (which == DialogInterface.BUTTON_NEGATIVE) {
									// Clears the date filter, restores the default label and
									// reloads from page 0.
									str_date = "all";
									txt_date.setText(getString(R.string.date));

									page = 0;
									onRefresh();
								}
							}
						});

				// Max date
				dialog.getDatePicker().setMaxDate(
						System.currentTimeMillis() + 1000);

				dialog.show();

				break;
		}
	}

	/**
	 * Created once in onCreateView and updated by the date listener, so a picked date persists
	 * between dialog openings.
	 */
	Calendar calendar;
	private TextView txt_date;
	/**
	 * Either "all" or a yyyy-MM-dd string; it is used as one path segment.
	 */
	private String str_date;

	/**
	 * Obtenir une chaine date
	 **/
	private void getDateFromDatePicker() {

		// Locale.US keeps the digits in the URL segment in ASCII whatever the device locale.
		str_date = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
				.format(calendar.getTime());

		// Locale
		String langue = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString(
				getActivity().getString(R.string.langue), "");

		// The label uses English month names unless the saved language preference is "fr", in
		// which case French month names are used.
		SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy",
				Locale.US);
		if (langue.equals("fr"))
			format = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);

		txt_date.setText(format.format(calendar.getTime()));

		page = 0;
		onRefresh();
	}

	/**
	 * True while a scroll-triggered page load is pending; both response listeners clear it, which
	 * prevents a second page++ before the first answer arrives.
	 */
	boolean charger;
	/**
	 * Zero-based page index sent as the "page" query parameter; zero means the list is replaced
	 * rather than appended to.
	 */
	private int page = 0;
	/**
	 * Set when a page comes back empty; it stops further scroll loads until a page 0 load resets
	 * it.
	 */
	boolean lastpage = false;
	/**
	 * Held so that a later load can cancel it.
	 */
	private JsonArrayRequest pageRequest;

	/**
	 * Shows the refresh indicator and loads the list page for the current filters; the indicator
	 * stops in either response listener.
	 */
	@Override
	public void onRefresh() {
		// Refresh
		swipeRefreshLayout.setRefreshing(true);

		// The page counter is not touched here. Callers that start a new query, and a swipe, set it
		// to 0 first.
		loadReglementations();
	}

	/*************************** Chargement des reglementations **********************************/

	private void loadReglementations() {

		// If building the URL throws, url stays empty and the request is still queued.
		String url = "";
		try {
			String langue = PreferenceManager.getDefaultSharedPreferences(
					getActivity().getApplicationContext()).getString(
					getActivity().getString(R.string.langue), "");

			// An empty keyword becomes the "all" segment; the keyword is percent-encoded.
			String mot_cle_url = mot_cle.length() > 0 ? mot_cle : "all";
			// For example, with language "fr", code_page "all", no theme, date or keyword and page
			// 0, the URL is URL_WEB + URL_MOBILE +
			// "/fr/export_reglementations/fr/all/all/all/all?page=0".
			url = getString(R.string.URL_WEB)
					+ getString(R.string.URL_MOBILE)
					+ "/"
					+ langue
					+ "/export_reglementations/"
					+ langue
					+ "/"
					+ code_page
					+ "/"
					+ code_theme
					+ "/"
					+ str_date
					+ "/"
					+ Uri.encode(mot_cle_url)
					+ "?page=" + page;
			Log.e("url", "url=" + url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Web Request: a newer load (a filter change or a swipe) replaces the one in flight.
		if (pageRequest != null) pageRequest.cancel();
		// The listeners read page and the filter fields when the answer arrives, not when the
		// request was made, so the cache key reflects the state at that moment.
		pageRequest = new JsonArrayRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// Traitement
				setReglementations(response);

				try {
					// Sauvegarde cache
					String langue = PreferenceManager
							.getDefaultSharedPreferences(
									getActivity().getApplicationContext())
							.getString(
									getActivity().getString(
											R.string.langue), "");

					// This key follows the path and query of the request URL built in
					// loadReglementations (the keyword only space-encoded) and must match the error
					// listener's, so a failed request later finds this entry. Slashes become
					// underscores to give a single flat name.
					String key = langue
							+ "/export_reglementations/"
							+ langue
							+ "/"
							+ code_page
							+ "/"
							+ code_theme
							+ "/"
							+ str_date
							+ "/"
							+ (mot_cle.length() > 0 ? mot_cle : "all")
							.replace(" ", "%20") + "?page=" + page;

					// The cache is written after the list is updated, so a cache failure only logs
					// and the shown data is kept.
					CacheHelper cache = new CacheHelper();
					cache.printInCache(key.replace("/", "_"),
							response.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// stop refreshing
				swipeRefreshLayout.setRefreshing(false);
				// Cleared only after the list has been updated, so the next scroll check sees the
				// new row count.
				charger = false;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();

				// stop refreshing
				swipeRefreshLayout.setRefreshing(false);
				// Clearing the flag here lets a later scroll try again after a failure.
				charger = false;

				try {
					// Chargement cache
					String langue = PreferenceManager
							.getDefaultSharedPreferences(
									getActivity().getApplicationContext())
							.getString(
									getActivity().getString(
											R.string.langue), "");
					String key = langue
							+ "/export_reglementations/"
							+ langue
							+ "/"
							+ code_page
							+ "/"
							+ code_theme
							+ "/"
							+ str_date
							+ "/"
							+ (mot_cle.length() > 0 ? mot_cle : "all")
							.replace(" ", "%20") + "?page=" + page;
					CacheHelper cache = new CacheHelper();
					String response = cache.getCache(key.replace("/", "_"));

					// A cache hit is processed exactly like a network response, including page 0
					// clearing the list.
					if (response != null) {
						// Load from cache

						JSONArray jsonResponse = new JSONArray(response);
						Log.e("responce", "from cache");

						// Traitement
						setReglementations(jsonResponse);
					} else {
						// With neither network nor cache, the page number is stepped back so the
						// next scroll asks for the same page again; page 0 stays at 0.
						if (page > 0) {
							page--;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		);

		// Volley delivers the listeners on the main thread, where they touch views and lists.
		AppController.getInstance().addToRequestQueue(pageRequest, "tag");
	}

	/**
	 * Merges one page of results into listResults: page 0 replaces the list, any other page
	 * appends to it.
	 */
	private void setReglementations(JSONArray response) {
		try {
			Log.e("response", "response=" + response);

			// reset si c'est a page 0
			if (page == 0) {
				// Clearing here, not in onRefresh, keeps the old rows on screen until new data
				// arrives.
				this.listResults.clear();
				lastpage = false;
			}

			// Any non-empty page hides the empty-state views, even if an earlier page 0 showed
			// them.
			if (response.length() > 0) {

				// masquer Vide
				myFragmentView.findViewById(R.id.txt_vide).setVisibility(
						View.GONE);
				myFragmentView.findViewById(R.id.btn_retry).setVisibility(
						View.GONE);

				for (int i = 0; i < response.length(); i++) {

					JSONObject item = response.getJSONObject(i);

					this.listResults.add(item);
				}


			} else {

				// An empty page marks the end of paging; the "no data" text and retry button
				// appear only when the whole query is empty.
				lastpage = true;

				if (page == 0) {
					// Afficher Vide
					myFragmentView.findViewById(R.id.txt_vide).setVisibility(
							View.VISIBLE);
					((TextView) myFragmentView.findViewById(R.id.txt_vide))
							.setText(getString(R.string.msgNoData));
					myFragmentView.findViewById(R.id.btn_retry).setVisibility(
							View.VISIBLE);
				}
			}

			// Called on both branches, so a cleared list redraws even when page 0 comes back
			// empty.
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// The check runs only when scrolling stops, so the bottom is tested once per fling instead
		// of on each onScroll frame.
		if (scrollState == SCROLL_STATE_IDLE) {
			// Only the final row counts as the
			// bottom: with 10 rows, a last visible position of 9 gives 11 > 10, but 8 gives 10,
			// which does not trigger.
			if ((absListView.getLastVisiblePosition() + 2) > absListView
					.getCount()) {

				// Load Scroll
				if (!charger && !lastpage) {
					// charger is set before the page increases, so the next idle event cannot
					// start a duplicate load.
					charger = true;
					page++;
					onRefresh();
				}
			}
		}
	}

	/*************************** Chargement des themes **********************************/

	private void loadTheme() {
		// Declared before the try so a failed build leaves an empty string rather than no value.
		String url = "";

		// Refresh
		swipeRefreshLayout.setRefreshing(true);

		try {
			String langue = PreferenceManager.getDefaultSharedPreferences(
					getActivity().getApplicationContext()).getString(
					getActivity().getString(R.string.langue), "");
			// The theme request asks for the taxonomy terms of the regulations type, filtered by
			// node_id = code_page and by language.
			url = getString(R.string.URL_WEB)
					+ getString(R.string.URL_MOBILE)
					+ "mobile-api/get_taxonomy_by_type_page?node_type=reglementations&node_id="
					+ code_page + "&langue=" + langue;
			Log.e("url", "url=" + url);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Web Request
		final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url,
				null, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// Traitement
				setTheme(response);

				try {
					// Sauvegarde cache
					String langue = PreferenceManager
							.getDefaultSharedPreferences(
									getActivity().getApplicationContext())
							.getString(
									getActivity().getString(
											R.string.langue), "");

					// This key is the path-and-query part of the theme URL; it must match the one
					// in the error listener.
					String key = "mobile-api/get_taxonomy_by_type_page?node_type=reglementations&node_id="
							+ code_page + "&langue=" + langue;

					CacheHelper cache = new CacheHelper();
					cache.printInCache(key.replace("/", "_"),
							response.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

				, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();

				try {
					// Chargement cache
					String langue = PreferenceManager
							.getDefaultSharedPreferences(
									getActivity().getApplicationContext())
							.getString(
									getActivity().getString(
											R.string.langue), "");
					String key = "mobile-api/get_taxonomy_by_type_page?node_type=reglementations&node_id="
							+ code_page + "&langue=" + langue;
					CacheHelper cache = new CacheHelper();
					String response = cache.getCache(key.replace("/", "_"));
					// A cache hit goes through setTheme, which then loads the list itself.
					if (response != null) {
						// Load from cache

						JSONArray jsonResponse = new JSONArray(response);
						Log.e("responce", "from cache");

						// Traitement
						setTheme(jsonResponse);
					} else {
						// With no cached themes the list is still loaded; the spinner stays empty
						// and code_theme keeps its value.
						onRefresh();
					}
				} catch (Exception e) {
					e.printStackTrace();

					// Any failure while reading the cache still leads to a list load.
					onRefresh();
				}
			}
		}

		);

		AppController.getInstance().addToRequestQueue(request, "tag");
	}

	/**
	 * Turns the theme response into spinner entries with "code" and "libelle", then starts the
	 * list load.
	 */
	private void setTheme(JSONArray response) {
		try {

			// Clearing first keeps repeated calls from stacking duplicate entries.
			this.listThemes.clear();
			// All theme
			JSONObject theme = new JSONObject();
			// The "all" entry's code matches the default value of code_theme, so selecting it
			// removes the theme filter.
			theme.put("code", "all");
			theme.put("libelle", getString(R.string.theme_all));
			this.listThemes.add(theme);

			if (response.length() > 0) {

				for (int i = 0; i < response.length(); i++) {

					JSONObject item = response.getJSONObject(i);

					theme = new JSONObject();
					// Each term's "tid" becomes the code sent in the list URL, and
					// "field_theme_reglementations" becomes its label.
					theme.put("code", item.getString("tid"));
					theme.put("libelle",
							item.getString("field_theme_reglementations"));
					this.listThemes.add(theme);
				}

			}

			adapterThemes.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Outside the try, so the list loads even when a theme entry cannot be parsed; page is not
		// reset here.
		onRefresh();

	}

}
