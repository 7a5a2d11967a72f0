package com.pelrizo.support.utils.compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

interface OnCompressListener {
    fun onStart()

    /** [files] the images, compressed where they were larger than the limit; [otherFiles] the inputs that are no images. */
    fun onSuccess(files: List<File>, otherFiles: List<File>)

    fun onError(e: Throwable?)
}

/**
 * Compresses images on the calling thread: one larger than [ignoreBy] KB is halved in size until it fits and
 * written as a JPEG to the cache directory; smaller ones are kept as they are.
 */
class ImageCompressor private constructor(private val context: Context) {
    /**
     * Kept across [launch] calls: added paths are never removed, so a second launch compresses
     * them again.
     */
    private val paths = ArrayList<String>()
    private var ignoreKb = 100
    private var listener: OnCompressListener? = null

    fun load(path: String) = apply { paths.add(path) }

    fun ignoreBy(kb: Int) = apply { ignoreKb = kb }

    fun setCompressListener(listener: OnCompressListener) = apply { this.listener = listener }

    fun launch() {
        val listener = listener
        listener?.onStart()
        try {
            val images = ArrayList<File>()
            val others = ArrayList<File>()
            for (file in paths.map { File(it) }) {
                // Reads only the size. A width of 0 or less means the file did not decode as an
                // image, which includes a missing file.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                when {
                    bounds.outWidth <= 0 -> others.add(file)
                    // Limit in bytes: the default 100 KB gives 102400.
                    file.length() <= ignoreKb * 1024L -> images.add(file)
                    else -> images.add(compress(file))
                }
            }
            // Called once, and only when every file went through. Any exception drops all results
            // and goes to onError.
            listener?.onSuccess(images, others)
        } catch (e: Throwable) {
            listener?.onError(e)
        }
    }

    private fun compress(file: File): File {
        // Named after the input, so two inputs with the same base name share one output file.
        val out = File(context.cacheDir, "compressed_" + file.nameWithoutExtension + ".jpg")
        var sample = 1
        do {
            // Starts at 2: each pass halves the side lengths of the one before, a quarter of the
            // pixels.
            sample *= 2
            val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            bitmap.recycle()
        } while (out.length() > ignoreKb * 1024L && sample < 64)
        return out
    }

    companion object {
        fun with(context: Context) = ImageCompressor(context)
    }
}
