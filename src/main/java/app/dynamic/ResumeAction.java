package app.dynamic;

/**
 * Replays the delegate's onResume. State 5 is the highest, so every discard removes it.
 */
final class ResumeAction implements PendingAction {
    final DynamicFragment owner;

    ResumeAction(DynamicFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final int getState() {
        return 5;
    }

    @Override
    public final void apply(DynamicDelegate helper) {
        DynamicFragment.helperOf(this.owner).onResume();
    }
}
