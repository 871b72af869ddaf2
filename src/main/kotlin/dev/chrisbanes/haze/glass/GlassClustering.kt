package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import dev.chrisbanes.haze.HazeEffectContentTransform
import dev.chrisbanes.haze.HazeEffectSurface
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.unionSurfaceBounds
import kotlinx.coroutines.Job
import kotlin.math.hypot
import kotlin.math.max

/** How a glass member enters and leaves its container. */
public enum class GlassMemberTransition {
  /** Fades in and out. */
  Fade,

  /** Grows out of, and shrinks into, a neighbouring member. */
  MatchedGeometry,

  /** Appears and leaves at once. */
  None,
}

/** Whether member transitions follow the system's animation scale, or are forced off or on. */
public enum class GlassReducedMotionPolicy { System, Reduced, Full }

/** Runs an animation at full speed whatever the ambient duration scale. */
internal object FullMotionDurationScale : MotionDurationScale {
  override val scaleFactor: Float get() = 1f
}

internal object GlassContainerTraversalKey

internal object GlassMemberTraversalKey

/**
 * Joins a glass member node to the effect node that draws it: the effect node's [surface] and its
 * [runtime]. Bindings with the same [input] and [expandLayerBounds] are equal, so a recreated one
 * takes over the state of the one it replaces.
 */
internal class GlassMemberBinding(
  val input: HazeInput,
  val expandLayerBounds: Boolean,
  var surface: HazeEffectSurface?,
  var runtime: GlassRuntimeEffect?,
) {
  var node: GlassMemberNode? = null

  val key: GlassMergeKey?
    get() = runtime?.let { runtime ->
      runtime.memberMaterial?.let {
        GlassMergeKey(input, expandLayerBounds, it.resolvedOptics, runtime.qualityFraction, runtime.layoutDirection)
      }
    }
  val material: ResolvedGlassStyle? get() = runtime?.memberMaterial
  val maxRefractionMultiplier: Float get() = runtime?.maxRefractionMultiplier ?: 1f

  fun adopt(other: GlassMemberBinding) {
    node = other.node
    surface = other.surface ?: surface
    runtime = other.runtime ?: runtime
  }

  override fun equals(other: Any?): Boolean =
    other is GlassMemberBinding && input == other.input && expandLayerBounds == other.expandLayerBounds

  override fun hashCode(): Int = input.hashCode() * 31 + expandLayerBounds.hashCode()
}

/** A member joining its container: a fade-in, or a grow out of [neighbour]. */
internal class GlassMemberAttach(val neighbour: GlassMemberNode?) {
  val progress: Animatable<Float, AnimationVector1D> = Animatable(0f)
  var job: Job? = null
}

/**
 * A member that left, drawn from its [last] snapshot through [anchor]'s input until [progress]
 * reaches 0: fading, or shrinking into [neighbour].
 */
internal class GlassMemberGhost(
  val last: GlassMemberSnapshot,
  val neighbour: GlassMemberNode?,
  val anchor: GlassMemberNode,
) {
  val progress: Animatable<Float, AnimationVector1D> = Animatable(1f)
  var job: Job? = null

  /** This frame of the ghost, shrinking towards [source] when it has a neighbour. */
  fun snapshot(source: GlassMemberSnapshot?): GlassMemberSnapshot {
    val fraction = progress.value
    if (source == null) {
      return last.copy(identity = this, material = last.material.faded(fraction.coerceIn(0f, 1f)), fading = true)
    }
    val (rect, material) = last.morphedFrom(source, fraction)
    return last.copy(identity = this, rect = rect, material = material, link = source.identity)
  }
}

/** Draws one unit of a merged field. */
internal interface GlassFieldDraw {
  val rect: Rect
  fun toMergedMember(origin: Offset): GlassMergedMember
}

/** The [GlassFieldDraw] of a single member, at the rect and radii it is drawn with. */
internal class GlassMemberDraw(private val snapshot: GlassMemberSnapshot) : GlassFieldDraw {
  override val rect: Rect get() = snapshot.rect

