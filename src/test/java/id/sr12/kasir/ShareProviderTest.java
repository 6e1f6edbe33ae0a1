/*
 * Checks under Robolectric that the app's share content provider serves a file written into the
 * cache's share folder, giving its type, name, size and a readable descriptor. It also checks that
 * the provider refuses a name that points outside that folder.
 */
package id.sr12.kasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {

    @Test
    public void servesFileInShareFolderAndRefusesOthers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The authorities in the URIs below are this package name followed by .share, so this
        // check fails early if the two ever stop matching.
        assertEquals("id.sr12.kasir", context.getPackageName());
        File dir = new File(context.getCacheDir(), "share");
        // The result is ignored: if the folder already exists, the write below still works.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "struk.PNG"))) {
            // Five bytes, so the provider's size column and the descriptor's stat size below must
            // both read 5.
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://id.sr12.kasir.share/struk.PNG");
        // The extension is upper case, so this also checks that the type lookup ignores case.
        assertEquals("image/png", resolver.getType(uri));
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("struk.PNG", c.getString(c.getColumnIndexOrThrow("_display_name")));
            assertEquals(5, c.getLong(c.getColumnIndexOrThrow("_size")));
        }
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r")) {
            assertEquals(5, fd.getStatSize());
        }
        // A real file sits one level above the share folder, so the refusal below can't come from
        // the file simply not being there.
        new File(context.getCacheDir(), "x").createNewFile();
        try {
            // %2F is an encoded slash, so the path segment decodes to ../x, which would reach the
            // cache file x if the provider didn't confine names to the share folder.
            resolver.openFileDescriptor(Uri.parse("content://id.sr12.kasir.share/..%2Fx"), "r");
            fail("a name outside the share folder was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
