package app.actions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.util.Log;

import app.barcode.BarcodeResult;
import app.binder.BaseProxy;
import app.binding.BindingProvider;
import app.binding.SchedulingFactory;
import app.calls.RemoteCallHandler;
import app.components.ComponentLookup;
import app.components.TargetFactory;
import app.config.ScheduleConfig;
import app.core.AuthInfo;
import app.core.CharFilter;
import app.core.CloseUtils;
import app.core.ParcelUtils;
import app.factory.ContextFactory;
import app.guard.Guard;
import app.holder.InstanceHolder;
import app.inject.CachedProvider;
import app.inject.Provider;
import app.internal.Checks;
import app.lazy.KindProvider;
import app.parcel.ParcelWriter;
import app.provide.ValueProvider;
import app.remote.RemoteApi;
import app.remote.RemoteClient;
import app.remote.RemoteRequest;
import app.remote.RemoteService;
import app.remote.ResultCallback;
import app.routes.PairSupplier;
import app.routes.UploadWorkFactory;
import app.scan.ScanDispatcher;
import app.store.SchemaHelper;
import app.store.SqliteEventStore;
import app.store.TaggedValue;
import app.sync.GuardedTask;
import app.tasks.FailureListener;
import app.tasks.ReadyListener;
import app.tasks.SuccessListener;
import app.tasks.TaskResultSource;
import app.text.StringPrefixes;
import app.text.StringUtils;
import app.transport.ExecutorFactory;
import app.transport.TransportComponent;

import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * One class serves many roles. kind and the runtime type of target decide which methods apply. A
 * method that casts target to another role's type throws ClassCastException.
 */
public final class DatabaseHelper implements GuardedTask, Provider, RemoteCallHandler, androidx.lifecycle.q_2, androidx.activity.result.b_2, ReadyListener, FailureListener, SuccessListener, TargetFactory
{
    public final int kind;
    public Object target;

