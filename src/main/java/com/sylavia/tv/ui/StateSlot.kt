package com.sylavia.tv.ui

import androidx.compose.runtime.MutableState

/**
 * A [MutableState] over a value read this frame and its setter, for helpers that take state
 * slots while the screen holds `var x by remember { mutableStateOf(..) }` and hands on setters.
 */
internal class StateSlot<T>(initial: T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(v) {
            field = v
            write(v)
        }

    override fun component1(): T = value

    override fun component2(): (T) -> Unit = { value = it }
}
