package com.twotoasters.jazzylistview;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Small replacement for the JazzyListView library's effect interface (the library isn't served
 * for androidx): initView puts an item in its start state, setupAnimation sets where it animates
 * to.
 */
public interface JazzyEffect {

    void initView(View item, int position, int scrollDirection);

    void setupAnimation(View item, int position, int scrollDirection, ViewPropertyAnimator animator);
}
