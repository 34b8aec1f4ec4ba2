/*
 * Declares what every table of interface text must supply: the screens read fixed labels as String
 * properties and build variable text by calling the functions, which receive counts, typed states
 * and errors, or values already turned into text. LocalStrings passes one implementation down the
 * Compose tree, French by default, so a screen reads the table of its composition rather than a
 * fixed language. No member has a default body, so each implementation must define every property
 * and function, and a member added here stops every table from compiling until it is filled in.
 */
package com.sylavia.presentation.i18n

import com.sylavia.core.network.M3UError
import com.sylavia.core.network.XtreamError

/**
 * Table des textes de l'interface, une implémentation par [AppLanguage] (see [strings]).
 * Only the members the screens read; the functions place their arguments in the text.
 */
interface Strings {
    /** BCP-47 tag of the table's locale (dates, numbers), the same as [AppLanguage.tmdbLanguage]. */
    val languageCode: String

    // General
    val ok: String
    val cancel: String
    val save: String
    val delete: String
    val add: String
    /** Words on icon buttons (test a source, edit it). */
    val test: String
    val edit: String
    val none: String
    val or: String
    val loading: String
    val later: String
    val start: String
    val play: String
    val unknownError: String

    // Catalog and navigation
    val liveTv: String
    val movies: String
    val series: String
    val channels: String
    val category: String
    val allChannels: String
    val allMovies: String
    val allSeries: String
    val allLanguages: String
    val favorites: String
    val continueWatching: String
    val watchLater: String
    val mute: String
    val refresh: String
    val search: String
    val settings: String
    val seeAll: String
    val seeAllMovies: String
    val seeAllSeries: String
    val trendingNow: String
    val topRatedMovies: String
    val topRatedSeries: String
    val recentlyAddedMovies: String
    val recentlyAddedSeries: String
    val searchEverything: String
    val noResults: String
    val noProgram: String
    val refreshingCatalog: String
    val loadingCatalog: String
    val loadingCatalogDefault: String
    val loadingMayTakeMinutes: String
    val emptyContinueTitle: String
    val emptyContinueText: String
    val emptyFavoritesTitle: String
    val emptyFavoritesText: String
    val emptyWatchLaterTitle: String
    val emptyWatchLaterText: String

    // Content menu and detail pages
    val addToFavorites: String
    val removeFromFavorites: String
    val inFavorites: String
    val addToWatchLater: String
    val removeFromWatchLater: String
    val inWatchLater: String
    val removeFromContinueWatching: String
    val viewSeries: String
    val synopsis: String
    val genres: String
    val cast: String
    val videos: String
    val youMightAlsoLike: String
    val directedBy: String
    val createdBy: String
    val episodes: String
    val noEpisodes: String
    val originalVersion: String
    val listFullTitle: String
    val favoritesFull: String
    val watchLaterFull: String

    // Player
    val playerOptions: String
    val playbackSpeed: String
    val aspectAuto: String
    val aspectFill: String
    val aspectStretch: String
    val qualityDefault: String
    val qualityBackup: String
    val streamTimeout: String
    val cannotOpenStream: String

    // Sources and source login
    val sourcesTitle: String
    val sourcesText: String
    val addSource: String
    val editSource: String
    val sourceNameOptional: String
    val xtreamCodes: String
    val m3uPlaylist: String
    val hostPlaceholder: String
    val username: String
    val password: String
    val m3uUrlPlaceholder: String
    val signIn: String
    val signInWithZoltAccount: String
    val activate: String
    val testInProgress: String

    // Settings
    val userAgentText: String
    val userAgentPlaceholder: String
    val languageTitle: String
    val languageText: String
    val languageAutomatic: String
    val resetAppTitle: String
    val resetAppText: String
    val resetAppButton: String
    val resetAppConfirm: String
    val resetAppConfirmButton: String
    val resetAppInProgress: String

    // Updates
    val updatesTitle: String
    val updatesText: String
    val checkForUpdates: String
    val updateChecking: String
    val updateUpToDate: String
    val updateCheckFailed: String
    val updateAvailableTitle: String
    val downloadUpdate: String
    val updateReadyTitle: String
    val installUpdate: String
    val updateInstallPermission: String

    // Profiles
    val switchProfile: String
    val child: String
    val childProfile: String
    val newProfile: String
    val editProfile: String
    val createProfile: String
    val profileName: String
    val profileExplanation: String
    val deleteThisProfile: String
    val deleteProfileConfirm: String
    val localProfile: String

    // Zolt account
    val zoltAccount: String
    val email: String
    val passwordMinLength: String
    val confirmPassword: String
    val passwordsDontMatch: String
    val createAccountTab: String
    val accountOptionalNote: String
    val connectedAccount: String
    val syncing: String
    val syncingAccount: String
    val recoveringAccount: String
    val manageAccountTitle: String
    val manageAccountText: String
    val devicesTitle: String
    val devicesText: String
    val noDevices: String
    val thisDevice: String
    val disconnect: String
    val signOut: String
    val signOutTitle: String
    val signOutText: String
    val deleteMyAccount: String

