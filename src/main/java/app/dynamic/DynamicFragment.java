/*
 * Forwards lifecycle calls to a DynamicDelegate that may not exist yet. Until a delegate is handed
 * to InitCallback, calls to activity-created, create, create-view, start and resume are queued as
 * PendingAction objects with states 0, 1, 2, 4 and 5. Meanwhile, destroy, destroy-view, stop and
 * pause remove queued actions at or above their own state instead of being forwarded. Bundles
 * passed in during this time are merged into savedState, so onSaveInstanceState can hand them
 * back. Once the delegate is set, the queue is replayed in order and cleared, and later calls go
 * straight to the delegate.
 */
package app.dynamic;

import K0.y_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

public abstract class DynamicFragment {
    /**
     * Created once per fragment; it receives the delegate and replays the queue.
     */
    private final DelegateReadyListener callback;
    /**
     * Holds the bundles merged from calls made before the delegate existed. InitCallback clears it
     * after the replay.
     */
    private Bundle savedState;
    private DynamicDelegate helper;
    /**
     * Created by the first queued action, so it stays null until something is queued.
     */
    private LinkedList pendingActions;

    /**
     * Builds a vertical layout inside the frame holding a title from y_2.c for the status that f
     * returns. A button is added only when a(...) returns an intent for that status.
     */
    public static void createErrorView(FrameLayout frame) {
        H0.i_2 googleApiAvailbility = H0.i_2.l();
        Context context = frame.getContext();
        int errorStatus = googleApiAvailbility.f(context);
        String errorTitle = y_2.c(context, errorStatus);
        String buttonText = y_2.b(context, errorStatus);
        LinearLayout view = new LinearLayout(frame.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        frame.addView(view);
        TextView errorTitleView = new TextView(frame.getContext());
        errorTitleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        errorTitleView.setText(errorTitle);
        view.addView(errorTitleView);
        Intent intent = googleApiAvailbility.a(context, errorStatus, null);

        // With no intent, the layout shows only the title text. Otherwise the button gets the id
        // android.R.id.button1 and starts the intent through ErrorClickListener.
        if(intent != null) {
            Button errorButton = new Button(context);
            errorButton.setId(android.R.id.button1);
            errorButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            errorButton.setText(buttonText);
            view.addView(errorButton);
            errorButton.setOnClickListener(new ErrorClickListener(context, intent));
        }
    }

    public DynamicFragment() {
        super();
        this.callback = new InitCallback(this);
    }

    public DynamicDelegate getHelper() { return this.helper; }

    private void discardPendingFrom(int state) {
        // Pops actions from the tail while their state is at least the given one, so a later
        // opposing call cancels the queued one. Example: with states 0, 1, 2, 4, 5 queued, onStop
        // (4) leaves 0, 1 and 2.
        while(!this.pendingActions.isEmpty() && ((PendingAction) this.pendingActions.getLast()).getState() >= state) {
            this.pendingActions.removeLast();
        }
    }

    /**
     * If a delegate is present, the action runs at once and the bundle is ignored. Otherwise the
     * action is queued, and the bundle is cloned on first use or merged into the existing copy,
     * where later keys overwrite earlier ones.
     */
    private void enqueue(Bundle bundle, PendingAction action) {
        if(this.helper != null)
            action.apply(this.helper);
        else {

            if(this.pendingActions == null)
                this.pendingActions = new LinkedList();

            this.pendingActions.add(action);

            if(bundle != null) {

                if(this.savedState == null)
                    this.savedState = (Bundle) bundle.clone();
                else
                    this.savedState.putAll(bundle);
            }

            // Requested again on every queued call, each time with the same callback object.
            this.onDelegateReady(this.callback);
        }
    }

    protected void onCreateErrorView(FrameLayout frame) { createErrorView(frame); }
    protected abstract void onDelegateReady(DelegateReadyListener listener);

    public void onActivityCreated(Activity activity, Bundle saveInstanceState, Bundle arguments) {
        this.enqueue(arguments, new ActivityCreateAction(this, activity, saveInstanceState, arguments));
    }

    public void onCreate(Bundle savedInstanceState) {
        this.enqueue(savedInstanceState, new SaveStateAction(this, savedInstanceState));
    }

    /**
     * The frame is returned even without a delegate. The queued ViewCreateAction later fills it
     * with the delegate's view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        this.enqueue(bundle, new ViewCreateAction(this, frame, inflater, container, bundle));

        // Shows the error view until the delegate arrives; ViewCreateAction then removes it with
        // removeAllViews.
        if(this.helper == null)
            this.onCreateErrorView(frame);

        return frame;
    }

    /**
     * Without a delegate, this cancels the queued create and everything after it, leaving only
     * activity-created, whose state is 0.
     */
    public void onDestroy() {

        if(this.helper != null)
            this.helper.onDestroy();
        else
            this.discardPendingFrom(1);
    }

    /**
     * Without a delegate, this cancels the queued view creation together with any queued start and
     * resume.
     */
    public void onDestroyView() {

        if(this.helper != null)
            this.helper.onDestroyView();
        else
            this.discardPendingFrom(2);
    }

    /**
     * Not queued, so a low-memory call made before the delegate exists is dropped.
     */
    public void onLowMemory() {

        if(this.helper != null)
            this.helper.onLowMemory();
    }

    /**
     * Without a delegate, this cancels only a queued resume, which has state 5.
     */
    public void onPause() {

        if(this.helper != null)
            this.helper.onPause();
        else
            this.discardPendingFrom(5);
    }

    public void onResume() {
        // Queues the delegate's onResume with state 5.
        this.enqueue(null, new ResumeAction(this));
    }

    /**
     * Without a delegate, the bundles merged so far are copied into outState so they are not lost.
     */
    public void onSaveInstanceState(Bundle outState) {
        if(this.helper != null)
            this.helper.onSaveInstanceState(outState);
        else if(this.savedState != null)
            outState.putAll(this.savedState);
    }

    public void onStart() {
        // Queues the delegate's onStart with state 4.
        this.enqueue(null, new PauseAction(this));
    }

    /**
     * Without a delegate, this cancels a queued start and resume, which have states 4 and 5.
     */
    public void onStop() {
        if(this.helper != null)
            this.helper.onStop();
        else
            this.discardPendingFrom(4);
    }

    /**
     * Package-level accessors that let the action classes and InitCallback read and set the
     * private fields. clearSavedState nulls the merged state once the replay is done.
     */
    static DynamicDelegate helperOf(DynamicFragment fragment) {
        return fragment.helper;
    }

    static LinkedList pendingActionsOf(DynamicFragment fragment) {
        return fragment.pendingActions;
    }

    static void setHelper(DynamicFragment fragment, DynamicDelegate helper) {
        fragment.helper = helper;
    }

    static void clearSavedState(DynamicFragment fragment, Bundle savedState) {
        fragment.savedState = null;
    }
}
