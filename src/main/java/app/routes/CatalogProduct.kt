package app.routes

/** One product of the central catalog (GET /api/catalog, `products`). */
data class CatalogProduct(
    @JvmField val code: String,
    @JvmField val name: String,
    @JvmField val category: String,
    @JvmField val price: Long,
    @JvmField val imageUrl: String?,
    @JvmField val revision: Long,
    @JvmField val active: Boolean,
    @JvmField val bestSeller: Boolean,
)
