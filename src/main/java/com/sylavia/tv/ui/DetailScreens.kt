/*
 * Builds the TV detail pages for a film or a series, using the view model that DetailHost creates
 * and remembers per group id and TMDB language. Each screen starts the view model's load whenever
 * the selected variant id changes. Once loading ends, it moves focus to the play button. Both
 * screens share DetailScaffold (a spinner or a scrolling page, plus a back button), the Hero band
 * and the info, cast, video and recommendation rows. Favourite and watch-later state and
 * recommendation lookups go through MainViewModel. A small set of callable classes at the end
 * holds item clicks and index-to-key lookups for lazy rows.
 */
package com.sylavia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sylavia.core.catalog.SeriesGroup
import com.sylavia.core.catalog.VODGroup
import com.sylavia.core.model.Account
import com.sylavia.core.model.Episode
import com.sylavia.core.network.TMDBCastMember
import com.sylavia.core.network.TMDBConfig
import com.sylavia.core.network.TMDBRecommendedMovie
import com.sylavia.core.network.TMDBVideo
import com.sylavia.designsystem.DSColor
import com.sylavia.designsystem.DSFont
import com.sylavia.designsystem.DSRadius
import com.sylavia.designsystem.ZoltIcons
import com.sylavia.designsystem.components.DSDropdownMenu
import com.sylavia.designsystem.components.DSDropdownMenuRow
import com.sylavia.designsystem.components.DSFavoriteButton
import com.sylavia.designsystem.components.DSGradientProgressBar
import com.sylavia.designsystem.components.DSIcon
import com.sylavia.designsystem.components.DSIconButton
import com.sylavia.designsystem.components.DSRemoteImage
import com.sylavia.designsystem.components.DSSpinner
import com.sylavia.designsystem.components.DSText
import com.sylavia.designsystem.components.DSWatchLaterButton
import com.sylavia.designsystem.components.dsClickable
import com.sylavia.designsystem.components.rememberDSInteraction
import com.sylavia.presentation.MainViewModel
import com.sylavia.presentation.SeriesDetailViewModel
import com.sylavia.presentation.VODDetailViewModel
import com.sylavia.presentation.i18n.LocalStrings
import com.sylavia.presentation.i18n.Strings
import com.sylavia.presentation.i18n.contentLanguage
import com.sylavia.presentation.i18n.tmdbLanguage
import com.sylavia.tv.TvState

/**
 * Puts the main view model's preferred language ahead of the app language's content language and
 * drops whichever is null. For example, with no preferred language the list holds only the content
 * language, and with neither it is empty.
 */
private fun preferredLanguages(main: MainViewModel, appState: TvState) =
    listOfNotNull(main.preferredLanguage, appState.language.contentLanguage)

// --- Film ---

