/*
 * Exercises WatermarkModule.stamp on JPEGs written to the cache directory. Each photo is one plain
 * grey, so any pixel far from that grey after stamping counts as logo. The stamp helper turns the
 * promise into a value, waiting up to 60 seconds, so tests read the result map or the error code
 * directly. Tests cover downscaling to maxSide, the logo's place at the bottom right, EXIF
 * rotation of the reported size, the style map's effect, and rejection of a missing file.
 */
package com.va.virginauto.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.va.virginauto.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkModuleTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val module = activity.currentReactContext.getNativeModule(WatermarkModule::class.java)!!

    /**
     * Size and orientation are in the file name, so photos of different shape in one test keep
     * separate files.
     */
    private fun photo(width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
        val file = File(activity.cacheDir, "photo-${width}x$height-$orientation.jpg")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(PLAIN) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The orientation tag is written after compressing, because Bitmap.compress writes no EXIF
        // orientation.
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file
    }

    /** The promise's value: the result map when resolved, the error code when rejected. */
    private fun stamp(uri: String, options: JavaOnlyMap = JavaOnlyMap()): Any? {
        val answer = CompletableFuture<Any?>()
        module.stamp(uri, options, object : Promise {
            override fun resolve(value: Any?) { answer.complete(value) }
            override fun reject(code: String?, message: String?, throwable: Throwable?) { answer.complete(code) }
        })
        return answer.get(60, TimeUnit.SECONDS)
    }

    /**
     * The result's uri is a file URI; its path is decoded back into a bitmap.
     */
    private fun decode(result: Any?) =
        BitmapFactory.decodeFile(Uri.parse((result as ReadableMap).getString("uri")).path)

    /** Pixels in the rectangle whose colour is far from the photo's plain colour. */
    private fun marked(image: Bitmap, left: Int, top: Int, right: Int, bottom: Int): Int {
        var count = 0
        for (x in left until right) for (y in top until bottom) {
            val pixel = image.getPixel(x, y)
            // Sum of the three channel differences; above 40 counts as marked, leaving room for
            // small JPEG error on the plain grey.
            if (abs(Color.red(pixel) - Color.red(PLAIN)) + abs(Color.green(pixel) - Color.green(PLAIN)) +
                abs(Color.blue(pixel) - Color.blue(PLAIN)) > 40) count++
        }
        return count
    }

    @Test
    fun stampDownscalesAndDrawsTheLogoBottomRight() {
        // 3000x2000 with maxSide 1600: the long side becomes 1600 and the short side 2000 × 1600 /
        // 3000 = 1066.7, expected as 1067, so it is rounded.
        val result = stamp(photo(3000, 2000).path, JavaOnlyMap().apply { putInt("maxSide", 1600) }) as ReadableMap
        val uri = result.getString("uri")
        // The stamped file goes to a watermark folder in the cache directory.
        assertTrue(uri, uri.startsWith(Uri.fromFile(File(activity.cacheDir, "watermark")).toString() + "/"))
        assertEquals(listOf(1600, 1067), listOf(result.getInt("width"), result.getInt("height")))

        val image = decode(result)
        assertEquals(listOf(1600, 1067), listOf(image.width, image.height))
        // Default scale 0.2 gives a logo 0.2 × 1600 = 320 px wide, and offsetRatio 0.025 × 1600 =
        // 40 px from the right and bottom, so the box 1240 to 1560 by 770 to 1027 lies inside the
        // logo's corner.
        assertTrue(marked(image, 1240, 770, 1560, 1027) > 10_000)
        // Everything left of x 1200, and the strip above y 700 to its right, must stay plain.
        assertEquals(0, marked(image, 0, 0, 1200, 1060) + marked(image, 1200, 0, 1600, 700))
    }

    @Test
    fun exifRotationSwapsTheSides() {
        // ROTATE_90 on a 300x200 photo reports 200x300, so the EXIF orientation is applied before
        // the size is taken.
        val result = stamp(photo(300, 200, ExifInterface.ORIENTATION_ROTATE_90).path) as ReadableMap
        assertEquals(listOf(200, 300), listOf(result.getInt("width"), result.getInt("height")))
    }

    @Test
    fun styleSetsTheLogosLook() {
        val source = photo(800, 600).path
        // With overall opacity 0 the shadow disappears too, since shadowOpacity applies under the
        // overall opacity.
        val invisible = JavaOnlyMap().apply { putMap("style", JavaOnlyMap().apply { putDouble("opacity", 0.0) }) }
        assertEquals(0, decode(stamp(source, invisible)).let { marked(it, 0, 0, it.width, it.height) })

        val large = JavaOnlyMap().apply { putMap("style", JavaOnlyMap().apply { putDouble("scale", 0.5) }) }
        val normalLogo = decode(stamp(source)).let { marked(it, 0, 0, it.width, it.height) }
        val largeLogo = decode(stamp(source, large)).let { marked(it, 0, 0, it.width, it.height) }
        // Scale 0.5 is capped by the default maxSize 0.4, so the logo is 320 px wide instead of
        // 160 on this 800 px photo; twice the width gives about four times the area, and the test
        // asks only for more than double.
        assertTrue("$normalLogo < $largeLogo", normalLogo * 2 < largeLogo)
    }

    @Test
    fun missingPhotoRejects() {
        // A file that does not exist rejects with the code E_WATERMARK instead of resolving.
        assertEquals("E_WATERMARK", stamp(File(activity.cacheDir, "missing.jpg").path))
    }

    private companion object {
        /**
         * The fill of every test photo, and the reference colour that marked compares against.
         */
        val PLAIN = Color.rgb(200, 200, 200)
    }
}