    public DatabaseHelper(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * api is not stored. Kind 3 marks the remote-request role that writeResult reads target for.
     */
    public DatabaseHelper(final RemoteApi api, final RemoteRequest target) {
        this.kind = 3;
        this.target = target;
    }

    public DatabaseHelper(final int kind) {
        this.kind = kind;
        // There is no break, so default falls into the empty case 8. Every kind except 8 gets a
        // one-shot latch released by onSuccess, onFailure or onReady. Kind 8 leaves target null.
        switch (kind) {
            default: {
                this.target = new CountDownLatch(1);
            }
            case 8: {
            }
        }
    }

    public DatabaseHelper(final File file) {
        this.kind = 0;
        // The flags are SQLiteDatabase.CREATE_IF_NECESSARY | ENABLE_WRITE_AHEAD_LOGGING:
        // read-write, created when missing, WAL journal.
        final SQLiteDatabase open = SQLiteDatabase.openDatabase(file.getPath(), null, 805306368);
        Checks.checkExpressionNotNull(open, "openDatabase(...)");
        this.target = open;
    }

    /**
     * SQLite parameters are 1-based, so n is raised before each bind, and an empty array binds
     * nothing. Double and Float must be tested before Number, or their fraction would be cut by
     * longValue(). Unknown types are bound by toString().
     */
    public static void bindArgs(final SQLiteProgram sqLiteProgram, final Object[] array) {
        int n = 0;
        for (final Object o : array) {
            ++n;
            if (o == null) {
                sqLiteProgram.bindNull(n);
            }
            else if (o instanceof Boolean) {
                sqLiteProgram.bindLong(n, ((Boolean)o) ? 1 : 0);
            }
            else if (o instanceof Double) {
                sqLiteProgram.bindDouble(n, ((Number)o).doubleValue());
            }
            else if (o instanceof Float) {
                sqLiteProgram.bindDouble(n, ((Number)o).floatValue());
            }
            else if (o instanceof Number) {
                sqLiteProgram.bindLong(n, ((Number)o).longValue());
            }
            else if (o instanceof byte[]) {
                sqLiteProgram.bindBlob(n, (byte[])o);
            }
            else {
                sqLiteProgram.bindString(n, o.toString());
            }
        }
    }

    @Override
    public final Object getTarget(final ComponentLookup lookup) {
        return this.target;
    }

    @Override
    public final void writeResult(final Object o, final Object o2) {
        // Fields go into the parcel in order: interface token, callback binder, request. The
        // receiving side reads them back in that same order.
        final com.google.android.gms.common.internal.a_2 client = (RemoteClient)o;
        final TaskResultSource taskSource = (TaskResultSource)o2;
        final ResultCallback callback = new ResultCallback(taskSource, 0);
        final BaseProxy service = (RemoteService)client.q();
        final Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(service.descriptor);
        ParcelWriter.writeBinder(obtain, callback);
        ParcelWriter.writeParcelable(obtain, (RemoteRequest)this.target);
        service.transact(obtain, 1);
    }

    @Override
    public final void onSuccess() {
        ((CountDownLatch)this.target).countDown();
    }

    @Override
    public final void onFailure(final Exception ex) {
        ((CountDownLatch)this.target).countDown();
    }

    @Override
    public final void e(final Object o) {
        // Only kind 5 is handled separately; every other kind takes the default barcode path. Both
        // outcomes of that path finish the scanning activity.
        switch (this.kind) {
            default: {
                final androidx.activity.result.a_2 result = (androidx.activity.result.a_2)o;
                final Intent data = result.c;
                // -1 is Activity.RESULT_OK. The payload is parsed only on that code and only when
                // the extra is present.
                if (result.b == -1 && data != null && data.hasExtra("extra_barcode_result")) {
                    final byte[] byteArrayExtra = data.getByteArrayExtra("extra_barcode_result");
                    Guard.requireNonNull(byteArrayExtra);
                    final AuthInfo part = (AuthInfo)ParcelUtils.fromBytes(byteArrayExtra, AuthInfo.CREATOR);
                    ScanDispatcher.deliver(new BarcodeResult(new TaggedValue(6, part)), 0);
                }
                else {
                    // A missing intent or missing extra reports error code 13.
                    ScanDispatcher.deliver(null, (data != null) ? data.getIntExtra("extra_error_code", 13) : 13);
                }
                ((GmsBarcodeScanningDelegateActivity)this.target).finish();
                return;
            }
            case 5: {
                final androidx.activity.result.a_2 result = (androidx.activity.result.a_2)o;
                final androidx.fragment.app.B_2 fragmentManager = (androidx.fragment.app.B_2)this.target;
                // pollFirst consumes the oldest pending launch record. If none is pending, the
                // result is logged and dropped.
                final androidx.fragment.app.y_2 launchInfo = (androidx.fragment.app.y_2)fragmentManager.C.pollFirst();
                if (launchInfo == null) {
                    Log.w("FragmentManager", "No IntentSenders were started for " + this);
                    return;
                }
                final AppInfoRegistry store = fragmentManager.c;
                final String who = launchInfo.b;
                final androidx.fragment.app.n_2 fragmentRecursive = store.findFragmentRecursive(who);
                if (fragmentRecursive == null) {
                    Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + who);
                    return;
                }
                fragmentRecursive.t(launchInfo.c, result.b, result.c);
                return;
            }
        }
    }

    @Override
    public final Object execute() {
        final SqliteEventStore store = (SqliteEventStore)this.target;
        // Cutoff = now minus retention, e.g. 1,000,000 - 600,000 = 400,000. Rows strictly older
        // are deleted, and a row at exactly 400,000 stays.
        final long n = store.clock.now() - store.config.retentionMs;
        final SQLiteDatabase a = store.getDatabase();
        // If delete throws, setTransactionSuccessful is skipped, so endTransaction rolls the
        // delete back. The deleted-row count is returned boxed.
        a.beginTransaction();
        try {
            final int delete = a.delete("events", "timestamp_ms < ?", new String[] { String.valueOf(n) });
            a.setTransactionSuccessful();
            return delete;
        }
        finally {
            a.endTransaction();
        }
    }

    @Override
    public final void onReady(final Object o) {
        ((CountDownLatch)this.target).countDown();
    }

    @Override
    public final void g(final Object o) {
        // A null argument is ignored. The exception is thrown only when fragment.W is set.
        if ((androidx.lifecycle.j_2)o == null) {
            return;
        }
        final androidx.fragment.app.j_2 fragment = (androidx.fragment.app.j_2)this.target;
        if (!fragment.W) {
            return;
        }
        fragment.getClass();
        throw new IllegalStateException("Fragment " + fragment + " did not return a View from onCreateView() or this was called before onCreateView().");
    }

