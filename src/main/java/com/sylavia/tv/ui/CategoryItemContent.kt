package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.sylavia.core.model.Category
import com.sylavia.core.model.ContentType
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SidebarSelection

/** Data category rows at LazyList indices 1..N (category index = row index - 1). */
internal class CategoryItemContent(
    private val items: List<Category>,
    private val type: ContentType,
    private val currentSelection: SidebarSelection,
    private val activeIndex: Int,
    private val activeRow: FocusRequester?,
    private val viewModel: MainViewModel,
    private val onNavigate: () -> Unit,
    private val onCategoryChosen: () -> Unit,
    private val activeRowFocused: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val selection = SidebarSelection.CategorySelection(type, category.id)
        val name = category.name
        // The row is selected when the current selection equals a CategorySelection with this type
        // and category id.
        val isSelected = currentSelection == selection
        // The "All" row sits at LazyList index 0, so category index 2 is row 3.
        val rowRequester = if (activeIndex == index + 1) activeRow else null
        val onRowFocusChanged: (Boolean) -> Unit = remember {
            { focused ->
                activeRowFocused.value = focused
            }
        }
        // Keyed on selection, so a different category or type gets a fresh callback.
        val onRowSelect = remember(viewModel, onNavigate, onCategoryChosen, selection) {
            {
                selectCategory(
                    viewModel = viewModel,
                    onNavigate = onNavigate,
                    onCategoryChosen = onCategoryChosen,
                    selection = selection
                )
            }
        }
        CategoryRow(
            label = name,
            isSelected = isSelected,
            focusRequester = rowRequester,
            onFocusChanged = onRowFocusChanged,
            onSelect = onRowSelect
        )
    }
}