    // QR sign-in
    val qrTitle: String
    val qrSignInButton: String
    val qrShowHintApprover: String
    val qrShowHintRequester: String
    val qrConfirmMessage: String
    val qrAllow: String
    val qrDeny: String
    val qrSigningIn: String
    val qrWaitingForApproval: String
    val qrApprovedMessage: String
    val qrSignedInMessage: String
    val qrDeniedMessage: String
    val qrExpiredMessage: String
    val qrNewCode: String
    /**
     * Each QR failure has its own property rather than one function taking a reason, so a new kind
     * of failure means a new member here and a new text in every table.
     */
    val qrFailureNetwork: String
    val qrFailureNotZolt: String
    val qrFailureMustSignIn: String
    val qrFailureSession: String
    val qrFailureAlreadySignedIn: String
    val qrFailureInvalid: String
    val qrFailureServer: String

    // Pro
    val proTitle: String
    val proUpgrade: String
    val proUpgradeTitle: String
    val proUpgradeSubtitle: String
    val proReasonFavorites: String
    val proReasonWatchLater: String
    val proReasonSources: String
    val proReasonProfiles: String
    val proBenefitSync: String
    val proBenefitProgress: String
    val proBenefitLists: String
    val proBenefitSources: String
    val proBenefitProfiles: String
    val proPlanMonthly: String
    val proPlanYearly: String
    val proPlanLifetime: String
    val proPlanGift: String
    val proPerMonth: String
    val proPerYear: String
    val proOneTime: String
    /** Appended to a monthly price with no space, e.g. "2,99 €" + "/mois". */
    val perMonthSuffix: String
    val proBestValue: String
    val proCurrentPlan: String
    val proTrialShort: String
    val proStartTrial: String
    val proSubscribe: String
    val proBuy: String
    val proOneTimeNotice: String
    val proRenewalNotice: String
    val proLifetimeUpgradeNotice: String
    val proTermsAccept: String
    val proNeedsAccount: String
    val proWaitingForPayment: String
    val proReopenPayment: String
    val proPaymentSuccess: String
    val proAlreadyPro: String
    val proCheckoutFailed: String
    val proCheckoutNetwork: String
    val proCheckoutNetworkError: String
    val proCheckoutInvalidResponse: String
    val proCheckoutNotConfigured: String
    val proCheckoutTimeout: String
    val subscriptionTypeLabel: String
    val subscriptionTypeClassic: String
    val subscriptionPeriodLabel: String
    val subscriptionCurrentPlan: String
    val subscriptionChangePlan: String
    val subscriptionCancel: String
    val subscriptionCancelTrial: String
    val subscriptionPortalFailed: String

    /** Catalog content language as named by the tag parser (French names, "A/B" joined), or null if unknown. */
    fun contentLanguage(language: String): String?
    fun itemCount(count: Int): String
    fun qualityCount(count: Int): String
    fun versionCount(count: Int): String
    /**
     * The season arrives as a number, so each table places it and words it in its own way.
     */
    fun season(number: Int): String
    fun nextProgram(title: String): String
    fun resumeAt(time: String): String
    fun qualityMenu(current: String): String
    fun audioMenu(current: String): String
    fun subtitlesMenu(current: String): String
    fun aspectMenu(current: String): String
    /**
     * Both arguments are plain Strings, so swapping from and to still compiles but reverses the
     * meaning of the sentence; keep the order at every call.
     */
    fun qualityFallbackNotice(from: String, to: String): String
    fun playbackFailedDetail(code: String): String
    /**
     * The stage arrives as a value rather than as text, so each stage's wording lives in the
     * tables, and every table must cover each stage.
     */
    fun loadingStage(stage: LoadingStage): String
    fun signedInWithoutSource(email: String): String
    fun testResultM3U(live: String): String
    /**
     * Three String arguments in a fixed order, live then movies then series; the types cannot
     * catch a swap, so callers must keep this order.
     */
    fun testResultXtream(live: String, movies: String, series: String): String
    /**
     * Overloaded on the error type: Kotlin picks the body by the argument's static type, so Xtream
     * and M3U failures get their wording separately in each table.
     */
    fun sourceTestError(error: XtreamError): String
    fun sourceTestError(error: M3UError): String
    /**
     * There are five overloads of message, one for each message or error type; a new error type
     * needs its own overload here and a body in every table before a call with it compiles.
     */
    fun message(message: AuthMessage): String
    fun message(error: LoginError): String
    fun message(error: CatalogError): String
    fun message(error: DetailError): String
    fun message(error: DevicesError): String
    /**
     * The platform arrives as a raw string, so each table must also return text for a value it has
     * no specific wording for.
     */
    fun platformLabel(platform: String): String
    fun lastActive(date: String): String
    fun qrConfirmTitle(device: String): String
    fun appVersion(version: String): String
    fun updateAvailableText(version: String): String
    fun updateDownloading(version: String): String
    fun updateReadyTvText(version: String): String
    /**
     * The plan name is passed in already as text, so the table only places it in the sentence.
     */
    fun subscriptionTypePro(plan: String): String
    fun subscriptionTrialUntil(date: String): String
    fun subscriptionAccessUntil(date: String): String
    /**
     * The date and the price are both Strings, so only their order in the call places them
     * correctly in the sentence.
     */
    fun subscriptionRenewal(date: String, price: String): String
}
