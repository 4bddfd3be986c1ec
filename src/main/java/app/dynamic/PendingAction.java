/*
 * A queued lifecycle call: getState sets which discards remove it, and apply replays it.
 */
package app.dynamic;

interface PendingAction {
    int getState();

    void apply(DynamicDelegate helper);
}
