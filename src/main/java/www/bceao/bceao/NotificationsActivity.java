/*
 * Lists the notifications kept by UnreadNotificationCounter, appending the next page as the user
 * scrolls to the bottom, and opens the matching section when one is tapped. onResume and the swipe
 * gesture reset pageIndex to 0 and reload; onScrollStateChanged advances pageIndex and calls
 * onRefresh, which runs loadNotifications for the current page. Each NotificationItem is copied
 * into a JSONObject in items, the list the adapter reads, and a tap writes the item back with its
 * vu field set to "1".
 */
package www.bceao.bceao;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.documents.NoticeListAdapter;

import com.google.android.material.snackbar.Snackbar;
import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;
import java.util.Vector;

import com.twotoasters.jazzylistview.effects.WaveEffect;

import org.json.JSONObject;

import data.NotificationItem;
import data.UnreadNotificationCounter;

public class NotificationsActivity extends DrawerActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private SwipeRefreshLayout swipeRefresh;

    JazzyListView jazzyList;
    NoticeListAdapter listAdapter;
    UnreadNotificationCounter notificationStore;
    Vector notifications;
    /**
     * Shared with NoticeListAdapter; it holds JSONObjects with the keys id, titre, description,
     * type, vu and date, in list order.
     */
    ArrayList items = new ArrayList();
    private int pageIndex = 0;
    /**
     * Set while the next page is loading and cleared at the end of loadNotifications, so repeated
     * idle events do not skip pages.
     */
    boolean loadingMore;

    /**
     * Becomes true when a page comes back empty and blocks further paging until a reload from page
     * 0 resets it.
     */
    boolean endReached = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);

        super.setTitleText("Notifications");
        findViewById(R.id.textViewBack).setVisibility(View.VISIBLE);
        findViewById(R.id.localisation).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textViewBack)).setText(getString(R.string.notifications));

        this.drawerLayout = this.findViewById(R.id.accueil_menu_coulissant);
        this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.drawer_open, R.string.drawer_open);
        this.drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(this, drawerLayout);

        this.savedLanguage = super.getSavedLanguage();

        swipeRefresh = findViewById(R.id.swipeRefresh);
        // The swipe goes back to the first page before refreshing; onRefresh itself keeps
        // pageIndex, since paging reuses it.
        swipeRefresh.setOnRefreshListener(() -> { pageIndex = 0; onRefresh(); });
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        notificationStore = new UnreadNotificationCounter(getApplicationContext());

        jazzyList = findViewById(R.id.jazzyList);
        listAdapter = new NoticeListAdapter(items, this);
        jazzyList.setAdapter(listAdapter);
        jazzyList.setOnScrollListener(this);
        jazzyList.setTransitionEffect(new WaveEffect());
        jazzyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes items directly, so items and the adapter must stay in
                    // the same order.
                    JSONObject jo = (JSONObject) items.get(position);
                    String rubrique = jo.getString("type");

                    Intent goTo = null;
                    if (rubrique.equals("publications")) {
                        goTo = new Intent(getApplicationContext(), PublicationActivity.class);
                    } else if (rubrique.equals("reglementation")) {
                        goTo = new Intent(getApplicationContext(), ReglementationsActivity.class);
                    } else if (rubrique.equals("communiques_presses")) {
                        goTo = new Intent(getApplicationContext(), CommuniqueDePresseActivity.class);
                    } else if (rubrique.equals("evenements")) {
                        goTo = new Intent(getApplicationContext(), EvenementsActivity.class);
                    } else if (rubrique.equals("appel_offres")) {
                        goTo = new Intent(getApplicationContext(), AppelsOffresActivity.class);
                    } else if (rubrique.equals("intervention_du_gouverneur")) {
                        goTo = new Intent(getApplicationContext(), InterventionDuGouverneurActivity.class);
                    }
                    if (goTo != null) {

                        startActivity(goTo);
                    }
                    // Rebuilds the item from the tapped JSON with "1" in the vu position and
                    // stores it through updateNotification; a missing key throws before this and
                    // is only logged.
                    NotificationItem notificationItem = new NotificationItem(jo.getInt("id"), jo.getString("titre"), jo.getString("description"), jo.getString("type"), "1", jo.getString("date"));
                    notificationStore.updateNotification(notificationItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("onResume", "onResume fils");
        // Reloading from page 0 on every resume also covers the first display, because onCreate
        // loads nothing itself.
        pageIndex = 0;
        onRefresh();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        view.getId();

    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadNotifications();
    }

    private void loadNotifications() {


        notifications = notificationStore.getNotificationsPage(pageIndex);
        // Page 0 replaces the list rather than appending to it, and clears endReached so paging
        // can resume.
        if (pageIndex == 0) {
            items.clear();
            endReached = false;
            listAdapter.notifyDataSetChanged();

        }
        if (notifications.size() > 0) {
            for (int i = 0; i < notifications.size(); i++) {
                try {
                    // An item that fails to convert is logged and skipped; the rest of the page is
                    // still added.
                    NotificationItem obj = (NotificationItem) notifications.get(i);
                    JSONObject jo = new JSONObject();
                    jo.put("id", obj.getId());
                    jo.put("titre", obj.getTitre());
                    jo.put("description", obj.getDescription());
                    jo.put("type", obj.getType());
                    jo.put("vu", obj.getVu());
                    jo.put("date", obj.getDate());

                    Log.e("jo", "jo=" + jo);
                    items.add(jo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            endReached = true;
            // The empty-list message shows only for the first page; an empty later page just ends
            // paging.
            if (pageIndex == 0) {
                Snackbar.make(findViewById(R.id.coordinatorLayoutAccueil), getString(R.string.aucune_notification), Snackbar.LENGTH_LONG).show();
            }
        }

        listAdapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
        // Cleared last so the next idle scroll can ask for another page.
        loadingMore = false;

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // True only when the last row is visible: with 10 rows, position 9 gives 11 > 10,
            // while position 8 gives 10 > 10, which is false.
            if (view.getLastVisiblePosition() + 2 > view.getCount()) {
                //load more content
                if (!loadingMore && !endReached) {

                    loadingMore = true;
                    pageIndex++;
                    onRefresh();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
