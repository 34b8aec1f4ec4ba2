/*
 * Turns an account's connection settings, or a playlist's categories, live and VOD channels and
 * series, into a 64-bit FNV-1a hash written as hex text. Each item becomes a tagged text line, and
 * each group is sorted by id. All items feed one running hasher, so the order of the input lists
 * does not change the result.
 */
package com.sylavia.core.cache

import com.sylavia.core.model.Account
import com.sylavia.core.model.Category
import com.sylavia.core.model.Channel
import com.sylavia.core.model.Series

object PlaylistDigest {

    fun accountSignature(account: Account): String {
        // Null fields become empty text, so a null port and an empty one give the same signature.
        val parts = listOf(
            "type=${account.type.name.lowercase()}",
            "host=${account.host.orEmpty()}",
            "port=${account.port?.toString().orEmpty()}",
            "username=${account.username.orEmpty()}",
            "password=${account.password.orEmpty()}",
            "m3uURL=${account.m3uURL.orEmpty()}",
        )
        return fnv1a64(parts.joinToString("|"))
    }

    fun contentHash(
        categories: List<Category>,
        liveChannels: List<Channel>,
        vodChannels: List<Channel>,
        series: List<Series>,
    ): String {
        val hasher = Fnv1a64()
        // The separator goes only between components, so three components hash as a#b#c.
        var isFirst = true

        fun add(component: String) {
            if (!isFirst) hasher.add("#")
            isFirst = false
            hasher.add(component)
        }

        // sortedBy is stable, so items with equal ids keep their input order and can change the
        // hash.
        categories.sortedBy { it.id }.forEach { category ->
            add("cat:${category.id}:${category.name}:${category.type.name.lowercase()}")
        }

        liveChannels.sortedBy { it.id }.forEach { channel ->
            add("live:${channel.id},name:${channel.name},cat:${channel.categoryId},stream:${channel.streamURL},epg:${channel.epgChannelId.orEmpty()},logo:${channel.logoURL.orEmpty()}${channel.tmdbId?.let { ",tmdb:$it" }.orEmpty()}")
        }

        vodChannels.sortedBy { it.id }.forEach { channel ->
            add("vod:${channel.id},name:${channel.name},cat:${channel.categoryId},stream:${channel.streamURL},epg:${channel.epgChannelId.orEmpty()},logo:${channel.logoURL.orEmpty()}${channel.tmdbId?.let { ",tmdb:$it" }.orEmpty()}")
        }

        series.sortedBy { it.id }.forEach { item ->
            add("series:${item.id},name:${item.name},cat:${item.categoryId},cover:${item.coverURL.orEmpty()}${item.tmdbId?.let { ",tmdb:$it" }.orEmpty()}")
        }

        return hasher.hex()
    }

    private fun fnv1a64(text: String): String {
        val hasher = Fnv1a64()
        hasher.add(text)
        return hasher.hex()
    }

    private class Fnv1a64 {
        // FNV-1a 64-bit offset basis
        private var hash: ULong = 0xCBF29CE484222325UL

        fun add(text: String) {
            val bytes = text.encodeToByteArray()
            for (byte in bytes) {
                // toUByte keeps UTF-8 bytes above 127 in 0..255 instead of sign-extending them.
                // The following ULong multiply wraps modulo 2^64.
                hash = hash xor byte.toUByte().toULong()
                // FNV-1a 64-bit prime
                hash *= 0x100000001B3UL
            }
        }

        /**
         * There is no zero padding, so a small hash gives fewer than 16 digits.
         */
        fun hex(): String = hash.toString(16)
    }
}
