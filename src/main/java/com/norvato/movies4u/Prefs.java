package com.norvato.movies4u;

import android.content.Context;

/** User preferences kept on the device. */
final class Prefs {

    private static final String PREFS = "goldflix_prefs";

    private Prefs() {}

    /** Whether the next episode starts by itself after the countdown; on by default. */
    static boolean autoplay(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("autoplay", true);
    }
}
