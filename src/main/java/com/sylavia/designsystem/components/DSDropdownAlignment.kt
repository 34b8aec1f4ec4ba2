package com.sylavia.designsystem.components

/**
 * Corner of the trigger that a dropdown panel is anchored to.
 */
enum class DSDropdownAlignment {
    /** Below the trigger, left edges aligned. */
    BottomLeading,

    /** Below the trigger, right edges aligned. */
    BottomTrailing,

    /** Above the trigger, left edges aligned. */
    TopLeading,

    /** Above the trigger, right edges aligned. */
    TopTrailing,
}
