package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.sylavia.core.model.ContentType
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection
import com.sylavia.presentation.i18n.Strings

/** The synthetic "All" row at LazyList index 0. */
internal class CategoryAllItem(
    private val type: ContentType,
    private val strings: Strings,
    private val isAllActive: Boolean,
    private val activeIndex: Int,
    private val activeRow: FocusRequester?,
    private val viewModel: MainViewModel,
    private val onNavigate: () -> Unit,
    private val onCategoryChosen: () -> Unit,
    private val activeRowFocused: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val label = allLabel(type, strings)
        // Only the "All" row takes the requester, and only when the active index is 0.
        val rowRequester = if (activeIndex == 0) activeRow else null
        val onRowFocusChanged: (Boolean) -> Unit = remember {
            { focused ->
                activeRowFocused.value = focused
            }
        }
        // Rebuilt when any captured input changes, so a click never uses an old type or callback.
        val onRowSelect = remember(viewModel, onNavigate, onCategoryChosen, type) {
            {
                // Live opens every item of the type directly. Every other type opens its hub.
                val selection = when (type) {
                    ContentType.Live -> SidebarSelection.AllOfType(type)
                    else -> SidebarSelection.Hub(type)
                }
                selectCategory(
                    viewModel = viewModel,
                    onNavigate = onNavigate,
                    onCategoryChosen = onCategoryChosen,
                    selection = selection
                )
            }
        }
        CategoryRow(
            label = label,
            isSelected = isAllActive,
            focusRequester = rowRequester,
            onFocusChanged = onRowFocusChanged,
            onSelect = onRowSelect
        )
    }
}
