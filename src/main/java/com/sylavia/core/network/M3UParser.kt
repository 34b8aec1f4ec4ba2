package com.sylavia.core.network

import com.sylavia.core.model.Category
import com.sylavia.core.model.Channel
import com.sylavia.core.model.ContentType
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpStatusCode
import java.nio.charset.CharacterCodingException
import java.util.concurrent.CancellationException

/**
 * Parser de playlists no formato EXTM3U.
 *
 * Extrai entradas válidas a partir das diretivas `#EXTINF`, coleta os
 * atributos descritivos opcionais (`tvg-logo`, `group-title`, `tvg-id`) e
 * deriva as categorias a partir dos rótulos `group-title` distintos. Entradas
 * vazias ou sem uma URL válida imediatamente posterior são descartadas, e URLs
 * duplicadas entre diferentes entradas são omitidas.
 */
object M3UParser {
    /** Atributos `nome="valor"` dentro da diretiva EXTINF. */
    private val attributeRegex = Regex("""([\w-]+)="([^"]*)"""")

    /**
     * Baixa o conteúdo da playlist via HTTP (enviando o User-Agent),
     * decodifica como UTF-8 e o entrega a [parse]. Falhas de rede, status
     * diferente de 200, bytes UTF-8 inválidos ou playlist sem canais viram
     * [com.sylavia.core.network.M3UException].
     */
    suspend fun fetchAndParse(
        url: String,
        userAgent: String? = null,
        httpClient: HttpClient = createHttpClient(),
    ): List<Channel> {
        val bytes: ByteArray =
            try {
                val response =
                    httpClient.get(url) {
                        applyUserAgent(userAgent)
                    }
                // Any status other than exactly 200 is rejected, including other 2xx codes.
                if (response.status != HttpStatusCode.OK) {
                    throw M3UException(M3UError.HostUnreachable)
                }
                response.bodyAsBytes()
            } catch (error: CancellationException) {
                // Structured concurrency — deixa a cancelacao atravessar intacta.
                throw error
            } catch (error: M3UException) {
                // Rethrown unchanged so the non-200 error above is not re-wrapped as a generic
                // failure by the next catch.
                throw error
            } catch (error: Exception) {
                throw M3UException(M3UError.HostUnreachable, error)
            }

        val content =
            try {
                // Without this flag, invalid UTF-8 would become replacement characters instead of
                // throwing.
                bytes.decodeToString(throwOnInvalidSequence = true)
            } catch (error: CharacterCodingException) {
                throw M3UException(M3UError.MalformedPlaylist, error)
            }

        val channels = parse(content)
        // A download that yields no usable channel is reported as malformed, never as an empty
        // list.
        if (channels.isEmpty()) {
            throw M3UException(M3UError.MalformedPlaylist)
        }
        return channels
    }

    /**
     * Analisa o conteúdo de uma playlist EXTM3U e devolve apenas os canais com URL.
     * A análise é tolerante: linhas desconhecidas são ignoradas sem abortar o lote.
     */
    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        val seenUrls = mutableSetOf<String>()

        var pendingInfo: PendingEntry? = null

        for (rawLine in content.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue

            when {
                // A new #EXTINF replaces any entry still waiting for its URL. An entry with a
                // blank name clears it.
                line.startsWith("#EXTINF") -> {
                    val info = parseExtinf(line)
                    // Descarta entradas vazias (nome em branco).
                    pendingInfo = info.takeIf { it.name.isNotEmpty() }
                }
                !line.startsWith("#") -> {
                    // Linha de URL imediatamente posterior ao último #EXTINF válido.
                    val info = pendingInfo
                    // Cleared on every URL line, so only the first URL after an #EXTINF is used.
                    // Later ones are dropped.
                    pendingInfo = null
                    // Descarta URL relativa/sem esquema (não é absoluta).
                    if (info == null || !line.isAbsoluteUrl()) continue
                    // URL inválida não impede o carregamento das demais.
                    // Omite URLs duplicadas entre entradas distintas.
                    if (!seenUrls.add(line)) continue

                    // The stream URL doubles as the id. It is unique because seenUrls rejects
                    // repeats.
                    channels +=
                        Channel(
                            id = line,
                            name = info.name,
                            logoURL = info.logo,
                            categoryId = info.category ?: DEFAULT_CATEGORY,
                            streamURL = line,
                            epgChannelId = info.epgId?.ifEmpty { null },
                        )
                }
                // Outras diretivas (#EXTM3U, #EXT-X-*) são ignoradas.
            }
        }

        return channels
    }

    /** Um rótulo group-title distinto corresponde a exatamente uma categoria. */
    fun extractCategories(channels: List<Channel>): List<Category> =
        channels
            .map { it.categoryId }
            .toSortedSet()
            .map { label -> Category(id = label, name = label, type = ContentType.Live) }

    /** Verifica se a linha é uma URL absoluta com esquema (ex.: `scheme:...`). */
    private fun String.isAbsoluteUrl(): Boolean = ABSOLUTE_URL_REGEX.matches(this)

    /** Interpreta uma linha `#EXTINF:<duração> atr="v" ...,<nome>`. */
    private fun parseExtinf(line: String): PendingEntry {
        val body = line.drop("#EXTINF:".length)

        // If an attribute key repeats, `associate` keeps the last value.
        val attributes = attributeRegex.findAll(body).associate { it.groupValues[1] to it.groupValues[2] }

        // O nome do canal é tudo que vem após a vírgula que encerra a lista de atributos.
        val lastQuoteIndex = body.lastIndexOf('"')
        // The search starts after the last quote so that commas inside attribute values are
        // skipped. For `-1 group-title="A,B",News` the name is "News". With no comma after the
        // last quote, it falls back to the first comma.
        val commaIndex =
            if (lastQuoteIndex >= 0) {
                body.indexOf(',', lastQuoteIndex + 1)
            } else {
                -1
            }.let { if (it < 0) body.indexOf(',') else it }

        // With no comma the name is empty, and parse discards the entry.
        val name = if (commaIndex >= 0) body.substring(commaIndex + 1).trim() else ""

        return PendingEntry(
            name = name,
            logo = attributes["tvg-logo"]?.takeIf { it.isNotBlank() },
            category = attributes["group-title"],
            epgId = attributes["tvg-id"],
        )
    }

    private class PendingEntry(
        val name: String,
        val logo: String?,
        val category: String?,
        val epgId: String?,
    )

    private val ABSOLUTE_URL_REGEX = Regex("""^[A-Za-z][A-Za-z0-9+.\-]*:\S+$""")

    private const val DEFAULT_CATEGORY = "Uncategorized"
}
