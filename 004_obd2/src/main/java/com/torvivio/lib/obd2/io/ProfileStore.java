package com.torvivio.lib.obd2.io;

import android.content.SharedPreferences;

/**
 * Writes the engine's preferences.
 */
public final class ProfileStore {

    /**
     * Commits the editor's changes at once; false when they could not be written.
     */
    public static boolean commit(SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
