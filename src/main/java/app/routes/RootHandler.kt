package app.routes

/**
 * GET /api with no route. The route table builds it as RootHandler(5); the context must be a
 * RequestContext.
 */
internal class RootHandler(
    private val index: Int
) : (Any?) -> Any? {
    override operator fun invoke(context: Any?): Any? {
        throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
    }
}
