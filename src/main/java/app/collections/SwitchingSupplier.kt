package app.collections

import kotlin.jvm.internal.Lambda

/**
 * Satu kelas untuk dua pemasok: iterator array (jenis 0) dan iterator list (jenis 1).
 */
class SwitchingSupplier(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : Lambda<Any?>(0), () -> Any? {

    /**
     * target must be an Array for kind 0 and an ArrayList for 1.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> (target as Array<*>).iterator()
        else -> (target as ArrayList<*>).iterator()
    }
}
