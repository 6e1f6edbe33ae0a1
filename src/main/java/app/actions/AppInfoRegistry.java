/*
 * Collects per-install facts when constructed from an Application, and offers two static helpers
 * that need no instance. The constructor creates the files/kasir folder, reads the installed
 * version name with 1.0.0 as the fallback, joins the device maker and model, and lets a stored
 * preference replace the server address. getLocalIpAddresses lists the device's private IPv4
 * addresses. toEscPosRaster turns an image file into a one-bit ESC/POS raster command for a
 * receipt printer whose line is maxWidth dots wide.
 */
package app.actions;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * The app's info: the Application, its files/kasir data folder, the installed version name, the
 * device name and the maker's server address.
 */
public final class AppInfoRegistry
{
    // Application, data folder (files/kasir), version name, device name.
    public Object addedFragments;
    public Object dataDir;
    public Object versionName;
    public Object deviceName;
    // The maker's server (licence, public key, catalog).
    public String serverUrl = "https://license-server.example";

    public AppInfoRegistry(final Application application) {
        String versionName = "1.0.0";
        this.addedFragments = application;
        final File file = new File(application.getFilesDir(), "kasir");
        // mkdirs returns false when the folder already exists; the result is not checked, so the
        // path is stored either way.
        file.mkdirs();
        this.dataDir = file;
        try {
            // A missing package throws and a null versionName is skipped, so in both cases the
            // version stays 1.0.0.
            final String installedVersion = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
            if (installedVersion != null) {
                versionName = installedVersion;
            }
        }
        catch (Exception ex) {
            // keep the default version
        }
        this.versionName = versionName;
        // Trimming drops the joining space when one part is empty, e.g. MANUFACTURER "" and MODEL
        // "X1" give "X1".
        this.deviceName = StringsKt.trim((CharSequence)(Build.MANUFACTURER + " " + Build.MODEL)).toString();
        // The setting "server_url" (prefs "kasir") names another maker's server; without it the
        // address above stays.
        this.serverUrl = application.getSharedPreferences("kasir", 0).getString("server_url", this.serverUrl);
    }