@Composable
fun VODDetailScreen(
    viewModel: VODDetailViewModel,
    main: MainViewModel,
    actions: ContentActions,
    playFocus: FocusRequester,
    onBack: () -> Unit,
) {
    val s = LocalStrings.current
    // Keyed on the selected variant id, so load runs on first composition and again each time
    // VersionPicker switches to another version.
    LaunchedEffect(viewModel.selectedVariant.id) { viewModel.load() }

    // The selected variant's channel is read on every recomposition, so the favourite and
    // watch-later toggles below always act on the version currently shown.
    val channel = viewModel.selectedVariant.channel
    // Runs each time isLoading changes and asks for focus only once loading is over. runCatching
    // absorbs the exception that requestFocus throws when playFocus is not yet attached to a
    // composable.
    LaunchedEffect(viewModel.isLoading) { if (!viewModel.isLoading) runCatching { playFocus.requestFocus() } }

    // The spinner replaces the page only while loading with no details yet. A reload after details
    // exist keeps the content on screen.
    DetailScaffold(isLoading = viewModel.isLoading && viewModel.details == null, onBack = onBack) {
        Hero(viewModel.displayBackdropURL, viewModel.displayTitle) { vodHeroContent(viewModel) }

        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // Action row, left to right: play, favourite, watch later, and the version picker when
            // there is a choice.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The play request is built at click time with the current profile id. remember
                // keyed on the three objects keeps the same lambda across recompositions.
                TvButton(
                    onClick = remember(actions, viewModel, main) { { actions.play(viewModel.playRequest(main.profileId)) } },
                    modifier = Modifier
                        .focusRequester(playFocus)
                        .widthIn(min = 160.dp),
                    fillWidth = false,
                ) { vodPlayLabel(viewModel, s) }

                // Both the check and the toggle receive the ids of every variant in the group, so
                // the button reads the same whichever version is selected. The toggle also
                // receives the selected channel's id.
                val variantIds = viewModel.group.variants.map { it.channel.id }
                val isFavorite = main.isFavorite(variantIds)
                DSFavoriteButton(
                    label = if (isFavorite) s.inFavorites else s.addToFavorites,
                    active = isFavorite,
                    onClick = remember(main, variantIds, channel) { { main.toggleFavorite(variantIds, channel.id) } },
                )
                val isWatchLater = main.isWatchLater(variantIds)
                DSWatchLaterButton(
                    label = if (isWatchLater) s.inWatchLater else s.watchLater,
                    active = isWatchLater,
                    onClick = remember(main, variantIds, channel) { { main.toggleWatchLater(variantIds, channel.id) } },
                )

                // With zero or one version there is nothing to choose, so no picker is shown.
                if (viewModel.versionOptions.size > 1) {
                    // onSelect resolves the id with first, which throws if the id is not among
                    // versionOptions. The keys of versionLabels must therefore be ids of those
                    // options.
                    VersionPicker(
                        labels = viewModel.versionLabels(LocalStrings.current),
                        selectedId = viewModel.selectedVariant.id,
                        onSelect = remember(viewModel) {
                            { id -> viewModel.selectedVariant = viewModel.versionOptions.first { it.id == id } }
                        },
                    )
                }
            }

            // Any error from the view model is shown as a localised message under the action row,
            // with the rest of the page still drawn.
            viewModel.error?.let {
                DSText(s.message(it), color = DSColor.errorText)
            }

            // Films label the person line "directed by" and fill it with the director.
            InfoSections(
                plot = viewModel.displayPlot,
                genres = viewModel.displayGenres,
                directorLabel = s.directedBy,
                director = viewModel.displayDirector,
            )

            // Cast, videos and recommendations each appear, with their title, only when their list
            // is non-empty.
            if (viewModel.displayCast.isNotEmpty()) {
                SectionTitle(s.cast)
                CastRow(viewModel.displayCast)
            }
            if (viewModel.displayVideos.isNotEmpty()) {
                SectionTitle(s.videos)
                VideosRow(viewModel.displayVideos)
            }
            if (viewModel.displayRecommendations.isNotEmpty()) {
                SectionTitle(s.youMightAlsoLike)
                RecommendationsRow(
                    movies = viewModel.displayRecommendations,
                    onClick = remember(main, actions) {
                        { title: String ->
                            val group = main.vodGroups.firstOrNull {
                                // The TMDB title is trimmed and compared to catalog film titles
                                // without regard to case, and the first match opens. For example,
                                // " Dune " matches a group titled "dune". Group titles are not
                                // trimmed, and a title with no match does nothing.
                                it.title.equals(title.trim(), ignoreCase = true)
                            }
                            if (group != null) actions.openVOD(group)
                        }
                    },
                )
            }
        }
    }
}

// --- Serie ---

