package com.zenberel.tracker.data

import com.zenberel.tracker.net.Fix
import com.zenberel.tracker.net.MarineApi
import java.io.File

/**
 * Durable, bounded queue of un-uploaded [Fix] rows backed by a JSONL flat file.
 *
 *  - fixes are held in memory and every change is persisted to ONE file, so the
 *    queue survives process death;
 *  - bounded to [max] (default [MAX_FIXES]) — when full the OLDEST is dropped;
 *  - strictly FIFO; rows are only removed through [ack].
 *
 * All calls are guarded by a single lock.
 */
class FixQueue(
    filesDir: File,
    private val max: Int = MAX_FIXES,
) {
    private val file = File(filesDir, "fixes.jsonl")
    private val lock = Any()
    private val mem = ArrayDeque<Fix>()

    init {
        synchronized(lock) { load() }
    }

    fun size(): Int = synchronized(lock) { mem.size }

    /** Append a fix, evicting the oldest if over capacity, then persist (best-effort). */
    fun enqueue(fix: Fix) = synchronized(lock) {
        mem.addLast(fix)
        // With the default 20,000, appending the 20,001st fix evicts exactly one oldest row. A max
        // of zero or less leaves the queue empty after every append.
        while (mem.size > max) mem.removeFirst()
        persist()
    }

    /** The oldest [n] queued fixes WITHOUT removing them. */
    fun peek(n: Int): List<Fix> = synchronized(lock) { mem.take(n) }

    /** Drop the oldest [n] fixes (or all of them if fewer are queued), then persist. */
    fun ack(n: Int) = synchronized(lock) {
        // Clamped to the queued count so an oversized n never throws. An n of zero or less removes
        // nothing but still rewrites the file.
        repeat(minOf(n, mem.size)) { mem.removeFirst() }
        persist()
    }

    private fun load() {
        if (!file.exists()) return
        // A read failure keeps the rows decoded before it rather than failing construction.
        runCatching {
            file.forEachLine { line ->
                if (line.isNotBlank()) {
                    // a corrupt line is skipped so it doesn't kill the rest
                    runCatching { MarineApi.json.decodeFromString(Fix.serializer(), line) }
                        .getOrNull()?.let { mem.addLast(it) }
                }
            }
        }
    }

    /** Atomic rewrite (write tmp + rename) so a mid-write kill can't truncate the queue. */
    private fun persist() {
        // Write failures are swallowed. Memory stays authoritative, and the next change rewrites
        // the whole file from it again.
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.bufferedWriter().use { w ->
                for (f in mem) {
                    w.appendLine(MarineApi.json.encodeToString(Fix.serializer(), f))
                }
            }
            tmp.renameTo(file)
        }
    }

    companion object {
        const val MAX_FIXES = 20_000
        const val BATCH = 200
    }
}