    /**
     * Returns site-local IPv4 addresses (10/8, 172.16/12, 192.168/16) of interfaces that are up
     * and not loopback, without duplicates and in discovery order; any failure outside the
     * per-interface check yields an empty list instead of a partial one.
     */
    public static List getLocalIpAddresses() {
        try {
            final ArrayList list = new ArrayList();
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, which ends
            // the loop with an empty list.
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = networkInterfaces.nextElement();
                try {
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                        continue;
                    }
                }
                catch (Exception ex) {
                    // An interface whose state cannot be read is skipped instead of aborting the
                    // whole scan.
                    continue;
                }
                final Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress instanceof Inet4Address && !((Inet4Address)inetAddress).isLoopbackAddress() && ((Inet4Address)inetAddress).isSiteLocalAddress()) {
                        final String hostAddress = ((Inet4Address)inetAddress).getHostAddress();
                        // The same address seen on two interfaces is listed once.
                        if (hostAddress == null || list.contains(hostAddress)) {
                            continue;
                        }
                        list.add(hostAddress);
                    }
                }
            }
            return list;
        }
        catch (Exception ex) {
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded; otherwise returns an 8-byte GS v
     * 0 header followed by height rows of rowWidth/8 bytes, where the high bit of each byte is the
     * leftmost dot and a set bit prints black.
     */
    public static byte[] toEscPosRaster(final File file, final int maxWidth) throws IOException {
        if (!file.exists()) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads the dimensions without allocating pixels, so a large photo
        // costs no memory here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles the sample size only while the decoded width stays at least maxWidth, so quality
        // is kept for the final scaling: width 2000 with maxWidth 384 gives 2 (1000), then 4
        // (500), and stops because 250 would be too narrow.
        while (options.outWidth / (sampleSize * 2) >= maxWidth) {
            sampleSize *= 2;
        }
        final String path = file.getPath();
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        final Bitmap decodeFile = BitmapFactory.decodeFile(path, decodeOptions);
        if (decodeFile == null) {
            return null;
        }
        final int width = Math.min(maxWidth, decodeFile.getWidth());
        // Keeps the aspect ratio with integer division and never less than one row: 500x300 scaled
        // to width 384 gives height 300*384/500 = 230.
        final int height = Math.max(1, decodeFile.getHeight() * width / decodeFile.getWidth());
        // Rounds the row up to whole bytes of eight dots, e.g. width 380 becomes 384.
        final int rowWidth = (width + 7) / 8 * 8;
        final Bitmap bitmap = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
        final Canvas canvas = new Canvas(bitmap);
        // Opaque white, so padding and transparent areas print blank.
        canvas.drawColor(Color.WHITE);
        // Centres the image in the padded row; with width 380 and rowWidth 384 it starts at x = 2.
        canvas.drawBitmap(Bitmap.createScaledBitmap(decodeFile, width, height, true), (rowWidth - width) / 2, 0.0f, (Paint)null);
        decodeFile.recycle();
        final int pixelCount = rowWidth * height;
        final int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, rowWidth, 0, 0, rowWidth, height);
        bitmap.recycle();
        final float[] luminance = new float[pixelCount];
        for (int i = 0; i < pixelCount; ++i) {
            final int pixel = pixels[i];
            // Uses the Rec.601 luma weights; alpha is ignored because transparency was already
            // composited onto white.
            luminance[i] = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel);
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final int bytesPerRow = rowWidth / 8;
        // ESC/POS "GS v 0" raster image header: width in bytes, height in dots
        byteArrayOutputStream.write(new byte[] { 29, 118, 48, 0, (byte)(bytesPerRow & 0xFF), (byte)((bytesPerRow >> 8) & 0xFF), (byte)(height & 0xFF), (byte)((height >> 8) & 0xFF) });
        final byte[] rowBytes = new byte[bytesPerRow];
        // Floyd-Steinberg dithering to one bit per dot
        for (int y = 0; y < height; ++y) {
            // The buffer is cleared for each row because bits are only ever ORed in.
            Arrays.fill(rowBytes, (byte)0);
            int x = 0;
            while (x < rowWidth) {
                final int index = y * rowWidth + x;
                final float gray = luminance[index];
                final boolean black = gray < 128.0f;
                // The error is the gap between the true gray and the printed level (0 or 255);
                // spreading it to unvisited neighbours keeps the average tone, so gray 100 prints
                // black and pushes +100 onward.
                final float error = gray - (black ? 0.0f : 255.0f);
                if (black) {
                    final int byteIndex = x / 8;
                    // Byte x/8 holds the dot, with the mask shifted from the high bit: x = 10 sets
                    // byte 1 with mask 0x20.
                    rowBytes[byteIndex] = (byte)(rowBytes[byteIndex] | (byte)(128 >> x % 8));
                }
                final int nextX = x + 1;
                if (nextX < rowWidth) {
                    final int right = index + 1;
                    // The error goes 7/16 right, 3/16 below-left, 5/16 below and 1/16 below-right,
                    // only to pixels not yet visited; shares that would fall outside the image are
                    // dropped by the edge checks.
                    luminance[right] += error * 7.0f / 16.0f;
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        // In the row-major array, index + rowWidth - 1 is the pixel one row down
                        // and one column left.
                        final int belowLeft = index + (rowWidth - 1);
                        luminance[belowLeft] += error * 3.0f / 16.0f;
                    }
                    final int below = index + rowWidth;
                    luminance[below] += error * 5.0f / 16.0f;
                    if (nextX < rowWidth) {
                        final int belowRight = below + 1;
                        luminance[belowRight] += error * 1.0f / 16.0f;
                    }
                }
                x = nextX;
            }
            byteArrayOutputStream.write(rowBytes);
        }
        return byteArrayOutputStream.toByteArray();
    }
}
