package com.sylavia.core.model

/**
 * Limites da versão gratuita e da versão Pro.
 */
object ProLimits {
    /**
     * Free-tier caps; only the library cap has a Pro counterpart here.
     */
    const val FREE_PROFILES = 1
    const val FREE_SOURCES = 1
    const val FREE_LIBRARY = 5
    /** Limite de itens da biblioteca no Pro. */
    const val PRO_LIBRARY = 100

    /** Quantos itens da biblioteca podem ser salvos conforme o nível do usuário. */
    fun library(isPro: Boolean): Int = if (isPro) PRO_LIBRARY else FREE_LIBRARY
}
