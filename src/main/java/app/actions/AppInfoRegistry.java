package app.actions;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.B_2;
import androidx.fragment.app.D_2;
import androidx.fragment.app.G_2;
import androidx.fragment.app.n_2;

import app.binding.BindingProvider;
import app.collections.EmptyLists;
import app.inject.Provider;
import app.internal.Checks;
import app.provide.ValueProvider;
import app.scheduler.EventScheduler;
import app.scheduler.WorkScheduler;
import app.store.EventStore;
import app.sync.SyncGuard;
import app.text.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The constructor picks the role. The Application constructor fills the app-info fields. The
 * no-arg form serves either as a fragment store (ArrayList plus HashMap) or as a provider holding
 * four ValueProviders. Each method casts the fields to its own role's types.
 */
public final class AppInfoRegistry implements Provider
{
    // The same four fields serve the fragment store, the app info and the scheduler provider.
    public Object addedFragments;
    public Object activeFragments;
    public Object versionName;
    public Object deviceName;

    public AppInfoRegistry(final Application application) {
        String versionName = "1.0.0";
        this.addedFragments = application;
        // mkdirs' result is ignored, so a directory that already exists is fine.
        final File file = new File(application.getFilesDir(), "kasir");
        file.mkdirs();
        this.activeFragments = file;
        try {
            // The version stays "1.0.0" if the lookup throws or yields null.
            final String installedVersion = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
            if (installedVersion != null) {
                versionName = installedVersion;
            }
        }
        catch (Exception ex) {
            // keep the default version
        }
        this.versionName = versionName;
        // Trimming drops the stray space when the manufacturer or model is empty.
        this.deviceName = StringUtils.trim(Build.MANUFACTURER + " " + Build.MODEL).toString();
    }

