package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil
import kotlin.math.floor

/** Path maths for the fallback merged glass rendering, derived from a [GlassMergedField]. */
internal class FallbackMergedPaths(val field: GlassMergedField) {
  val members: List<Path> = field.members.map { fallbackPath(it) }
  val union: Path = unionOf(members)

  /**
   * Members with a fully transparent background are left out here but kept in forceInputMask.
   */
  val inputMask: Path? =
    inputMask { member ->
      member.fallbackBaseColor == null && member.backgroundColor.alpha > 0f
    }
  val forceInputMask: Path? = inputMask { member -> member.fallbackBaseColor == null }

  /**
   * Mask of the members selected by [include], or null when none is selected. When every member
   * is selected this is the [union]; otherwise the members are unioned (selected) or subtracted
   * (not selected) one by one, from the last member to the first.
   */
  private fun inputMask(
    include: (GlassMergedMember) -> Boolean,
  ): Path? =
    when {
      field.members.none(include) -> null
      // Every member contributes: the union is the exact composite.
      field.members.all(include) -> union
      else ->
        members.indices.reversed().fold(Path()) { prior, index ->
          val operation =
            if (include(field.members[index])) {
              PathOperation.Union
            } else {
              // An unselected member cuts its area out of whatever later members contributed.
              PathOperation.Difference
            }
          // Folding from the last member to the first means earlier members are applied later, so
          // an earlier member's union or difference wins wherever it overlaps later members.
          Path().apply { op(prior, members[index], operation) }
        }
    }

  /** Each member minus the union of all members before it. */
  val exclusive: List<Path> by lazy(LazyThreadSafetyMode.NONE) {
    var runningUnion = Path()
    members.map { member ->
      val exclusivePart =
        Path().apply { op(member, runningUnion, PathOperation.Difference) }
      // The running union grows only after this member's exclusive part is taken, so the first member
      // keeps its whole path.
      runningUnion = Path().apply { op(runningUnion, member, PathOperation.Union) }
      exclusivePart
    }
  }

  /** Bounds of the [union] snapped outward to whole pixels. */
  val unionBounds: Rect =
    union.getBounds().let {
      // Snapping outward keeps fractional edges covered, e.g. left 10.4 and right 20.2 give 10 to
      // 21.
      Rect(floor(it.left), floor(it.top), ceil(it.right), ceil(it.bottom))
    }

  /**
   * The part of [unionBounds] within [visible], or null when that area does not fit the glass
   * layer budget.
   */
  fun layerBounds(visible: Rect?): Rect? {
    val bounds = visiblePart(unionBounds, visible)
    val size =
      IntSize(
        (bounds.right - bounds.left).toInt(),
        (bounds.bottom - bounds.top).toInt(),
      )
    return bounds.takeIf { size.fitsGlassLayerBudget() }
  }
}
