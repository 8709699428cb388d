/*
 * STAND-IN for SDL's Java layer (org.libsdl.app.SDLActivity), the engine host that no registry
 * serves. It holds only what Gow2Activity uses and loads no library: it logs the order that
 * getLibraries() gives, shows mLayout holding mSurface, and when mSurface is attached to the window
 * it logs that the native main would start now with getArguments().
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** True when a native library failed to load; this stand-in loads none, so never. */
    protected boolean mBrokenLibraries;
    protected ViewGroup mLayout;
    protected View mSurface;

    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "libraries to load, in order: " + String.join(", ", getLibraries()));
        mSurface = new View(this) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                Log.i(TAG, "surface attached: the native main would start now with "
                        + String.join(" ", getArguments()));
            }
        };
        mSurface.setFocusableInTouchMode(true);
        mLayout = new FrameLayout(this);
        mLayout.addView(mSurface, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(mLayout);
    }
}