    /**
     * Collects distinct site-local IPv4 addresses (10/8, 172.16/12, 192.168/16) of interfaces that
     * are up. Any failure returns an empty list instead of throwing.
     */
    public static List getLocalIpAddresses() {
        try {
            final ArrayList list = new ArrayList();
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = networkInterfaces.nextElement();
                try {
                    // An interface whose status query throws is skipped, not fatal.
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                        continue;
                    }
                }
                catch (Exception ex) {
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
        catch (Exception ex2) {
            return EmptyLists.EMPTY;
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded. Otherwise returns the raster
     * header followed by one bit per dot, row by row.
     */
    public static byte[] toEscPosRaster(final File file, final int maxWidth) throws IOException {
        if (!file.exists()) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0) {
            return null;
        }
        int sampleSize = 1;
        // The power-of-two subsample keeps the decoded width at or above maxWidth. Example: width
        // 2000 with max 384 gives 4, decoding about 500 wide, which is later scaled to 384.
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
        // Height keeps the aspect ratio and is never 0. Example: 500x300 scaled to width 384 gives
        // 230.
        final int height = Math.max(1, decodeFile.getHeight() * width / decodeFile.getWidth());
        // Rounded up to whole bytes of 8 dots, e.g. 380 becomes 384. The image is centred and the
        // padding stays white.
        final int rowWidth = (width + 7) / 8 * 8;
        final Bitmap bitmap = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
        Checks.checkExpressionNotNull(bitmap, "createBitmap(...)");
        final Canvas canvas = new Canvas(bitmap);
        // -1 is opaque white, so padding and transparent areas print blank.
        canvas.drawColor(-1);
        canvas.drawBitmap(Bitmap.createScaledBitmap(decodeFile, width, height, true), (rowWidth - width) / 2, 0.0f, (Paint)null);
        decodeFile.recycle();
        final int pixelCount = rowWidth * height;
        final int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, rowWidth, 0, 0, rowWidth, height);
        bitmap.recycle();
        final float[] luminance = new float[pixelCount];
        for (int i = 0; i < pixelCount; ++i) {
            final int pixel = pixels[i];
            // Rec. 601 luma weights; the results run from 0 to 255.
            luminance[i] = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel);
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Width in bytes and height go little-endian in the header, e.g. 384 dots gives 48 bytes,
        // written 48, 0.
        final int bytesPerRow = rowWidth / 8;
        // ESC/POS "GS v 0" raster image header: width in bytes, height in dots
        byteArrayOutputStream.write(new byte[] { 29, 118, 48, 0, (byte)(bytesPerRow & 0xFF), (byte)((bytesPerRow >> 8) & 0xFF), (byte)(height & 0xFF), (byte)((height >> 8) & 0xFF) });
        final byte[] rowBytes = new byte[bytesPerRow];
        // Floyd-Steinberg dithering to one bit per dot
        for (int y = 0; y < height; ++y) {
            // The row buffer is reused, so it is cleared before each row.
            Arrays.fill(rowBytes, (byte)0);
            int x = 0;
            while (x < rowWidth) {
                final int index = y * rowWidth + x;
                final float gray = luminance[index];
                // Dots below 128 print black. The rounding error is pushed onto unvisited
                // neighbours: 7/16 right, 3/16 below-left, 5/16 below, 1/16 below-right. The
                // bounds checks keep every index inside the image.
                final boolean black = gray < 128.0f;
                final float error = gray - (black ? 0.0f : 255.0f);
                if (black) {
                    final int byteIndex = x / 8;
                    // The leftmost dot is the high bit: x=0 sets 0x80, x=7 sets 0x01.
                    rowBytes[byteIndex] = (byte)(rowBytes[byteIndex] | (byte)(128 >> x % 8));
                }
                final int nextX = x + 1;
                if (nextX < rowWidth) {
                    final int right = index + 1;
                    luminance[right] += error * 7.0f / 16.0f;
                }
                if (y + 1 < height) {
                    if (x > 0) {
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

    public final void addFragment(final n_2 fragment) {
        // Adding the same fragment twice throws.
        if (((ArrayList)this.addedFragments).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        synchronized ((ArrayList)this.addedFragments) {
            ((ArrayList)this.addedFragments).add(fragment);
        }
        fragment.k = true;
    }

    public final n_2 findActiveFragment(final String s) {
        final G_2 fragmentState = (G_2)((HashMap)this.activeFragments).get(s);
        if (fragmentState != null) {
            return fragmentState.c;
        }
        return null;
    }

    public final n_2 findFragmentRecursive(final String s) {
        // Searches depth-first through nested stores and returns the first match, or null if there
        // is none. HashMap order decides which match is found when an id repeats.
        for (final G_2 fragmentState : (Collection<G_2>)((HashMap)this.activeFragments).values()) {
            if (fragmentState != null) {
                final n_2 fragment = fragmentState.c;
                final n_2 found = s.equals(fragment.e) ? fragment : fragment.t.c.findFragmentRecursive(s);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public final ArrayList getActiveFragments() {
        final ArrayList<G_2> list = new ArrayList<G_2>();
        for (final G_2 fragmentState : (Collection<G_2>)((HashMap)this.activeFragments).values()) {
            if (fragmentState != null) {
                list.add(fragmentState);
            }
        }
        return list;
    }

    /**
     * Null states remain as null entries here, unlike getActiveFragments, which skips them.
     */
    public final ArrayList getFragmentStates() {
        final ArrayList<n_2> list = new ArrayList<n_2>();
        for (final G_2 fragmentState : (Collection<G_2>)((HashMap)this.activeFragments).values()) {
            if (fragmentState != null) {
                list.add(fragmentState.c);
            }
            else {
                list.add(null);
            }
        }
        return list;
    }

    public final List getAddedFragments() {
        // An empty store returns the shared immutable empty list. Otherwise it returns a copy
        // taken under the lock.
        if (((ArrayList)this.addedFragments).isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        synchronized ((ArrayList)this.addedFragments) {
            return new ArrayList<Object>((Collection<?>)this.addedFragments);
        }
    }

    @Override
    public final Object get() {
        // Field order must match buildBackend: executor, event store, work scheduler, guard.
        final Executor executor = (Executor)((ValueProvider)this.addedFragments).get();
        final EventStore eventStore = (EventStore)((ValueProvider)this.activeFragments).get();
        final WorkScheduler workScheduler = (WorkScheduler)((BindingProvider)this.versionName).get();
        final SyncGuard guard = (SyncGuard)((ValueProvider)this.deviceName).get();
        return new EventScheduler(executor, eventStore, workScheduler, guard);
    }

    public final void addActiveFragment(final G_2 fragmentState) {
        final n_2 fragment = fragmentState.c;
        final String e = fragment.e;
        final HashMap activeFragments = (HashMap)this.activeFragments;
        // An id already mapped to a state is left unchanged; a null placeholder is replaced.
        if (activeFragments.get(e) != null) {
            return;
        }
        activeFragments.put(fragment.e, fragmentState);
        if (B_2.G(2)) {
            Log.v("FragmentManager", "Added fragment to active set " + fragment);
        }
    }

    public final void removeActiveFragment(final G_2 fragmentState) {
        final n_2 fragment = fragmentState.c;
        if (fragment.A) {
            ((D_2)this.deviceName).d(fragment);
        }
        // Storing null instead of removing keeps the key, so getFragmentStates still yields a null
        // for it. The log line is written only if a state was actually there.
        if ((G_2)((HashMap)this.activeFragments).put(fragment.e, null) != null && B_2.G(2)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment);
        }
    }

    public AppInfoRegistry() {
    }
}
