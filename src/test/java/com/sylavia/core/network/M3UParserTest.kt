/*
 * Parses an inline playlist with M3UParser.parse, then groups the channels with extractCategories.
 * The sample covers a comma inside a quoted group title, an empty logo, a missing group, a
 * repeated stream URL, a blank name and a relative URL.
 */
package com.sylavia.core.network

import com.sylavia.core.model.ContentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class M3UParserTest {
    @Test
    fun parsesEntriesAttributesAndCategories() {
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-id="news.fr" tvg-logo="http://img/news.png" group-title="Info, FR",News 24
            http://host/live/1.ts
            #EXTINF:-1 tvg-logo="" group-title="Sport",Sport One
            http://host/live/2.ts
            #EXTINF:-1,No group
            http://host/live/3.ts
            #EXTINF:-1 group-title="Sport",Repeat
            http://host/live/2.ts
            #EXTINF:-1 group-title="Sport",
            http://host/live/4.ts
            #EXTINF:-1 group-title="Sport",Relative
            live/5.ts
        """.trimIndent()
        val channels = M3UParser.parse(text)
        // Six entries go in and three come out: the repeat of an already seen URL, the entry with
        // nothing after the comma and the one with a relative stream path are all dropped.
        assertEquals(listOf("News 24", "Sport One", "No group"), channels.map { it.name })
        val news = channels[0]
        // The stream URL also serves as the channel id.
        assertEquals("http://host/live/1.ts", news.id)
        assertEquals(news.id, news.streamURL)
        // The comma inside the quoted group-title does not end the attribute value.
        assertEquals("Info, FR", news.categoryId)
        assertEquals("news.fr", news.epgChannelId)
        assertEquals("http://img/news.png", news.logoURL)
        // An empty tvg-logo becomes null.
        assertNull(channels[1].logoURL)
        // An entry without a group-title falls into "Uncategorized".
        assertEquals("Uncategorized", channels[2].categoryId)

        val categories = M3UParser.extractCategories(channels)
        // Categories come out in first-seen order, one per distinct id, and every one is typed
        // Live.
        assertEquals(listOf("Info, FR", "Sport", "Uncategorized"), categories.map { it.id })
        assertEquals(setOf(ContentType.Live), categories.map { it.type }.toSet())
    }
}
