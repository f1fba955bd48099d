/*
 * Gives a Compose effect a disposal result that releases nothing when it ends.
 */
package com.ixvobex.tracker

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