    @Override
    public final Object get() {
        final Context context = (Context)((InstanceHolder)this.target).instance;
        final List migrations = SchemaHelper.MIGRATIONS;
        return new SchemaHelper(4, context, "com.google.android.datatransport.events");
    }

    /**
     * Requires target to be a Context; null throws IllegalStateException. The same eventStore
     * provider fills several slots below, so every consumer draws its store from that one
     * provider.
     */
    public TransportComponent buildBackend() {
        final Context target = (Context)this.target;
        if (target == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        final TransportComponent component = new TransportComponent();
        component.executorProvider = CachedProvider.cached(ExecutorFactory.INSTANCE);
        final InstanceHolder holder = new InstanceHolder(target);
        component.contextHolder = holder;
        final ContextFactory contextFactory = new ContextFactory(holder);
        component.registryProvider = CachedProvider.cached(new PairSupplier(21, holder, contextFactory));
        final InstanceHolder contextHolder = component.contextHolder;
        final DatabaseHelper database = new DatabaseHelper(2, contextHolder);
        // Kind 2 with an InstanceHolder target selects the get() below that builds the
        // SchemaHelper.
        final ValueProvider eventStore = CachedProvider.cached(new KindProvider(1, database));
        component.eventStoreProvider = eventStore;
        final ScheduleConfig config = new ScheduleConfig();
        final InstanceHolder schedulerContext = component.contextHolder;
        final BindingProvider workScheduler = new BindingProvider(schedulerContext, eventStore, config, 1);
        final ValueProvider executor = component.executorProvider;
        final ValueProvider registry = component.registryProvider;
        final SchedulingFactory schedulingFactory = new SchedulingFactory(executor, registry, workScheduler, eventStore, eventStore);
        final UploadWorkFactory uploadWorkFactory = new UploadWorkFactory(schedulerContext, registry, eventStore, workScheduler, executor, eventStore);
        // The no-arg registry acts as a provider here. Its fields must hold executor, store,
        // scheduler and store in this order, because AppInfoRegistry.get() casts them in that
        // order.
        final AppInfoRegistry target2 = new AppInfoRegistry();
        target2.addedFragments = executor;
        target2.activeFragments = eventStore;
        target2.versionName = workScheduler;
        target2.deviceName = eventStore;
        component.runtimeProvider = CachedProvider.cached(new BindingProvider(schedulingFactory, uploadWorkFactory, target2, 11));
        return component;
    }

    /**
     * Returns the value of executeInsert. The statement is closed on both success and failure.
     */
    public long insert(final String s, final Object... array) {
        Checks.checkParameterNotNull(s, "sql");
        Checks.checkParameterNotNull(array, "args");
        final SQLiteStatement compileStatement = ((SQLiteDatabase)this.target).compileStatement(s);
        long executeInsert;
        try {
            Checks.checkNotNull(compileStatement);
            bindArgs(compileStatement, array);
            executeInsert = compileStatement.executeInsert();
        }
        catch (Throwable t) {
            try {
                throw t;
            }
            finally {
                CloseUtils.closeFinally(compileStatement, t);
            }
        }
        compileStatement.close();
        return executeInsert;
    }

    public ArrayList query(final String s, final Object... array) {
        Checks.checkParameterNotNull(s, "sql");
        Checks.checkParameterNotNull(array, "args");
        final QueryCursorFactory queryCursorFactory = new QueryCursorFactory(this, array);
        // Arguments reach the query only through the factory, so selectionArgs stays null.
        final Cursor rawQueryWithFactory = ((SQLiteDatabase)this.target).rawQueryWithFactory((SQLiteDatabase.CursorFactory)queryCursorFactory, s, (String[])null, "");
        Checks.checkExpressionNotNull(rawQueryWithFactory, "rawQueryWithFactory(...)");
        ArrayList<Object> list;
        try {
            list = new ArrayList<Object>(rawQueryWithFactory.getCount());
            final String[] columnNames = rawQueryWithFactory.getColumnNames();
            while (rawQueryWithFactory.moveToNext()) {
                // LinkedHashMap keeps the cursor's column order in each row map. An empty result
                // gives an empty list.
                final LinkedHashMap<Object, Object> row = new LinkedHashMap<Object, Object>(columnNames.length * 2);
                for (int length = columnNames.length, i = 0; i < length; ++i) {
                    final String s2 = columnNames[i];
                    final int type = rawQueryWithFactory.getType(i);
                    Object o2 = null;
                    // The codes are Cursor.FIELD_TYPE_*: 0 null, 1 integer, 2 float, 4 blob.
                    // String type 3 falls to default.
                    switch (type) {
                        case 0: {
                            o2 = null;
                            break;
                        }
                        case 1: {
                            o2 = rawQueryWithFactory.getLong(i);
                            break;
                        }
                        case 2: {
                            o2 = rawQueryWithFactory.getDouble(i);
                            break;
                        }
                        case 4: {
                            o2 = rawQueryWithFactory.getBlob(i);
                            break;
                        }
                        default: {
                            o2 = rawQueryWithFactory.getString(i);
                            break;
                        }
                    }
                    row.put(s2, o2);
                }
                list.add(row);
            }
        }
        catch (Throwable t) {
            try {
                throw t;
            }
            finally {
                CloseUtils.closeFinally(rawQueryWithFactory, t);
            }
        }
        rawQueryWithFactory.close();
        return list;
    }

    /**
     * Data-changing statements return their changed-row count. Every other statement returns 0.
     */
    public int executeSql(final String s, final Object... array) {
        Checks.checkParameterNotNull(s, "sql");
        Checks.checkParameterNotNull(array, "args");
        final int length = s.length();
        int i = 0;
        CharSequence s3;
        // Skip leading whitespace to find the statement keyword.
        while (true) {
            if (i >= length) {
                s3 = "";
                break;
            }
            if (!CharFilter.isWhitespace(s.charAt(i))) {
                s3 = s.subSequence(i, s.length());
                break;
            }
            ++i;
        }
        // Only the first 8 characters after leading whitespace are classified. For example, "
        // update t set ..." becomes "UPDATE T". Locale.ROOT keeps upper-casing the same on every
        // device locale.
        final String upperCase = StringUtils.take(s3.toString(), 8).toUpperCase(Locale.ROOT);
        Checks.checkExpressionNotNull(upperCase, "toUpperCase(...)");
        final SQLiteDatabase database = (SQLiteDatabase)this.target;
        // Empty or all-whitespace SQL, and any statement not starting with these four words, goes
        // through execSQL.
        if (!StringPrefixes.startsWith(upperCase, "UPDATE", false) && !StringPrefixes.startsWith(upperCase, "DELETE", false) && !StringPrefixes.startsWith(upperCase, "INSERT", false) && !StringPrefixes.startsWith(upperCase, "REPLACE", false)) {
            try {
                if (array.length == 0) {
                    database.execSQL(s);
                    return 0;
                }
                final ArrayList<Object> list = new ArrayList<Object>(array.length);
                for (Object o : array) {
                    // Booleans become 1L/0L, matching how bindArgs binds them.
                    if (o instanceof Boolean) {
                        o = ((Boolean)o) ? 1L : 0L;
                    }
                    list.add(o);
                }
                database.execSQL(s, (Object[])list.toArray(new Object[0]));
                return 0;
            }
            catch (SQLiteException ex) {
                if (!StringPrefixes.startsWith(upperCase, "PRAGMA", false)) {
                    throw ex;
                }
                // The result rows are discarded.
                final Cursor rawQuery = database.rawQuery(s, (String[])null);
                try {
                    rawQuery.moveToFirst();
                }
                catch (Throwable t) {
                    try {
                        throw t;
                    }
                    finally {
                        CloseUtils.closeFinally(rawQuery, t);
                    }
                }
                rawQuery.close();
                return 0;
            }
        }
        // Arguments are bound by position exactly as in insert, and the statement is closed on
        // every path.
        final SQLiteStatement compileStatement = database.compileStatement(s);
        int executeUpdateDelete;
        try {
            Checks.checkNotNull(compileStatement);
            bindArgs(compileStatement, array);
            executeUpdateDelete = compileStatement.executeUpdateDelete();
        }
        catch (Throwable t) {
            try {
                throw t;
            }
            finally {
                CloseUtils.closeFinally(compileStatement, t);
            }
        }
        compileStatement.close();
        return executeUpdateDelete;
    }
}
