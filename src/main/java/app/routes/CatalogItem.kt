package app.routes

/**
 * One catalog change against the local products. kind: "new", "price", "info" or "discontinued";
 * product: the local row (null for "new"); info: details for the preview; checked: ticked by default.
 */
data class CatalogItem(
    @JvmField val kind: String,
    @JvmField val catalog: CatalogCode,
    @JvmField val product: Map<String, Any?>?,
    @JvmField val info: Map<String, Any?>,
    @JvmField val checked: Boolean,
)
