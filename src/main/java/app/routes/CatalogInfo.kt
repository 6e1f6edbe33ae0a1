package app.routes

/** The central catalog: version, publish time, note and its products. */
data class CatalogInfo(
    @JvmField val version: Long,
    @JvmField val publishedAt: Long?,
    @JvmField val note: String,
    @JvmField val products: List<CatalogProduct>,
)
