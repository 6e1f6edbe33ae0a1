package app.routes

import kotlinx.serialization.json.JsonObject

/**
 * Each instance serves one route chosen by routeIndex (see ApiRouter's route table). The context
 * must be a RequestContext.
 */
internal class CoreHandlers(
    private val container: AppDatabase,
    private val routeIndex: Int
) : (Any?) -> Any? {
    override operator fun invoke(context: Any?): Any? {
        when (routeIndex) {
            0 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            1 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            2 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            3 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            4 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            5 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            6 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            7 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            8 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            9 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            10 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            11 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            12 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            13 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            14 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            15 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            16 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            17 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            18 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            19 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            20 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            21 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            22 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            23 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            24 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            25 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            26 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            27 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            28 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            29 -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
            else -> throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
        }
    }

    companion object {
        /**
         * The sign-in POST /login serves (branch 2), taking the login body; POST /setup/demo
         * (RouteDispatcher2 9) signs in with {"mode": "demo"}. Not written yet.
         */
        fun signIn(app: AppDatabase, body: JsonObject): Map<String, Any?> {
            throw ApiException("Fitur belum tersedia", "NOT_IMPLEMENTED", 501)
        }
    }
}
