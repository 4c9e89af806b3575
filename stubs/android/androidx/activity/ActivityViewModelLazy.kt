// Stand-in for the `viewModels` extension of androidx.activity:activity-ktx, which Maven Central
// does not serve. Only the one extension the app's activities use, built on lifecycle's ViewModelLazy.
package androidx.activity

import androidx.annotation.MainThread
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider

/**
 * Lazily gets (or creates) the activity's [ViewModel] of type [VM] from its ViewModelStore, with
 * the factory from [factoryProducer], or the activity's default factory when none is given.
 */
@MainThread
inline fun <reified VM : ViewModel> ComponentActivity.viewModels(
    noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
): Lazy<VM> {
    val factoryPromise = factoryProducer ?: { defaultViewModelProviderFactory }
    return ViewModelLazy(VM::class, { viewModelStore }, factoryPromise)
}
