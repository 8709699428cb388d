package com.rendania.gow2recomp.update;

/** A published release: its tag and the page it is downloaded from. */
public final class UpdateInfo {
    private final String tag;
    private final String downloadUrl;

    public UpdateInfo(String tag, String downloadUrl) {
        this.tag = tag;
        this.downloadUrl = downloadUrl;
    }

    /** The release tag, for example "v0.4.8". */
    public String tag() {
        return tag;
    }

    /** The release page. */
    public String downloadUrl() {
        return downloadUrl;
    }
}
