package dev.chrisbanes.haze

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.skiaCanvas
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint

/** Which path a backdrop input draws through. */
internal enum class HazeBackdropBackendSelection {
  /** Native is allowed and not yet drawn. */
  Pending,
  Native,
  Fallback,

  /** Native failed: the fallback is kept until the input changes. */
  FallbackFailed,
}

/** The native-or-fallback state of a backdrop input. */
internal class HazeBackdropBackendState {
  var selection: HazeBackdropBackendSelection = HazeBackdropBackendSelection.Fallback
    private set

  val usesFallback: Boolean
    get() = selection == HazeBackdropBackendSelection.Fallback ||
      selection == HazeBackdropBackendSelection.FallbackFailed

  /** Starts over: native when [eligible], else the fallback. */
  fun attach(eligible: Boolean) {
    selection = if (eligible) HazeBackdropBackendSelection.Pending else HazeBackdropBackendSelection.Fallback
  }

  fun fail() {
    selection = HazeBackdropBackendSelection.FallbackFailed
  }

  /** Records the path that drew; a failed state stays failed. */
  fun resolve(native: Boolean) {
    if (selection == HazeBackdropBackendSelection.FallbackFailed) return
    selection = if (native) HazeBackdropBackendSelection.Native else HazeBackdropBackendSelection.Fallback
  }
}

/** Draws an image filter over what is already on a canvas. */
internal interface HazeBackdropRenderer {
  fun isSupported(canvas: Canvas): Boolean

  /** Sets what the next [draw] does; false when it can't draw. */
  fun configure(bounds: Rect, clip: Rect?, platformEffect: ImageFilter?, alpha: Float): Boolean

  fun draw(canvas: Canvas): Boolean

  fun release()
}

internal fun createHazeBackdropRenderer(): HazeBackdropRenderer = SkiaBackdropRenderer()

/** Draws the backdrop filter through a Skia save layer that reads what lies beneath it. */
private class SkiaBackdropRenderer : HazeBackdropRenderer {
  private var bounds: Rect = Rect.Zero
  private var clip: Rect? = null
  private var filter: ImageFilter? = null
  private val paint = Paint()

  override fun isSupported(canvas: Canvas): Boolean = runCatching { canvas.skiaCanvas }.isSuccess

  override fun configure(bounds: Rect, clip: Rect?, platformEffect: ImageFilter?, alpha: Float): Boolean {
    this.bounds = bounds
    this.clip = clip
    filter = platformEffect
    paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
    return platformEffect != null && !bounds.isEmpty
  }

  override fun draw(canvas: Canvas): Boolean {
    val filter = filter ?: return false
    val native = canvas.skiaCanvas
    val area = clip?.intersect(bounds) ?: bounds
    val rect = org.jetbrains.skia.Rect.makeLTRB(area.left, area.top, area.right, area.bottom)
    val count = native.save()
    try {
      native.clipRect(rect)
      native.saveLayer(org.jetbrains.skia.Canvas.SaveLayerRec(rect, paint, filter))
      native.restore()
    } finally {
      native.restoreToCount(count)
    }
    return true
  }

  override fun release() {
    filter = null
    paint.close()
  }
}
