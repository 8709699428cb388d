/*
 * Lists every file under a document tree by a breadth-first walk. listFiles seeds a queue with the
 * tree's root document, drainPending pops one directory at a time, listOneDirectory queries its
 * children, and handleRow either queues a subdirectory with an extended path prefix or records a
 * file entry. The queue and output list are passed down through every call as shared state. Any
 * unsafe name aborts the whole listing with GameSetupException, and results are sorted by relative
 * path and returned read-only.
 */
package com.rendania.gow2recomp.setup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Walks a document tree (the folder chosen by the user) and lists every file under it, using the
 * tree-scoped document URIs. Relative paths are joined with '/' and every name is checked with
 * {@link SafeName} so a hostile listing cannot escape the target when copying.
 */
public final class DocumentTreeReader {

    private DocumentTreeReader() {}

    /** One pending directory: its document id and the relative path prefix (e.g. "Data/"). */
    private static final class PendingDir {
        final String documentId;
        final String prefix;

        PendingDir(String documentId, String prefix) {
            this.documentId = documentId;
            this.prefix = prefix;
        }
    }

    /** Lists all files under the tree, sorted by relative path for a deterministic copy order. */
    public static List<TreeEntry> listFiles(ContentResolver resolver, Uri treeUri)
            throws IOException, GameSetupException {
        List<TreeEntry> entries = new ArrayList<>();
        ArrayDeque<PendingDir> pending = new ArrayDeque<>();
        // The root gets an empty prefix, so its direct children have paths with no slash, such as
        // "default.xex".
        pending.add(new PendingDir(DocumentsContract.getTreeDocumentId(treeUri), ""));
        drainPending(resolver, treeUri, pending, entries);
        // Sorting after the walk makes the order independent of queue and provider row order;
        // String comparison is case-sensitive, so "B.txt" sorts before "a.txt".
        entries.sort(Comparator.comparing(TreeEntry::relativePath));
        return Collections.unmodifiableList(entries);
    }

    private static void drainPending(
            ContentResolver resolver, Uri treeUri, ArrayDeque<PendingDir> pending, List<TreeEntry> out)
            throws IOException, GameSetupException {
        while (!pending.isEmpty()) {
            // removeFirst here and addLast in handleRow make the walk breadth-first; the loop
            // stops once no queued directory remains.
            listOneDirectory(resolver, treeUri, pending, out, pending.removeFirst());
        }
    }

    private static void listOneDirectory(
            ContentResolver resolver,
            Uri treeUri,
            ArrayDeque<PendingDir> pending,
            List<TreeEntry> out,
            PendingDir current)
            throws IOException, GameSetupException {
        Uri childrenUri =
                DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, current.documentId);
        String[] projection = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        };
        try (Cursor cursor = resolver.query(childrenUri, projection, null, null, null)) {
            // query can return null, and that is treated as a failure rather than an empty
            // directory.
            if (cursor == null) throw new IOException("cannot list " + childrenUri);
            readRows(cursor, pending, out, current.prefix);
        }
    }

    private static void readRows(
            Cursor cursor, ArrayDeque<PendingDir> pending, List<TreeEntry> out, String prefix)
            throws GameSetupException {
        int idIdx = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
        int nameIdx = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        int mimeIdx = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE);
        // Size is optional: getColumnIndex gives -1 when the column is absent, whereas the three
        // required columns throw.
        int sizeIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
        while (cursor.moveToNext()) {
            handleRow(cursor, pending, out, prefix, idIdx, nameIdx, mimeIdx, sizeIdx);
        }
    }

    private static void handleRow(
            Cursor cursor,
            ArrayDeque<PendingDir> pending,
            List<TreeEntry> out,
            String prefix,
            int idIdx,
            int nameIdx,
            int mimeIdx,
            int sizeIdx)
            throws GameSetupException {
        String documentId = cursor.getString(idIdx);
        String name = cursor.getString(nameIdx);
        String mimeType = cursor.getString(mimeIdx);
        // The check comes before the directory test, so an unsafe directory name fails too, not
        // just file names.
        if (!SafeName.isSafe(name)) {
            throw new GameSetupException(
                    "The chosen folder contains a file name that cannot be copied safely: " + name);
        }
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
            // A directory "Data" under prefix "" queues prefix "Data/", so its file "a.bin" later
            // becomes "Data/a.bin".
            pending.addLast(new PendingDir(documentId, prefix + name + "/"));
            return;
        }
        out.add(new TreeEntry(prefix + name, documentId, readSize(cursor, sizeIdx)));
    }

    private static long readSize(Cursor cursor, int sizeIdx) {
        // An unknown size, from a missing column or a null cell, reads as 0.
        return sizeIdx >= 0 && !cursor.isNull(sizeIdx) ? cursor.getLong(sizeIdx) : 0L;
    }
}
