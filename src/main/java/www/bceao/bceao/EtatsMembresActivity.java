/*
 * Places member states on a Google map from a JSON list fetched from the backend, with a spinner
 * to pick one member or all of them. The map arrives asynchronously, and onMapReady stores it
 * before starting loadMembers, so populateMap runs with a map in hand. A successful response is
 * drawn and also cached in a file per language; a failed request falls back to that cache, or else
 * offers a retry. populateMap rebuilds the markers and spinner entries in step and tags each
 * marker with its member index in zIndex. Spinner position p > 0 then means member p - 1. Changing
 * the selection, by spinner, marker tap, back key or close button, either shows that member's
 * panel or zooms out to all markers.
 */
package www.bceao.bceao;

import app.documents.ThemeAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import cache.FileCache;

import org.json.JSONArray;
import org.json.JSONObject;

import www.bceao.object.AppController;

public class EtatsMembresActivity extends DrawerActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    /**
     * Null until onMapReady. The map calls below are reached only once populateMap has filled
     * markers or spinnerItems, and populateMap runs after that callback.
     */
    private GoogleMap map;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    //Properties
    JSONArray membersJson;
    /**
     * Holds MarkerOptions in the order they were added. Each one's zIndex is its index in
     * membersJson, which can differ from its place here: if member 0 has no valid position, member
     * 1's marker is entry 0 with zIndex 1.
     */
    ArrayList markers = new ArrayList();
    /**
     * Each entry is a JSONObject with "libelle" and "code". Entry 0 is the all-members choice with
     * an empty code, and entry i + 1 is member i.
     */
    ArrayList spinnerItems = new ArrayList();

    //Widgets
    Spinner filterSpinner;
    ThemeAdapter spinnerAdapter;


    @Override
    public void onMapReady(final GoogleMap googleMap) {

        map = googleMap;
        map.setOnMarkerClickListener(this);
        loadMembers();
    }

    //Get members from backend
    private void loadMembers() {

        // Shown here, then hidden in both the success and the failure listener.
        findViewById(R.id.loader).setVisibility(View.VISIBLE);

        final String language = super.getSavedLanguage();
        // The URL is two string resources plus the path and the language. The same path with "/"
        // replaced by "_" is the cache key, so a language of fr gives export_etat_membres_fr.
        final String url = getString(R.string.server) +
                getString(R.string.first_url_part) +
                "export_etat_membres/"  + language;

        Log.e("url", "url=" + url);

        final JsonArrayRequest jsonArrayRequest =
          new JsonArrayRequest(
                 Request.Method.GET,
                 url,
                 null,

                  //Success
                 new Response.Listener<JSONArray>() {
                        // The raw response text is cached so the failure path can rebuild the same
                        // map from the file.
                        @Override
                        public void onResponse(JSONArray response) {

                        //Populate map
                        populateMap(response);

                        //save in cache
                        new FileCache().write(("export_etat_membres/" + language).replace("/", "_"), response.toString());

                        //Remove loader
                        findViewById(R.id.loader).setVisibility(View.GONE);
                      }
                },

                //Failure
                new Response.ErrorListener() {
                                   @Override
                                   public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                        findViewById(R.id.loader).setVisibility(View.GONE);

                        // Cached text is parsed as a JSONArray. A parse error lands in the catch
                        // below, which only prints it and leaves the map as it was.
                        try {
                            //get content from cache
                            String data = new FileCache().read(("export_etat_membres/" + language).replace("/", "_"));

                            if (data != null) {

                                JSONArray response = new JSONArray(data);
                                Log.e("responce", "from cache");
                                //set ui
                                populateMap(response);

                            } else {

                                // With nothing cached, an indefinite snackbar stays up until its
                                // retry action. The retry calls loadMembers again, which re-shows
                                // the loader and re-queues the request, so repeated failures
                                // repeat this cycle.
                                Snackbar.make(EtatsMembresActivity.this.findViewById(R.id.cont)
                                        , EtatsMembresActivity.this.getString(R.string.fail)
                                        , Snackbar.LENGTH_INDEFINITE)
                                        .setAction(EtatsMembresActivity.this.getString(R.string.retry)
                                                , new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {

                                                        //Retry loading members
                                                        loadMembers();
                                                    }
                                                }).show();
                            }
                        } catch (Exception e) {


                            e.printStackTrace();
                        }
                    }
                });

        // The request is queued through the app-wide AppController under the tag "tag".
        AppController.getInstance().addToRequestQueue(jsonArrayRequest , "tag");
    }


    //Zoom on marker at index
    private void focusMarker(int index) {

        // A missing field is caught here. In that case the panel and camera stay as they were; a
        // member without a marker (no valid position) gets its panel but leaves the camera as it was.
        try {

           //Get marker
           MarkerOptions marker = null;
           // Markers are searched by zIndex rather than by list place, because markers skips
           // members without a valid position. The last match wins, and no match leaves marker
           // null.
           for (int i = 0; i < markers.size(); i++)
               if (((MarkerOptions) markers.get(i)).getZIndex() == index)
                   marker = (MarkerOptions) markers.get(i);

           //Get member properties
           final JSONObject currMember = membersJson.getJSONObject(index);
           // getString throws when a key is absent, which ends the method before the panel
           // changes.
           String title = currMember.getString("title");
           String mobile = currMember.getString("field_text2");
           String address = currMember.getString("field_text1");

           //Show member properties
           ((TextView) EtatsMembresActivity.this.findViewById(R.id.title))
                .setText(title);

           ((TextView) EtatsMembresActivity.this.findViewById(R.id.description))
                .setText("\n" + address + mobile);

           //Show marker description ui
           findViewById(R.id.map_desc).setVisibility(View.VISIBLE);

           // Bounds around a single point, with 250 px of padding, centre the camera on that
           // marker.
           LatLngBounds.Builder builder = new LatLngBounds.Builder();
           builder.include(marker.getPosition());
           CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                   builder.build(),
                   250);

           map.moveCamera(cu);

         } catch (Exception e) {
            e.printStackTrace();
         }

    }

    //Zoom on all markers
    private void zoomToAllMarkers() {

        //Hide marker description
        findViewById(R.id.map_desc).setVisibility(View.GONE);

        //Zoom on all markers
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        //Only if there is markers
        if (markers.size() > 0) {

            // Padding of 100 px surrounds the box that holds every marker. markers is empty before
            // the first populateMap, so the camera does not move then.
            for (int i = 0; i < markers.size(); i++)
                builder.include(((MarkerOptions) markers.get(i)).getPosition());

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    100);

            map.moveCamera(cu);
        }
    }

    private void populateMap(JSONArray response) {

        // Replacing membersJson and clearing the map, markers and spinnerItems together keeps
        // their indices in step for the new response. It also means a repeated load, such as a
        // retry, does not stack markers.
        membersJson = response;

        map.clear();
        markers.clear();
        spinnerItems.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        //Add spinner item
        try {

            // This is added first, so spinner position 0 always means all members and member i
            // sits at i + 1.
            JSONObject item = new JSONObject();
            item.put("libelle", EtatsMembresActivity.this.getString(R.string.all));
            item.put("code", "");
            spinnerItems.add(item);

        } catch (Exception e){
            e.printStackTrace();
        }

        if (membersJson.length() > 0) {

            for (int i = 0; i < membersJson.length(); i++) {

                try {

                    //Get member
                    final JSONObject currMember = membersJson.getJSONObject(i);

                    // The spinner entry is added before the position is parsed. A member whose
                    // position fails therefore still appears in the spinner and keeps the i + 1
                    // alignment; it just has no marker.
                    JSONObject item = new JSONObject();
                    item.put("libelle", currMember.getString("title"));
                    item.put("code", currMember.getString("nid"));
                    spinnerItems.add(item);

                    //Get marker position
                    String[] latlng = currMember.getString("field_positions").trim().split(",");

                    //Get position from string
                    double lat = Double.parseDouble(latlng[0].replace(" ", ""));
                    double lng = Double.parseDouble(latlng[1].replace(" ", ""));

                    LatLng markerPosition = new LatLng(lat, lng);

                    //CUSTOM MARKER ICON PROPERTIES
                    BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.markerr);

                    //Add marker
                    MarkerOptions marker = new MarkerOptions()
                            .icon(markerIcon)
                            .position(markerPosition)
                            .title(currMember.getString("title"))
                            .zIndex(i);
                    // The zIndex set to i carries the member index, which onMarkerClick and
                    // focusMarker read back.
                    map.addMarker(marker);
                    markers.add(marker);

                    //Update bound for each marker
                    builder.include(marker.getPosition());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else
            Snackbar.make(findViewById(R.id.cont), EtatsMembresActivity.this.getString(R.string.no_results)
                    , Snackbar.LENGTH_LONG).show();

        // The adapter is told to refresh only after spinnerItems has been refilled in place.
        spinnerAdapter.notifyDataSetChanged();

        // Zoom on markers; build() throws when no member had a valid position, as in zoomToAllMarkers.
        if (markers.size() > 0) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    100);
            map.moveCamera(cu);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // zIndex was set from an int member index, so the cast is exact. Adding 1 skips the
        // all-members entry, and the spinner listener then runs focusMarker. Returning false keeps
        // the map's default marker handling, such as the title info window.
        int markerIndex = (int)marker.getZIndex();
        filterSpinner.setSelection(markerIndex + 1);
        return false;
    }


    @Override
    public void onBackPressed() {

        // A visible panel means one member is selected. Choosing entry 0 hides it through
        // zoomToAllMarkers instead of leaving the screen.
        if(findViewById(R.id.map_desc).getVisibility() == View.VISIBLE)
            filterSpinner.setSelection(0);
        else {

            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){

            // Takes the same route as the back key: selecting entry 0 hides the panel and zooms
            // out.
            case R.id.close_box:

                //Close filter box
                filterSpinner.setSelection(0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etats_membres);

        //Parent class
        super.setTitleText("Etats Membres");

        // drawer menu
        findViewById(R.id.recherche).setVisibility(View.VISIBLE);
        findViewById(R.id.icon).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.recherche)).setText(getString(R.string.drawer_states));
        drawerLayout = findViewById(R.id.container);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.drawer_open, R.string.drawer_open);
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(this, drawerLayout);
        savedLanguage = super.getSavedLanguage();

        //Initiate properties
        //filters
        filterSpinner = EtatsMembresActivity.this.findViewById(R.id.filterSpinner);
        // The adapter is built over spinnerItems, which populateMap refills before it notifies the
        // adapter.
        spinnerAdapter = new ThemeAdapter(this.getApplicationContext(), spinnerItems);
        filterSpinner.setAdapter(spinnerAdapter);

        filterSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        // A position p > 0 maps to member p - 1; position 0 is the all-members
                        // entry.
                        if (position > 0)
                            focusMarker(position - 1);

                        else zoomToAllMarkers();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

        // Starts empty, so membersJson is not null before the first response arrives.
        membersJson = new JSONArray();

        //Close filter box
        findViewById(R.id.close_box).setOnClickListener(this);

        //Initialize map fragment
        ((SupportMapFragment) (EtatsMembresActivity.this.getSupportFragmentManager().findFragmentById(R.id.google_map)))
                .getMapAsync(EtatsMembresActivity.this);

    }
}
