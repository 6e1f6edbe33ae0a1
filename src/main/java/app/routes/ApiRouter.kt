/*
 * Serves a local JSON API for a point-of-sale store, and also fills several unrelated helper
 * roles, each picked by the type code passed to its constructor. In the router role, primary is
 * the AppDatabase and secondary is an ordered Route list built by the constructor. dispatch
 * matches each request against that list, enforces the setup, session, owner, permission and
 * license rules, then calls the handler and wraps its result. Other AppDatabase-backed instances
 * supply report builders, payment and stock entry points that write through runInTransaction, and
 * a backup export and restore that share one JSON layout. The remaining roles cover fragment
 * lifecycle forwarding, loader dumping, transport event loading, backend lookup, failing pending
 * results and lazy regex group lists; a method called on an instance of the wrong role fails at
 * its first cast of primary or secondary.
 */
package app.routes

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.os.BaseBundle
import android.util.Log
import android.util.SparseIntArray
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.loader.app.LoaderManagerImpl
import app.core.K5
import app.core.c5
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.backends.CreationContextFactory
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.persistence.CursorFunction
import com.google.android.datatransport.runtime.scheduling.persistence.LoadEventsFunction
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import com.google.android.gms.common.internal.TelemetryLoggingOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import app.actions.DataWriteTask
import app.core.ApiErrors.throwBadRequest as badRequest
import app.core.ApiErrors.throwNotFound as notFound
import app.core.DbMapUtils.getLong as rowLong
import app.core.DbMapUtils.getString as rowString
import app.core.DbMapUtils.queryLong
import app.core.DbMapUtils.queryRow as queryOne
import app.core.JsonAccess.getArray as jsonArray
import app.core.JsonAccess.getLong as jsonLong
import app.core.JsonAccess.getPrimitiveString as jsonString
import app.core.JsonAccess.toJsonElement as toJsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.lang.reflect.InvocationTargetException
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Matcher
import java.util.regex.Pattern
import javax.inject.Provider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Shared implementation; what primary and secondary hold depends on type.
class ApiRouter {

    /**
     * Role code fixed at construction; toString switches on it (12 and 19), and it records which
     * meaning primary and secondary carry for this instance.
     */
    val type: Int
    /**
     * For the router and the database-backed roles this is the AppDatabase; in other roles it
     * holds a matcher, a callback list, a context, an event store or a weak map.
     */
    @JvmField var primary: Any? = null
    /**
     * Holds the role's second value, for example the Route list, the preserved setting keys, a
     * lazily built cache, or the task map that failPending walks.
     */
    @JvmField var secondary: Any? = null

