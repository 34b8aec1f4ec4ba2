/*
 * Enumerates the two font family choices, Sans and Mono.
 */
package com.sylavia.designsystem

enum class DSFontFamily { Sans, Mono }
