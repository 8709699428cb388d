/*
 * Holds a multicast lock and a low-latency Wi-Fi lock while play lasts. The constructor looks up
 * the Wi-Fi service once; acquire() creates each lock on first use and takes it only when it is
 * not already held; release() drops whichever lock is held. Failures are logged rather than
 * thrown, so acquire() and release() can be called repeatedly and in either order.
 */
package com.rendania.gow2recomp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Keeps the wireless radio responsive for System Link play.
 *
 * <p>Two complementary locks, both dropped by {@link #release()}:
 * <ul>
 *   <li>{@link WifiManager.MulticastLock} — Android discards inbound multicast by default, so
 *       without this lock LAN beacons may be missed.</li>
 *   <li>{@link WifiManager.WifiLock} (low-latency) — keeps the Wi-Fi radio awake during play.</li>
 * </ul>
 */
final class NetworkPlayLocks {
    private static final String LOCK_TAG = "gow2-system-link";
    private static final String TAG = "Gow2Activity";

    /**
     * Null when no context was given or the lookup threw; both acquire helpers then return at
     * once.
     */
    private final WifiManager wifiManager;
    /**
     * Created on the first acquire() and kept after release(), so later acquisitions reuse the
     * same lock object.
     */
    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;

    NetworkPlayLocks(Context context) {
        this.wifiManager = lookupWifiManager(context);
    }

    void acquire() {
        acquireMulticastLock();
        acquireWifiLock();
    }

    void release() {
        releaseMulticastLock();
        releaseWifiLock();
    }

    private static WifiManager lookupWifiManager(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getApplicationContext().getSystemService(WifiManager.class);
        } catch (RuntimeException e) {
            Log.w(TAG, "no Wi-Fi service; System Link plays without locks", e);
            return null;
        }
    }

    private void acquireMulticastLock() {
        if (wifiManager == null) {
            return;
        }
        try {
            if (multicastLock == null) {
                multicastLock = wifiManager.createMulticastLock(LOCK_TAG);
                // Non-reference-counted so a single release drops it however often it was acquired.
                multicastLock.setReferenceCounted(false);
            }
            // The isHeld check makes a repeated acquire() a no-op instead of a second acquisition.
            if (!multicastLock.isHeld()) {
                multicastLock.acquire();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot hold the multicast lock; LAN beacons may be missed", e);
        }
    }

    private void acquireWifiLock() {
        if (wifiManager == null) {
            return;
        }
        try {
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, LOCK_TAG);
                // Not reference-counted, like the multicast lock, so one release() drops it.
                wifiLock.setReferenceCounted(false);
            }
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot hold the Wi-Fi lock; the radio may sleep during play", e);
        }
    }

    private void releaseMulticastLock() {
        try {
            // The null check covers release() before any acquire() and a missing Wi-Fi service,
            // where no lock was ever created.
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot release the multicast lock", e);
        }
    }

    private void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot release the Wi-Fi lock", e);
        }
    }
}
