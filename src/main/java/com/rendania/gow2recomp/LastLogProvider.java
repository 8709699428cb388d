package com.rendania.gow2recomp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

/** Read-only provider for this app's most recent {@code gow2_N.log}.
 *
 *  Names are exact leaf names, and every resolved path is proven to remain
 *  under {@code dataDir/logs} before a descriptor is opened. */
public final class LastLogProvider extends ContentProvider {
    /**
     * Columns query reports when the caller passes a null projection.
     */
    private static final String[] DEFAULT_COLUMNS = {
            android.provider.OpenableColumns.DISPLAY_NAME,
            android.provider.OpenableColumns.SIZE,
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Return the highest-numbered valid live log, or null if none exists. */
    static File newest(File dataDir) throws IOException {
        // Canonical form, so the parent comparison below compares real paths.
        File logDir = new File(dataDir, "logs").getCanonicalFile();
        File[] files = logDir.listFiles();
        // listFiles returns null for a missing or unreadable directory, which counts as no log.
        if (files == null) return null;
        File newest = null;
        // Parsed numbers are never negative, so the first valid log always replaces this start
        // value.
        BigInteger newestNumber = BigInteger.valueOf(-1L);
        for (File file : files) {
            // The name check runs first so logNumber only ever sees matching names; isFile skips
            // directories.
            if (!isLog(file.getName()) || !file.isFile()) continue;
            File canonical = file.getCanonicalFile();
            // A symlink named like a log whose target lies elsewhere has a different canonical
            // parent and is skipped.
            if (!logDir.equals(canonical.getParentFile())) continue;
            // Compared numerically with no overflow limit: gow2_10.log beats gow2_9.log, though
            // string order would pick 9; gow2_07 ties with gow2_7, and the one listed first stays.
            BigInteger number = logNumber(file.getName());
            if (number.compareTo(newestNumber) > 0) {
                newestNumber = number;
                newest = file;
            }
        }
        return newest;
    }

    static Uri uriFor(Context context, File log) throws IOException {
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".logs")
                .appendPath(log.getName())
                .build();
        // The result is discarded; the call makes uriFor throw for a leaf that resolve would
        // reject.
        resolve(context, uri);
        return uri;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only exactly "r" passes; "rw", "w" and "rt" all fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only provider");
        try {
            return ParcelFileDescriptor.open(
                    resolve(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException | IllegalArgumentException e) {
            // Both failure types become the one exception openFile declares; initCause keeps the
            // original, since this constructor takes only a message.
            FileNotFoundException wrapped = new FileNotFoundException(e.getMessage());
            wrapped.initCause(e);
            throw wrapped;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Called only so invalid URIs throw instead of getting a type.
        checkedFile(uri);
        return "text/plain";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        File file = checkedFile(uri);
        // A caller's projection is used as given; unknown names yield null cells.
        String[] columns = projection == null ? DEFAULT_COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = columnValue(columns[i], file);
        }
        cursor.addRow(row);
        return cursor;
    }

    private static Object columnValue(String column, File file) {
        if (android.provider.OpenableColumns.DISPLAY_NAME.equals(column)) return file.getName();
        // Read at query time, so a log still being written reports its current length.
        if (android.provider.OpenableColumns.SIZE.equals(column)) return file.length();
        return null;
    }

    private File checkedFile(Uri uri) {
        try {
            return resolve(getContext(), uri);
        } catch (IOException e) {
            // getType and query cannot declare IOException, so it is rethrown unchecked.
            throw new IllegalArgumentException("Invalid log URI", e);
        }
    }

    private static File resolve(Context context, Uri uri) throws IOException {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !(context.getPackageName() + ".logs").equals(uri.getAuthority())) {
            throw new IllegalArgumentException("Invalid log URI");
        }
        List<String> segments = uri.getPathSegments();
        // Exactly one segment, so /a/gow2_1.log fails, and the pattern admits no "..", separator
        // or other name.
        if (segments.size() != 1 || !isLog(segments.get(0))) {
            throw new IllegalArgumentException("Invalid log path");
        }
        File logDir = new File(GamePaths.of(context).dataDir(), "logs").getCanonicalFile();
        // Canonicalizing follows symlinks, so the parent check tests where the file really is.
        File file = new File(logDir, segments.get(0)).getCanonicalFile();
        if (!logDir.equals(file.getParentFile()) || !file.isFile()) {
            throw new FileNotFoundException("Log is outside the log directory or missing");
        }
        return file;
    }

    private static boolean isLog(String name) {
        // matches needs the whole name to fit, so gow2_12.log.old fails.
        return name.matches("gow2_[0-9]+\\.log");
    }

    private static BigInteger logNumber(String name) {
        // Strips the prefix and suffix: gow2_42.log gives 42; callers must check isLog first.
        return new BigInteger(name.substring("gow2_".length(), name.length() - ".log".length()));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
