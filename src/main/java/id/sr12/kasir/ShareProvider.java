/*
 * Serves files from the "share" folder under the app cache to other apps through content URIs,
 * read-only. resolveShareFile maps the URI's last path segment to a file and rejects anything that
 * is not an existing file directly in that folder. openFile and query both go through it. getType
 * chooses a MIME type from the file extension, and delete, insert and update change nothing.
 */
package id.sr12.kasir;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public final class ShareProvider extends ContentProvider {
    /**
     * Compares canonical paths, so a decoded segment such as "sub/x.png" resolves under share/sub
     * and is rejected. A plain "receipt.png" maps to share/receipt.png and is returned only if it
     * exists. A URI with no path segment fails with an empty FileNotFoundException.
     */
    public final File resolveShareFile(Uri uri) {
        try {
            String name = uri.getLastPathSegment();
            if (name != null) {
                Context context = getContext();
                Intrinsics.checkNotNull(context);
                File shareDir = new File(context.getCacheDir(), "share");
                File file = new File(shareDir, name);
                File parent = file.getParentFile();
                String canonicalParent = parent != null ? parent.getCanonicalPath() : null;
                Context context2 = getContext();
                Intrinsics.checkNotNull(context2);
                File shareDir2 = new File(context2.getCacheDir(), "share");
                String shareCanonical = shareDir2.getCanonicalPath();
                // Only existing files directly inside the share cache folder are served
                if (Intrinsics.areEqual(canonicalParent, shareCanonical) && file.exists()) {
                    return file;
                }
                throw new FileNotFoundException(name);
            }
            throw new FileNotFoundException();
        } catch (Throwable e) {
            // Every failure, including the checked FileNotFoundException, is rethrown unchanged,
            // so it also escapes from query, which declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Always reports 0 rows; nothing is ever deleted.
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        String name = uri.getLastPathSegment();
        // When the name has no dot, the whole lowercased name is taken as the extension. For
        // example, "Struk.JPG" gives "jpg" and image/jpeg, while "README" gives "readme" and
        // application/octet-stream. A null name also ends in application/octet-stream.
        String ext = name != null ? StringsKt.substringAfterLast(name, '.', name).toLowerCase(Locale.ROOT) : null;
        if (Intrinsics.areEqual(ext, "jpg") ? true : Intrinsics.areEqual(ext, "jpeg")) {
            return "image/jpeg";
        }
        if (Intrinsics.areEqual(ext, "png")) {
            return "image/png";
        }
        if (Intrinsics.areEqual(ext, "apk")) {
            return "application/vnd.android.package-archive";
        }
        if (Intrinsics.areEqual(ext, "txt")) {
            return "text/plain";
        }
        if (Intrinsics.areEqual(ext, "json")) {
            return "application/json";
        }
        if (Intrinsics.areEqual(ext, "csv")) {
            return "text/csv";
        }
        return "application/octet-stream";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Inserts are not supported; the result is always null.
        return null;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(mode, "mode");
        // The requested mode is ignored: files open read-only.
        ParcelFileDescriptor open = ParcelFileDescriptor.open(resolveShareFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        Intrinsics.checkNotNullExpressionValue(open, "open(...)");
        return open;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        File file = resolveShareFile(uri);
        // With no projection, the default columns are display name and size.
        String[] cols = projection != null ? projection : new String[]{"_display_name", "_size"};
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Collection values = new ArrayList(cols.length);
        int length = cols.length;
        for (int i = 0; i < length; i++) {
            String c = cols[i];
            // Only _size and _display_name get values; any other column requested gets null. For
            // example, the projection {"_size","title"} yields one row of {file length, null}.
            Object value = Intrinsics.areEqual(c, "_size") ? Long.valueOf(file.length()) : Intrinsics.areEqual(c, "_display_name") ? file.getName() : null;
            values.add(value);
        }
        cursor.addRow(values.toArray(new Object[0]));
        return cursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Always reports 0 rows; nothing is ever updated.
        return 0;
    }

    // Rethrows any exception unchanged without declaring checked ones
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
