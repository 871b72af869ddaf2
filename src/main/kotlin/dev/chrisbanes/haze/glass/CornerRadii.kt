/*
 * Turns a Compose RoundedCornerShape into per-corner pixel radii for a layer of a given size, and
 * builds a RoundRect from those radii. The strict converter throws on negative sizes. The lenient
 * converter returns null for non-finite sizes and clamps negative ones to zero.
 * resolveCornerRadiiPx tries the lenient path, then GlassDefaults.shape, then zero radii. Both
 * converters resolve the four logical sizes and then pass them through toPhysicalCornerRadiiPx,
 * which clamps them and maps them to physical corners.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.abs

/**
 * Each corner is scaled on its own, so radii 8, 8, 0, 0 times 2 give 16, 16, 0, 0.
 */
operator fun CornerRadii.times(scale: Float): CornerRadii {
  return CornerRadii(
    topLeft = topLeft * scale,
    topRight = topRight * scale,
    bottomRight = bottomRight * scale,
    bottomLeft = bottomLeft * scale,
  )
}

fun RoundedCornerShape.toCornerRadiiPx(
  layerSize: Size,
  density: Density,
  layoutDirection: LayoutDirection,
): CornerRadii {
  // toPx resolves each CornerSize against layerSize, so a percent-based corner changes with the
  // layer size.
  val topStartPx = topStart.toPx(layerSize, density)
  val topEndPx = topEnd.toPx(layerSize, density)
  val bottomEndPx = bottomEnd.toPx(layerSize, density)
  val bottomStartPx = bottomStart.toPx(layerSize, density)
  // NaN also fails this check, because any comparison with NaN is false, so the require throws
  // IllegalArgumentException.
  require(
    topStartPx >= 0f && topEndPx >= 0f && bottomEndPx >= 0f && bottomStartPx >= 0f,
  ) {
    "Corner size in Px can't be negative(topStart = $topStartPx, " +
      "topEnd = $topEndPx, bottomEnd = $bottomEndPx, bottomStart = $bottomStartPx)!"
  }

  return toPhysicalCornerRadiiPx(
    initialTopStartPx = topStartPx,
    initialTopEndPx = topEndPx,
    initialBottomEndPx = bottomEndPx,
    initialBottomStartPx = bottomStartPx,
    layerSize = layerSize,
    layoutDirection = layoutDirection,
  )
}

fun RoundedCornerShape.toValidCornerRadiiPxOrNull(
  layerSize: Size,
  density: Density,
  layoutDirection: LayoutDirection,
): CornerRadii? {
  val topStartPx = topStart.toPx(layerSize, density)
  val topEndPx = topEnd.toPx(layerSize, density)
  val bottomEndPx = bottomEnd.toPx(layerSize, density)
  val bottomStartPx = bottomStart.toPx(layerSize, density)
  // abs(x) <= Float.MAX_VALUE is false for both infinities and for NaN, so only non-finite sizes
  // are rejected here. Negative sizes pass and are clamped to zero below.
  if (
    !(
      abs(topStartPx) <= Float.MAX_VALUE &&
        abs(topEndPx) <= Float.MAX_VALUE &&
        abs(bottomEndPx) <= Float.MAX_VALUE &&
        abs(bottomStartPx) <= Float.MAX_VALUE
      )
  ) {
    return null
  }
  return toPhysicalCornerRadiiPx(
    initialTopStartPx = topStartPx.coerceAtLeast(0f),
    initialTopEndPx = topEndPx.coerceAtLeast(0f),
    initialBottomEndPx = bottomEndPx.coerceAtLeast(0f),
    initialBottomStartPx = bottomStartPx.coerceAtLeast(0f),
    layerSize = layerSize,
    layoutDirection = layoutDirection,
  )
}

fun RoundedCornerShape?.resolveCornerRadiiPx(
  layerSize: Size,
  density: Density,
  layoutDirection: LayoutDirection,
): CornerRadii {
  // A null receiver and a rejected shape both fall through to the default shape. The converted
  // result is checked again before it is accepted.
  val resolvedRadii =
    this
      ?.toValidCornerRadiiPxOrNull(
        layerSize = layerSize,
        density = density,
        layoutDirection = layoutDirection,
      )
      ?.takeIf { it.isFiniteAndNonNegative() }

  if (resolvedRadii != null) {
    return resolvedRadii
  }

  // This uses the strict converter, so it throws if the default shape resolves to a negative size.
  val fallbackRadii =
    GlassDefaults.shape.toCornerRadiiPx(
      layerSize = layerSize,
      density = density,
      layoutDirection = layoutDirection,
    )

  if (fallbackRadii.isFiniteAndNonNegative()) {
    return fallbackRadii
  }

  // Reached only when the default shape also gives non-finite radii.
  return CornerRadii.zero
}

