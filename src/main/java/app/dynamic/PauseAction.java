/*
 * Queued by DynamicFragment.onStart before the delegate exists. Besides onStop, onDestroy and
 * onDestroyView also remove it, because their thresholds are lower than 4.
 */
package app.dynamic;

/**
 * Replays the delegate's onStart. State 4, dropped by onStop.
 */
final class PauseAction implements PendingAction {
    final DynamicFragment owner;

    PauseAction(DynamicFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final int getState() {
        return 4;
    }

    @Override
    public final void apply(DynamicDelegate helper) {
        DynamicFragment.helperOf(this.owner).onStart();
    }
}
