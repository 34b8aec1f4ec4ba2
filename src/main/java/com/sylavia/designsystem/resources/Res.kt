/*
 * Anchors this library's resource accessors: it reads bytes and URIs relative to the library's
 * composeResources directory. Its empty nested objects serve only as receivers for extension
 * properties such as Res.font.inter_bold.
 */
package com.sylavia.designsystem.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

internal object Res {
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.sylavia.designsystem.resources/$path")

  @OptIn(InternalResourceApi::class)
  fun getUri(path: String): String = getResourceUri("composeResources/com.sylavia.designsystem.resources/$path")

  internal object array

  internal object drawable

  internal object font

  internal object plurals

  internal object string
}
