/*
 * Hands an activity to an external call, downgrading any RuntimeException it throws to a logged
 * warning.
 */
package org.lorvolin.port135221;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {

    public static void show(Activity activity) {
        // Errors are not caught and still reach the caller.
        try {
            // Starts the update check for this activity
            s.g(activity);
        } catch (RuntimeException error) {
            Log.w("AV-PORT-135221", "Update check unavailable", error);
        }
    }
}
