/*
 * Receives the delegate for one DynamicFragment and stores it on the owner. It then replays every
 * queued action against it in insertion order, empties the queue and drops the merged saved state.
 * After that, the owner's later lifecycle calls go to the delegate directly.
 */
package app.dynamic;

import java.util.Iterator;

final class InitCallback implements DelegateReadyListener {
    final DynamicFragment owner;

    InitCallback(DynamicFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onDelegateReady(DynamicDelegate helper) {
        // Set before the replay because each action reads the helper through the owner; without
        // it, the actions would find it null.
        DynamicFragment.setHelper(this.owner, helper);
        Iterator pendingActionsIterator = DynamicFragment.pendingActionsOf(this.owner).iterator();

        while(pendingActionsIterator.hasNext()) {
            PendingAction pendingAction = (PendingAction) pendingActionsIterator.next();
            pendingAction.apply(DynamicFragment.helperOf(this.owner));
        }

        DynamicFragment.pendingActionsOf(this.owner).clear();
        DynamicFragment.clearSavedState(this.owner, null);
    }
}
