/*
 * STAND-IN for the phone's document picker and its storage provider. It serves the folders and
 * files of this machine by tree and document URIs whose document ids are absolute paths. It is a
 * plain ContentProvider because Robolectric's resolver calls the 5-argument query, which
 * DocumentsProvider makes final.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public final class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "device.documents";
    private static final String[] COLUMNS = {
        Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE
    };

    /** What the picker answers for a picked path: a tree URI for a folder, else a document URI. */
    public static Uri uriFor(File picked) {
        String id = picked.getAbsolutePath();
        return picked.isDirectory()
                ? DocumentsContract.buildTreeDocumentUri(AUTHORITY, id)
                : DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The children of a folder for a ".../children" URI, else the document itself. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File document = new File(DocumentsContract.getDocumentId(uri));
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        File[] rows = "children".equals(uri.getLastPathSegment())
                ? document.listFiles() : new File[] {document};
        for (File file : rows == null ? new File[0] : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = column(columns[i], file);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object column(String column, File file) {
        switch (column) {
            case Document.COLUMN_DOCUMENT_ID:
                return file.getAbsolutePath();
            case Document.COLUMN_DISPLAY_NAME:
                return file.getName();
            case Document.COLUMN_MIME_TYPE:
                return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
            case Document.COLUMN_SIZE:
                return file.length();
            default:
                return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(DocumentsContract.getDocumentId(uri));
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
