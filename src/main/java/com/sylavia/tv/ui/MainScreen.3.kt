package com.sylavia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.sylavia.core.catalog.LiveChannelGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.i18n.LocalStrings

@Composable fun ChannelGrid(
  groups: List<LiveChannelGroup>, viewModel: MainViewModel, actions: ContentActions,
  /**
   * When set, passed to each cell so the variant shown is resolved for that category.
   * Null keeps the default variant.
   */
  categoryId: String? = null,
) {
  // Category id -> category name, rebuilt when the category list changes.
  val names = remember(viewModel.categories) { viewModel.categories.associate { it.id to it.name } }
  AdaptiveGrid(groups, minColumnWidth = 240.dp, key = { it.id }, 4) { group ->
    ChannelCellFor(group, names, viewModel, actions, categoryId = categoryId)
  }
}

/** Builds a channel cell for [group], resolving the variant to show, its category label and
 * quality suffix. [categoryId] and [favoritesOnly] are passed to the variant lookup. */
@Composable private fun ChannelCellFor(
  group: LiveChannelGroup,
  names: Map<String, String>,
  viewModel: MainViewModel,
  actions: ContentActions,
  categoryId: String? = null,
  favoritesOnly: Boolean = false,
) {
  val s = LocalStrings.current
  // Variant the cell shows and plays.
  val preferred = viewModel.liveVariantToShow(group, categoryId, favoritesOnly)
  val item = preferred.channel
  // A category id not present in names gives an empty label rather than failing.
  val category = names[item.categoryId].orEmpty()
  // Appends the variant count when the group has more than one quality.
  val subtitle = if (group.variants.size > 1) "$category · ${s.qualityCount(group.variants.size)}" else category
  val isFav = viewModel.isFavorite(group)
  // The EPG is taken for the same variant that the click plays, so the guide shown matches the
  // stream started.
  val epg = viewModel.liveGroupEPG(group, preferred)
  // Opens the content menu for this channel and variant.
  val openMenu = LocalOpenContentMenu.current
  // Keyed on the chosen variant as well as the group, so these lambdas are rebuilt when
  // liveVariantToShow picks another variant. Otherwise the menu, focus, favourite and play actions
  // would keep acting on the earlier variant.
  val onContextMenu = remember(openMenu, group, preferred) { { openMenu(ContentMenuTarget.Live(group, preferred)) } }
  // Loads the short EPG for this variant.
  val onFocus = remember(viewModel, group, preferred) { { viewModel.loadShortEPG(group, preferred) } }
  // Toggles the favourite for this variant.
  val onToggleFav = remember(viewModel, group, preferred) { { viewModel.toggleFavorite(group, preferred) } }
  ChannelCell(
    item = item, categoryName = subtitle, isFavorite = isFav, epg = epg, onFocus = onFocus,
    onToggleFavorite = onToggleFav,
    onClick = remember(actions, group, preferred) { { actions.playLive(group, preferred) } },
    onContextMenu = onContextMenu, title = group.title, version = group.version,
  )
}

@Composable fun VODGrid(groups: List<VODGroup>, viewModel: MainViewModel, actions: ContentActions) {
  AdaptiveGrid(groups, minColumnWidth = 140.dp, key = { it.id }) { group -> VODPoster(group, viewModel, actions) }
}
