package com.rendania.gow2recomp;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** Detects the device's IPv4 address and prefix on the local network for
 *  System Link, preferring Wi-Fi, then hotspot, then Ethernet interfaces. */
final class LocalNetworkAddress {
    private static final String TAG = "Gow2Activity";

    private static final String WIFI_NAME_PREFIX = "wlan";

    private static final String WIFI_CLIENT_NAME = "wlan0";

    private static final String SAMSUNG_HOTSPOT_PREFIX = "swlan";

    private static final String AOSP_HOTSPOT_PREFIX = "ap";

    private static final String ETHERNET_PREFIX = "eth";

    /** Lowest rank wins. Interface names not listed get NO_RANK. */
    private static final int RANK_WLAN0 = 0;

    private static final int RANK_WLAN = 1;

    private static final int RANK_HOTSPOT = 2;

    private static final int RANK_ETH = 3;

    private static final int NO_RANK = -1;

    /** Accepted IPv4 prefix lengths. */
    private static final int MIN_PREFIX_LENGTH = 1;

    private static final int MAX_PREFIX_LENGTH = 32;

    private LocalNetworkAddress() {
    }

    /** One address candidate and the interface facts used to rank it. */
    static final class Candidate {
        final String interfaceName;

        final String address;

        final int prefixLength;

        final boolean up;

        final boolean loopback;

        Candidate(String interfaceName, String address, int prefixLength, boolean up, boolean loopback) {
            this.interfaceName = interfaceName;
            this.address = address;
            this.prefixLength = prefixLength;
            this.up = up;
            this.loopback = loopback;
        }
    }

    /** Returns "address/prefix" of the selectable candidate with the lowest
     *  rank, or null when there is none. */
    static String choose(List<Candidate> candidates) {
        // A null list is treated like an empty one.
        if (candidates == null) return null;
        String best = null;
        // MAX_VALUE is higher than every real rank, so the first selectable candidate always
        // replaces it.
        int bestRank = Integer.MAX_VALUE;
        for (Candidate candidate : candidates) {
            if (!isSelectable(candidate)) {
                continue;
            }
            // Strictly-less keeps enumeration order within a rank: the first
            // qualifying address of the first interface of each rank wins.
            int rank = rankByInterfaceName(candidate.interfaceName);
            // wlan0 at rank 0 beats any other wlan name, which beats hotspot, then Ethernet.
            if (rank < bestRank) {
                bestRank = rank;
                best = candidate.address + "/" + candidate.prefixLength;
            }
        }
        return best;
    }

    /** Returns "a.b.c.d/prefix" of the preferred up and non-loopback IPv4
     *  address, or null when no suitable local network exists. */
    static String detect() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                Log.w(TAG, "no network interfaces found; System Link uses the runtime's default");
                return null;
            }
            return choose(collectCandidates(interfaces));
        } catch (SocketException | RuntimeException e) {
            Log.w(TAG, "cannot list network interfaces; System Link uses the runtime's default", e);
            return null;
        }
    }

    /** Accepts only up, non-loopback candidates with an address, a valid
     *  prefix length and a ranked interface name. */
    private static boolean isSelectable(Candidate candidate) {
        // A null candidate and a null address each disqualify rather than
        // throwing.
        return candidate != null
                && candidate.up
                && !candidate.loopback
                && candidate.address != null
                && candidate.prefixLength >= MIN_PREFIX_LENGTH
                && candidate.prefixLength <= MAX_PREFIX_LENGTH
                && rankByInterfaceName(candidate.interfaceName) != NO_RANK;
    }

    private static int rankByInterfaceName(String name) {
        if (name == null) return NO_RANK;
        // wlan0 is matched exactly before the wlan prefix check, which would otherwise catch it
        // first.
        if (name.equals(WIFI_CLIENT_NAME)) return RANK_WLAN0;
        // swlan names do not start with "wlan", so they fall through to the hotspot check below.
        if (name.startsWith(WIFI_NAME_PREFIX)) return RANK_WLAN;
        // Any name starting with "ap" ranks as a hotspot.
        if (name.startsWith(SAMSUNG_HOTSPOT_PREFIX) || name.startsWith(AOSP_HOTSPOT_PREFIX)) {
            return RANK_HOTSPOT;
        }
        if (name.startsWith(ETHERNET_PREFIX)) return RANK_ETH;
        return NO_RANK;
    }

    private static List<Candidate> collectCandidates(Enumeration<NetworkInterface> interfaces)
            throws SocketException {
        List<Candidate> candidates = new ArrayList<>();
        while (interfaces.hasMoreElements()) {
            collectInterfaceCandidates(interfaces.nextElement(), candidates);
        }
        return candidates;
    }

    private static void collectInterfaceCandidates(NetworkInterface networkInterface,
            List<Candidate> candidates) throws SocketException {
        // Interface state is read once and copied onto each of its addresses.
        boolean up = networkInterface.isUp();
        boolean loopback = networkInterface.isLoopback();
        String name = networkInterface.getName();
        for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
            InetAddress address = interfaceAddress.getAddress();
            // IPv6 addresses are dropped, so an interface with none of IPv4 adds no candidates.
            if (!(address instanceof Inet4Address)) {
                continue;
            }
            // The prefix is copied as reported; isSelectable rejects values outside 1 to 32.
            int prefixLength = interfaceAddress.getNetworkPrefixLength();
            candidates.add(new Candidate(name, address.getHostAddress(),
                    prefixLength, up, loopback));
        }
    }
}
