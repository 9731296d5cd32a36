/*
 * Snapshots two screen names from the activity registry at construction; later screen changes do
 * not update these final fields.
 */
package app.session;

import app.inspector.ActivityRegistryProvider;

public final class SessionInfo {
    public final String primaryLabel;
    public final String secondaryLabel;

    public SessionInfo() {
        this.primaryLabel = ActivityRegistryProvider.getRegistry().getScreenTracker().getScreenName();
        this.secondaryLabel = ActivityRegistryProvider.getRegistry().getCurrentScreenName();
    }
}
