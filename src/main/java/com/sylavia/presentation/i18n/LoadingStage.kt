package com.sylavia.presentation.i18n

/** Étape de la progression du chargement du catalogue. */
enum class LoadingStage {
    /**
     * Reordering these entries changes their ordinals and the order of `entries`.
     */
    ReadingCache,
    ConnectingToServer,
    DownloadingPlaylist,
    Categories,
    LiveChannels,
    Movies,
    Series,
    PreparingCatalog,
    Finalizing,
}
