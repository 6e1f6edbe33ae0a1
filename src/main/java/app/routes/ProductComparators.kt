/*
 * Orders product rows held as string-keyed maps, picking the rule from sortMode. Mode 3 ranks rows
 * against a search query passed in inner; every other mode delegates to inner as a comparator,
 * either another ProductComparators (modes 0 and 5) or a RowSorter, and breaks ties on a second
 * field. Comparators can therefore be nested, each level adding its own tiebreak.
 */
package app.routes

/**
 * Komparator gabungan untuk baris produk (map).
 * Mode 3: peringkat pencarian — kode/barcode sama persis (0) > nama diawali kueri (1)
 * > kata dalam nama diawali kueri (2) > lainnya (3). Lebih rendah angka = lebih tinggi prioritas.
 * Mode lain: urutan dari komparator [inner], lalu tiebreak.
 */
class ProductComparators(val sortMode: Int, val inner: Any) :
    Comparator<MutableMap<String, Any?>> {
    /**
     * The required type of inner depends on sortMode; passing the wrong type throws
     * ClassCastException on the first compare.
     */
    override fun compare(a: MutableMap<String, Any?>, b: MutableMap<String, Any?>): Int =
        when (sortMode) {
            0 -> {
                val byInner = (inner as ProductComparators).compare(a, b)
                // Secondary: tiebreak case-insensitive name ASC
                if (byInner != 0) {
                    byInner
                } else {
                    // Throws if either row has no name or a non-String name; the lowercased
                    // comparison makes "apple" and "Apple" tie.
                    val an = (a["name"] as String).lowercase()
                    val bn = (b["name"] as String).lowercase()
                    an.compareTo(bn)
                }
            }
            1 -> {
                val byInner = (inner as RowSorter).compare(a, b)
                // Secondary: tiebreak case-insensitive name ASC
                if (byInner != 0) {
                    byInner
                } else {
                    val an = (a["name"] as String).lowercase()
                    val bn = (b["name"] as String).lowercase()
                    an.compareTo(bn)
                }
            }
            2 -> {
                val byInner = (inner as RowSorter).compare(a, b)
                // Secondary: tiebreak sold30 DESC
                if (byInner != 0) {
                    byInner
                } else {
                    // Arguments are swapped for descending order: a sold30=5, b sold30=9 gives
                    // compareValues(9, 5) > 0, so b sorts first.
                    compareValues(b["sold30"] as Long, a["sold30"] as Long)
                }
            }
            3 -> {
                // Rows are lowercased before matching but q is not, so exact and prefix matches
                // happen only when q is already lowercase.
                val q = inner as String
                fun rank(r: MutableMap<String, Any?>): Int {
                    val name = (r["name"] as String).lowercase()
                    return when {
                        // An empty query gives every row rank 0, so every pair compares equal.
                        q.isEmpty() -> 0
                        (r["code"] as String? ?: "").lowercase() == q -> 0
                        (r["barcode"] as String? ?: "").lowercase() == q -> 0
                        name.startsWith(q) -> 1
                        // Splits on single spaces only; for q "kop", "Gula Kopi" ranks 2 because
                        // its second word matches.
                        name.split(' ').any { it.startsWith(q) } -> 2
                        else -> 3
                    }
                }
                // Mode 3 has no tiebreak, so rows with the same rank compare equal.
                rank(a).compareTo(rank(b))
            }
            4 -> {
                val byInner = (inner as RowSorter).compare(a, b)
                // Secondary: tiebreak case-insensitive name ASC
                if (byInner != 0) {
                    byInner
                } else {
                    val an = (a["name"] as String).lowercase()
                    val bn = (b["name"] as String).lowercase()
                    an.compareTo(bn)
                }
            }
            5 -> {
                val byInner = (inner as ProductComparators).compare(a, b)
                // Secondary: tiebreak case-insensitive name ASC
                if (byInner != 0) {
                    byInner
                } else {
                    val an = (a["name"] as String).lowercase()
                    val bn = (b["name"] as String).lowercase()
                    an.compareTo(bn)
                }
            }
            6 -> {
                val byInner = (inner as RowSorter).compare(a, b)
                // Secondary: tiebreak case-insensitive name ASC
                if (byInner != 0) {
                    byInner
                } else {
                    val an = (a["name"] as String).lowercase()
                    val bn = (b["name"] as String).lowercase()
                    an.compareTo(bn)
                }
            }
            7 -> {
                val byInner = (inner as RowSorter).compare(a, b)
                // Secondary: tiebreak avg_daily DESC
                if (byInner != 0) {
                    byInner
                } else {
                    // Descending by average: a 1.5 versus b 3.0 gives a positive result, placing b
                    // first; either value missing or non-Double throws.
                    compareValues(b["avg_daily"] as Double, a["avg_daily"] as Double)
                }
            }
            8 -> {
                val byInner = (inner as RowSorter).compare(a, b)
                // Secondary: tiebreak case-insensitive name ASC
                if (byInner != 0) {
                    byInner
                } else {
                    val an = (a["name"] as String).lowercase()
                    val bn = (b["name"] as String).lowercase()
                    an.compareTo(bn)
                }
            }
            else -> {
                // Unknown modes, including negative ones, behave like the name-tiebreak modes and
                // need a RowSorter in inner.
                val byInner = (inner as RowSorter).compare(a, b)
                // Secondary: tiebreak case-insensitive name ASC
                if (byInner != 0) {
                    byInner
                } else {
                    val an = (a["name"] as String).lowercase()
                    val bn = (b["name"] as String).lowercase()
                    an.compareTo(bn)
                }
            }
        }
}