/**
 * Clamps start/end corner pairs to the smaller layer dimension, maps them to physical corners for
 * [layoutDirection], then scales all corners down uniformly so no edge is overfilled.
 */
private fun toPhysicalCornerRadiiPx(
  initialTopStartPx: Float,
  initialTopEndPx: Float,
  initialBottomEndPx: Float,
  initialBottomStartPx: Float,
  layerSize: Size,
  layoutDirection: LayoutDirection,
): CornerRadii {
  var topStartPx = initialTopStartPx
  var topEndPx = initialTopEndPx
  var bottomEndPx = initialBottomEndPx
  var bottomStartPx = initialBottomStartPx
  // Each start or end pair is limited to the smaller dimension. For a 100x40 layer the limit is
  // 40, so a start pair of 30 + 30 = 60 is scaled by 2/3 to 20 and 20.
  val maxRadius = minOf(layerSize.width, layerSize.height)

  if (topStartPx + bottomStartPx > maxRadius) {
    val scale = maxRadius / (topStartPx + bottomStartPx)
    topStartPx *= scale
    bottomStartPx *= scale
  }

  if (topEndPx + bottomEndPx > maxRadius) {
    val scale = maxRadius / (topEndPx + bottomEndPx)
    topEndPx *= scale
    bottomEndPx *= scale
  }

  // In Rtl the start side is the right side, so topStart becomes topRight and bottomStart becomes
  // bottomRight.
  val logicalCornerRadii =
    if (layoutDirection == LayoutDirection.Ltr) {
      CornerRadii(
        topLeft = topStartPx,
        topRight = topEndPx,
        bottomRight = bottomEndPx,
        bottomLeft = bottomStartPx,
      )
    } else {
      CornerRadii(
        topLeft = topEndPx,
        topRight = topStartPx,
        bottomRight = bottomStartPx,
        bottomLeft = bottomEndPx,
      )
    }

  // The smallest edge factor is applied to all four corners, which keeps their proportions. For
  // example, width 50 with topLeft 30 and topRight 30 gives 50/60.
  val scale =
    minOf(
      edgeScale(layerSize.width, logicalCornerRadii.topLeft, logicalCornerRadii.topRight),
      edgeScale(layerSize.height, logicalCornerRadii.topRight, logicalCornerRadii.bottomRight),
      edgeScale(layerSize.width, logicalCornerRadii.bottomRight, logicalCornerRadii.bottomLeft),
      edgeScale(layerSize.height, logicalCornerRadii.bottomLeft, logicalCornerRadii.topLeft),
    )
  // When no edge overflows, the radii are returned as they are and the Double conversion is
  // skipped.
  if (scale == 1.0) {
    return logicalCornerRadii
  }
  return CornerRadii(
    topLeft = (logicalCornerRadii.topLeft * scale).toFloat(),
    topRight = (logicalCornerRadii.topRight * scale).toFloat(),
    bottomRight = (logicalCornerRadii.bottomRight * scale).toFloat(),
    bottomLeft = (logicalCornerRadii.bottomLeft * scale).toFloat(),
  )
}

/**
 * The abs checks reject NaN and infinities, and the >= 0f checks reject negatives.
 */
fun CornerRadii.isFiniteAndNonNegative(): Boolean {
  return abs(topLeft) <= Float.MAX_VALUE &&
    topLeft >= 0f &&
    abs(topRight) <= Float.MAX_VALUE &&
    topRight >= 0f &&
    abs(bottomRight) <= Float.MAX_VALUE &&
    bottomRight >= 0f &&
    abs(bottomLeft) <= Float.MAX_VALUE &&
    bottomLeft >= 0f
}

/**
 * The sum is done in Double, so two large Float radii cannot overflow to infinity. Returns 1.0
 * when the corners fit within the limit.
 */
private fun edgeScale(limit: Float, first: Float, second: Float): Double {
  val max = limit.toDouble()
  val edge = first.toDouble() + second
  return if (edge > max) max / edge else 1.0
}

/**
 * The rect starts at the origin, and each CornerRadius(r) is circular, with the same x and y
 * radius.
 */
fun CornerRadii.toRoundRect(size: Size): RoundRect {
  return RoundRect(
    left = 0f,
    top = 0f,
    right = size.width,
    bottom = size.height,
    topLeftCornerRadius = CornerRadius(topLeft),
    topRightCornerRadius = CornerRadius(topRight),
    bottomRightCornerRadius = CornerRadius(bottomRight),
    bottomLeftCornerRadius = CornerRadius(bottomLeft),
  )
}
