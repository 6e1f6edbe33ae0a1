/*
 * Runs update and printer actions for the JavaScript bridge as no-argument functions chosen by
 * kind. Kind 0 and the default branch obtain an update package, check the install permission and
 * install it, recording any failure in AppUpdater.status and errorMessage before rethrowing. Kinds
 * 1 and 2 are the callbacks those branches hand to downloadUpdate, each pushing
 * host.updateStatus() into the page. Kind 3 lists bonded Bluetooth devices as JSON.
 */
package app.actions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

// Aksi update aplikasi dan daftar printer Bluetooth:
//   kind 0 — unduh update lalu pasang
//   kind 1, 2 — kirim status update ke halaman web
//   kind 3 — daftar perangkat Bluetooth yang sudah dipasangkan
//   lainnya — pasang berkas update yang ada (unduh dulu jika belum ada)
public final class AppUpdateTask implements Function0<Object> {
    public final JsBridge host;
    /**
     * Selects the branch of invoke; any value other than 0 to 3 takes the default install path.
     */
    public final int kind;
    public AppUpdateTask(JsBridge host, int kind) { this.host = host; this.kind = kind; }

    @Override
    public Object invoke() {
        try {
            switch (kind) {
                case 0: {
                    String err = null;
                    try {
                        // A new kind 1 task is passed as downloadUpdate's callback; this branch
                        // always downloads, even when a saved update file exists.
                        java.io.File apk = app.core.AppUpdater.downloadUpdate(host.activity, new AppUpdateTask(host, 1));
                        // Without the install permission the status is reset to idle rather than
                        // error, and the page receives code NEED_PERMISSION; this return bypasses
                        // the catch below.
                        if (!host.activity.getPackageManager().canRequestPackageInstalls()) {
                            app.core.AppUpdater.status = "idle";
                            return JsBridge.errorJson("Izinkan Kasir12 memasang update").put("code", "NEED_PERMISSION");
                        }
                        app.core.AppUpdater.installPackage(host.activity, apk);
                        return JsBridge.okJson(host);
                    } catch (Exception e) {
                        String message = e.getMessage();
                        err = message != null ? message : "Update gagal";
                        app.core.AppUpdater.status = "error";
                        app.core.AppUpdater.errorMessage = err;
                        // Status and message are set before rethrowing, so the shared AppUpdater
                        // state shows the failure however the caller handles the exception.
                        throw e;
                    }
                }
                case 1: {
                    // JSONObject.quote turns the status into an escaped JavaScript string literal,
                    // and the leading window check makes the script do nothing if the page has not
                    // defined KasirUpdateProgress.
                    host.activity.evaluateScript("window.KasirUpdateProgress && KasirUpdateProgress(" + org.json.JSONObject.quote(host.updateStatus()) + ")");
                    return Unit.INSTANCE;
                }
                case 2: {
                    host.activity.evaluateScript("window.KasirUpdateProgress && KasirUpdateProgress(" + org.json.JSONObject.quote(host.updateStatus()) + ")");
                    return Unit.INSTANCE;
                }
                case 3: {
                    org.json.JSONArray out = new org.json.JSONArray();
                    BluetoothManager manager = (BluetoothManager) host.activity.getSystemService("bluetooth");
                    BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
                    // Missing or disabled Bluetooth is reported by throwing, which the outer catch
                    // passes on unchanged.
                    if (adapter == null) throw new IllegalStateException("HP ini tidak punya Bluetooth");
                    if (!adapter.isEnabled()) throw new IllegalStateException("Bluetooth mati. Nyalakan Bluetooth dulu.");
                    Iterable<?> paired = adapter.getBondedDevices();
                    if (paired == null) paired = SetsKt.emptySet();
                    // Initial capacity is the collection's size, or 10 if paired is not a
                    // Collection.
                    java.util.ArrayList<Pair> pairs = new java.util.ArrayList<>(CollectionsKt.collectionSizeOrDefault(paired, 10));
                    for (Object item : paired) {
                        BluetoothDevice device = (BluetoothDevice) item;
                        String name = device.getName();
                        // A device without a name is listed under its address, so every entry
                        // still has a label.
                        if (name == null) name = device.getAddress();
                        String address = device.getAddress();
                        pairs.add(new Pair(name, address));
                    }
                    for (Pair pair : (List<Pair>) CollectionsKt.sortedWith(pairs, new PairKeyComparator())) {
                        out.put(new org.json.JSONObject().put("name", pair.getFirst()).put("address", pair.getSecond()));
                    }
                    // An empty bonded set yields {"ok":true,"printers":[]}.
                    return new org.json.JSONObject().put("ok", true).put("printers", out);
                }
                default: {
                    String err = null;
                    try {
                        java.io.File savedFile = app.core.AppUpdater.updateFile;
                        // A saved update file is reused only if it still exists on disk; otherwise
                        // it is downloaded with a kind 2 callback.
                        java.io.File apk = savedFile != null && savedFile.exists() ? savedFile : null;
                        if (apk == null) apk = app.core.AppUpdater.downloadUpdate(host.activity, new AppUpdateTask(host, 2));
                        if (!host.activity.getPackageManager().canRequestPackageInstalls()) {
                            app.core.AppUpdater.status = "idle";
                            return JsBridge.errorJson("Izinkan Kasir12 memasang update").put("code", "NEED_PERMISSION");
                        }
                        // Installation is posted to the UI thread, so okJson is returned before
                        // the install starts.
                        host.activity.runOnUiThread(new ActionRunnable(2, host, apk));
                        return JsBridge.okJson(host);
                    } catch (Exception e) {
                        String message = e.getMessage();
                        err = message != null ? message : "Update gagal";
                        app.core.AppUpdater.status = "error";
                        app.core.AppUpdater.errorMessage = err;
                        throw e;
                    }
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable, checked or not, without wrapping; the
            // throw keyword only satisfies the compiler, since it never returns.
            throw sneakyThrow(thrown);
        }
    }

    // Meneruskan exception apa pun tanpa harus dideklarasikan
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
