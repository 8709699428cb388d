package com.rendania.gow2recomp.setup;

import java.util.Objects;

/**
 * A single file inside a picked content tree, addressed by its
 * **path relative to the picked root** (forward-slash separated) plus the
 * document id needed to open it.
 *
 * <p>Value equality makes entries comparable without any framework objects.
 */
public final class TreeEntry {
    /**
     * Entry path relative to the picked root, using forward slashes.
     */
    private final String relativePath;
    private final String documentId;
    private final long sizeBytes;

    public TreeEntry(String relativePath, String documentId, long sizeBytes) {
        this.relativePath = relativePath;
        this.documentId = documentId;
        this.sizeBytes = sizeBytes;
    }

    public String relativePath() {
        return relativePath;
    }

    public String documentId() {
        return documentId;
    }

    public long sizeBytes() {
        return sizeBytes;
    }

    /**
     * Every field takes part in equality, so the same path with another size or document id counts
     * as a different entry.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TreeEntry)) {
            return false;
        }
        TreeEntry that = (TreeEntry) other;
        return sizeBytes == that.sizeBytes
                && Objects.equals(relativePath, that.relativePath)
                && Objects.equals(documentId, that.documentId);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping hashing consistent with equality.
        return Objects.hash(relativePath, documentId, sizeBytes);
    }

    @Override
    public String toString() {
        return "TreeEntry{relativePath=" + relativePath + ", documentId=" + documentId
                + ", sizeBytes=" + sizeBytes + "}";
    }
}
