package com.sylavia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sylavia.core.model.Category
import com.sylavia.presentation.MainViewModel

class VodCategoryItem(
    val items: List<Category>,
    val viewModel: MainViewModel,
    val contentActions: ContentActions,
    val focusFirst: () -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val cat = items[index]
        val movies = viewModel.hubCategoryPreviewVOD(cat.id)
        // A category with no preview movies emits nothing, so its lazy item stays empty instead of
        // showing an empty rail.
        if (movies.isNotEmpty()) {
            VODRail(
                cat.name,
                movies,
                viewModel,
                contentActions,
                remember(focusFirst, viewModel, cat) {
                    // Rebuilt only when focusFirst, viewModel or cat changes, so other
                    // recompositions reuse the same focus handler.
                    VodCategoryFocus(cat, focusFirst, viewModel)
                },
            )
        }
    }
}
