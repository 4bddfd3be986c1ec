/*
 * Shows currency exchange rates in three swipeable pages, each an ExchangeRateFragment told its
 * page number through the "index" argument. Three tab labels and an underline indicator sit over
 * the ViewPager. A tab click moves the pager to its page. A page change, by click or by swipe,
 * recolours the labels so the current page's label uses white_inactif and the other two use white.
 * onCreate assigns the pager and the labels before any of these callbacks can use them.
 */
package www.bceao.bceao;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.market.ExchangeRateFragment;

import com.viewpagerindicator.UnderlinePageIndicator;

public class CoursDevisesActivity extends DrawerActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;


    //Widgets
    ViewPager viewPager;
    UnderlinePageIndicator indicator;
    TextView tabOne, tabTwo, tabThree;

    /**
     * The parent handles the view first. Then only the three tab ids are acted on, each mapped to
     * page 0, 1 or 2 in the order DevisesPagerAdapter builds them; any other id falls through the
     * switch untouched.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){

            case R.id.tab_mensuel:
                viewPager.setCurrentItem(0);
                break;

            case R.id.tab_trimestriel:
                viewPager.setCurrentItem(1);
                break;

            case R.id.tab_semestriel:
                viewPager.setCurrentItem(2);
                break;
        }
    }


    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cours_devises);

        //Parent class
        super.setTitleText("Cours De Devises");

        // drawer menu
        findViewById(R.id.recherche).setVisibility(View.VISIBLE);
        findViewById(R.id.icon).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.recherche)).setText(getString(R.string.tab_cours_devises));
        drawerLayout = findViewById(R.id.container);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.drawer_open, R.string.drawer_open);
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(this, drawerLayout);
        savedLanguage = super.getSavedLanguage();

        tabOne = findViewById(R.id.tab_mensuel);
        tabTwo = findViewById(R.id.tab_trimestriel);
        tabThree = findViewById(R.id.tab_semestriel);

        // The listeners are set through fresh lookups of the same ids as tabOne to tabThree, so
        // they reach the same views.
        findViewById(R.id.tab_mensuel).setOnClickListener(this);
        findViewById(R.id.tab_trimestriel).setOnClickListener(this);
        findViewById(R.id.tab_semestriel).setOnClickListener(this);

        //Object provide pages
        DevisesPagerAdapter pagerAdapter = new DevisesPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        indicator = findViewById(R.id.titles);
        // The underline is white and does not fade. setViewPager runs after the pager already has
        // its adapter.
        indicator.setSelectedColor(CoursDevisesActivity.this.getResources().getColor(R.color.white));
        indicator.setFades(false);
        indicator.setViewPager(viewPager);

        // Listener to detect on swipe;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each case dims the selected page's label with white_inactif and restores the
                // other two to white. For example, swiping to page 1 dims tabTwo. Positions
                // outside 0 to 2 cannot arrive while getCount returns 3.
                switch (position){

                    case 0:

                        tabOne.setTextColor(
                                CoursDevisesActivity.this.getResources().getColor(R.color.white_inactif));
                        tabTwo.setTextColor(
                                CoursDevisesActivity.this.getResources().getColor(R.color.white));
                        tabThree.setTextColor(
                                CoursDevisesActivity.this.getResources().getColor(R.color.white));

                        break;

                    case 1:

                        tabOne.setTextColor(
                                CoursDevisesActivity.this.getResources().getColor(R.color.white));
                        tabTwo.setTextColor(
                                CoursDevisesActivity.this.getResources().getColor(R.color.white_inactif));
                        tabThree.setTextColor(
                                CoursDevisesActivity.this.getResources().getColor(R.color.white));
                        break;

                    case 2:

                        tabOne.setTextColor(
                                CoursDevisesActivity.this.getResources().getColor(R.color.white));
                        tabTwo.setTextColor(
                                CoursDevisesActivity.this.getResources().getColor(R.color.white));
                        tabThree.setTextColor(
                                CoursDevisesActivity.this.getResources().getColor(R.color.white_inactif));

                        break;
                }
            }
        });

    }

    /**
     * FragmentPagerAdapter keeps the fragments it has created in the FragmentManager, and calls
     * getItem only for a position it has not created yet.
     */
    class DevisesPagerAdapter extends FragmentPagerAdapter {

        public DevisesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // This must stay equal to the number of tab labels and switch cases (0 to 2). A larger
            // count would add pages that no tab reaches or colours.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {

            // A new fragment is built on each call. The position, stored as "index" (0, 1 or 2),
            // is the only thing that tells the pages apart.
            Fragment myFragment = new ExchangeRateFragment();

            Bundle args = new Bundle();
            args.putInt("index" , position);
            myFragment.setArguments(args);

            return myFragment;
        }
    }
}
