package app.fuel.services

import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Holds generated / on-disk dish renders so cards can show what to eat without
 * tapping into detail.
 *
 *   - [cached] returns immediately with the in-memory render for a dish, or null.
 *
 *   - [ensure] loads a render from disk or generates it in the background, at most 2
 *     generations at a time, throttled by a shared [gate] across all instances.
 *
 *   - Generated images are persisted as `cutout2_<seed>.png` under the cache dir.
 */
class DishImageCache(
    private val service: DishImageGenerationService,
    private val cacheDir: File,
    private val scope: CoroutineScope
) {
    /** In-memory renders keyed by dish seed. Observable so the list recomposes when one lands. */
    private val memory = mutableStateMapOf<Int, ImageBitmap>()
    /**
     * Seeds with a load or generation running; checked and mutated on the main thread only, since
     * each coroutine runs on Dispatchers.Main outside its withContext blocks.
     */
    private val inFlight = mutableSetOf<Int>()
    /**
     * Seeds whose generation failed or didn't decode; never retried for the life of this instance.
     */
    private val failed = mutableSetOf<Int>()

    /**
     * Cached render for [seed] if one exists in memory; else null (caller shows the
     * placeholder). No I/O happens here — call [ensure] to disk-load + possibly generate.
     */
    fun cached(seed: Int): ImageBitmap? = memory[seed]

    /**
     * Ensure a render for [seed]: in-memory → disk → remote provider. [autoGenerate]
     * off makes it strictly load-from-disk.
     */
    fun ensure(seed: Int, name: String, ingredients: List<String>, autoGenerate: Boolean) {
        // Dedupe guard: repeated calls from recomposition or scrolling start at most one job per
        // seed.
        if (memory.containsKey(seed) || seed in inFlight || seed in failed) return
        inFlight.add(seed)
        val prompt = service.prompt(name, ingredients)
        scope.launch(Dispatchers.Main) {
            try {
                // Disk layer (off the main thread) — instant when already rendered.
                val disk = withContext(Dispatchers.IO) { loadDisk(seed) }
                if (disk != null) { memory[seed] = disk; return@launch }
                if (!autoGenerate) return@launch // load-only mode: stop here
                if (!service.hasRemoteProvider) return@launch // no provider configured — stay placeholder
                // Bound concurrency across the whole list before hitting the API.
                gate.acquire()
                val data = try {
                    // Cancellation is rethrown so a cancelled scope stops the job instead of
                    // marking the seed failed.
                    try { service.generate(prompt) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        Log.error("ai", "dish image generation failed (seed $seed): ${e.message}", e); null
                    }
                } finally { gate.release() }
                val bmp = data?.let { withContext(Dispatchers.IO) { decodeBitmap(it) } }
                // Bytes reach disk only after they decode, so a later loadDisk never finds an
                // undecodable file.
                if (data != null && bmp != null) {
                    memory[seed] = bmp
                    withContext(Dispatchers.IO) { saveDisk(data, seed) }
                } else failed.add(seed)
            } finally {
                // Runs on every exit, including the early returns, so a seed with no disk file can
                // be tried again later.
                inFlight.remove(seed)
            }
        }
    }

    private fun decodeBitmap(data: ByteArray): ImageBitmap? =
        try { BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap() } catch (e: Exception) { null }

    // ---- Disk layer (cutout2_<seed>.png) ----
    private fun fileFor(seed: Int): File =
        File(cacheDir, "dishes").also { it.mkdirs() }.resolve("cutout2_$seed.png")

    private fun loadDisk(seed: Int): ImageBitmap? {
        val f = fileFor(seed)
        if (!f.exists()) return null
        return try { BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap() } catch (e: Exception) { null }
    }

    private fun saveDisk(data: ByteArray, seed: Int) {
        try {
            val f = fileFor(seed)
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeBytes(data)
            // Writing to a temp name first keeps a reader from seeing a half-written PNG; if the
            // rename fails, a direct write is the fallback.
            if (!tmp.renameTo(f)) { f.writeBytes(data); tmp.delete() }
        } catch (e: Exception) { /* best-effort cache */ }
    }

    companion object {
        /** Shared, static: bounds concurrent generations across every DishImageCache instance. */
        private val gate = Semaphore(2)
    }
}