@Composable
fun SeriesDetailScreen(
    viewModel: SeriesDetailViewModel,
    main: MainViewModel,
    appState: TvState,
    actions: ContentActions,
    playFocus: FocusRequester,
    onBack: () -> Unit,
) {
    val s = LocalStrings.current
    LaunchedEffect(viewModel.selectedVariant.id) { viewModel.load() }

    // Series of the selected variant, used as the id passed to the favourite and watch-later
    // toggles.
    val series = viewModel.selectedVariant.series
    val playFirstFocus = playFocus

    // Episodes open the player through appState directly. The request is built from the episode,
    // the current profile id and the strings.
    val onEpisode: (Episode) -> Unit = remember(appState, viewModel, main, s) {
        { episode -> appState.openPlayer(viewModel.playRequest(episode, main.profileId, s)) }
    }

    // Same focus hand-off as the film page. When no play button is emitted, the requester stays
    // unattached and runCatching absorbs the failure.
    LaunchedEffect(viewModel.isLoading) { if (!viewModel.isLoading) runCatching { playFirstFocus.requestFocus() } }

    // The series page also keeps the spinner while no episodes have arrived, so cached episodes
    // alone are enough to show the page.
    DetailScaffold(isLoading = viewModel.isLoading && viewModel.details == null && viewModel.episodes.isEmpty(), onBack = onBack) {
        Hero(viewModel.displayBackdropURL, viewModel.displayTitle) { seriesHeroContent(viewModel) }

        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // Play targets the first episode of the selected season, or else the first episode
            // overall. When both lists are empty, no play button is drawn.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                (viewModel.currentSeasonEpisodes.firstOrNull() ?: viewModel.episodes.firstOrNull())?.let { first ->
                    TvButton(
                        onClick = remember(onEpisode, first) { { onEpisode(first) } },
                        modifier = Modifier
                            .focusRequester(playFirstFocus)
                            .widthIn(min = 160.dp),
                        fillWidth = false,
                    ) { seriesPlayLabel(s) }
                }
                // For series the variant ids are series ids rather than channel ids.
                val variantIds = viewModel.group.variants.map { it.series.id }
                val isFavorite = main.isFavorite(variantIds)
                DSFavoriteButton(
                    label = if (isFavorite) s.inFavorites else s.addToFavorites,
                    active = isFavorite,
                    onClick = remember(main, variantIds, series) { { main.toggleFavorite(variantIds, series.id) } },
                )
                val isWatchLater = main.isWatchLater(variantIds)
                DSWatchLaterButton(
                    label = if (isWatchLater) s.inWatchLater else s.watchLater,
                    active = isWatchLater,
                    onClick = remember(main, variantIds, series) { { main.toggleWatchLater(variantIds, series.id) } },
                )

                if (viewModel.versionOptions.size > 1) {
                    VersionPicker(
                        labels = viewModel.versionLabels(LocalStrings.current),
                        selectedId = viewModel.selectedVariant.id,
                        onSelect = remember(viewModel) {
                            { id -> viewModel.selectedVariant = viewModel.versionOptions.first { it.id == id } }
                        },
                    )
                }
            }

            viewModel.error?.let { DSText(s.message(it), color = DSColor.errorText) }

            // Series use the "created by" label with the creator in the slot that films use for
            // the director.
            InfoSections(
                plot = viewModel.displayPlot,
                genres = viewModel.displayGenres,
                directorLabel = s.createdBy,
                director = viewModel.displayCreator,
            )

            // The episodes section needs at least one season. The season chips appear only when
            // there are two or more.
            if (viewModel.seasons.isNotEmpty()) {
                SectionTitle(s.episodes)
                if (viewModel.seasons.size > 1) {
                    SeasonSelector(
                        seasons = viewModel.seasons,
                        selectedIndex = viewModel.selectedSeasonIndex,
                        onSelect = remember(viewModel) { { index -> viewModel.selectedSeasonIndex = index } },
                    )
                }

                // While loading, the section title and season chips stay visible but the episode
                // list is hidden.
                if (!viewModel.isLoading) {
                    val episodes = viewModel.currentSeasonEpisodes
                    if (episodes.isEmpty()) {
                        DSText(s.noEpisodes, style = DSFont.footnote, color = DSColor.textTertiary)
                    } else {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Items are keyed by episode id, so ids must be unique within a
                            // season. LazyRow rejects duplicate keys, and stable keys keep each
                            // card's state across recompositions.
                            items(episodes.size, key = { episodes[it].id }) { i -> seriesEpisodeItem(i, episodes, viewModel, main, onEpisode) }
                        }
                    }
                }
            }

            if (viewModel.displayCast.isNotEmpty()) {
                SectionTitle(s.cast)
                CastRow(viewModel.displayCast)
            }
            if (viewModel.displayVideos.isNotEmpty()) {
                SectionTitle(s.videos)
                VideosRow(viewModel.displayVideos)
            }
            if (viewModel.displayRecommendations.isNotEmpty()) {
                SectionTitle(s.youMightAlsoLike)
                RecommendationsRow(
                    movies = viewModel.displayRecommendations,
                    onClick = remember(main, actions) {
                        { title: String ->
                            val group = main.seriesGroups.firstOrNull {
                                // Same title matching as on the film page, but against the
                                // catalog's series groups, and a match opens the series page.
                                it.title.equals(title.trim(), ignoreCase = true)
                            }
                            if (group != null) actions.openSeries(group)
                        }
                    },
                )
            }
        }
    }
}

