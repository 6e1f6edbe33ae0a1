/*
 * Orders files, map entries and report rows by a field chosen through mode. Each branch casts both
 * arguments to the type it expects, so passing the wrong kind of object fails with a
 * ClassCastException. Descending order comes from passing b before a to compareValues.
 */
package app.routes

import kotlin.comparisons.compareValues
import java.io.File
import kotlin.math.roundToLong

/**
 * Comparator for files, map entries and report rows; [mode] selects the field and direction.
 */
class RowSorter(private val mode: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = when (mode) {
        0 -> compareValues((b as File).lastModified(), (a as File).lastModified()) // newest first
        1 -> compareValues((a as File).name, (b as File).name)
        // Entries are compared by the first element of their LongArray value.
        2 -> compareValues(((b as Map.Entry<*, *>).value as LongArray)[0], ((a as Map.Entry<*, *>).value as LongArray)[0]) // first value desc
        3 -> compareValues((b as LinkedHashMap<String, Any?>)["balance"] as Long, (a as LinkedHashMap<String, Any?>)["balance"] as Long) // by balance desc
        4 -> compareValues((b as LinkedHashMap<String, Any?>)["balance"] as Long, (a as LinkedHashMap<String, Any?>)["balance"] as Long) // by balance desc
        5 -> compareValues((a as Map<String, Any?>)["stock"] as Long, (b as Map<String, Any?>)["stock"] as Long) // stock asc
        6 -> compareValues((b as Map<String, Any?>)["best"] as Boolean, (a as Map<String, Any?>)["best"] as Boolean) // best first
        7 -> compareValues((b as PurchaseLine).payable, (a as PurchaseLine).payable) // payable desc
        // A missing or non-Double doi counts as Double.MAX_VALUE, so such rows sort last.
        8 -> compareValues(((a as Map<String, Any?>)["doi"] as? Double) ?: Double.MAX_VALUE, ((b as Map<String, Any?>)["doi"] as? Double) ?: Double.MAX_VALUE) // doi asc
        9 -> compareValues((b as LinkedHashMap<String, Any?>)["total"] as Long, (a as LinkedHashMap<String, Any?>)["total"] as Long) // total desc
        // Unlike mode 8, a missing doi counts as 0.0 here and so sorts first.
        10 -> compareValues(((a as Map<String, Any?>)["doi"] as? Double) ?: 0.0, ((b as Map<String, Any?>)["doi"] as? Double) ?: 0.0) // doi asc
        // Value is computed on the fly with negative stock as 0, e.g. stock -5 at avg_cost 100
        // gives 0, and stock 4 at 2.5 gives 10.
        11 -> compareValues(
            (((b as Map<String, Any?>)["stock"] as Long).coerceAtLeast(0) * (b["avg_cost"] as Number).toDouble()).roundToLong(),
            (((a as Map<String, Any?>)["stock"] as Long).coerceAtLeast(0) * (a["avg_cost"] as Number).toDouble()).roundToLong(),
        ) // value desc
        // doi descending, with a missing doi counted as 0.0 and so placed after every positive
        // value.
        12 -> compareValues(((b as Map<String, Any?>)["doi"] as? Double) ?: 0.0, ((a as Map<String, Any?>)["doi"] as? Double) ?: 0.0)
        // sold30 descending; the field must be a non-null Long.
        13 -> compareValues((b as Map<String, Any?>)["sold30"] as Long, (a as Map<String, Any?>)["sold30"] as Long)
        else -> compareValues((b as Map<String, Any?>)["value"] as Long, (a as Map<String, Any?>)["value"] as Long)
    }
}
