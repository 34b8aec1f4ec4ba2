package com.sylavia.core.catalog

/**
 * Quality-token vocabulary for VOD stream names.
 *
 * Stream names look like `Fantastic Beasts (EN / US) (1080p)`, `Anatomy of Fall (4K)`,
 * `Napoleon (VO | LQ)`, `Superman | CAM`. Groups in parentheses, brackets or after a pipe are
 * either quality markers known to this vocabulary or something else (language, 2-D/3-D...).
 *
 * - **ranked markers** describe how good the copy is: resolution, or a cam-class capture.
 * - **unranked markers** (codec, HDR, source such as `WEB-DL`, `BluRay`, `REMUX`) are recognised
 *   as tokens but carry rank 0.
 */
object StreamQuality {
    /**
     * Quality-marker token → rank, higher is better. Known tokens only: an unknown token has no
     * rank. Keys are normalized — see [normalize] and [isToken] before extending.
     */
    private val tokens: Map<String, Int> = buildMap {
        // Keys must be uppercase and free of edge punctuation, because every lookup goes through
        // normalize; a lowercase key would never match.
        for (token in listOf("4K", "UHD", "2160P", "8K")) put(token, 4)
        for (token in listOf("FHD", "1080P", "1080", "1080I")) put(token, 3)
        for (token in listOf("HD", "HD+", "720P", "720", "HQ")) put(token, 2)
        for (token in listOf("SD", "480P", "576P", "LQ")) put(token, 1)

        // Cam-class captures: the worst possible rank.
        for (token in listOf("CAM", "HDCAM", "CAMRIP")) put(token, CAM_RANK)
        for (token in listOf("TS", "HDTS", "TELESYNC")) put(token, CAM_RANK)
        for (token in listOf("TC", "TELECINE")) put(token, CAM_RANK)
        for (token in listOf("SCR", "SCREENER", "DVDSCR")) put(token, CAM_RANK)

        // Recognised but unranked: codec and source markers.
        for (token in listOf(
            "HEVC", "H265", "H.265", "H264", "X265", "X264",
            "HDR", "HDR10", "DV", "50FPS", "60FPS", "RAW"
        )) put(token, 0)
        // normalize only trims the ends, so inner hyphens and dots survive: "(WEB-DL)" looks up
        // "WEB-DL", which needs its own key beside "WEBDL".
        for (token in listOf(
            "WEB", "WEBRIP", "WEB-DL", "WEBDL",
            "BLURAY", "BDRIP", "BRRIP", "DVDRIP", "REMUX"
        )) put(token, 0)
    }

    /**
     * Below every ranked and unranked value, so it ranks worst; combinedRank still tests for it
     * explicitly, because taking the max would let a better marker hide a cam copy.
     */
    const val CAM_RANK = -1

    /**
     * Tie-break preference order of ranks: 1080p first, then 720p, then unranked, then 4K, then SD,
     * and cam copies last. Index = distance from best, lower is better.
     */
    private val PREFERENCE: List<Int> = listOf(3, 2, 0, 4, 1, CAM_RANK)

    /** Rank of [token], or null if it isn't a known quality marker. */
    fun rank(token: String): Int? = tokens[normalize(token)]

    /** Is [token] a known quality marker at all (ranked or unranked)? */
    fun isToken(token: String): Boolean = normalize(token) in tokens

    /**
     * Strips surrounding punctuation (`(VO | LQ)`) and uppercases, so lowercase and uppercase
     * tokens match the same way.
     */
    fun normalize(token: String): String =
        token.trim('(', ')', '[', ']', '|', '-', '.', ',').uppercase()

    /**
     * Combined quality rank for a copy carrying [ranks] of known tokens: any cam marker makes the
     * whole copy [CAM_RANK]; otherwise the best rank present wins, or 0 when there are none.
     */
    fun combinedRank(ranks: List<Int>): Int =
        if (ranks.contains(CAM_RANK)) CAM_RANK else ranks.maxOrNull() ?: 0

    /** Tie-break preference of [rank]; lower is better. Unknown ranks come after all known ones. */
    fun preference(rank: Int): Int {
        // indexOf gives -1 for an unlisted rank, which becomes 6, one past the cam entry at index
        // 5.
        val index = PREFERENCE.indexOf(rank)
        return if (index >= 0) index else PREFERENCE.size
    }
}