// --- Échafaudage commun ---

@Composable
private fun DetailScaffold(isLoading: Boolean, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // A full-size box on the app background. The back button is drawn after the content, so it
    // sits on top of it.
    Box(Modifier.fillMaxSize().background(DSColor.appBackground), contentAlignment = Alignment.TopStart) {
        if (isLoading) {
            // 34.dp is the spinner size.
            DSSpinner(Modifier.align(Alignment.Center), 34.dp)
        } else {
            // The scroll state is remembered inside this branch. Showing the spinner again drops
            // it, so the page returns to the top.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), content = content)
        }
        // Retour : dans le coin en tête, hors du scroller pour ne pas défiler avec le contenu.
        DSIconButton(onClick = onBack, modifier = Modifier.padding(24.dp), content = backButtonIcon())
    }
}

@Composable
private fun Hero(backdrop: String?, title: String, content: @Composable () -> Unit) {
    // A fixed 230 dp band. Children are drawn in order: image, gradient, then the title block
    // anchored bottom-left.
    Box(Modifier.fillMaxWidth().height(230.dp), contentAlignment = Alignment.BottomStart) {
        // The placeholder overlay fills the slot while the backdrop loads, or when there is no
        // backdrop.
        DSRemoteImage(
            backdrop,
            Modifier.fillMaxSize(),
            1400,
            overlay = heroImageOverlay(),
        )
        // The gradient runs from transparent at the top to half-opacity and then to the full page
        // colour at the bottom. This lets the band blend into the page below and keeps the title
        // readable.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, DSColor.appBackground.copy(alpha = 0.5f), DSColor.appBackground)),
            ),
        )
        Column(modifier = Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            DSText(title, style = DSFont.heroTitle)
            // Hero content is emitted into this Row, so vodHeroContent and seriesHeroContent each
            // add their pieces side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                content()
            }
        }
    }
}

@Composable
internal fun StarRating(rating: Double) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // For star i (0 to 4), the star is full when rating is at least i+1 and half when rating
        // is above i. A rating of 3.4 gives full, full, full, half, empty. Ratings of 5 or more
        // fill all five stars, and 0 or less leaves all five empty.
        repeat(5) { i ->
            val icon = when {
                rating >= i + 1 -> ZoltIcons.starFill
                rating > i -> ZoltIcons.starLeadingHalfFilled
                else -> ZoltIcons.star
            }
            DSIcon(icon, size = 13.dp, tint = DSColor.accentStart)
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    DSText(title, style = DSFont.bodySemibold)
}

