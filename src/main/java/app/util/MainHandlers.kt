/*
 * Lazily creates one main-looper Handler shared by the whole process, using double-checked locking
 * on the volatile field so only one is ever stored. Also runs suspend clean-up actions that a
 * caller collects, and every action runs even after an earlier one fails.
 */
package app.util

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat

object MainHandlers {
  @Volatile
  private var mainHandler: android.os.Handler? = null

  /**
   * Lets [collectSuspending] go over [values] and collect clean-up actions, then runs every
   * collected action in order. The first failing action's error is rethrown at the end, with
   * any later failures attached as suppressed.
   */
  suspend fun forEachSuspending(
    values: List<Any?>,
    collectSuspending: suspend (List<Any?>, MutableCollection<suspend () -> Unit>) -> Unit
  ) {
    val disposables = mutableListOf<suspend () -> Unit>()
    collectSuspending(values, disposables)

    var throwable: Throwable? = null
    for (disposable in disposables) {
      try {
        disposable()
      } catch (disposeThrowable: Throwable) {
        // For example, actions failing with A and then B end with A thrown, carrying B as
        // suppressed.
        throwable = throwable?.also { it.addSuppressed(disposeThrowable) } ?: disposeThrowable
      }
    }

    throwable?.let { throw it }
  }

  fun getMainHandler(): android.os.Handler {
    mainHandler?.let { return it }
    return synchronized(this) {
      mainHandler ?: HandlerCompat.createAsync(Looper.getMainLooper()).also { mainHandler = it }
    }
  }
}
