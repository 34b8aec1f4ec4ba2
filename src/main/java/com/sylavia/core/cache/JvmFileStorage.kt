package com.sylavia.core.cache

import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

/**
 * A [FileStorage] backed by [java.io]: [root] is the directory that relative paths resolve
 * against.
 *
 * All methods are blocking. Writes go through a temp file plus a move, atomic where the
 * platform allows it, so an interrupted write never leaves a truncated file behind.
 */
class JvmFileStorage(private val root: File) : FileStorage {

    private fun file(path: String): File = File(root, path)

    override fun read(path: String): ByteArray? {
        val target = file(path).takeIf { it.isFile } ?: return null
        return try {
            target.readBytes()
        } catch (_: IOException) {
            null // vanished between check and read
        }
    }

    override fun write(path: String, bytes: ByteArray) {
        writeAtomically(path) { it.writeBytes(bytes) }
    }

    override fun <T> readJson(path: String, serializer: KSerializer<T>, onProgress: ((Double) -> Unit)?): T? {
        val target = file(path)
        if (!target.isFile) return null
        // Stream rather than buffering the whole file.
        return try {
            val raw = target.inputStream()
            val input = if (onProgress != null) ProgressInputStream(raw, target.length(), onProgress) else raw
            // use closes the underlying file stream too, including when decoding throws.
            input.buffered().use { storageJson.decodeFromStream(serializer, it) }
        } catch (_: IOException) {
            null
        } catch (_: IllegalArgumentException) {
            // A damaged document degrades to "nothing there", like every other unreadable file:
            // SerializationException is an IllegalArgumentException subtype.
            null
        }
    }

    override fun <T> writeJson(path: String, serializer: KSerializer<T>, value: T) {
        writeAtomically(path) { temp ->
            temp.outputStream().buffered().use { storageJson.encodeToStream(serializer, value, it) }
        }
    }

    // One lock per target path, so writers to the same file don't interleave their temp+move steps.
    private val writeLocks = java.util.concurrent.ConcurrentHashMap<String, Any>()

    /**
     * Writes [fill]'s output to a temp file in the target directory, then moves it over the
     * target — atomically where the platform allows it.
     */
    private fun writeAtomically(path: String, fill: (File) -> Unit) {
        val target = file(path)
        // The directory must exist before createTempFile can place the temp file in it.
        target.parentFile?.mkdirs()
        // Keyed by the path string as given; entries are kept for the storage's lifetime.
        synchronized(writeLocks.computeIfAbsent(path) { Any() }) {
            // The temp file sits beside the target so the move stays on one file system, as
            // ATOMIC_MOVE needs.
            val temp = File.createTempFile(".${target.name}", ".tmp", target.parentFile)
            try {
                fill(temp)
                moveReplacing(temp, target)
            } finally {
                // Also removes the partial temp file when fill or the move throws.
                temp.delete() // no-op once the move consumed it
            }
        }
    }

    private fun moveReplacing(temp: File, target: File) {
        // The destination can be briefly held by another process; retry the rename with a
        // growing delay before giving up.
        repeat(MOVE_ATTEMPTS) { attempt ->
            try {
                try {
                    Files.move(
                        temp.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // This fallback still replaces the target but gives up the atomicity
                    // guarantee.
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
                return
            } catch (e: FileSystemException) {
                if (attempt == MOVE_ATTEMPTS - 1) throw e
                // Linear backoff: sleeps 15, 30 … 105 ms after attempts one to seven, 420 ms in
                // all; the eighth failure rethrows.
                Thread.sleep((attempt + 1) * MOVE_RETRY_DELAY_MS)
            }
        }
    }

    override fun delete(path: String) {
        file(path).delete()
    }

    override fun deleteDirectory(path: String) {
        file(path).deleteRecursively()
    }

    override fun exists(path: String): Boolean = file(path).exists()

    /**
     * Counts bytes off a JSON read and reports whole-percent steps. The callback fires only
     * when the value *changes*.
     */
    private class ProgressInputStream(
        input: InputStream,
        private val total: Long,
        private val onProgress: (Double) -> Unit,
    ) : FilterInputStream(input) {

        private var read = 0L
        // Starts below any real value, so the first step, even 0%, is reported.
        private var lastPercent = -1

        private fun advance(count: Long) {
            // Also drops the -1 that read returns at end of stream.
            if (count <= 0 || total <= 0) return // unknown length: stay indeterminate
            read += count
            // For example, 1,010 of 2,000 bytes gives 50, reported as 0.5; capped because the file
            // may grow past the length taken up front.
            val percent = ((read * 100) / total).toInt().coerceAtMost(100)
            if (percent != lastPercent) {
                lastPercent = percent
                onProgress(percent / 100.0)
            }
        }

        override fun read(): Int = super.read().also { if (it >= 0) advance(1) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { advance(it.toLong()) }

        override fun skip(n: Long): Long = super.skip(n).also { advance(it) }
    }

    private companion object {
        /** Rename attempts, and the base delay that grows linearly with each retry. */
        const val MOVE_ATTEMPTS = 8
        const val MOVE_RETRY_DELAY_MS = 15L
    }
}
