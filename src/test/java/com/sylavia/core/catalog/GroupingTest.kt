/*
 * Checks how ContentGrouper and LiveChannelGrouper fold catalog entries into groups: films by TMDB
 * id or, without one, by lowercased title, series kept apart when their ids differ, and live
 * channels with the same name merged across categories. Within a live group, backups are ordered
 * last.
 */
package com.sylavia.core.catalog

import com.sylavia.core.model.Category
import com.sylavia.core.model.Channel
import com.sylavia.core.model.ContentType
import com.sylavia.core.model.Series
import org.junit.Assert.assertEquals
import org.junit.Test

class GroupingTest {
    private fun vod(id: String, name: String, tmdb: String? = null) =
        Channel(id, name, null, "c1", "http://h/movie/u/p/$id.mp4", null, tmdbId = tmdb)

    @Test
    fun moviesGroupByTmdbIdAndBorrowASingleKnownId() {
        val groups = ContentGrouper.groupVOD(listOf(
            vod("1", "Matrix", "603"), vod("2", "Alien"), vod("3", "The Matrix", "603"),
            vod("4", "Dune"), vod("5", "Dune", "438631"),
        ))
        // The Dune without an id joins the Dune that has one and takes the key tmdb:438631; groups
        // keep the order of their first members (1, 2 and 4).
        assertEquals(listOf("tmdb:603", "alien", "tmdb:438631"), groups.map { it.id })
        assertEquals(listOf("1", "3"), groups[0].variants.map { it.id })
        assertEquals("Matrix", groups[0].title)
        assertEquals(listOf("4", "5"), groups[2].variants.map { it.id })
        assertEquals("c1", groups[1].categoryId)
    }

    @Test
    fun seriesWithTwoDifferentIdsStayApart() {
        val groups = ContentGrouper.groupSeries(listOf(
            Series("s1", "Office", "c", null, "2316"), Series("s2", "Office", "c", null, "4000"), Series("s3", "Office", "c", null),
        ))
        // The Office entry with no id joins neither group, because two different ids leave no
        // single id to borrow.
        assertEquals(listOf("tmdb:2316", "tmdb:4000", "office"), groups.map { it.id })
    }

    @Test
    fun liveChannelsRepeatedAcrossCategoriesCollapseAndOrderBackupsLast() {
        val live = listOf("News", "Sport", "News").mapIndexed { i, n -> Channel("$i", n, null, "c$i", "http://h/live/$i.ts", null) }
        val groups = LiveChannelGrouper.group(live, listOf(Category("c0", "Info", ContentType.Live)))
        assertEquals(listOf("News", "Sport"), groups.map { it.title })
        assertEquals(listOf("0", "2"), groups[0].variants.map { it.channel.id })
        val backup = LiveVariant(live[0], null, 0, isBackup = true)
        val hd = LiveVariant(live[2], "HD", 2, isBackup = false)
        val fhd = LiveVariant(live[1], "FHD", 3, isBackup = false)
        // Variants that are not backups come first by rank, FHD at 3 then HD at 2, and the backup
        // comes after them.
        assertEquals(listOf(fhd, hd, backup), LiveChannelGrouper.preferredOrder(listOf(backup, hd, fhd)))
    }
}
