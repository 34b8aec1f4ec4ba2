package com.sylavia.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.sylavia.presentation.ProCheckoutController

class ProUpgradeCardDisposable(private val checkout: ProCheckoutController) : DisposableEffectResult {

	override fun dispose() {
		// Compose calls this when the effect leaves composition or its keys change.
		checkout.cancel()
	}
}
