/*
 * Receives the lifecycle calls that DynamicFragment forwards once a delegate exists, or that it
 * replays from its queue when the delegate arrives late. onActivityCreated takes the activity and
 * the arguments as well as the saved state. The view returned by onCreateView is placed inside the
 * fragment's own frame.
 */
package app.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract interface DynamicDelegate {

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void onDestroy();

    public abstract void onDestroyView();

    public abstract void onLowMemory();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onActivityCreated(Activity activity, Bundle savedInstanceState, Bundle arguments);
}
