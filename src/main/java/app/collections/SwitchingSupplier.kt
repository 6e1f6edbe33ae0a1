@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.collections

import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlin.jvm.internal.Lambda

/**
 * Satu kelas untuk tiga pemasok: iterator array (jenis 0), iterator list (jenis 1),
 * dan SavedStateHandlesVM milik pemilik ViewModelStore (lainnya).
 */
class SwitchingSupplier(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : Lambda<Any?>(0), () -> Any? {

    /**
     * target must be an Array for kind 0, an ArrayList for 1, and otherwise a ViewModelStoreOwner.
     * The factory runs only when the store holds no instance under this key.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> (target as Array<*>).iterator()
        1 -> (target as ArrayList<*>).iterator()
        else -> ViewModelProvider(
            target as ViewModelStoreOwner,
            viewModelFactory { initializer { SavedStateHandlesVM() } },
        ).get("androidx.lifecycle.internal.SavedStateHandlesVM", SavedStateHandlesVM::class.java)
    }
}
