package app.routes

/**
 * One catalog change against the local products. kind: "new", "price", "info" or "discontinued";
 * product: the local row (null for "new"); info: details for the preview; checked: ticked by default.
 */
data class CatalogChange(
    @JvmField val kind: String,
    @JvmField val catalog: CatalogProduct,
    @JvmField val product: Map<String, Any?>?,
    @JvmField val info: Map<String, Any?>,
    @JvmField val checked: Boolean,
)
