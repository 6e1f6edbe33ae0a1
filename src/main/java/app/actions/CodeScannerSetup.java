package app.actions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.Executor;

// Runnable untuk alur scan barcode:
//   kind 0 — siapkan scanner, cek versi Google Play Services, lalu pasang listener hasil scan
//   lainnya — buka URL eksternal (callbackId berisi URL)
public final class CodeScannerSetup implements Runnable {
    public final JsBridge host;
    public final String callbackId;
    public final int kind;
    public CodeScannerSetup(JsBridge host, String callbackId, int kind) { this.host = host; this.callbackId = callbackId; this.kind = kind; }
    @Override public void run() {
        String cb = callbackId;
        final JsBridge bridge = host;
        switch (kind) {
            case 0: {
                // The option passed to the scanner is 32 ORed with every listed format flag.
                int[] fmts = new int[]{ 64, 512, 1024, 1, 2, 256 };
                int opt = 32;
                for (int i = 0; i < 6; i++) opt |= fmts[i];
                final y0.c_2 scanner = new y0.c_2(bridge.activity, new x0.a_2(opt));
                Context context = scanner.a;
                // Versi Google Play Services yang terpasang, 0 jika tidak ada
                int gmsVersion;
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                    gmsVersion = packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("GooglePlayServicesUtil", "Google Play services is missing.");
                    gmsVersion = 0;
                }
                i0.m_2 task;
                // Below this installed version, or with no Play Services at all (version 0), the
                // task is failed up front with code 207 and no availability check is made.
                if (gmsVersion < 221500000) {
                    scanner.b(207, SystemClock.elapsedRealtime(), System.currentTimeMillis());
                    q0.a_2 err = new q0.a_2("Code scanner module is not supported on current Google Play Services version, please upgrade.", 207);
                    i0.m_2 failed = new i0.m_2();
                    failed.e(err);
                    task = failed;
                } else {
                    M.a_2 cs = M.b_2.a;
                    M.e_2 gs = M.e_2.c;
                    T.g_2 client = new T.g_2(context, null, T.g_2.k, cs, gs);
                    M.j_2[] feats = {y0.b_2.a};
                    O.s.f(feats[0], "Requested API must not be null.");
                    T.a_2 info = T.a_2.b(Arrays.asList(feats), false);
                    i0.m_2 availabilityTask;
                    // If no API needs checking, a result is completed at once without calling the
                    // client.
                    if (info.b.isEmpty()) {
                        S.a_2 sres = new S.a_2(0, true);
                        availabilityTask = new i0.m_2();
                        availabilityTask.f(sres);
                    } else {
                        N.k_2 builder = new N.k_2();
                        builder.a = new L.c_2[]{ a0.b_2.c };
                        builder.c = 27301;
                        builder.b = false;
                        builder.d = new DatabaseHelper(client, info);
                        i0.m_2 calleeR = client.b(0, builder.a());
                        availabilityTask = calleeR;
                    }
                    // The scanner step runs only after the availability task completes, and
                    // chained carries its outcome.
                    t0.c_2 sc = new t0.c_2(8, scanner);
                    availabilityTask.getClass();
                    N.n_2 ex = i0.i_2.a;
                    i0.m_2 chained = new i0.m_2();
                    i0.j_2 continuation = new i0.j_2(ex, sc, chained);
                    availabilityTask.b.d(continuation);
                    availabilityTask.j();
                    task = chained;
                }
                // Both paths end here: task is either the pre-failed task or chained, so the same
                // listeners receive a low-version error and a later failure.
                DriveCallback dc = new DriveCallback(2, bridge, cb);
                SignInCallback sic = new SignInCallback(2, dc);
                N.n_2 exec = i0.i_2.a;
                task.a(exec, sic);
                ScannerCallback sc2 = new ScannerCallback(bridge, cb);
                i0.j_2 sj = new i0.j_2((Executor) exec, (i0.c_2) sc2);
                task.b.d(sj);
                task.j();
                ScannerCallback sc3 = new ScannerCallback(bridge, cb);
                i0.k_2 fail = task.b;
                fail.d(new i0.j_2((Executor) exec, (i0.e_2) sc3));
                task.j();
                return;
            }
            default: {
                // In this branch callbackId holds the URL to open.
                bridge.activity.openExternalUrl(cb);
                return;
            }
        }
    }
}
