package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Small replacement for the JazzyListView library (not served for androidx): a ListView that runs
 * its transition effect on each item scrolling into view (items shown at first layout are not
 * animated). It is its own scroll listener; setOnScrollListener keeps the caller's listener and
 * passes every scroll event on to it.
 */
public class JazzyListView extends ListView implements AbsListView.OnScrollListener {

    private JazzyEffect effect;
    private OnScrollListener scrollListener;
    private int firstShown = -1, lastShown = -1;

    public JazzyListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public JazzyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    public void setTransitionEffect(JazzyEffect effect) {
        this.effect = effect;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null)
            scrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (effect != null && firstShown >= 0) {
            for (int position = firstVisibleItem; position < firstVisibleItem + visibleItemCount; position++) {
                if (position >= firstShown && position <= lastShown)
                    continue;
                View item = getChildAt(position - firstVisibleItem);
                int direction = position > lastShown ? 1 : -1;
                effect.initView(item, position, direction);
                ViewPropertyAnimator animator = item.animate().setDuration(600);
                effect.setupAnimation(item, position, direction, animator);
                animator.start();
            }
        }
        firstShown = firstVisibleItem;
        lastShown = firstVisibleItem + visibleItemCount - 1;
        if (scrollListener != null)
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
