package com.qihoo.safe.clonemaster.analytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Local stand-in for the remote analytics configuration (no network here). It serves the values a
 * configuration that was never fetched has: no 64-bit download link, so callers use the store link,
 * no extra recommendation candidates, and empty package sets.
 */
public enum AnalyticsDataStore {
    INSTANCE;

    /** The 64-bit package's download link, or null for the store's. */
    public String getDownloadUrl() {
        return null;
    }

    public List<String> getGameCandidates() {
        return new ArrayList<>();
    }

    public List<String> getSocialCandidates() {
        return new ArrayList<>();
    }

    /** Packages whose crashes count as system crashes. */
    public Collection<String> getSystemPackages() {
        return new HashSet<>();
    }

    /** Packages whose versions go with every crash report. */
    public HashSet<String> getWhitelistPackages() {
        return new HashSet<>();
    }
}
