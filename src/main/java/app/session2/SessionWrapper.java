/*
 * Holds one SessionInfo reference, fixed at construction.
 */
package app.session2;

import app.cache.SessionInfo;

public final class SessionWrapper {
    public final SessionInfo sessionInfo;

    public SessionWrapper(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }
}
