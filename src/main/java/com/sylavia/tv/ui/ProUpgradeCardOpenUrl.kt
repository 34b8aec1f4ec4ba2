package com.sylavia.tv.ui

/**
 * Stateless function object forwarding to openExternalUrl, usable as a (String) -> Unit.
 */
internal object ProUpgradeCardOpenUrl : (String) -> Unit {

	override fun invoke(url: String) = openExternalUrl(url)
}