    /**
     * Stores all three values as given; execute uses this form with type 5 to pair an event store
     * with a transport context, which a() then reads back.
     */
    constructor(type: Int, primary: Any?, secondary: Any?) {
        this.type = type
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Sets only the type and leaves both slots null, so any method that casts primary or secondary
     * needs them assigned first.
     */
    constructor(type: Int, flag: Boolean) {
        this.type = type
    }

    /**
     * Takes secondary before primary, the reverse of the three-argument constructor, so swapping
     * the arguments silently swaps the slots.
     */
    constructor(secondary: Any?, primary: Any?, type: Int, flag: Boolean) {
        this.type = type
        this.secondary = secondary
        this.primary = primary
    }

    /**
     * Type 13 pairs an empty SparseIntArray with the shared GoogleApiAvailability instance; every
     * other type gets two synchronized weak maps that failPending later snapshots.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            13 -> {
                val defaults = GoogleApiAvailability.getInstance()
                primary = SparseIntArray()
                secondary = defaults
            }
            else -> {
                // Weak keys let an entry drop out once nothing else references its key, and the
                // synchronizedMap wrapper locks on itself, which is the same object failPending
                // synchronizes on while copying.
                primary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                secondary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
        }
    }

    /**
     * Type 17 keeps the event-loading function in primary.
     */
    constructor(source: LoadEventsFunction) {
        type = 17
        secondary = c5()
        primary = source
        K5.c()
    }

    /**
     * Type 20 keeps only the context and leaves secondary null so resolveBackendFactory can build
     * and cache its backend map on first use; the other branch builds a telemetry API client.
     */
    constructor(context: Context, type: Int) {
        this.type = type
        when (type) {
            20 -> {
                secondary = null
                primary = context
            }
            else -> {
                // The counter starts at -1 and is stored next to the client built below.
                secondary = AtomicLong(-1L)
                val options = TelemetryLoggingOptions("mlkit:vision")
                val settings = GoogleApi.Settings.DEFAULT_SETTINGS
                val api: ApiRouter = GoogleApi.CLIENT_TELEMETRY_API
                primary = GoogleApi(context, null, api, options, settings)
            }
        }
    }

    /**
     * Type 12 collects "name=value" strings through addField, and toString later joins them inside
     * the target's simple class name.
     */
    constructor(target: Any?) {
        type = 12
        primary = target
        secondary = ArrayList<String>()
    }

    /**
     * Type 7 stores the name and source; the third argument is not kept.
     */
    constructor(name: String, source: Any?, extra: Any?) {
        type = 7
        secondary = name
        primary = source
    }

    /**
     * Type 11 validates a log tag and an optional message.
     */
    constructor(tag: String, message: String?) {
        type = 11
        val length = tag.length
        // Tags of 24 or more characters are rejected with IllegalArgumentException before anything
        // is stored; a 23-character tag passes.
        if (length > 23) {
            throw IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", tag, 23))
        }
        primary = tag
        // An empty message is normalised to null, so later code only has to check for null.
        secondary = if (message == null || message.length <= 0) null else message
    }

    /**
     * Type 19 looks up the LoaderViewModel in the store's map under the default key, or creates
     * and registers one, in the same way ViewModelProvider.get does.
     */
    constructor(owner: ViewModelStoreOwner, store: ViewModelStore) {
        type = 19
        primary = owner
        val extras: CreationExtras = CreationExtras.Empty.INSTANCE
        // canonicalName is null for local and anonymous classes, so such classes cannot form a key
        // and are refused.
        val canonicalName = LoaderManagerImpl.LoaderViewModel::class.java.canonicalName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        // The key is the fixed DefaultKey prefix followed by the canonical class name, so every
        // lookup for this class in the same store lands on one map entry.
        val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName
        val modelClass = LoaderManagerImpl.LoaderViewModel::class.java
        val viewModels = store.map as HashMap<String, Any?>
        var viewModel = viewModels[key] as ViewModel?
        if (modelClass.isInstance(viewModel)) {
            if (viewModel == null) {
                throw NullPointerException("null cannot be cast to non-null type T of androidx.lifecycle.ViewModelProvider.get")
            }
        } else {
            val creationExtras = LinkedHashMap<Any?, Any?>()
            creationExtras.putAll(extras.map as LinkedHashMap<Any?, Any?>)
            creationExtras[ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY] = key
            viewModel = try {
                LoaderManagerImpl.LoaderViewModel()
            } catch (error: AbstractMethodError) {
                LoaderManagerImpl.LoaderViewModel()
            }
            // If the put replaced an older view model, that one is cleared so it releases what it
            // holds.
            val previous = viewModels.put(key, viewModel) as ViewModel?
            previous?.clear()
        }
        secondary = viewModel as LoaderManagerImpl.LoaderViewModel
    }

    /**
     * Database-backed roles: type 1 adds a concurrent map, type 2 the setting keys that
     * restoreBackup preserves, type 3 a table of customer sort clauses, and any other type builds
     * the API route table.
     */
    constructor(app: AppDatabase, type: Int) {
        this.type = type
        when (type) {
            1 -> {
                primary = app
                secondary = ConcurrentHashMap<Any?, Any?>()
            }
            2 -> {
                primary = app
                // restoreBackup reads the current value of each of these settings before
                // overwriting tables and passes them to DataWriteTask, so device, license and
                // update state stay the same across a restore.
                secondary = setOf(
                    "device_code", "install_at", "trial_end", "license_key", "license_name",
                    "license_status", "last_license_sync", "max_seen_time", "clock_warning",
                    "server_price", "latest_version", "min_version", "download_url", "update_info",
                )
            }
            3 -> {
                primary = app
                // Maps a sort key to an ORDER BY clause, with the case-insensitive customer name
                // as the last tie-breaker; in "last", the expression last_sale_at IS NULL is 0 for
                // customers with sales and 1 for those without, so customers without sales sort
                // after the rest.
                secondary = mapOf(
                    "name" to "c.name COLLATE NOCASE",
                    "total" to "total DESC, c.name COLLATE NOCASE",
                    "last" to "last_sale_at IS NULL, last_sale_at DESC, c.name COLLATE NOCASE",
                    "balance" to "balance DESC, c.name COLLATE NOCASE",
                    "trx" to "trx_count DESC, c.name COLLATE NOCASE",
                )
            }
            else -> {
                primary = app
                // dispatch scans this list in insertion order and uses the first route whose path
                // and method both match.
                secondary = ArrayList<Route>()
                // PUBLIC routes skip the setup and login checks in dispatch, so setup, login and
                // restore work on a fresh install.
                val publicAccess = AccessLevel.PUBLIC
                // Mask 4 only drops the permission; GET routes never carry the license check,
                // whatever the mask says.
                addGetRoute(this, "/app", publicAccess, null, CoreHandlers(app, 0), 4)
                // Mask 12 is 4 plus 8, so this route keeps PUBLIC access with no permission and no
                // license check.
                addPostRoute(this, "/setup/store", publicAccess, null, CatalogHandlers(app, 21), 12)
                addPostRoute(this, "/setup/logo", publicAccess, null, CustomerHandlers(app, 3), 12)
                addPostRoute(this, "/setup/owner", publicAccess, null, CustomerHandlers(app, 15), 12)
                addPostRoute(this, "/setup/finish", publicAccess, null, CustomerHandlers(app, 27), 12)
                addPostRoute(this, "/setup/demo", publicAccess, null, LedgerHandlers(app, 9), 12)
                val ownerAccess = AccessLevel.OWNER
                // Mask 12 leaves bit 2 clear, so the OWNER level given here is kept.
                addPostRoute(this, "/demo/selesai", ownerAccess, null, LedgerHandlers(app, 22), 12)
                addPostRoute(this, "/login", publicAccess, null, CoreHandlers(app, 2), 12)
                // Mask 14 is 2 plus 4 plus 8: the null access becomes LOGIN, and there is no
                // permission and no license check.
                addPostRoute(this, "/logout", null, null, CoreHandlers(app, 14), 14)
                // The empty path trims and splits to one empty segment, so a request for "/" or ""
                // matches this route.
                addGetRoute(this, "", null, null, RootHandler(5), 6)
                // PUT routes default to OWNER, but mask 14 lowers this one to LOGIN, so any
                // signed-in user can reach the password change.
                addPutRoute(this, "/me/password", null, CoreHandlers(app, 22), 14)
                // Mask 6 is 2 plus 4: any logged-in user may list products, with no permission
                // code.
                addGetRoute(this, "/products", null, null, CatalogHandlers(app, 7), 6)
                // This route has three segments and "/products/:id" has two, so a barcode lookup
                // can never be taken for a product id.
                addGetRoute(this, "/products/barcode/:code", null, null, CatalogHandlers(app, 12), 6)
                addGetRoute(this, "/products/:id", null, null, CatalogHandlers(app, 13), 6)
                // Mask 10 is 2 plus 8: LOGIN access, the "products" permission kept, no license
                // check.
                addPostRoute(this, "/products", null, "products", CatalogHandlers(app, 14), 10)
                addPutRoute(this, "/products/:id", "products", CatalogHandlers(app, 16), 10)
                addDeleteRoute(this, "/products/:id", "products", CatalogHandlers(app, 17), 10)
                // A POST here first path-matches the GET, PUT and DELETE "/products/:id" routes,
                // which only set the method-mismatch flag, and the scan goes on until it reaches
                // this entry.
                addPostRoute(this, "/products/bulk-delete", null, "products", CatalogHandlers(app, 18), 10)
                // Mask 2 gives LOGIN and keeps the "reports"-style permission; being a GET, it
                // never needs a license.
                addGetRoute(this, "/catalog/preview", null, "products", CatalogHandlers(app, 19), 2)
                addPostRoute(this, "/catalog/apply", null, "products", CatalogHandlers(app, 20), 10)
                addPostRoute(this, "/products/:id/image", null, "products", CatalogHandlers(app, 22), 10)
                addGetRoute(this, "/categories", null, null, CatalogHandlers(app, 23), 6)
                addPostRoute(this, "/categories", null, "products", CatalogHandlers(app, 24), 10)
                addPutRoute(this, "/categories/:id", "products", CatalogHandlers(app, 25), 10)
                addDeleteRoute(this, "/categories/:id", "products", CatalogHandlers(app, 27), 10)
                addGetRoute(this, "/customer-categories", null, null, CatalogHandlers(app, 28), 6)
                addPostRoute(this, "/customer-categories", null, "customers", CatalogHandlers(app, 29), 10)
                addPutRoute(this, "/customer-categories", "customers", CustomerHandlers(app, 0), 10)
                addDeleteRoute(this, "/customer-categories", "customers", CustomerHandlers(app, 1), 10)
                addGetRoute(this, "/customers", null, null, CustomerHandlers(app, 2), 6)
                addGetRoute(this, "/customers/:id", null, null, CustomerHandlers(app, 4), 6)
                addGetRoute(this, "/customers/:id/deposits", null, null, CustomerHandlers(app, 5), 6)
                // Mask 2 leaves bit 8 clear, so this POST needs the permission and also fails with
                // 402 once the license status is "expired".
                addPostRoute(this, "/customers/:id/deposits", null, "receivable_pay", CustomerHandlers(app, 6), 2)
                addGetRoute(this, "/customers/:id/products", null, null, CustomerHandlers(app, 8), 6)
                addGetRoute(this, "/customers/:id/sales", null, null, CustomerHandlers(app, 9), 6)
                addPostRoute(this, "/customers", null, "customers", CustomerHandlers(app, 10), 10)
                addPutRoute(this, "/customers/:id", "customers", CustomerHandlers(app, 11), 10)
                addDeleteRoute(this, "/customers/:id", "customers", CustomerHandlers(app, 12), 10)
                addGetRoute(this, "/suppliers", null, null, CustomerHandlers(app, 13), 6)
                addPutRoute(this, "/suppliers/:id", "purchase", CustomerHandlers(app, 14), 10)
                // Recording a sale is license-gated in the same way, while its GET counterparts
                // are not.
                addPostRoute(this, "/sales", null, "sale", CustomerHandlers(app, 16), 2)
                addGetRoute(this, "/sales", null, null, CustomerHandlers(app, 17), 6)
                addGetRoute(this, "/sales/:id", null, null, CustomerHandlers(app, 19), 6)
                addPostRoute(this, "/sales/:id/void", null, "sale_void", CustomerHandlers(app, 20), 2)
                addGetRoute(this, "/sales/:id/escpos", null, null, CustomerHandlers(app, 21), 6)
                addGetRoute(this, "/sales/:id/receipt", null, null, CustomerHandlers(app, 22), 6)
                addGetRoute(this, "/purchases/suggest", null, "purchase", CustomerHandlers(app, 23), 2)
                addPostRoute(this, "/purchases", null, "purchase", CustomerHandlers(app, 24), 2)
                addGetRoute(this, "/purchases", null, "purchase", CustomerHandlers(app, 25), 2)
                addGetRoute(this, "/purchases/:id", null, "purchase", CustomerHandlers(app, 26), 2)
                addPostRoute(this, "/purchases/:id/void", null, "purchase_void", CustomerHandlers(app, 28), 2)
                addGetRoute(this, "/receivables", null, null, LedgerHandlers(app, 0), 6)
                addGetRoute(this, "/receivables/payments", null, null, LedgerHandlers(app, 1), 6)
                addPostRoute(this, "/receivables/pay", null, "receivable_pay", LedgerHandlers(app, 2), 2)
                addPostRoute(this, "/receivables/payments/:id/void", null, "receivable_pay", LedgerHandlers(app, 3), 2)
                addGetRoute(this, "/payables", null, null, LedgerHandlers(app, 4), 6)
                addGetRoute(this, "/payables/payments", null, null, LedgerHandlers(app, 5), 6)
                addPostRoute(this, "/payables/pay", null, "payable_pay", LedgerHandlers(app, 6), 2)
                addPostRoute(this, "/payables/payments/:id/void", null, "payable_pay", LedgerHandlers(app, 7), 2)
                addPostRoute(this, "/stock/adjust", null, "stock_adjust", LedgerHandlers(app, 8), 2)
                addGetRoute(this, "/stock/adjustments", null, "stock_adjust", LedgerHandlers(app, 11), 2)
                addGetRoute(this, "/stock/moves", null, "stock_adjust", LedgerHandlers(app, 12), 2)
                addGetRoute(this, "/expenses", null, "expenses", LedgerHandlers(app, 13), 2)
                addPostRoute(this, "/expenses", null, "expenses", LedgerHandlers(app, 14), 2)
                addPutRoute(this, "/expenses/:id", "expenses", LedgerHandlers(app, 15), 2)
                addDeleteRoute(this, "/expenses/:id", "expenses", LedgerHandlers(app, 16), 2)
                addGetRoute(this, "/expense-categories", null, null, LedgerHandlers(app, 17), 6)
                addPostRoute(this, "/expense-categories", null, "expenses", LedgerHandlers(app, 18), 10)
                addPutRoute(this, "/expense-categories/:id", "expenses", LedgerHandlers(app, 19), 10)
                addDeleteRoute(this, "/expense-categories/:id", "expenses", LedgerHandlers(app, 20), 10)
                addGetRoute(this, "/dashboard", null, "reports", LedgerHandlers(app, 23), 2)
                addGetRoute(this, "/dashboard/chart", null, "reports", LedgerHandlers(app, 24), 2)
                addGetRoute(this, "/reports/sales", null, "reports", LedgerHandlers(app, 25), 2)
                addGetRoute(this, "/reports/profit-loss", null, "reports", LedgerHandlers(app, 26), 2)
                addGetRoute(this, "/reports/purchases", null, "reports", LedgerHandlers(app, 27), 2)
                addGetRoute(this, "/reports/customer-products", null, "reports", LedgerHandlers(app, 28), 2)
                addGetRoute(this, "/reports/product-customers", null, "reports", LedgerHandlers(app, 29), 2)
                addGetRoute(this, "/reports/customers", null, "reports", ReportHandlers(app, 0), 2)
                addGetRoute(this, "/reports/stock", null, "reports", ReportHandlers(app, 1), 2)
                addGetRoute(this, "/reports/stock-mutation", null, "reports", CoreHandlers(app, 1), 2)
                addGetRoute(this, "/reports/stock-mutation/xlsx", null, "reports", CoreHandlers(app, 3), 2)
                addGetRoute(this, "/reports/stock-card", null, "reports", CoreHandlers(app, 4), 2)
                addGetRoute(this, "/products-import/template", null, "products", CoreHandlers(app, 5), 2)
                addPostRoute(this, "/products-import/preview", null, "products", CoreHandlers(app, 6), 10)
                addPostRoute(this, "/products-import/apply", null, "products", CoreHandlers(app, 7), 2)
                // Mask 4 keeps OWNER and drops the permission, so only the owner may view the
                // initial-stock screen.
                addGetRoute(this, "/stock-initial", ownerAccess, null, CoreHandlers(app, 8), 4)
                addGetRoute(this, "/stock-initial/template", ownerAccess, null, CoreHandlers(app, 9), 4)
                addPostRoute(this, "/stock-initial/preview", ownerAccess, null, CoreHandlers(app, 10), 12)
                // Mask 4 on a POST keeps OWNER and also keeps the license check, since bit 8 is
                // clear.
                addPostRoute(this, "/stock-initial/apply", ownerAccess, null, CoreHandlers(app, 12), 4)
                addPostRoute(this, "/stock-initial/undo", ownerAccess, null, CoreHandlers(app, 13), 4)
                addGetRoute(this, "/reports/receivables", null, "reports", CoreHandlers(app, 15), 2)
                addGetRoute(this, "/reports/payables", null, "reports", CoreHandlers(app, 16), 2)
                addGetRoute(this, "/reports/expenses", null, "reports", CoreHandlers(app, 17), 2)
                addGetRoute(this, "/settings", null, null, CoreHandlers(app, 18), 6)
                // Mask 14 lowers the default OWNER to LOGIN for saving settings, with no
                // permission or license check here.
                addPutRoute(this, "/settings", null, CoreHandlers(app, 19), 14)
                addPostRoute(this, "/settings/logo", ownerAccess, null, CoreHandlers(app, 20), 12)
                // Mask 12 leaves bit 2 clear, so deleting the logo stays OWNER-only.
                addDeleteRoute(this, "/settings/logo", null, CoreHandlers(app, 21), 12)
                addGetRoute(this, "/users", ownerAccess, null, CoreHandlers(app, 23), 4)
                addPostRoute(this, "/users", ownerAccess, null, CoreHandlers(app, 24), 12)
                // Mask 12 keeps PUT's default OWNER, so only the owner may edit users.
                addPutRoute(this, "/users/:id", null, CoreHandlers(app, 25), 12)
                addPostRoute(this, "/users/:id/reset-password", ownerAccess, null, CatalogHandlers(app, 4), 12)
                addGetRoute(this, "/permissions", ownerAccess, null, CatalogHandlers(app, 15), 4)
                addPutRoute(this, "/permissions", null, CatalogHandlers(app, 26), 12)
                addGetRoute(this, "/activity", ownerAccess, null, CustomerHandlers(app, 7), 4)
                addGetRoute(this, "/backup", ownerAccess, null, CustomerHandlers(app, 18), 4)
                // Restore is PUBLIC so a fresh install can load a backup; restoreBackup only
                // writes a safety copy once users exist.
                addPostRoute(this, "/restore", publicAccess, null, CustomerHandlers(app, 29), 12)
                addGetRoute(this, "/demo", ownerAccess, null, LedgerHandlers(app, 10), 4)
                addPostRoute(this, "/demo/clear", ownerAccess, null, LedgerHandlers(app, 21), 12)
                addPostRoute(this, "/demo/load", ownerAccess, null, ReportHandlers(app, 2), 4)
                addPostRoute(this, "/reset", ownerAccess, null, CoreHandlers(app, 11), 12)
                addGetRoute(this, "/license", null, null, CoreHandlers(app, 26), 6)
                // The license routes use mask 14 (LOGIN, no permission, no license check), so they
                // stay reachable after the license has expired.
                addPostRoute(this, "/license/refresh", null, null, CoreHandlers(app, 27), 14)
                addPostRoute(this, "/license/check", null, null, CoreHandlers(app, 28), 14)
                addPostRoute(this, "/license/coupon", null, null, CoreHandlers(app, 29), 14)
                addPostRoute(this, "/license/invoice", null, null, CatalogHandlers(app, 0), 14)
                addGetRoute(this, "/license/channels", null, null, CatalogHandlers(app, 1), 6)
                addGetRoute(this, "/license/invoice/:no", null, null, CatalogHandlers(app, 2), 6)
                addPostRoute(this, "/license/key", ownerAccess, null, CatalogHandlers(app, 3), 12)
                addGetRoute(this, "/license/manual-info", null, null, CatalogHandlers(app, 5), 6)
                addPostRoute(this, "/license/manual-request", ownerAccess, null, CatalogHandlers(app, 6), 12)
                addGetRoute(this, "/license/manual-request/:no", null, null, CatalogHandlers(app, 8), 6)
                addGetRoute(this, "/server-info", null, null, CatalogHandlers(app, 9), 6)
                addGetRoute(this, "/data-summary", ownerAccess, null, CatalogHandlers(app, 10), 4)
                addGetRoute(this, "/badges", null, null, CatalogHandlers(app, 11), 6)
            }
        }
    }

    /**
     * Type 15 pairs a copy-on-write callback list with the FragmentManager whose parent chain the
     * dispatch methods walk.
     */
    constructor(fragmentManager: FragmentManager) {
        type = 15
        primary = CopyOnWriteArrayList<Any?>()
        secondary = fragmentManager
    }

    /**
     * Type 14 keeps only the matcher; the input string is not stored, and getLazyList fills
     * secondary on first use.
     */
    constructor(matcher: Matcher, input: String) {
        type = 14
        primary = matcher
    }

    /**
     * Sends the event to the parent fragment manager's dispatcher first, always with true, so the
     * ancestors are handled before this manager's own callback list.
     */
    fun dispatchCreated(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchCreated(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding as dispatchCreated, for the activity-created event.
     */
    fun dispatchActivityCreated(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchActivityCreated(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding, for the view-created event.
     */
    fun dispatchViewCreated(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchViewCreated(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding, for the started event.
     */
    fun dispatchStarted(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchStarted(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding, for the resumed event.
     */
    fun dispatchResumed(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchResumed(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Writes a text dump of every loader the view model holds, in its stored index order, each
     * with an indented block for the loader, its observer and its current data.
     */
    fun dumpLoaders(prefix: String, writer: PrintWriter) {
        val viewModel = secondary as LoaderManagerImpl.LoaderViewModel
        // With no loaders, nothing is written, not even the "Loaders:" header.
        if (viewModel.mLoaders.mSize > 0) {
            writer.print(prefix)
            writer.println("Loaders:")
            val innerPrefix = prefix + "    "
            var i = 0
            // The loop reads mLoaders again on each pass and returns once the index reaches its
            // size.
            while (true) {
                val loaders = viewModel.mLoaders
                if (i >= loaders.mSize) {
                    return
                }
                val info = loaders.mValues[i] as LoaderManagerImpl.LoaderInfo
                writer.print(prefix)
                writer.print("  #")
                writer.print(viewModel.mLoaders.mKeys[i])
                writer.print(": ")
                writer.println(info.toString())
                writer.print(innerPrefix)
                writer.print("")
                writer.print(0)
                writer.print(" mArgs=")
                var data: Any? = null
                writer.println(null as Any?)
                writer.print(innerPrefix)
                writer.print("mLoader=")
                writer.println(info.mLoader)
                val loader = info.mLoader
                val loaderPrefix = innerPrefix + "  "
                writer.print(loaderPrefix)
                writer.print("")
                writer.print(0)
                writer.print(" mListener=")
                writer.println(loader.mListener)
                if (loader.mStarted || loader.mContentChanged) {
                    writer.print(loaderPrefix)
                    writer.print("mStarted=")
                    writer.print(loader.mStarted)
                    writer.print(" mContentChanged=")
                    writer.print(loader.mContentChanged)
                    writer.print(" mProcessingChange=")
                    writer.println(false)
                }
                if (loader.mAbandoned || loader.mReset) {
                    writer.print(loaderPrefix)
                    writer.print("mAbandoned=")
                    writer.print(loader.mAbandoned)
                    writer.print(" mReset=")
                    writer.println(loader.mReset)
                }
                if (loader.mTask != null) {
                    writer.print(loaderPrefix)
                    writer.print("mTask=")
                    writer.print(loader.mTask)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (loader.mCancellingTask != null) {
                    writer.print(loaderPrefix)
                    writer.print("mCancellingTask=")
                    writer.print(loader.mCancellingTask)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (info.mObserver != null) {
                    writer.print(innerPrefix)
                    writer.print("mCallbacks=")
                    writer.println(info.mObserver)
                    val callbacks = info.mObserver
                    val callbacksPrefix = innerPrefix + "  "
                    writer.print(callbacksPrefix)
                    writer.print("mDeliveredData=")
                    writer.println(callbacks.mDeliveredData)
                }
                writer.print(innerPrefix)
                writer.print("mData=")
                val value = info.mData
                // LiveData.NOT_SET marks a value that was never set; it is left as null, so the
                // dump shows "null" instead of the sentinel.
                if (value !== LiveData.NOT_SET) {
                    data = value
                }
                val builder = StringBuilder(64)
                if (data == null) {
                    builder.append("null")
                } else {
                    val dataClass = data.javaClass
                    builder.append(dataClass.simpleName)
                    builder.append("{")
                    builder.append(Integer.toHexString(System.identityHashCode(dataClass)))
                    builder.append("}")
                }
                writer.println(builder.toString())
                writer.print(innerPrefix)
                writer.print("mStarted=")
                // The loader counts as started while at least one observer is active.
                writer.println(info.mActiveCount > 0)
                i++
            }
        }
    }

    /**
     * Builds the expense report for an inclusive date range, optionally for one category,
     * returning the rows, their total, the period, and per-category sums.
     */
    fun buildExpenseReport(range: DatePeriod, categoryId: Long?): Map<String, Any?> {
        val args = arrayListOf<Any?>(range.getFrom(), range.getTo())
        val filter: String
        if (categoryId != null) {
            args.add(categoryId)
            // The category id is added as a bound argument, and the SQL fragment only adds its
            // placeholder.
            filter = " AND e.category_id=?"
        } else {
            filter = ""
        }
        val db = (primary as AppDatabase).database
        // COALESCE prefers the current category name and falls back to the name stored on the
        // expense, so rows whose category no longer exists still group under a label.
        val sql = "SELECT e.*, COALESCE(c.name, e.category_name) AS category FROM expenses e LEFT JOIN expense_categories c ON c.id=e.category_id\n               WHERE e.date>=? AND e.date<=?" +
            filter + " ORDER BY e.date DESC, e.created_at DESC, e.id DESC"
        val rows = db.query(sql, *args.toTypedArray())
        val totals = LinkedHashMap<String, LongArray>()
        val categoryIds = HashMap<String, Any?>()
        for (row in rows) {
            // A row with neither name falls into the "-" bucket.
            val category = rowString("category", row) ?: "-"
            val sums = totals.getOrPut(category) { LongArray(2) }
            // Slot 0 sums the amounts and slot 1 counts the rows; for example amounts 10000 and
            // 5000 under "Food" give [15000, 2].
            sums[0] = rowLong("amount", row) + sums[0]
            sums[1] += 1L
            // Later rows overwrite earlier ones, so each name keeps the category_id of its last
            // row in the query's date-descending order.
            categoryIds[category] = row["category_id"]
        }
        val items = "items" to rows
        val total = "total" to rows.sumOf { rowLong("amount", it) }
        val period = "period" to range.toQueryParams()
        val byCategory = totals.entries.sortedWith(RowSorter(2)).map { entry ->
            mapOf<String, Any?>(
                "category_id" to categoryIds[entry.key],
                "category" to entry.key,
                "amount" to entry.value[0],
                "count" to entry.value[1],
            )
        }
        return mapOf<String, Any?>(items, total, period, "by_category" to byCategory)
    }

    /**
     * Streams the full backup as one JSON object: a header, then every table from
     * DbSchema.tableNames, then the image files as base64, in the layout restoreBackup checks.
     */
    fun buildBackupJson(): ByteArray {
        val stream = ByteArrayOutputStream()
        val writer = OutputStreamWriter(stream, Charsets.UTF_8)
        // restoreBackup rejects any file whose "app" field does not equal this value.
        writer.write("{\"app\":\"kasir-sr12\",\"version\":")
        val app = primary as AppDatabase
        // JsonPrimitive.toString produces a quoted, escaped JSON string, so odd characters in the
        // version cannot break the document.
        writer.write(JsonPrimitive(app.storage.versionName as String).toString())
        // created_at is the app clock as a raw number, with no quotes.
        writer.write(",\"schema\":4,\"created_at\":" + app.currentTime() + ",\"device_code\":")
        val deviceCode = app.getSetting("device_code")
        // A missing setting is written as an empty string, never as JSON null.
        writer.write(JsonPrimitive(deviceCode ?: "").toString())
        writer.write(",\"store_name\":")
        val storeName = app.getSetting("store_name")
        writer.write(JsonPrimitive(storeName ?: "").toString())
        writer.write(",\"tables\":{")
        // A comma goes before every table except the first, so the object stays valid JSON.
        DbSchema.tableNames.forEachIndexed { index, table ->
            if (index > 0) {
                writer.write(",")
            }
            writer.write("\"" + table + "\":[")
            var first = true
            var offset = 0
            // Rows are exported in pages of 500 to keep each query small.
            while (true) {
                // Ordering by rowid keeps the pages stable between queries.
                val rows = app.database.query("SELECT * FROM " + table + " ORDER BY rowid LIMIT 500 OFFSET " + offset)
                for (row in rows) {
                    if (!first) {
                        writer.write(",")
                    }
                    writer.write(toJsonObject(row).toString())
                    first = false
                }
                // A page shorter than 500 ends the table; for example 1200 rows take pages of 500,
                // 500 and 200, and exactly 1000 rows need a third query that returns nothing.
                if (rows.size < 500) {
                    break
                }
                offset += 500
            }
            writer.write("]")
        }
        writer.write("},\"images\":{")
        // listFiles returns null when the folder is missing, which leaves "images" as an empty
        // object.
        val files = app.getImagesDir().listFiles()
        if (files != null) {
            var first = true
            for (file in files.sortedWith(RowSorter(1))) {
                if (file.isFile) {
                    // Only names that pass isSafeFileName are exported, the same test
                    // restoreBackup applies to image keys.
                    if (!isSafeFileName(file.name)) {
                        continue
                    }
                    if (!first) {
                        writer.write(",")
                    }
                    writer.write(JsonPrimitive(file.name).toString())
                    writer.write(":\"")
                    val encoder = Base64.getEncoder()
                    // Each image is read fully into memory before it is encoded.
                    writer.write(encoder.encodeToString(file.readBytes()))
                    writer.write("\"")
                    first = false
                }
            }
        }
        writer.write("}}")
        // OutputStreamWriter buffers internally; without this flush, the returned bytes would miss
        // the tail of the document.
        writer.flush()
        return stream.toByteArray()
    }

    /**
     * Maps a transport backend name to a factory class, read once from the
     * TransportBackendDiscovery service metadata and cached in secondary, then instantiates that
     * class by reflection.
     */
    fun resolveBackendFactory(name: String): CctBackendFactory? {
        if (secondary as Map<*, *>? == null) {
            val context = primary as Context
            val bundle: BaseBundle? = try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    null
                } else {
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA)
                    if (serviceInfo != null) {
                        serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        null
                    }
                }
            } catch (error: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                null
            }
            val backends: Map<String, String>
            // When no metadata can be read, the empty map is still cached, so the lookup is not
            // retried on later calls.
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                backends = Collections.emptyMap()
            } else {
                val found = HashMap<String, String>()
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    // Only string values under "backend:" keys count; for example "backend:a.B"
                    // with value "cct, legacy" maps both "cct" and "legacy" to "a.B".
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val backendName = part.trim()
                            // Blank names from doubled or trailing commas are skipped.
                            if (!backendName.isEmpty()) {
                                // substring(8) removes the eight-character "backend:" prefix,
                                // leaving the class name.
                                found[backendName] = key.substring(8)
                            }
                        }
                    }
                }
                backends = found
            }
            secondary = backends
        }
        // An unknown name returns null without touching reflection.
        val className = (secondary as Map<*, *>)[name] as String? ?: return null
        try {
            // The class must subclass CctBackendFactory and have a no-argument constructor; any
            // reflection failure is logged and null is returned.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java).getDeclaredConstructor().newInstance()
        } catch (error: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", error)
        } catch (error: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", error)
        } catch (error: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", error)
        } catch (error: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, error)
        } catch (error: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, error)
        }
        return null
    }

    /**
     * Lists the matcher's groups, group 0 first, on the first call and caches the list; a group
     * that did not take part becomes "", so "(a)(b)?" against "a" gives ["a", "a", ""].
     */
    fun getLazyList(): List<*> {
        if (secondary as List<*>? == null) {
            secondary = (primary as Matcher).let { matcher -> List(matcher.groupCount() + 1) { matcher.group(it) ?: "" } }
        }
        return secondary as List<*>
    }

    /**
     * Checks a supplier payment request and then runs SettlementAction inside one database
     * transaction, returning its map.
     */
    fun recordSupplierPayment(json: JsonObject, user: CurrentUser, date: Long, isDemo: Boolean): Map<String, Any?> {
        // A missing amount and a non-positive amount both end in a 400 error before any database
        // work.
        val amount = jsonLong(json, "amount") ?: throw ApiException("Jumlah wajib diisi", "BAD_REQUEST", 400)
        if (amount <= 0L) {
            badRequest("Jumlah harus lebih dari 0")
        }
        // The method defaults to "cash" and is lowercased, so "TRANSFER" is accepted.
        val method = (jsonString(json, "method") ?: "cash").lowercase(Locale.ROOT)
        if (method != "cash" && method != "transfer") {
            badRequest("Metode bayar harus cash atau transfer")
        }
        val purchaseId = jsonLong(json, "purchase_id")
        val supplierId = jsonLong(json, "supplier_id")
        // Either a purchase or a supplier must be named; both may be given.
        if (purchaseId == null && supplierId == null) {
            badRequest("Pilih supplier atau nota")
        }
        val task = SettlementAction(purchaseId, this, supplierId, amount, date, method, json, user, isDemo)
        return (primary as AppDatabase).runInTransaction(task) as Map<String, Any?>
    }

    /**
     * Customer version of the payment entry point; it also accepts "deposit" as a payment method.
     */
    fun recordCustomerPayment(json: JsonObject, user: CurrentUser, date: Long, isDemo: Boolean): Map<String, Any?> {
        val amount = jsonLong(json, "amount") ?: throw ApiException("Jumlah wajib diisi", "BAD_REQUEST", 400)
        if (amount <= 0L) {
            badRequest("Jumlah harus lebih dari 0")
        }
        val method = (jsonString(json, "method") ?: "cash").lowercase(Locale.ROOT)
        if (!listOf("cash", "transfer", "deposit").contains(method)) {
            badRequest("Metode bayar harus cash, transfer, atau deposit")
        }
        val saleId = jsonLong(json, "sale_id")
        val customerId = jsonLong(json, "customer_id")
        // The request must name a sale or a customer before the transaction starts.
        if (saleId == null && customerId == null) {
            badRequest("Pilih pelanggan atau nota")
        }
        val task = SettlementAction(saleId, this, customerId, amount, method, date, json, user, isDemo)
        return (primary as AppDatabase).runInTransaction(task) as Map<String, Any?>
    }

    /**
     * Lists supplier payments in an inclusive date range, optionally for one supplier, with their
     * total; the supplier name falls back to the one stored on the purchase.
     */
    fun buildPayablePaymentReport(range: DatePeriod, supplierId: Long?): Map<String, Any?> {
        val args = arrayListOf<Any?>(range.getFrom(), range.getTo())
        val filter: String
        if (supplierId != null) {
            args.add(supplierId)
            filter = " AND r.supplier_id=?"
        } else {
            filter = ""
        }
        val db = (primary as AppDatabase).database
        val sql = "SELECT r.*, p.no AS purchase_no, COALESCE(s.name, p.supplier_name) AS supplier_name FROM payable_payments r\n               LEFT JOIN purchases p ON p.id=r.purchase_id LEFT JOIN suppliers s ON s.id=r.supplier_id\n               WHERE r.date>=? AND r.date<=?" +
            filter + " ORDER BY r.created_at DESC, r.id DESC"
        val rows = db.query(sql, *args.toTypedArray())
        return mapOf<String, Any?>(
            "items" to rows,
            "total" to rows.sumOf { rowLong("amount", it) },
            "period" to range.toQueryParams(),
        )
    }

    /**
     * Groups open purchases (status done, balance above 0) by supplier, oldest first, and adds the
     * balance, note count and oldest age per supplier.
     */
    fun buildPayablesBySupplier(): Map<String, Any?> {
        val app = primary as AppDatabase
        val today = DateUtils.epochMillisToLocalDate(app.currentTime())
        val rows = app.database.query("SELECT p.id, p.no, p.date, p.grand_total, p.paid_amount, p.balance_due, p.supplier_id, COALESCE(s.name, p.supplier_name) AS name, s.phone\n               FROM purchases p LEFT JOIN suppliers s ON s.id=p.supplier_id\n               WHERE p.status='done' AND p.balance_due>0 ORDER BY p.date, p.created_at, p.id")
        val bySupplier = LinkedHashMap<Long, MutableList<Map<String, Any?>>>()
        for (row in rows) {
            // rowLong decides which key a row with no supplier_id gets; every such row shares that
            // key.
            bySupplier.getOrPut(rowLong("supplier_id", row)) { ArrayList() }.add(row)
        }
        val suppliers = bySupplier.map { (supplierId, notes) ->
            val first = notes.first()
            linkedMapOf<String, Any?>(
                "supplier_id" to supplierId,
                "name" to (rowString("name", first) ?: "-"),
                "phone" to rowString("phone", first),
                "balance" to notes.sumOf { rowLong("balance_due", it) },
                "note_count" to notes.size,
                "oldest_days" to notes.maxOf { ageDays(it, today) },
                "notes" to notes.map { note ->
                    mapOf<String, Any?>(
                        "purchase_id" to rowLong("id", note),
                        "no" to rowString("no", note),
                        "date" to rowString("date", note),
                        "grand_total" to rowLong("grand_total", note),
                        "paid" to rowLong("paid_amount", note),
                        "balance" to rowLong("balance_due", note),
                        "age_days" to ageDays(note, today),
                    )
                },
            )
        }.sortedWith(RowSorter(3))
        // The overall total is the sum of the per-supplier balances.
        val total = suppliers.sumOf { it["balance"] as Long }
        return mapOf<String, Any?>("total" to total, "suppliers" to suppliers)
    }

    /**
     * Returns the allowed permission codes; the query has no user filter, so every non-owner gets
     * the same set through userFromRow.
     */
    fun loadPermissionCodes(): Set<String> {
        val rows = (primary as AppDatabase).database.query("SELECT code FROM permissions WHERE allowed=1")
        return rows.mapNotNull { rowString("code", it) }.toSet()
    }

    /**
     * Lists customer payments in an inclusive date range, optionally for one customer, with their
     * total.
     */
    fun buildReceivablePaymentReport(range: DatePeriod, customerId: Long?): Map<String, Any?> {
        val args = arrayListOf<Any?>(range.getFrom(), range.getTo())
        val filter: String
        if (customerId != null) {
            args.add(customerId)
            filter = " AND r.customer_id=?"
        } else {
            filter = ""
        }
        val db = (primary as AppDatabase).database
        val sql = "SELECT r.*, s.no AS sale_no, s.customer_name, c.name AS cname, c.category AS customer_category FROM receivable_payments r\n               LEFT JOIN sales s ON s.id=r.sale_id LEFT JOIN customers c ON c.id=r.customer_id\n               WHERE r.date>=? AND r.date<=?" +
            filter + " ORDER BY r.created_at DESC, r.id DESC"
        val rows = db.query(sql, *args.toTypedArray())
        val items = rows.map { row ->
            val item = LinkedHashMap<String, Any?>(row)
            // The customer table's name wins over the name stored on the sale, and the helper
            // column cname is removed so each item has one customer_name.
            item["customer_name"] = rowString("cname", row) ?: rowString("customer_name", row)
            item.remove("cname")
            item
        }
        return mapOf<String, Any?>(
            "items" to items,
            "total" to items.sumOf { (it["amount"] as Number).toLong() },
            "period" to range.toQueryParams(),
        )
    }

    /**
     * Groups open sales by customer, oldest first, and adds balance, note count, deposit and
     * oldest age per customer.
     */
    fun buildReceivablesByCustomer(): Map<String, Any?> {
        val app = primary as AppDatabase
        val today = DateUtils.epochMillisToLocalDate(app.currentTime())
        val rows = app.database.query("SELECT s.id, s.no, s.date, s.grand_total, s.paid_amount, s.balance_due, s.customer_id, c.name, c.category, c.phone\n               FROM sales s LEFT JOIN customers c ON c.id=s.customer_id\n               WHERE s.status='done' AND s.balance_due>0 ORDER BY s.date, s.created_at, s.id")
        val byCustomer = LinkedHashMap<Long, MutableList<Map<String, Any?>>>()
        for (row in rows) {
            byCustomer.getOrPut(rowLong("customer_id", row)) { ArrayList() }.add(row)
        }
        val customers = byCustomer.map { (customerId, notes) ->
            val first = notes.first()
            linkedMapOf<String, Any?>(
                "customer_id" to customerId,
                "name" to (rowString("name", first) ?: "Umum"),
                "category" to rowString("category", first),
                "phone" to rowString("phone", first),
                "balance" to notes.sumOf { rowLong("balance_due", it) },
                "note_count" to notes.size,
                "deposit" to (if (customerId > 0L) depositBalance(customerId) else 0L),
                "oldest_days" to notes.maxOf { ageDays(it, today) },
                "notes" to notes.map { note ->
                    mapOf<String, Any?>(
                        "sale_id" to rowLong("id", note),
                        "no" to rowString("no", note),
                        "date" to rowString("date", note),
                        "grand_total" to rowLong("grand_total", note),
                        "paid" to rowLong("paid_amount", note),
                        "balance" to rowLong("balance_due", note),
                        "age_days" to ageDays(note, today),
                    )
                },
            )
        }.sortedWith(RowSorter(4))
        val total = customers.sumOf { it["balance"] as Long }
        return mapOf<String, Any?>("total" to total, "customers" to customers)
    }

    /**
     * Replaces the data from a backup file: checks the bytes, saves a safety copy, keeps the
     * preserved settings, writes all tables in one transaction, then writes the images and logs
     * the event.
     */
    fun restoreBackup(bytes: ByteArray, user: CurrentUser): Map<String, Any?> {
        if (bytes.size == 0) {
            badRequest("File backup kosong")
        }
        // A parse error and valid JSON that is not an object both give the same 400 error.
        val root: JsonObject = try {
            Json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as? JsonObject
        } catch (error: Exception) {
            null
        } ?: throw ApiException("File bukan backup Kasir12 yang valid", "BAD_REQUEST", 400)
        val appField = root["app"] as? JsonPrimitive
        // A missing or non-primitive "app" field gives null, which fails the marker comparison.
        if ((if (appField != null) appField.contentOrNull else null) != "kasir-sr12") {
            badRequest("File bukan backup Kasir12")
        }
        val tables = root["tables"] as? JsonObject ?: throw ApiException("Isi backup tidak lengkap", "BAD_REQUEST", 400)
        // The products and settings tables must both be present before anything is changed.
        if (tables["products"] == null || tables["settings"] == null) {
            badRequest("Isi backup tidak lengkap")
        }
        val app = primary as AppDatabase
        val db = app.database
        // A safety copy is only made once the app already has users.
        val autoBackup: File? = if (queryLong(db, "SELECT COUNT(*) FROM users") > 0L) {
            // A failed safety backup is ignored and the restore goes on; auto_backup is then null
            // in the reply.
            runCatching { createAutoBackup("restore") }.getOrNull()
        } else {
            null
        }
        val preserved = HashMap<String, String?>()
        // secondary must be the key set from the type 2 constructor; each value is read before the
        // tables are overwritten.
        for (key in secondary as Set<String>) {
            preserved[key] = app.getSetting(key)
        }
        val counts = LinkedHashMap<String, Any?>()
        // The table writes share one transaction, and the counts map is filled as a side effect.
        app.runInTransaction(DataWriteTask(this, tables, counts, preserved, 1))
        val images = root["images"] as? JsonObject
        if (images != null) {
            app.getImagesDir().mkdirs()
            for (entry in images.entries) {
                val key = entry.key as String
                val value = entry.value as JsonElement
                // Keys that fail isSafeFileName are skipped, so no slash or leading dot can reach
                // the File path.
                if (isSafeFileName(key)) {
                    val primitive = value as? JsonPrimitive
                    if (primitive != null) {
                        val content = primitive.contentOrNull ?: continue
                        // Bad base64 or a write error drops only that one image; the table data
                        // committed above stays.
                        try {
                            val file = File(app.getImagesDir(), key)
                            val decoded = Base64.getDecoder().decode(content)
                            file.writeBytes(decoded)
                        } catch (error: Throwable) {
                        }
                    }
                }
            }
        }
        val sales = counts["sales"] as Int?
        val salesCount = sales ?: 0
        val products = counts["products"] as Int?
        app.recordEvent(user, "restore",
            "Pulihkan data dari backup (" + salesCount + " penjualan, " + (products ?: 0) + " barang)")
        return mapOf<String, Any?>(
            "ok" to true,
            "counts" to counts,
            "auto_backup" to autoBackup?.name,
            "setup_done" to app.isSetupDone(),
        )
    }

    /**
     * Creates or updates a customer, then returns the fresh row with its totals; an unknown id
     * gives 404.
     */
    fun saveCustomer(id: Long?, json: JsonObject, user: CurrentUser): Map<String, Any?> {
        val app = primary as AppDatabase
        val existing: Map<String, Any?>? = if (id != null) {
            queryOne(app.database, "SELECT * FROM customers WHERE id=?", id) ?: throw ApiException("Pelanggan tidak ditemukan", "NOT_FOUND", 404)
        } else {
            null
        }
        // An empty name in the JSON counts as absent, so an update keeps the stored name.
        val name = jsonString(json, "name")?.takeIf { it.length > 0 }
            ?: existing?.let { rowString("name", it) }
            ?: throw ApiException("Nama pelanggan wajib diisi", "BAD_REQUEST", 400)
        val categories = customerCategories()
        val requested = jsonString(json, "category")?.takeIf { it.length > 0 }
            ?: existing?.let { rowString("category", it) }
            ?: categories.first()
        // The configured spelling wins, so "retail" is saved as "Retail"; an existing category
        // that is no longer configured is kept only when the request names it again, and any other
        // value gives 400 listing the valid categories.
        val category = categories.firstOrNull { it.equals(requested, ignoreCase = true) }
            ?: existing?.let { rowString("category", it) }?.takeIf { it.equals(requested, ignoreCase = true) }
            ?: throw ApiException("Kategori pelanggan harus salah satu: " + categories.joinToString(), "BAD_REQUEST", 400)
        // The save task returns the id, which is a new one on insert.
        val savedId = app.runInTransaction(CustomerSaveTask(existing, this, name, category, id, user, json)) as Number
        return getCustomer(savedId.toLong())
    }

    /**
     * Saves the category list as newline-joined text, replacing the whole setting, and
     * customerCategories splits it back into names.
     */
    fun saveCustomerCategories(categories: ArrayList<*>) {
        (primary as AppDatabase).database.executeSql(
            "INSERT OR REPLACE INTO settings(key, value) VALUES('customer_categories', ?)",
            categories.joinToString("\n"),
        )
    }

    /**
     * Creates or updates a manual expense, filling each field the JSON leaves out from the
     * existing row, and returns the saved row.
     */
    fun saveExpense(id: Long?, json: JsonObject, user: CurrentUser): Map<String, Any?> {
        val app = primary as AppDatabase
        val existing: Map<String, Any?>? = if (id != null) {
            queryOne(app.database, "SELECT * FROM expenses WHERE id=?", id) ?: throw ApiException("Pengeluaran tidak ditemukan", "NOT_FOUND", 404)
        } else {
            null
        }
        // Only rows whose source is "manual" can be edited here; automatic shipping rows give 400.
        if (existing != null && rowString("source", existing) != "manual") {
            badRequest("Pengeluaran otomatis (ongkir) tidak bisa diubah langsung")
        }
        val categoryId = jsonLong(json, "category_id")
            ?: existing?.let { rowLong("category_id", it) }
            ?: throw ApiException("Kategori wajib dipilih", "BAD_REQUEST", 400)
        // The category id must point to an existing expense category, or the request fails with
        // 400.
        val category = queryOne(app.database, "SELECT * FROM expense_categories WHERE id=?", categoryId)
            ?: throw ApiException("Kategori tidak ditemukan", "BAD_REQUEST", 400)
        val amount = jsonLong(json, "amount")
            ?: existing?.let { rowLong("amount", it) }
            ?: throw ApiException("Jumlah wajib diisi", "BAD_REQUEST", 400)
        if (amount <= 0L) {
            badRequest("Jumlah harus lebih dari 0")
        }
        // The date is taken from the JSON as ISO, else from the existing row, else from today on
        // the app clock.
        val date = DateUtils.parseIsoDate(jsonString(json, "date"))?.toString()
            ?: existing?.let { rowString("date", it) }
            ?: DateUtils.formatEpochMillis(app.currentTime())
        // containsKey tells an explicit "note": null, which clears the note, apart from an omitted
        // note, which keeps the stored one.
        val note: String? = if (json.containsKey("note")) {
            jsonString(json, "note")
        } else {
            existing?.let { rowString("note", it) }
        }
        val savedId = app.runInTransaction(
            ExpenseSaveTask(existing, this, date, categoryId, category, amount, note, user, id)) as Number
        // The row is read again after the transaction, with category taken from the name stored on
        // the expense.
        return queryOne(app.database, "SELECT e.*, e.category_name AS category FROM expenses e WHERE e.id=?", savedId.toLong())!!
    }

    /**
     * Runs inside the event store transaction started by execute: it loads up to loadBatchSize
     * events for the transport context, then attaches their metadata rows.
     */
    fun a(o1: Any?): Any? {
        val database = o1 as SQLiteDatabase
        val eventStore = primary as SQLiteEventStore
        val events = ArrayList<Any?>()
        val transportContext = secondary as TransportContext
        val contextId: Long? = SQLiteEventStore.getTransportContextId(database, transportContext)
        // When the transport context has no stored id, no events are loaded.
        if (contextId != null) {
            SQLiteEventStore.tryWithCursor(
                database.query("events",
                    arrayOf("", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload",
                        "code", "inline"), "context_id = ?", arrayOf(contextId.toString()), null, null, null,
                    eventStore.config.loadBatchSize.toString()),
                LoadEventsFunction(eventStore, events, transportContext))
        }
        val metadata = HashMap<Any?, Any?>()
        // Builds an id list such as "event_id IN (4,7)" from the loaded events.
        val builder = StringBuilder("event_id IN (")
        for (i in events.indices) {
            builder.append((events[i] as PersistedEvent).id)
            if (i < events.size - 1) {
                builder.append(',')
            }
        }
        builder.append(')')
        SQLiteEventStore.tryWithCursor(database.query("event_metadata", arrayOf("event_id", "name", "value"), builder.toString(), null,
            null, null, null), CursorFunction(0, metadata))
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next() as PersistedEvent
            // Events that have no metadata rows stay as they were loaded.
            if (!metadata.containsKey(event.id)) {
                continue
            }
            val eventBuilder: EventInternal.Builder = event.event.toBuilder()
            val eventId = event.id
            for (entry in metadata[eventId] as Set<SQLiteEventStore.Metadata>) {
                eventBuilder.addMetadata(entry.key, entry.value)
            }
            val built: EventInternal = eventBuilder.build()
            // iterator.set replaces each event in place, so the list keeps its load order.
            iterator.set(PersistedEvent.create(eventId, event.transportContext, built))
        }
        return events
    }

    /**
     * Saves an expense category by name in a transaction and returns the id with the name as sent.
     */
    fun saveCategory(id: Long?, json: JsonObject, user: CurrentUser): Map<String, Any?> {
        val name = jsonString(json, "name")?.takeIf { it.length > 0 } ?: throw ApiException("Nama kategori wajib diisi", "BAD_REQUEST", 400)
        val savedId = ((primary as AppDatabase).runInTransaction(ExpenseCategorySaveTask(this, name, id, json, user)) as Number).toLong()
        return mapOf<String, Any?>("id" to savedId, "name" to name)
    }

    /**
     * Removes this completion source from the task map of the ApiRouter held in secondary, so
     * failPending no longer reaches it.
     */
    fun onComplete(task: Task<*>) {
        ((secondary as ApiRouter).secondary as MutableMap<Any?, Any?>).remove(primary as TaskCompletionSource)
    }

    /**
     * Builds the session user from a users row; the role defaults to "admin", and the owner gets
     * every code in DbSchema.permissionCodes.
     */
    fun userFromRow(row: Map<String, Any?>): CurrentUser {
        val role = rowString("role", row) ?: "admin"
        return CurrentUser(
            rowLong("id", row),
            rowString("name", row) ?: "",
            rowString("username", row) ?: "",
            role,
            if (role == "owner") DbSchema.permissionCodes.toSet() else loadPermissionCodes(),
        )
    }

    /**
     * Appends an activity row with the app time; the user's name is copied as text when the row is
     * written.
     */
    fun logActivity(user: CurrentUser, action: String, detail: String) {
        val app = primary as AppDatabase
        val db = app.database
        db.executeSql(
            "INSERT INTO activity_log(created_at, user_id, user_name, action, detail) VALUES(?,?,?,?,?)",
            app.currentTime(), user.userId, user.name, action, detail,
        )
    }

    /**
     * Adds a "name=value" entry; for example addField(3, "count") adds "count=3" to the type 12
     * toString output.
     */
    fun addField(value: Any?, name: String) {
        val entry = name + "=" + value
        (secondary as ArrayList<String>).add(entry)
    }

    /**
     * Returns null for a missing user and also for a deactivated one, so authenticate stops
     * accepting that user's sessions.
     */
    fun findActiveUser(id: Long): CurrentUser? {
        val row = queryOne((primary as AppDatabase).database, "SELECT * FROM users WHERE id=? AND active=1", id) ?: return null
        return userFromRow(row)
    }

    /**
     * Stores the route with its path trimmed of slashes and split, so "/products/:id" becomes
     * ["products", ":id"].
     */
    fun addRoute(method: String, path: String, access: AccessLevel?, permission: String?, requiresLicense: Boolean,
                 handler: (RequestContext) -> Any?) {
        val route = Route(method, path.trim('/').split('/'), access, permission, requiresLicense, handler)
        (secondary as ArrayList<Route>).add(route)
    }

    /**
     * Fails the tracked pending results and tasks with the given status; when failAll is false,
     * only entries whose value is true are failed.
     */
    fun failPending(failAll: Boolean, status: Status) {
        // Each map is copied under its own lock, so the failure calls below run without holding
        // either lock.
        val results = synchronized(primary as Map<*, *>) {
            HashMap(primary as Map<Any?, Any?>)
        }
        val tasks = synchronized(secondary as Map<*, *>) {
            HashMap(secondary as Map<Any?, Any?>)
        }
        for (entry in results.entries) {
            if (!failAll && !(entry.value as Boolean)) {
                continue
            }
            (entry.key as BasePendingResult<*>).forceFailureUnlessReady(status)
        }
        for (entry in tasks.entries) {
            if (!failAll && !(entry.value as Boolean)) {
                continue
            }
            (entry.key as TaskCompletionSource).trySetException(com.google.android.gms.common.api.ApiException(status))
        }
    }

    /**
     * Runs a() in one transaction of the uploader's event store by passing it a type 5 instance
     * that holds the store and this context.
     */
    fun execute(): Any? {
        val eventStore = (primary as Uploader).eventStore as SQLiteEventStore
        return eventStore.inTransaction(ApiRouter(5, eventStore, secondary as TransportContext)) as Iterable<*>
    }

    /**
     * Keeps only the object elements of "items", refuses an empty result with 400, and runs the
     * stock correction in one transaction.
     */
    fun adjustStock(json: JsonObject, user: CurrentUser, date: Long, isDemo: Boolean): Map<String, Any?> {
        val items = jsonArray(json, "items")
        val list: List<JsonObject>
        if (items != null) {
            val objects = ArrayList<JsonObject>()
            for (element in items) {
                val item = element as? JsonObject
                if (item != null) {
                    objects.add(item)
                }
            }
            list = objects
        } else {
            list = emptyList()
        }
        if (list.isEmpty()) {
            badRequest("Belum ada barang yang dikoreksi")
        }
        val task = AdminTask(list, this, date, user, isDemo, 1)
        return (primary as AppDatabase).runInTransaction(task) as Map<String, Any?>
    }

    /**
     * Builds a MetadataBackendRegistry from the context the factory holds and the value the
     * provider supplies.
     */
    fun get(): Any? {
        val context = (primary as InstanceFactory).instance as Context
        val value = (secondary as Provider<*>).get()
        return MetadataBackendRegistry(context, value as CreationContextFactory)
    }

    /**
     * Resolves the request's token to an active user, or returns null; it also drops expired
     * sessions and refreshes last_seen.
     */
    fun authenticate(request: ApiRequest): CurrentUser? {
        val token = extractToken(request)
        if (token != null) {
            val app = primary as AppDatabase
            val session = queryOne(app.database, "SELECT * FROM sessions WHERE token=?", token)
            if (session != null) {
                val now = app.currentTime()
                // Idle time is the app clock minus the session's last_seen value, both in
                // milliseconds.
                val idle = now - rowLong("last_seen", session)
                // Sessions idle for more than 30 days are dropped.
                if (idle > 2592000000L) {
                    app.runInTransaction(DeleteSessionTask(this, token, 1))
                    return null
                }
                // A session whose user is missing or inactive returns null but stays in the table.
                val user = findActiveUser(rowLong("user_id", session))
                if (user != null) {
                    // last_seen is written only once more than a minute has passed, so a request
                    // 90 seconds after the last write updates it and one 30 seconds after does
                    // not.
                    if (idle > 60000L) {
                        app.runInTransaction(DbTask(this, now, token, 0))
                    }
                    return user
                }
            }
        }
        return null
    }

    /**
     * Writes a full backup into the backup-auto folder as backup-<reason>-yyyyMMdd-HHmmss.json and
     * prunes the older files.
     */
    fun createAutoBackup(reason: String): File {
        val app = primary as AppDatabase
        val dataDir = app.storage.dataDir as File
        val dir = File(dataDir, "backup-auto")
        dir.mkdirs()
        // Two backups for the same reason in the same second get the same name, and the second
        // overwrites the first.
        val name = "backup-" + reason + "-" + DateUtils.epochMillisToLocalDateTime(app.currentTime()).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) +
            ".json"
        val file = File(dir, name)
        file.writeBytes(buildBackupJson())
        val files = dir.listFiles()
        if (files != null) {
            // Only files starting with "backup-" are pruned; other files in the folder are left
            // alone.
            val backups = files.filter { it.name.startsWith("backup-") }.sortedWith(RowSorter(0))
            // Keeps the first five backups in sort order and deletes the rest.
            for (old in backups.drop(5)) {
                old.delete()
            }
        }
        return file
    }

    /**
     * Loads one customer with totals taken only from sales whose status is done, using correlated
     * subqueries; an unknown id gives 404.
     */
    fun getCustomer(id: Long): Map<String, Any?> {
        val row = queryOne((primary as AppDatabase).database,
            "SELECT c.id, c.name, c.category, c.phone, c.address, c.note, c.active, c.created_at, c.is_demo,\n" +
                "        (SELECT COUNT(*) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS trx_count,\n" +
                "        (SELECT COALESCE(SUM(s.net_sales),0) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS total,\n" +
                "        (SELECT COALESCE(SUM(s.balance_due),0) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS balance,\n" +
                "        (SELECT MAX(s.date) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS last_date,\n" +
                "        (SELECT MAX(s.date) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS last_sale_date,\n" +
                "        (SELECT MAX(s.created_at) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS last_sale_at,\n" +
                "        (SELECT MIN(s.date) FROM sales s WHERE s.customer_id=c.id AND s.status='done') AS first_sale_date,\n" +
                "        (SELECT COUNT(*) FROM sales s WHERE s.customer_id=c.id AND s.status='done' AND s.balance_due>0) AS open_notes,\n" +
                "        (SELECT COALESCE(SUM(d.amount),0) FROM customer_deposits d WHERE d.customer_id=c.id) AS deposit\n" +
                "        FROM customers c WHERE c.id=?",
            id,
        ) ?: throw ApiException("Pelanggan tidak ditemukan", "NOT_FOUND", 404)
        return row
    }

    /**
     * Counts active customers per configured category, in list order; a category with no customers
     * shows 0.
     */
    fun customerCategoryCounts(): Map<String, Any?> {
        val rows = (primary as AppDatabase).database.query("SELECT category, COUNT(*) AS n FROM customers WHERE active=1 GROUP BY category")
        val counts = rows.associate { rowString("category", it) to rowLong("n", it) }
        // The lookup is exact-case, so customers stored under a differently cased name, or under a
        // category that is no longer configured, are not counted.
        val items = customerCategories().map { name ->
            mapOf<String, Any?>("name" to name, "count" to (counts[name] ?: 0L))
        }
        return mapOf<String, Any?>("items" to items)
    }

    /**
     * Reads the newline-separated category setting, trimming each line and dropping blank ones.
     */
    fun customerCategories(): List<String> {
        val stored = (primary as AppDatabase).getSetting("customer_categories")
        val names = (stored ?: "").split('\n')
            .map { it.trim() }
            .filter { it.length > 0 }
        // When the setting is missing or holds only blanks, the DbSchema defaults are used.
        return if (names.isEmpty()) DbSchema.customerCategoryNames else names
    }

    /**
     * COALESCE returns 0 for a customer without deposits.
     */
    fun depositBalance(customerId: Long): Long {
        return queryLong((primary as AppDatabase).database, "SELECT COALESCE(SUM(amount),0) FROM customer_deposits WHERE customer_id=?", customerId)
    }

    /**
     * Returns a customer's deposit balance and up to 200 newest movements.
     */
    fun customerDeposits(customerId: Long): Map<String, Any?> {
        // Called only for its check: it fails with 404 for an unknown customer before any query
        // runs.
        getCustomer(customerId)
        val items = (primary as AppDatabase).database.query(
            "SELECT d.*, s.no AS sale_no FROM customer_deposits d LEFT JOIN sales s ON s.id=d.sale_id\n               WHERE d.customer_id=? ORDER BY d.created_at DESC, d.id DESC LIMIT 200",
            customerId)
        return mapOf<String, Any?>("balance" to depositBalance(customerId), "items" to items)
    }

    /**
     * Routes one request: decodes the path segments, finds the first route matching both path and
     * method, enforces access, runs the handler and wraps a plain result with ok.
     */
    fun dispatch(request: ApiRequest): HttpResponse {
        val parts = (request.path as String).trim('/').split('/').map { part ->
            try {
                // A literal "+" is turned into "%2B" before decoding, so it stays a plus sign and
                // does not become a space; a segment that fails to decode is kept raw.
                URLDecoder.decode(part.replace("+", "%2B"), "UTF-8")
            } catch (error: Exception) {
                part
            }
        }
        var methodMismatch = false
        routes@ for (route in secondary as ArrayList<Route>) {
            val segments = route.segments
            if (segments.size != parts.size) {
                continue
            }
            val params = HashMap<String, String>()
            for (i in parts.indices) {
                val segment = segments[i] as String
                // A ":name" segment captures the decoded part, so "/customers/12/sales" matches
                // "/customers/:id/sales" with id=12.
                if (segment.startsWith(":")) {
                    params[segment.substring(1)] = parts[i]
                } else if (segment != parts[i]) {
                    continue@routes
                }
            }
            // The method is compared after the path, so a known path with the wrong method returns
            // 405, not 404.
            if (route.method != request.method as String) {
                methodMismatch = true
                continue
            }
            val app = primary as AppDatabase
            val context = RequestContext(app, request, params)
            val access = route.access
            // Any level other than PUBLIC, a null one included, requires setup done (409), a valid
            // session (401), then the owner and permission checks (403).
            if (access != AccessLevel.PUBLIC) {
                if (!app.isSetupDone()) {
                    throw ApiException("Aplikasi belum disiapkan", "SETUP_REQUIRED", 409)
                }
                val user = authenticate(request)
                    ?: throw ApiException("Sesi berakhir, silakan login lagi", "UNAUTHORIZED", 401)
                context.currentUser = user
                if (access == AccessLevel.OWNER && !context.requireUser().isOwner()) {
                    throw ApiException("Hanya Owner yang boleh membuka fitur ini", "FORBIDDEN", 403)
                }
                val permission = route.permission
                if (permission != null && !context.requireUser().hasPermission(permission)) {
                    throw ApiException("Anda tidak punya akses untuk fitur ini", "FORBIDDEN", 403)
                }
                val license = app.scheduler
                // The clock check runs on every non-public request, before the license status is
                // read.
                license.checkClockTamper()
                if (route.requiresLicense && license.getLicenseStatus() == "expired") {
                    throw ApiException("Masa trial/lisensi habis. Aktifkan lisensi untuk melanjutkan transaksi.",
                        "LICENSE_EXPIRED", 402)
                }
            } else {
                // Public routes still attach the user when a valid token comes with the request.
                context.currentUser = authenticate(request)
            }
            val result = route.handler(context)
            // A handler that returns an HttpResponse passes it through unchanged; any other value
            // goes through ok.
            return if (result is HttpResponse) result else HttpResponse.FACTORY.ok(result)
        }
        return if (methodMismatch) {
            HttpResponse.FACTORY.error("Metode tidak didukung", "METHOD_NOT_ALLOWED", 405)
        } else {
            HttpResponse.FACTORY.error("Alamat API tidak ditemukan", "NOT_FOUND", 404)
        }
    }

    /**
     * Same parent-first forwarding, for the paused event.
     */
    fun dispatchPaused(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchPaused(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding, for the pre-attached event; the host context is read from the
     * manager first.
     */
    fun dispatchPreAttached(onlyRecursive: Boolean) {
        val fragmentManager = secondary as FragmentManager
        val hostContext: SignInHubActivity = fragmentManager.mHost.mContext
        val parent = fragmentManager.mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchPreAttached(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Type 12 prints "SimpleName{a=1, b=2}" from the collected fields; type 19 prints the loader
     * manager's identity hash followed by the owner's class name and class hash; all other types
     * use the default text.
     */
    override fun toString(): String {
        when (type) {
            12 -> {
                val builder = StringBuilder(100)
                builder.append(primary!!.javaClass.simpleName)
                builder.append('{')
                val fields = secondary as ArrayList<*>
                val size = fields.size
                var i = 0
                while (i < size) {
                    builder.append(fields[i] as String)
                    if (i < size - 1) {
                        builder.append(", ")
                    }
                    i++
                }
                return builder.append('}').toString()
            }
            19 -> {
                val builder = StringBuilder(128).append("LoaderManager{")
                    .append(Integer.toHexString(System.identityHashCode(this))).append("")
                val ownerClass = (primary as Any).javaClass
                return builder.append(ownerClass.simpleName).append("{")
                    .append(Integer.toHexString(System.identityHashCode(ownerClass))).append("}}").toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Same parent-first forwarding, for the stopped event.
     */
    fun dispatchStopped(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchStopped(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding, for the view-destroyed event.
     */
    fun dispatchViewDestroyed(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchViewDestroyed(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding, for the destroyed event.
     */
    fun dispatchDestroyed(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchDestroyed(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding, for the detached event.
     */
    fun dispatchDetached(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchDetached(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding, for the attached event; the host context is read from the
     * manager first.
     */
    fun dispatchAttached(onlyRecursive: Boolean) {
        val fragmentManager = secondary as FragmentManager
        val hostContext: SignInHubActivity = fragmentManager.mHost.mContext
        val parent = fragmentManager.mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchAttached(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same parent-first forwarding, for the pre-created event.
     */
    fun dispatchPreCreated(onlyRecursive: Boolean) {
        val parent = (secondary as FragmentManager).mParent
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchPreCreated(true)
        }
        val iterator = (primary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    companion object {
        // In the route helpers, mask bit 2 selects the LOGIN access level, bit 4 drops the
        // permission and bit 8 turns off the license check.
        @JvmStatic
        fun addGetRoute(router: ApiRouter, path: String, access: AccessLevel?, permission: String?,
                        handler: (RequestContext) -> Any?, mask: Int) {
            // GET routes always pass false for the license flag, whatever bit 8 says.
            router.addRoute("GET", path, if ((mask and 2) != 0) AccessLevel.LOGIN else access,
                if ((mask and 4) != 0) null else permission, false, handler)
        }

        @JvmStatic
        fun addPostRoute(router: ApiRouter, path: String, access: AccessLevel?, permission: String?,
                         handler: (RequestContext) -> Any?, mask: Int) {
            router.addRoute("POST", path, if ((mask and 2) != 0) AccessLevel.LOGIN else access,
                if ((mask and 4) != 0) null else permission, (mask and 8) == 0, handler)
        }

        @JvmStatic
        fun addPutRoute(router: ApiRouter, path: String, permission: String?, handler: (RequestContext) -> Any?, mask: Int) {
            // PUT defaults to OWNER access; only bit 2 lowers it to LOGIN.
            val access = AccessLevel.OWNER
            router.addRoute("PUT", path, if ((mask and 2) != 0) AccessLevel.LOGIN else access,
                if ((mask and 4) != 0) null else permission, (mask and 8) == 0, handler)
        }

        @JvmStatic
        fun addDeleteRoute(router: ApiRouter, path: String, permission: String?, handler: (RequestContext) -> Any?, mask: Int) {
            // DELETE also defaults to OWNER, following the same mask rules as PUT.
            val access = AccessLevel.OWNER
            router.addRoute("DELETE", path, if ((mask and 2) != 0) AccessLevel.LOGIN else access,
                if ((mask and 4) != 0) null else permission, (mask and 8) == 0, handler)
        }

        @JvmStatic
        fun isSafeFileName(name: String): Boolean {
            // Accepts names of 1 to 119 characters that do not start with a dot; "logo.png"
            // passes, while ".hidden" and "../a" fail.
            if (name.length > 0 && name.length < 120 && !name.startsWith(".")) {
                for (index in 0 until name.length) {
                    val ch = name[index]
                    // Only letters, digits, '-', '_' and '.' are allowed, so a slash or backslash
                    // can never appear; isLetterOrDigit also accepts non-ASCII letters.
                    if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '_' && ch != '.') {
                        return false
                    }
                }
                return true
            }
            return false
        }

        @JvmStatic
        fun valueOrExisting(json: JsonObject, existing: Map<String, Any?>?, key: String): String? {
            // A key that is present returns the JSON value, even if it is null; an absent key
            // falls back to the existing row, and with no row the result is null.
            if (json.containsKey(key)) {
                return jsonString(json, key)
            }
            if (existing != null) {
                return rowString(key, existing)
            }
            return null
        }

        @JvmStatic
        fun extractToken(request: ApiRequest): String? {
            // The header is looked up under the exact lowercase key "authorization"; the scheme
            // test ignores case, so "bearer abc " yields "abc".
            val authorization = (request.headers as HashMap<*, *>)["authorization"] as String?
            if (authorization != null && authorization.startsWith("Bearer ", ignoreCase = true)) {
                val token = authorization.substring(7).trim()
                // A Bearer header with an empty token returns null without falling back to the
                // query parameter.
                if (token.length > 0) {
                    return token
                }
            } else {
                // The query parameter "token" is only consulted when there is no Bearer header.
                val queryToken = (request.params as Map<*, *>)["token"] as String?
                if (queryToken != null) {
                    val token = queryToken.trim()
                    if (token.length > 0) {
                        return token
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun ageDays(row: Map<String, Any?>, today: LocalDate): Long {
            // Counts whole days from the row's date to today; a missing or unparseable date gives
            // 0, and a future date gives a negative count.
            return runCatching {
                val date = LocalDate.parse(rowString("date", row))
                today.toEpochDay() - date.toEpochDay()
            }.getOrDefault(0L)
        }

        @JvmStatic
        fun categoryIndex(categories: List<String>, name: String?): Int {
            // Matches after trimming the name and ignoring case; a null or unknown name ends in
            // notFound.
            val index = categories.indexOfFirst { it.equals(name?.trim(), ignoreCase = true) }
            if (index < 0) {
                notFound("Kategori " + (name ?: "") + " tidak ditemukan")
            }
            return index
        }

        @JvmStatic
        fun validateCategoryName(name: String?): String {
            if (name != null) {
                val pattern = Pattern.compile("\\s+")
                val cleaned = pattern.matcher(name).replaceAll(" ").trim()
                val value = cleaned.takeIf { it.length > 0 }
                if (value != null) {
                    // After cleaning, more than 30 characters or the reserved "Umum" (in any case)
                    // gives 400, and a null or empty name reaches the "required" error below.
                    if (value.length > 30) {
                        badRequest("Nama kategori maksimal 30 huruf")
                    }
                    if (value.equals("Umum", ignoreCase = true)) {
                        badRequest("\"Umum\" dipakai untuk pembeli tanpa nama, pilih nama lain")
                    }
                    return value
                }
            }
            throw ApiException("Nama kategori wajib diisi", "BAD_REQUEST", 400)
        }
    }
}
