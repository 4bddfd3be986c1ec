package app.documents;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m_2;
import androidx.fragment.app.r_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments and titles are read at the same position, so titles needs at least as many entries as
 * fragments.
 */
public class TabPagerAdapter extends r_2 {
    private List fragments;
    private List titles;

    public TabPagerAdapter( m_2 fm,  List fragments, List titles) {
        super(fm);
        this.fragments = new ArrayList<>();
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public int e() {
        return this.fragments.size();
    }

    @Override
    public CharSequence g(int position) {
        // Titles must be CharSequence values, or this cast throws.
        return (CharSequence)this.titles.get(position);
    }

    @Override
    public Fragment v(int position) {
        return (Fragment)this.fragments.get(position);
    }
}
