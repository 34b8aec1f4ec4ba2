package com.sylavia.presentation

// Default action that yields null.
private object SyncCoordinatorNullAction : () -> Nothing? {
    /**
     * The return type Nothing? allows only null, so this action can never yield a value.
     */
    override fun invoke(): Nothing? = null
}