  override fun toMergedMember(origin: Offset): GlassMergedMember {
    val runtime = (snapshot.identity as? GlassMemberNode)?.binding?.runtime
    val interaction = runtime?.currentInteractionState?.resolveGlassInteraction(runtime.interactionLightRadiusFraction)
    val scale = Offset(rect.width / snapshot.layoutRect.width, rect.height / snapshot.layoutRect.height)
    return glassMergedMember(
      origin = origin,
      rect = rect,
      sampleRect = snapshot.sampleLayoutRect,
      material = snapshot.material,
      cornerRadii = snapshot.drawnShape().cornerRadii,
      interaction = interaction,
      lightPosition = interaction?.position?.let { rect.topLeft - origin + Offset(it.x * scale.x, it.y * scale.y) },
      lightRadiusBasis = rect.minDimension,
    )
  }
}

/** One member of a merged field, in the field's space whose origin is [origin]. */
internal fun glassMergedMember(
  origin: Offset,
  rect: Rect,
  sampleRect: Rect,
  material: ResolvedGlassStyle,
  cornerRadii: CornerRadii,
  interaction: ResolvedGlassInteraction?,
  lightPosition: Offset?,
  lightRadiusBasis: Float,
): GlassMergedMember {
  val position = lightPosition?.takeIf { it.x.isFinite() && it.y.isFinite() } ?: Offset.Zero
  val radius = (lightRadiusBasis * (interaction?.radiusFraction ?: 0f)).finiteOrZero().coerceAtLeast(0f)
  val lit = interaction != null && interaction.hasLighting && lightPosition != null
  val optics = interaction != null && interaction.hasOptics && lightPosition != null
  return GlassMergedMember(
    rect = rect.translate(-origin),
    cornerRadii = cornerRadii,
    tint = material.tint,
    backgroundColor = material.backgroundColor,
    lightPosition = if (lit) position else Offset.Zero,
    lightRadius = if (lit) radius else 0f,
    lightIntensity = if (lit) interaction.lightingIntensity.coerceAtLeast(0f) else 0f,
    opticalPosition = if (optics) position else Offset.Zero,
    opticalRadius = if (optics) radius else 0f,
    refractionMultiplier = if (optics) interaction.refractionMultiplier.coerceIn(0f, 2f) else 1f,
    whitePointDelta = if (optics) interaction.whitePointDelta.coerceIn(-1f, 1f) else 0f,
    fallbackBaseColor = material.fallbackBaseColor,
    layoutRect = sampleRect.translate(-origin),
  )
}

internal fun isValidGlassMember(rect: Rect?): Boolean = rect != null &&
  rect.left.isFinite() && rect.top.isFinite() && rect.right.isFinite() && rect.bottom.isFinite() &&
    rect.width > 0f && rect.height > 0f

/** The distance between two rects' edges; 0 where they touch or overlap. */
internal fun glassMemberGap(a: Rect, b: Rect): Float {
  val dx = max(0f, max(a.left - b.right, b.left - a.right))
  val dy = max(0f, max(a.top - b.bottom, b.top - a.bottom))
  return hypot(dx, dy)
}

/** The bounds of all [rects]; zero for none. */
internal fun union(rects: List<Rect>): Rect = rects.reduceOrNull(Rect::unionSurfaceBounds) ?: Rect.Zero

/** This rect scaled by [transform] about its pivot, relative to the rect; null if that is empty. */
internal fun Rect.transformedBy(transform: HazeEffectContentTransform): Rect? {
  val pivot = topLeft + transform.pivot
  return Rect(
    pivot.x + (left - pivot.x) * transform.scaleX,
    pivot.y + (top - pivot.y) * transform.scaleY,
    pivot.x + (right - pivot.x) * transform.scaleX,
    pivot.y + (bottom - pivot.y) * transform.scaleY,
  ).takeIf(::isValidGlassMember)
}

internal fun Rect.scaledBy(factor: Float): Rect = Rect(left * factor, top * factor, right * factor, bottom * factor)

/** Whether both share a group key and can draw as one composite. */
internal fun GlassMemberSnapshot.isGroupedWith(other: GlassMemberSnapshot): Boolean =
  groupKey != null && groupKey == other.groupKey && key == other.key &&
    material.alpha == other.material.alpha && drawsSourcesOf(other) && other.drawsSourcesOf(this)

