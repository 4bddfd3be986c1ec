package app.dynamic;

import android.os.Bundle;

/**
 * Replays the delegate's onCreate with the original bundle. State 1, dropped by onDestroy.
 */
final class SaveStateAction implements PendingAction {
    final DynamicFragment owner;
    final Bundle bundle;

    SaveStateAction(DynamicFragment owner, Bundle bundle) {
        super();
        this.owner = owner;
        this.bundle = bundle;
    }

    @Override
    public final int getState() {
        return 1;
    }

    @Override
    public final void apply(DynamicDelegate helper) {
        DynamicFragment.helperOf(this.owner).onCreate(this.bundle);
    }
}
