/*
 * STAND-IN for the vendor SDK class io.avm.r7.s, which no registry serves. g(Activity) only logs
 * that an update check started for that activity's package.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {
    }

    public static void g(Activity activity) {
        Log.i("VendorSdk", "update check started for " + activity.getPackageName());
    }
}
