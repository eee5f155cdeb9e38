/*
 * Stamps a photo with a logo watermark for React Native callers and returns a new JPEG in the app
 * cache. `stamp` hands each request to a two-thread pool, where `render` decodes the image at
 * reduced size, applies EXIF orientation and scaling in one matrix, and calls `drawLogo` to paint
 * a blurred shadow and the logo in the bottom-right corner. `open` is called once per read because
 * each decode pass consumes its own stream. The pool lives until `invalidate` shuts it down.
 */
package com.va.virginauto.media

import watermark.StyleConfig

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Executors

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class WatermarkModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
  /**
   * Two threads let at most two images decode at once; further calls queue.
   */
  private val executor = Executors.newFixedThreadPool(2)

  override fun getName() = "VAWatermark"

  override fun invalidate() {
    executor.shutdown()
    super.invalidate()
  }

  @ReactMethod
  fun stamp(uri: String, options: ReadableMap, promise: Promise) {
    executor.execute {
      try {
        // Any failure, including an out-of-memory error, rejects the promise instead of escaping
        // the worker thread.
        promise.resolve(render(uri, options))
      } catch (e: Throwable) {
        promise.reject("E_WATERMARK", e.message ?: "Не удалось поставить водяной знак", e)
      }
    }
  }

  private fun render(uri: String, options: ReadableMap): WritableMap {
    val maxSide = if (options.hasKey("maxSide")) options.getInt("maxSide") else 1600
    val quality = if (options.hasKey("quality")) options.getInt("quality") else 80
    val style = StyleConfig(if (options.hasKey("style")) options.getMap("style") else null)
    // The first pass reads only the dimensions, so the sample size can be chosen before any pixels
    // are allocated.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    open(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
    val largest = max(bounds.outWidth, bounds.outHeight)
    if (largest <= 0) throw IllegalStateException("Не удалось определить размер снимка")
    var sample = 1
    // Doubles the sample while the next halving still reaches maxSide. Example: largest 4000 and
    // maxSide 1600 gives 4000/2=2000 (sample 2), then 4000/4=1000 stops, so the decode is about
    // 2000 px.
    while (largest / (sample * 2) >= maxSide) sample *= 2
    val decoded = open(uri).use {
      BitmapFactory.decodeStream(
          it,
          null,
          BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
          })
    } ?: throw IllegalStateException("Не удалось декодировать снимок")
    val orientation =
        try {
          open(uri).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        } catch (_: Exception) {
          ExifInterface.ORIENTATION_NORMAL
        }
    // Finishes the downscale the power-of-two sample could not reach, e.g. 1600/2000 = 0.8, and
    // never enlarges.
    val scale = minOf(1f, maxSide.toFloat() / max(decoded.width, decoded.height))
    val matrix = orientationMatrix(orientation).apply { postScale(scale, scale) }
    val outputBounds =
        RectF(0f, 0f, decoded.width.toFloat(), decoded.height.toFloat()).apply {
          matrix.mapRect(this)
        }
    // Rotations can map the image to negative coordinates; shifting by the mapped bounds' top-left
    // corner puts it back at the origin.
    matrix.postTranslate(-outputBounds.left, -outputBounds.top)
    val result =
        Bitmap.createBitmap(
            maxOf(1, outputBounds.width().roundToInt()),
            maxOf(1, outputBounds.height().roundToInt()),
            Bitmap.Config.ARGB_8888)
    try {
      val canvas = Canvas(result).apply {
        // Fills any edge pixels the transformed image leaves uncovered after rounding.
        drawColor(Color.BLACK)
        drawBitmap(decoded, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
      }
      // Freed before the logo is drawn and the JPEG encoded, so both bitmaps are never kept longer
      // than needed.
      decoded.recycle()
      drawLogo(canvas, result.width.toFloat(), result.height.toFloat(), style)
      val directory = File(reactApplicationContext.cacheDir, "watermark").apply { mkdirs() }
      val output = File(directory, "${UUID.randomUUID()}.jpg")
      FileOutputStream(output).use {
        if (!result.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), it)) {
          throw IllegalStateException("Не удалось записать снимок")
        }
      }
      return Arguments.createMap().apply {
        putString("uri", Uri.fromFile(output).toString())
        putInt("width", result.width)
        putInt("height", result.height)
      }
    } finally {
      // Covers failures thrown before the early recycle.
      if (!decoded.isRecycled) decoded.recycle()
      result.recycle()
    }
  }

  private fun drawLogo(canvas: Canvas, width: Float, height: Float, style: StyleConfig) {
    // Width is scale times image width, raised to minSize but capped at maxSize times width; the
    // cap is applied last, so it wins if they conflict.
    val logoWidth = min(max(width * style.scale, style.minSize), width * style.maxSize)
    val scale = logoWidth / VIEW_BOX_WIDTH
    // The margin follows the longer side, so portrait and landscape shots get the same inset.
    val margin = max(width, height) * style.offsetRatio
    val blur = max(style.minBlur, (min(width, height) * style.blurRatio).roundToInt().toFloat())
    val placed = Matrix().apply {
      setScale(scale, scale)
      // Places the scaled view box flush with the bottom-right corner, inset by the margin.
      postTranslate(width - logoWidth - margin, height - VIEW_BOX_HEIGHT * scale - margin)
    }
    // Rotated bar clipped to the view box.
    val slash = Path().apply {
      addRect(385.236f, 235.506f, 446.4433f, 648.563f, Path.Direction.CW)
      // Rotates the bar about its own top-left corner; the intersection then trims whatever leaves
      // the view box.
      transform(Matrix().apply { setRotate(121.124f, 385.236f, 235.506f) })
      op(
          Path().apply { addRect(0f, 0f, VIEW_BOX_WIDTH, VIEW_BOX_HEIGHT, Path.Direction.CW) },
          Path.Op.INTERSECT)
      transform(placed)
    }
    // Glyph outlines in view-box coordinates, as flat x/y pairs.
    val polygons = listOf(
        floatArrayOf(84.9091f, 61.8182f, 123.091f, 193.091f, 124.545f, 193.091f, 162.727f, 61.8182f,
            219.818f, 61.8182f, 158.364f, 248.0f, 89.2727f, 248.0f, 27.8182f, 61.8182f),
        floatArrayOf(220.364f, 248.0f, 165.818f, 248.0f, 227.273f, 61.8182f, 296.364f, 61.8182f,
            357.818f, 248.0f, 303.273f, 248.0f, 262.545f, 113.091f, 261.091f, 113.091f),
        floatArrayOf(210.182f, 174.545f, 312.727f, 174.545f, 312.727f, 212.364f, 210.182f, 212.364f))
    // Each array becomes one closed polygon: the first pair starts it, and every later pair adds
    // an edge.
    val letters = Path().apply {
      for (polygon in polygons) {
        moveTo(polygon[0], polygon[1])
        for (i in 2 until polygon.size step 2) {
          lineTo(polygon[i], polygon[i + 1])
        }
        close()
      }
      transform(placed)
    }
    // The union gives the shadow one outline, so overlapping shapes are not darkened twice.
    val combined = Path(slash).apply { op(letters, Path.Op.UNION) }
    canvas.drawPath(combined, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.BLACK
      alpha = (255 * style.shadowOpacity * style.opacity).roundToInt()
      // Blur radius follows the shorter side but never drops below minBlur.
      maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
    })
    val bounds = RectF(width - logoWidth - margin, height - VIEW_BOX_HEIGHT * scale - margin, width - margin, height - margin)
    // The layer spans the placed view box; the logo is drawn opaque inside it, and the opacity is
    // applied once when it is restored, so overlaps do not show through.
    val layer = canvas.saveLayerAlpha(bounds, (255 * style.opacity).roundToInt())
    canvas.drawPath(slash, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GREEN })
    canvas.drawPath(letters, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = DARK })
    canvas.restoreToCount(layer)
  }

  /**
   * Maps each EXIF orientation to the rotation or flip that shows the image upright; normal and
   * unknown values leave the matrix as identity.
   */
  private fun orientationMatrix(value: Int) = Matrix().apply {
    when (value) {
      ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
      ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
      ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
      ExifInterface.ORIENTATION_TRANSPOSE -> {
        postRotate(90f)
        postScale(-1f, 1f)
      }
      ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
      ExifInterface.ORIENTATION_TRANSVERSE -> {
        postRotate(-90f)
        postScale(-1f, 1f)
      }
      ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(-90f)
    }
  }

  private fun open(uri: String): InputStream {
    // Bare absolute paths become file URIs; anything else is parsed as given, for example a
    // content URI.
    val source = if (uri.startsWith("/")) Uri.fromFile(File(uri)) else Uri.parse(uri)
    return reactApplicationContext.contentResolver.openInputStream(source)
        ?: throw IllegalStateException("Не удалось открыть снимок")
  }

  private companion object {
    /**
     * Logo coordinate space that the slash rectangle and glyph points are written in.
     */
    const val VIEW_BOX_HEIGHT = 310f
    const val VIEW_BOX_WIDTH = 386f
    private val GREEN = Color.rgb(5, 150, 105)
    private val DARK = Color.rgb(15, 23, 42)
  }
}
