package com.game.core;

import android.content.Context;

/**
 * Holds the app's Android Context (the launcher Activity), set at start; the record store writes
 * its files through it and the MIDlet ends the Activity through it.
 */
public final class NativeGame {
    /**
     * Null until set at start; one Context is shared by the whole app.
     */
    public static Context context;
}
