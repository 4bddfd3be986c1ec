package app.dynamic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * State 2, so an onDestroyView before the delegate arrives removes it together with anything queued
 * after it.
 */
final class ViewCreateAction implements PendingAction {
    final DynamicFragment owner;
    final FrameLayout container;
    final LayoutInflater inflater;
    final ViewGroup group;
    final Bundle bundle;

    ViewCreateAction(DynamicFragment owner, FrameLayout container, LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        super();
        this.owner = owner;
        this.container = container;
        this.inflater = inflater;
        this.group = group;
        this.bundle = bundle;
    }

    @Override
    public final int getState() {
        return 2;
    }

    @Override
    public final void apply(DynamicDelegate helper) {
        // Clears the fallback error view first so the frame holds only the delegate's view.
        this.container.removeAllViews();
        View view = DynamicFragment.helperOf(this.owner).onCreateView(this.inflater, this.group, this.bundle);
        this.container.addView(view);
    }
}