@Composable
private fun InfoSections(plot: String?, genres: List<String>, directorLabel: String, director: String?) {
    val s = LocalStrings.current
    // Each section is drawn only when its data is present: a null plot or director, or an empty
    // genre list, leaves that section out.
    plot?.let {
        SectionTitle(s.synopsis)
        DSText(it, color = DSColor.textSecondary)
    }
    if (genres.isNotEmpty()) {
        SectionTitle(s.genres)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // infoRowItem receives the genres as List<Any> and casts each entry back to String.
            items(genres.size) { i -> infoRowItem(i, genres) }
        }
    }
    director?.let {
        SectionTitle(directorLabel)
        DSText(it, color = DSColor.textSecondary)
    }
}

// --- Sélecteur de versions ---

@Composable
private fun VersionPicker(labels: Map<String, String>, selectedId: String, onSelect: (String) -> Unit) {
    val s = LocalStrings.current
    // Open state is local to this picker. Choosing a row reports the id and closes the menu.
    var open by remember { mutableStateOf(false) }
    DSDropdownMenu(
        expanded = open,
        onExpandedChange = { open = it },
        anchor = {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(DSRadius.button))
                    .background(DSColor.surfaceCard)
                    .border(1.dp, DSColor.borderMedium, RoundedCornerShape(DSRadius.button))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DSIcon(ZoltIcons.globe, size = 12.5.dp, tint = DSColor.textSecondary)
                // Falls back to the "original version" label when selectedId is not a key of
                // labels.
                DSText(labels[selectedId] ?: s.originalVersion, style = DSFont.footnote, color = DSColor.textSecondary)
            }
        },
        content = {
            labels.forEach { (id, label) ->
                DSDropdownMenuRow(
                    text = label,
                    onClick = remember(onSelect, id) { { onSelect(id); open = false } },
                    selected = id == selectedId,
                )
            }
        },
        width = 240.dp,
    )
}

// --- Saisons & épisodes ---

@Composable
private fun SeasonSelector(seasons: List<Int>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    val s = LocalStrings.current
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip receives its position in seasons, and that position is what onSelect reports.
        items(seasons.size) { i -> seasonSelectorItem(i, selectedIndex, s, seasons, onSelect) }
    }
}

