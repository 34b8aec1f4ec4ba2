/*
 * Declares each bundled font as a lazily created FontResource property on Res.font, and registers
 * all six in a name-keyed map when the collector is called. Each font has a single variant with no
 * qualifiers. That variant points at a TTF under the library's composeResources directory, which
 * is the same prefix that Res.readBytes and getUri add.
 */
@file:OptIn(InternalResourceApi::class)

package com.sylavia.designsystem.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The first argument is the resource id. The empty qualifier set lets this item match any
 * configuration, and the two -1 values go to ResourceItem's offset and size parameters.
 */
internal val Res.font.inter_bold: FontResource by 
    lazy { FontResource("font:inter_bold", setOf(
      ResourceItem(setOf(), "composeResources/com.sylavia.designsystem.resources/font/inter_bold.ttf", -1, -1),
    )) }

internal val Res.font.inter_extrabold: FontResource by 
    lazy { FontResource("font:inter_extrabold", setOf(
      ResourceItem(setOf(), "composeResources/com.sylavia.designsystem.resources/font/inter_extrabold.ttf", -1, -1),
    )) }

internal val Res.font.inter_medium: FontResource by 
    lazy { FontResource("font:inter_medium", setOf(
      ResourceItem(setOf(), "composeResources/com.sylavia.designsystem.resources/font/inter_medium.ttf", -1, -1),
    )) }

internal val Res.font.inter_regular: FontResource by 
    lazy { FontResource("font:inter_regular", setOf(
      ResourceItem(setOf(), "composeResources/com.sylavia.designsystem.resources/font/inter_regular.ttf", -1, -1),
    )) }

internal val Res.font.inter_semibold: FontResource by 
    lazy { FontResource("font:inter_semibold", setOf(
      ResourceItem(setOf(), "composeResources/com.sylavia.designsystem.resources/font/inter_semibold.ttf", -1, -1),
    )) }

internal val Res.font.jetbrainsmono_regular: FontResource by 
    lazy { FontResource("font:jetbrainsmono_regular", setOf(
      ResourceItem(setOf(), "composeResources/com.sylavia.designsystem.resources/font/jetbrainsmono_regular.ttf", -1, -1),
    )) }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("inter_bold", Res.font.inter_bold)
  map.put("inter_extrabold", Res.font.inter_extrabold)
  map.put("inter_medium", Res.font.inter_medium)
  map.put("inter_regular", Res.font.inter_regular)
  map.put("inter_semibold", Res.font.inter_semibold)
  map.put("jetbrainsmono_regular", Res.font.jetbrainsmono_regular)
}
