/*
 * Enumerates catalog error keys, with RefreshFailed as its only constant.
 */
package com.sylavia.presentation.i18n

enum class CatalogError {
    RefreshFailed;
}
