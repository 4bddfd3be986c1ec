/*
 * Holds the activity, saved state and arguments from DynamicFragment.onActivityCreated until the
 * delegate exists, then replays onActivityCreated with them. Its state is 0, the lowest of all
 * actions, so no discard in DynamicFragment ever removes it.
 */
package app.dynamic;

import android.app.Activity;
import android.os.Bundle;

final class ActivityCreateAction implements PendingAction {
    final DynamicFragment owner;
    final Activity activity;
    final Bundle savedState;
    final Bundle arguments;

    ActivityCreateAction(DynamicFragment owner, Activity activity, Bundle savedState, Bundle arguments) {
        super();
        this.owner = owner;
        this.activity = activity;
        this.savedState = savedState;
        this.arguments = arguments;
    }

    @Override
    public final int getState() {
        return 0;
    }

    @Override
    public final void apply(DynamicDelegate helper) {
        // Calls the owner's current helper instead of the parameter. When enqueue or InitCallback
        // runs this action, the two are the same object.
        DynamicFragment.helperOf(this.owner).onActivityCreated(this.activity, this.savedState, this.arguments);
    }
}
