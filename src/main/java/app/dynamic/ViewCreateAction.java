/*
 * Keeps the arguments of DynamicFragment.onCreateView until a delegate exists. It then builds the
 * delegate's view and places it in the frame that onCreateView already returned, so the host keeps
 * that same frame.
 */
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
    final FrameLayout frame;
    final LayoutInflater inflater;
    final ViewGroup container;
    final Bundle bundle;

    ViewCreateAction(DynamicFragment owner, FrameLayout frame, LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super();
        this.owner = owner;
        this.frame = frame;
        this.inflater = inflater;
        this.container = container;
        this.bundle = bundle;
    }

    @Override
    public final int getState() {
        return 2;
    }

    @Override
    public final void apply(DynamicDelegate helper) {
        // Removes the error view that was added while no delegate existed. Without this step, the
        // delegate's view would sit next to it in the frame.
        this.frame.removeAllViews();
        View view = DynamicFragment.helperOf(this.owner).onCreateView(this.inflater, this.container, this.bundle);
        this.frame.addView(view);
    }
}