/** The optical size members share: the size with the largest shortest dimension. */
internal fun glassOpticalSize(sizes: List<Size>): Size? = sizes.maxByOrNull { it.minDimension }

/** Consecutive grouped snapshots form one unit. */
private fun glassUnits(snapshots: List<GlassMemberSnapshot>): List<List<GlassMemberSnapshot>> {
  val units = mutableListOf<MutableList<GlassMemberSnapshot>>()
  for (snapshot in snapshots) {
    val last = units.lastOrNull()
    if (last != null && last.first().isGroupedWith(snapshot)) last += snapshot else units += mutableListOf(snapshot)
  }
  return units
}

/** The layout bounds of each snapshot's unit, by identity, leaving out [excluded] identities. */
internal fun glassUnitLayoutBounds(
  snapshots: List<GlassMemberSnapshot>,
  excluded: Set<Any> = emptySet(),
): Map<Any, Rect> = buildMap {
  for (unit in glassUnits(snapshots.filter { it.identity !in excluded })) {
    val bounds = union(unit.map { it.layoutRect })
    unit.forEach { put(it.identity, bounds) }
  }
}

private const val MaxUnitsPerField = 4

/**
 * Clusters units whose gap is under [mergeDistancePx] and whose keys let them merge. A cluster
 * holds at most four units; the rest draw alone and are reported as overflow.
 */
internal fun clusterGlassMembers(
  snapshots: List<GlassMemberSnapshot>,
  mergeDistancePx: Float,
  opticalSize: Size? = null,
): GlassClusterModel {
  val units = glassUnits(snapshots)
  val parent = IntArray(units.size) { it }
  fun find(i: Int): Int = if (parent[i] == i) i else find(parent[i]).also { parent[i] = it }
  for (i in units.indices) {
    for (j in i + 1 until units.size) {
      val a = units[i].first()
      val b = units[j].first()
      if (a.key == b.key && a.drawsSourcesOf(b) && b.drawsSourcesOf(a) &&
        glassMemberGap(union(units[i].map { it.rect }), union(units[j].map { it.rect })) < mergeDistancePx
      ) {
        parent[find(j)] = find(i)
      }
    }
  }
  val clusters = mutableListOf<GlassCluster>()
  val overflow = mutableListOf<GlassClusterOverflow>()
  for (group in units.indices.groupBy(::find).values) {
    val kept = group.take(MaxUnitsPerField)
    clusters += GlassCluster(kept.map { units[it] })
    val excess = group.drop(MaxUnitsPerField)
    if (excess.isNotEmpty()) {
      overflow += GlassClusterOverflow(excess.flatMap { i -> units[i].map { it.identity } }, excess.size)
      excess.forEach { clusters += GlassCluster(listOf(units[it])) }
    }
  }
  return GlassClusterModel(clusters, opticalSize, overflow)
}

/**
 * This model moved to [current] when [current] is [previous] moved by one offset at the same
 * [opticalSize], or null when clustering must run again.
 */
internal fun GlassClusterModel.translatedTo(
  previous: List<GlassMemberSnapshot>,
  current: List<GlassMemberSnapshot>,
  opticalSize: Size?,
): GlassClusterModel? {
  if (previous.size != current.size || previous.isEmpty() || opticalSize != this.opticalSize) return null
  val offset = current.first().rect.topLeft - previous.first().rect.topLeft
  for (i in previous.indices) {
    val before = previous[i]
    val moved = before.copy(
      rect = before.rect.translate(offset),
      layoutRect = before.layoutRect.translate(offset),
      sampleLayoutRect = before.sampleLayoutRect.translate(offset),
    )
    if (current[i] != moved) return null
  }
  if (offset == Offset.Zero) return this
  val byIdentity = current.associateBy { it.identity }
  return GlassClusterModel(
    surfaces.map { cluster -> GlassCluster(cluster.groups.map { group -> group.map { byIdentity.getValue(it.identity) } }) },
    opticalSize,
    overflow,
  )
}
