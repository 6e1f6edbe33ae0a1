/*
 * Writes bytes into a "share" folder under the app cache and returns a content URI naming that
 * file. Each call first deletes files in the folder last modified over an hour ago.
 */
package app.core;

import android.content.Context;
import android.net.Uri;

import kotlin.io.FilesKt;

import java.io.File;
import java.util.regex.Pattern;

public abstract class ShareFileHelper {

    public static Uri saveShareFile(Context context, String fileName, byte[] data) {
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        File[] oldFiles = dir.listFiles();
        if (oldFiles != null) {
            for (File old : oldFiles) {
                // 3600_000 ms is one hour, so a file modified 61 minutes ago is removed.
                if (System.currentTimeMillis() - old.lastModified() > 3600_000L) {
                    old.delete();
                }
            }
        }
        // Letters, digits, dot, underscore and hyphen are kept and any other character becomes
        // "_". For example, "a b/c.pdf" is saved as "a_b_c.pdf", which also keeps the file inside
        // dir; the URI uses the same name.
        fileName = Pattern.compile("[^A-Za-z0-9._-]").matcher(fileName).replaceAll("_");
        File file = new File(dir, fileName);
        FilesKt.writeBytes(file, data);
        return Uri.parse("content://id.sr12.kasir.share/" + fileName);
    }
}
