/*
 * Shows calls for tenders in three swipeable pages. Each page is an AppelsOffresListFragment that
 * is told its position through the "index" argument. The three TextView tabs jump to their page on
 * click, an UnderlinePageIndicator follows the pager, and a page-change listener recolors the tabs
 * so the selected one is white and the others blue. The drawer and toolbar setup follows the same
 * pattern as the home screen.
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

import app.market.AppelsOffresListFragment;

import com.viewpagerindicator.UnderlinePageIndicator;

public class AppelsOffresActivity extends DrawerActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    ViewPager viewPager;
    UnderlinePageIndicator pageIndicator;
    TextView tabFirst;
    TextView tabSecond;
    TextView tabThird;
    /**
     * Tab positions 0 to 2 match the indices that AppelsOffresPagerAdapter.getItem receives; a
     * resulting page change triggers onPageSelected, which recolors the tabs.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tab_first:
                this.viewPager.setCurrentItem(0);
                break;
            case R.id.tab_second:
                this.viewPager.setCurrentItem(1);
                break;

            case R.id.tab_third:
                this.viewPager.setCurrentItem(2);
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appels_offres);
        super.setTitleText("Appels D'offres");

        findViewById(R.id.txt_title_toolbar).setVisibility(View.VISIBLE);
        findViewById(R.id.img_logo_toolbar).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txt_title_toolbar)).setText(getString(R.string.appels_offres));

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(this, drawerLayout);
        this.savedLanguage = super.getSavedLanguage();

        this.tabFirst = findViewById(R.id.tab_first);
        this.tabSecond = findViewById(R.id.tab_second);
        this.tabThird = findViewById(R.id.tab_third);

        this.tabFirst.setText(getString(R.string.tab_encours));
        this.tabSecond.setText(getString(R.string.tab_rep));
        this.tabThird.setText(getString(R.string.tab_attribs));


        this.tabFirst.setOnClickListener(this);
        this.tabSecond.setOnClickListener(this);
        this.tabThird.setOnClickListener(this);

        // The adapter uses the support FragmentManager, which owns the fragments that are created.
        AppelsOffresPagerAdapter adapter = new AppelsOffresPagerAdapter(getSupportFragmentManager());
        this.viewPager = findViewById(R.id.pager);
        this.viewPager.setAdapter(adapter);

        this.pageIndicator = this.findViewById(R.id.indicator);
        this.pageIndicator.setSelectedColor(getResources().getColor(R.color.colorBlue));
        this.pageIndicator.setFades(false);
        // This binding comes after setAdapter, because the indicator works from the pager's
        // adapter.
        this.pageIndicator.setViewPager(this.viewPager);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Highlight the tab of the selected page
                switch (position){
                    case 0:
                        tabFirst.setTextColor(getResources().getColor(R.color.colorWhite));
                        tabSecond.setTextColor(getResources().getColor(R.color.colorBlue));
                        tabThird.setTextColor(getResources().getColor(R.color.colorBlue));
                        break;
                    case 1:
                        tabFirst.setTextColor(getResources().getColor(R.color.colorBlue));
                        tabSecond.setTextColor(getResources().getColor(R.color.colorWhite));
                        tabThird.setTextColor(getResources().getColor(R.color.colorBlue));
                        break;
                    case 2:
                        tabFirst.setTextColor(getResources().getColor(R.color.colorBlue));
                        tabSecond.setTextColor(getResources().getColor(R.color.colorBlue));
                        tabThird.setTextColor(getResources().getColor(R.color.colorWhite));
                        break;
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
    }

    /**
     * Fixed at three pages. FragmentPagerAdapter calls getItem only when it has no fragment for a
     * position, so the "index" argument set here is the one each fragment keeps.
     */
    class AppelsOffresPagerAdapter extends FragmentPagerAdapter {
        public AppelsOffresPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            return 3;
        }
        @Override
        public Fragment getItem(int position) {
            // A new fragment per position, with its position as "index", so the fragment can tell
            // which of the three lists it shows.
            Fragment fragment = new AppelsOffresListFragment();
            Bundle b = new Bundle();
            b.putInt("index", position);
            fragment.setArguments(b);
            return fragment;
        }
    }
}
