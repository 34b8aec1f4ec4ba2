/*
 * Keeps one lazily built, name-keyed registry for each resource kind and exposes each as a
 * read-only Map extension on Res. Only the font registry is filled, by the collector that
 * registers the six fonts. The drawable, string, string-array and plural maps stay empty. Each map
 * is built the first time its property is read.
 */
@file:OptIn(InternalResourceApi::class)

package com.sylavia.designsystem.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesMap: MutableMap<String, DrawableResource> by lazy { mutableMapOf() }

/**
 * The getter hands out the mutable backing map typed as Map, so callers cannot add entries through
 * it.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourcesMap

@Suppress("UNUSED_VARIABLE", "UNCHECKED_CAST")
private val allStringResourcesMap: MutableMap<String, StringResource> by lazy { mutableMapOf() }

internal val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourcesMap

@Suppress("UNUSED_VARIABLE", "UNCHECKED_CAST")
private val allStringArrayResourcesMap: MutableMap<String, StringArrayResource> by lazy { mutableMapOf() }

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourcesMap

@Suppress("UNUSED_VARIABLE", "UNCHECKED_CAST")
private val allPluralStringResourcesMap: MutableMap<String, PluralStringResource> by lazy { mutableMapOf() }

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourcesMap

@Suppress("UNUSED_VARIABLE", "UNCHECKED_CAST")
private val allFontResourcesMap: MutableMap<String, FontResource> by lazy { 
  // Keys are bare file names such as inter_bold, not the font: prefixed ids given to FontResource.
  mutableMapOf<String, FontResource>().apply { 
    _collectCommonMainFont0Resources(this)
  }
}

internal val Res.allFontResources: Map<String, FontResource>
  get() = allFontResourcesMap
