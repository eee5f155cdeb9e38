package watermark

import com.facebook.react.bridge.ReadableMap

/**
 * The logo's look, read from the `style` map of the stamp options. A key that the map lacks, or a
 * missing map, keeps the default.
 */
class StyleConfig(style: ReadableMap?) {
  /** Logo width as a share of the photo's width. */
  val scale = style.read("scale", 0.2f)
  /** Smallest logo width in pixels. */
  val minSize = style.read("minSize", 96f)
  /** Largest logo width as a share of the photo's width; it wins over minSize. */
  val maxSize = style.read("maxSize", 0.4f)
  /** Margin from the bottom-right corner as a share of the photo's longer side. */
  val offsetRatio = style.read("offsetRatio", 0.025f)
  /** Smallest shadow blur radius in pixels. */
  val minBlur = style.read("minBlur", 2f)
  /** Shadow blur radius as a share of the photo's shorter side. */
  val blurRatio = style.read("blurRatio", 0.004f)
  /** Shadow opacity, before the overall opacity applies. */
  val shadowOpacity = style.read("shadowOpacity", 0.35f)
  /** Opacity of the whole logo. */
  val opacity = style.read("opacity", 0.9f)

  private fun ReadableMap?.read(key: String, default: Float): Float =
      if (this != null && hasKey(key)) getDouble(key).toFloat() else default
}
