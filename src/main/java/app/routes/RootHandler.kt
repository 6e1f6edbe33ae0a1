package app.routes

/**
 * GET /api with no route. The route table builds it as RootHandler(5); the context must be a
 * RequestContext.
 */
internal class RootHandler(
    private val index: Int
) : (Any?) -> Any? {
    override operator fun invoke(context: Any?): Any? {
        // The name is the one backups carry in their "app" field.
        val c = context as RequestContext
        return mapOf("ok" to true, "name" to "kasir-sr12", "version" to c.app.storage.versionName)
    }
}
