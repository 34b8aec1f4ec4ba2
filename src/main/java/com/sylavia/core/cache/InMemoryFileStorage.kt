package com.sylavia.core.cache

/** A [FileStorage] that keeps files in a map; nothing touches the disk. */
class InMemoryFileStorage : FileStorage {

    private val files = HashMap<String, ByteArray>()

    override fun read(path: String): ByteArray? = files[path]?.copyOf()

    override fun write(path: String, bytes: ByteArray) {
        files[path] = bytes.copyOf()
    }

    override fun delete(path: String) {
        files.remove(path)
    }

    override fun deleteDirectory(path: String) {
        // Matches only keys under "$path/", so the key equal to path itself and siblings like
        // "${path}x/a" are kept.
        files.keys.removeAll { it.startsWith("$path/") }
    }

    override fun exists(path: String): Boolean = files.containsKey(path)
}