@Composable
internal fun EpisodeCard(episode: Episode, watchedFraction: Double?, onClick: () -> Unit) {
    val interaction = rememberDSInteraction()
    // The clickable column's interaction source also drives the focus frame below, so the
    // highlight follows the same hover state that the click handling uses.
    Column(
        modifier = Modifier.width(230.dp).tvCardClickable(interaction.source, onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Vignette paysage 16:9.
        FocusFrame(isFocused = interaction.isHovering) {
            Box(modifier = Modifier.size(width = 220.dp, height = 124.dp).clip(RoundedCornerShape(DSRadius.card)), contentAlignment = Alignment.TopStart) {
                DSRemoteImage(
                    episode.thumbnailURL,
                    Modifier.fillMaxSize(),
                    500,
                    overlay = episodeImageOverlay(),
                )
                // Icône de lecture centrée.
                DSIcon(
                    icon = ZoltIcons.playCircleFill,
                    tint = Color.White.copy(alpha = 0.9f),
                    size = 34.dp,
                    modifier = Modifier.align(Alignment.Center),
                )
                // Episode number in the thumbnail's bottom-left corner.
                DSText(
                    text = episode.episodeNumber.toString(),
                    style = DSFont.mono,
                    color = Color.White.copy(alpha = 0.85f),
                    modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                )
                // A progress bar appears only when a fraction is known. For example, 0.5 fills
                // half the bar along the thumbnail's bottom edge.
                watchedFraction?.let {
                    DSGradientProgressBar(
                        progress = it.toFloat(),
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
            }
        }
        // The title shown is passed through SeriesDetailViewModel.episodeDisplayTitle rather than
        // taken raw.
        DSText(SeriesDetailViewModel.episodeDisplayTitle(episode.title), Modifier, DSFont.caption, DSColor.textSecondary, 2, 2)
    }
}

// --- Cast / vidéos / recommandations ---

@Composable
private fun CastRow(members: List<TMDBCastMember>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // Cards are keyed by cast member id. castRowItem casts each entry back to TMDBCastMember.
        items(members.size, key = { members[it].id }) { i -> castRowItem(i, members) }
    }
}

@Composable
private fun VideosRow(videos: List<TMDBVideo>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // Cards are keyed by the video key, which also builds the thumbnail URL through
        // TMDBConfig.
        items(videos.size, key = { videos[it].key }) { i ->
            val video = videos[i]
            val interaction = rememberDSInteraction()
            Column(
                modifier = Modifier
                    .width(240.dp)
                    .tvCardClickable(interaction.source) {},
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                FocusFrame(isFocused = interaction.isHovering) {
                    Box(modifier = Modifier.size(width = 230.dp, height = 130.dp).clip(RoundedCornerShape(DSRadius.card)).background(DSColor.surfaceCard), contentAlignment = Alignment.Center) {
                        DSRemoteImage(
                            url = TMDBConfig.videoThumbnailURL(video.key),
                            modifier = Modifier.fillMaxSize(),
                            overlay = videoThumbnailOverlay(),
                        )
                        DSIcon(
                            icon = ZoltIcons.playCircleFill,
                            tint = Color.White.copy(alpha = 0.92f),
                            size = 36.dp,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }
                DSText(video.name, style = DSFont.caption, maxLines = 2)
            }
        }
    }
}

@Composable
private fun RecommendationsRow(movies: List<TMDBRecommendedMovie>, onClick: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // remember here is keyed only on onClick. The item key, the movie id, keeps each
        // remembered RecommendationClick tied to its own movie.
        items(movies.size, key = { movies[it].id }) { i ->
            val movie = movies[i]
            val interaction = rememberDSInteraction()
            Column(
                modifier = Modifier
                    .width(140.dp)
                    .tvCardClickable(interaction.source, remember(onClick) { RecommendationClick(onClick, movie) }),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                FocusFrame(isFocused = interaction.isHovering) {
                    Box(modifier = Modifier.size(width = 140.dp, height = 210.dp).clip(RoundedCornerShape(DSRadius.card)).background(DSColor.surfaceCard)) {
                        DSRemoteImage(
                            url = movie.posterURL,
                            modifier = Modifier.fillMaxSize(),
                            overlay = recommendationImageOverlay(),
                        )
                    }
                }
                DSText(movie.title, style = DSFont.caption, maxLines = 2)
            }
        }
    }
}

/** Hôte : sélecteur film/série selon le groupe ouvert. */
@Composable
fun DetailHost(
    vodGroup: VODGroup?,
    seriesGroup: SeriesGroup?,
    account: Account,
    main: MainViewModel,
    appState: TvState,
    actions: ContentActions,
    playFocus: FocusRequester,
    onBack: () -> Unit,
) {
    // The film branch is checked first, so a film group wins when both groups are given, and
    // nothing is drawn when both are null.
    val env = appState.env
    when {
        vodGroup != null -> {
            // The view model is rebuilt only when the group id or TMDB language changes. The
            // account, profile and language list are captured at creation.
            val viewModel = remember(vodGroup.id, appState.language.tmdbLanguage) {
                VODDetailViewModel(
                    group = vodGroup,
                    account = account,
                    profileId = main.profileId,
                    cacheManager = env.cacheManager,
                    httpClient = env.httpClient,
                    userAgent = { main.userAgent },
                    tmdbLanguage = appState.language.tmdbLanguage,
                    preferredLanguages = preferredLanguages(main, appState),
                )
            }
            VODDetailScreen(viewModel, main, actions, playFocus, onBack)
        }
        seriesGroup != null -> {
            val viewModel = remember(seriesGroup.id, appState.language.tmdbLanguage) {
                SeriesDetailViewModel(
                    group = seriesGroup,
                    account = account,
                    httpClient = env.httpClient,
                    userAgent = { main.userAgent },
                    tmdbLanguage = appState.language.tmdbLanguage,
                    preferredLanguages = preferredLanguages(main, appState),
                    preferredEpisodeResumeSeconds = { env.cacheManager.resumePosition(it, main.profileId) },
                )
            }
            SeriesDetailScreen(viewModel, main, appState, actions, playFocus, onBack)
        }
    }
}

// ---- Hero, play button and list items ----

/** Content of the back button: the "‹" of the profile form's back button. */
private fun backButtonIcon(): @Composable () -> Unit = { DSText("‹", style = DSFont.bodySemibold, color = DSColor.textPrimary) }

// What an image slot shows until its image has loaded, or when there is none: the card surface.
private val imagePlaceholder: @Composable () -> Unit = { Box(Modifier.fillMaxSize().background(DSColor.surfaceCard)) }
/**
 * All four image slots share the same placeholder surface.
 */
private fun heroImageOverlay() = imagePlaceholder
private fun episodeImageOverlay() = imagePlaceholder
private fun videoThumbnailOverlay() = imagePlaceholder
private fun recommendationImageOverlay() = imagePlaceholder

@Composable
private fun vodHeroContent(
    viewModel: VODDetailViewModel,
) {
    // Year, duration and rating are each optional and are emitted straight into the Hero's row.
    viewModel.displayYear
        ?.let { DSText(it, textStyle = DSFont.bodyMedium, color = DSColor.textSecondary) }
    viewModel.displayDurationText
        ?.let { DSText(it, textStyle = DSFont.bodyMedium, color = DSColor.textSecondary) }
    viewModel.displayRating?.let { StarRating(it) }
}

@Composable
private fun seriesHeroContent(
    viewModel: SeriesDetailViewModel,
) {
    // Year + seasons count.
    viewModel.displayYear?.let { DSText(it, textStyle = DSFont.bodyMedium, color = DSColor.textSecondary) }
    // The seasons label is always shown, unlike the optional year and rating.
    DSText(viewModel.seasonsLabel, textStyle = DSFont.bodyMedium, color = DSColor.textSecondary)
    viewModel.displayRating?.let { StarRating(it) }
}

/**
 * Only icon then label are emitted; the enclosing row places both items.
 */
@Composable
private fun seriesPlayLabel(
    strings: Strings,
) {
    // 12f is the icon size, and the text shares the icon's primary colour.
    DSIcon(ZoltIcons.playFill, 12f, DSColor.textPrimary)
    DSText(strings.play, textStyle = DSFont.bodySemibold, color = DSColor.textPrimary)
}

/** The film's play button reads the same as the series one. */
@Composable
private fun vodPlayLabel(viewModel: VODDetailViewModel, strings: Strings) = seriesPlayLabel(strings)

@Composable
private fun seasonSelectorItem(
    index: Int,
    selectedIndex: Int,
    strings: Strings,
    seasons: List<Int>,
    onSelect: (Int) -> Unit,
) {
    // The selected chip gets the brighter text, card background and border. Other chips keep a
    // transparent background and border, so the chips keep the same size.
    val active = index == selectedIndex
    val interaction = rememberDSInteraction()
    // The label shows the season number while the click reports the position. With seasons [1, 2,
    // 5], the third chip reads season 5 and reports index 2.
    DSText(
        text = strings.season(seasons[index]),
        textStyle = if (active) DSFont.bodyMedium else DSFont.footnote,
        color = if (active) DSColor.textPrimary else DSColor.textQuaternary,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (active) DSColor.surfaceCard else Color.Transparent)
            .border(1.dp, if (active) DSColor.borderMedium else Color.Transparent, CircleShape)
            .dsClickable(interaction.source, onClick = { onSelect(index) })
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}


@Composable
private fun seriesEpisodeItem(
    index: Int,
    items: List<Episode>,
    viewModel: SeriesDetailViewModel,
    main: MainViewModel,
    play: (Episode) -> Unit,
) {
    val episode = items[index]
    // Progress is looked up for each quality's content id when the view model lists qualities for
    // the episode, or else for the episode's own id.
    val candidates = viewModel.qualitiesOf(episode)?.map { it.contentId }
        ?: listOf(episode.id)
    // Takes the furthest progress among the candidates. With fractions 0.2 and 0.7 the card shows
    // 0.7, and with none the card shows no bar.
    val progress = candidates.mapNotNull { main.watchProgressFraction(it) }.maxOrNull()
    EpisodeCard(
        episode = episode,
        watchedFraction = progress,
        onClick = remember(play, episode) { PlayEpisodeAction(play, episode) },
    )
}

@Composable
private fun castRowItem(
    index: Int,
    items: List<Any>,
) {
    // Precondition: every entry in items is a TMDBCastMember, or else the cast throws.
    val member = items[index] as TMDBCastMember
    Column(
        modifier = Modifier.width(78.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(DSColor.surfaceCard),
            contentAlignment = Alignment.Center
        ) {
            // Until a profile image loads, or when there is none, the circle shows the member's
            // initials.
            DSRemoteImage(
                url = member.profileURL,
                modifier = Modifier.fillMaxSize(),
                maxPixelSize = 160,
                placeholder = { CastInitials(member) }
            )
        }
        DSText(
            text = member.name,
            font = DSFont.caption,
            color = DSColor.textSecondary,
            maxLines = 1
        )
        // The character line is drawn only when a character is known, so cards may differ in
        // height.
        val character = member.character
        if (character != null) {
            DSText(
                text = character,
                font = DSFont.caption2,
                color = DSColor.textQuaternary,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun infoRowItem(
    index: Int,
    items: List<Any>,
) {
    // Precondition: every entry in items is a String, as the genres passed by InfoSections are.
    val label = items[index] as String
    DSText(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(DSColor.surfaceCard)
            .border(1.dp, DSColor.borderMedium, CircleShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        font = DSFont.footnote,
        color = DSColor.textSecondary,
        maxLines = 1
    )
}

/**
 * A callable object that plays one fixed episode. seriesEpisodeItem remembers it per play function
 * and episode, so a card's click handler is not recreated on every recomposition.
 */
internal class PlayEpisodeAction(
    private val play: (Episode) -> Unit,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() { play(episode) }
}

/**
 * Reports only the movie title. The screens then match it against catalog titles.
 */
internal class RecommendationClick(private val onSelect: (String) -> Unit, private val movie: TMDBRecommendedMovie) : () -> Unit {
    override fun invoke() {
        onSelect(movie.title)
    }
}

@Composable
internal fun CastInitials(member: TMDBCastMember) {
    // Faint monospace initials drawn over the empty cast circle.
    DSText(
        text = initials(member.name),
        font = DSFont.mono,
        color = Color.White.copy(alpha = 0.35f)
    )
}

/**
 * Turns a per-item key function into an index-based one by looking up items[index]. The index must
 * be within the list.
 */
internal class CastRowKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

/**
 * Same index-to-item adaptation for content types.
 */
internal class CastRowContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/**
 * Gives every item the same null content type.
 */
internal object CastRowNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/**
 * Index-to-key adapter of the same shape as CastRowKey.
 */
internal class InfoRowKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

/**
 * Index-to-content-type adapter of the same shape as CastRowContentType.
 */
internal class InfoRowContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/**
 * Null content type for every item.
 */
internal object InfoRowNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}

/**
 * Like CastRowKey, except the key function accepts null items and always returns a non-null key.
 */
private class SeriesEpisodeKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Returns null for every item.
 */
private object SeriesEpisodeNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/**
 * Index-to-content-type adapter whose function accepts null items.
 */
private class SeriesEpisodeContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
