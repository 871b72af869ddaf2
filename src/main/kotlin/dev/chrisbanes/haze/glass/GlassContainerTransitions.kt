/*
 * Builds the pieces of glass transition animations: the animation spec, shape blending between
 * member snapshots, and the choice of a neighbour or anchor to morph from. resolveGlassNeighbour
 * keeps candidates that pass canTransitionWith and the grouping or gap test, ranks them, and tests
 * each by re-clustering with the member moved into that candidate's place. morphedFrom blends from
 * another snapshot's drawn shape to this snapshot's resting shape through lerpGlassMergedMember.
 * Compatibility rests on matching keys and drawsSourcesOf.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.lerp
import dev.chrisbanes.haze.HazeInput

/** Returns [spec] unchanged, or a critically damped spring keeping its stiffness when [reduced]. */
internal fun glassTransitionSpec(
  spec: FiniteAnimationSpec<Float>,
  reduced: Boolean,
): FiniteAnimationSpec<Float> = if (reduced) {
  // Damping ratio 1 stops overshoot; a spec that is not a SpringSpec, such as a tween, has no
  // stiffness to keep, so 1500f is used.
  spring(dampingRatio = 1f, stiffness = (spec as? SpringSpec<Float>)?.stiffness ?: 1500f)
} else {
  spec
}

/**
 * Geometry uses the raw fraction, so spring overshoot carries through, while colours clamp it.
 * With radii 4 to 0 at fraction 1.5 the raw value is -2 and is clamped to 0. A tint blended at 1.2
 * uses 1. The fallback colour jumps straight to the target's.
 */
internal fun lerpGlassMergedMember(
  from: GlassMergedMember,
  to: GlassMergedMember,
  fraction: Float,
): GlassMergedMember {
  val colorFraction = fraction.coerceIn(0f, 1f)
  return GlassMergedMember(
    rect = lerpRect(fraction, from.rect, to.rect),
    cornerRadii = CornerRadii(
      lerpFloat(fraction, from.cornerRadii.topLeft, to.cornerRadii.topLeft).coerceAtLeast(0f),
      lerpFloat(fraction, from.cornerRadii.topRight, to.cornerRadii.topRight).coerceAtLeast(0f),
      lerpFloat(fraction, from.cornerRadii.bottomRight, to.cornerRadii.bottomRight).coerceAtLeast(0f),
      lerpFloat(fraction, from.cornerRadii.bottomLeft, to.cornerRadii.bottomLeft).coerceAtLeast(0f),
    ),
    tint = lerp(from.tint, to.tint, colorFraction),
    backgroundColor = lerp(from.backgroundColor, to.backgroundColor, colorFraction),
    fallbackBaseColor = to.fallbackBaseColor,
    layoutRect = lerpRect(fraction, from.layoutRect, to.layoutRect),
  )
}

/**
 * The resting shape: the layout rect is used as the drawn rect, and the material's radii are not
 * scaled.
 */
internal fun GlassMemberSnapshot.shape(): GlassMergedMember = GlassMergedMember(
  rect = layoutRect,
  cornerRadii = material.cornerRadii,
  tint = material.tint,
  backgroundColor = material.backgroundColor,
  fallbackBaseColor = material.fallbackBaseColor,
)

/**
 * Corner radii follow the smaller scale axis so they fit the drawn size. A 50x100 rect over a
 * 100x100 layout rect gives a scale of 0.5, so a radius of 16 becomes 8.
 */
internal fun GlassMemberSnapshot.drawnShape(): GlassMergedMember {
  val scaleX = rect.width / layoutRect.width
  val scaleY = rect.height / layoutRect.height
  val scale = minOf(scaleX, scaleY)
  return GlassMergedMember(
    rect = rect,
    cornerRadii = material.cornerRadii * scale,
    tint = material.tint,
    backgroundColor = material.backgroundColor,
    fallbackBaseColor = material.fallbackBaseColor,
    layoutRect = sampleLayoutRect,
  )
}

private fun lerpFloat(fraction: Float, start: Float, end: Float): Float =
  start + ((end - start) * fraction)

// Keeps at least 1px of width and height.
private fun lerpRect(fraction: Float, start: Rect, end: Rect): Rect {
  val left = lerpFloat(fraction, start.left, end.left)
  val top = lerpFloat(fraction, start.top, end.top)
  val right = lerpFloat(fraction, start.right, end.right)
  val bottom = lerpFloat(fraction, start.bottom, end.bottom)
  // If the left edge blends to 10 and the right edge to 10.4, the right edge becomes 11.
  return Rect(left, top, maxOf(right, left + 1f), maxOf(bottom, top + 1f))
}

