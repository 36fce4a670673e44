/*
 * Holds at most one static listener that may take over showing a fragment; handleBigContent
 * returns false when none is registered or the listener declines.
 */
package com.sytavex.srogen;

public class BigContentHandler {
    static boolean handleBigContent(EKFragment fragment) {
        return _listener != null && _listener.handleFragment(fragment);
    }

    public static void UnregisterHandler(Listener handler) {
        if (_listener == handler)
            _listener = null;
    }

    public static void RegisterHandler(Listener handler) {
        _listener = handler;
    }

    private static Listener _listener;

    interface Listener {
        boolean handleFragment(EKFragment fragment);
    }
}