internal fun GlassMemberSnapshot.morphedFrom(
  from: GlassMemberSnapshot,
  fraction: Float,
): Pair<Rect, ResolvedGlassStyle> {
  // Only the corner radii, tint and colours come from the blend; every other material field is
  // this snapshot's own.
  val merged = lerpGlassMergedMember(from.drawnShape(), shape(), fraction)
  return merged.rect to material.copy(
    cornerRadii = merged.cornerRadii,
    tint = merged.tint,
    backgroundColor = merged.backgroundColor,
    fallbackBaseColor = merged.fallbackBaseColor,
  )
}

internal fun resolveGlassNeighbour(
  member: GlassMemberSnapshot,
  ordered: List<GlassMemberSnapshot>,
  mergeDistancePx: Float,
  excluded: Set<Any> = emptySet(),
): GlassMemberSnapshot? {
  // The gap is measured to a candidate's resting bounds when they exist, and to its current layout
  // rect otherwise.
  val restingBounds = glassUnitLayoutBounds(ordered, excluded)
  fun restingGap(candidate: GlassMemberSnapshot) =
    glassMemberGap(member.layoutRect, restingBounds[candidate.identity] ?: candidate.layoutRect)
  // Grouped candidates first, then the nearest by resting gap.
  val compatibleCandidates = ordered.filter { candidate ->
    candidate.identity is GlassMemberNode &&
      candidate.identity !== member.identity &&
      candidate.identity !in excluded &&
      member.canTransitionWith(candidate) &&
      (candidate.isGroupedWith(member) || restingGap(candidate) < mergeDistancePx)
  }.sortedWith(compareBy({ !it.isGroupedWith(member) }, { restingGap(it) }))

  // Candidates are tried in ranked order, and the first one that passes wins. Null comes back when
  // none does.
  for (neighbour in compatibleCandidates) {
    // Put the member in the neighbour's place and check that clustering still joins the two.
    val hypothesis = ordered.map { candidate ->
      if (candidate.identity === member.identity) {
        // Identity is kept, so the cluster check below can still find the member at its new
        // position.
        candidate.copy(
          rect = neighbour.rect,
          layoutRect = neighbour.layoutRect,
          key = neighbour.key,
        )
      } else {
        candidate
      }
    }
    val clusters = clusterGlassMembers(hypothesis, mergeDistancePx).surfaces
    val viable = clusters.any { cluster ->
      cluster.members.any { it.identity === member.identity } &&
        cluster.members.any { it.identity === neighbour.identity } &&
        // Every node in the cluster must draw the member's sources.
        cluster.members
          .filter { it.identity is GlassMemberNode }
          .all { sibling -> sibling.drawsSourcesOf(member) }
    }
    if (viable) return neighbour
  }
  return null
}

internal fun resolveGlassBorrowedAnchor(
  member: GlassMemberSnapshot,
  ordered: List<GlassMemberSnapshot>,
): GlassMemberSnapshot? {
  // minByOrNull keeps the first of several equally near candidates in list order. Null comes back
  // when no node has the same input and expandLayerBounds.
  return ordered.filter { candidate ->
    candidate.identity is GlassMemberNode && candidate.identity !== member.identity &&
      candidate.key.input == member.key.input &&
      candidate.key.expandLayerBounds == member.key.expandLayerBounds
  }.minByOrNull { candidate -> glassMemberGap(member.layoutRect, candidate.layoutRect) }
}

internal fun GlassMemberSnapshot.canTransitionWith(neighbour: GlassMemberSnapshot): Boolean {
  if (!isValidGlassMember(layoutRect) || !isValidGlassMember(neighbour.layoutRect)) return false
  if (!translationOnly || !neighbour.translationOnly) return false
  // The neighbour's optics are copied into this key, so the two keys may differ only in
  // resolvedOptics.
  return neighbour.key == key.copy(
    resolvedOptics = neighbour.key.resolvedOptics,
  ) && neighbour.drawsSourcesOf(this)
}

/**
 * Content input needs no match. Any other input needs an equal source selection.
 */
internal fun GlassMemberSnapshot.drawsSourcesOf(other: GlassMemberSnapshot) =
  other.key.input is HazeInput.Content || sourceSelection == other.sourceSelection
