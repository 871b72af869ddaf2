package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.unit.IntSize
import dev.chrisbanes.haze.HazeConfiguredEffectSurface
import dev.chrisbanes.haze.HazeEffectSurface
import dev.chrisbanes.haze.HazePerformanceMode
import kotlin.math.ceil

/**
 * Reconciles the live [GlassClusterModel] into one [HazeEffectSurface] per cluster.
 *
 * A cluster that draws its own surface reuses its member's surface; any other cluster gets a
 * batched surface owned by this renderer. Slots are keyed by cluster so their state survives
 * across reconciles.
 */
internal class GlassContainerRenderer(private val owner: GlassContainerNode) {
  private class Slot(
    val handle: HazeConfiguredEffectSurface<GlassNodeConfiguration>,
    val runtime: GlassRuntimeEffect,
    val drawsMembersOnDecline: Boolean,
    var configuration: GlassNodeConfiguration,
    var bounds: Rect,
    var inputs: List<HazeEffectSurface>,
  )

  private val slots = mutableMapOf<List<Any>, Slot>()
  private var drawn: List<Pair<Rect, GlassRuntimeEffect>> = emptyList()
  private var reconciledModel: GlassClusterModel? = null
  private var cachedOutput: List<HazeEffectSurface> = emptyList()

  /** Runtime effects of the batched surfaces owned by this renderer's slots. */
  internal val runtimeSurfaces: List<GlassRuntimeEffect> get() = slots.values.map(Slot::runtime)

  /** Number of cluster surfaces drawn by the last reconcile. */
  internal val surfaceCount: Int get() = drawn.size

  /** Whether each slot draws its members when its batched surface declines; exposed for tests. */
  internal val drawsMembersOnDeclineForTest: List<Boolean>
    get() = slots.values.map { it.drawsMembersOnDecline }

  /**
   * Reconcile the current model into the surfaces to draw. A cluster that draws its own surface
   * contributes its member's surface; any other cluster contributes a batched surface built from
   * its grouped members.
   *
   * When the model only changed by the container's placement offset and every slot stays
   * pixel-exact, the existing slots are translated instead of rebuilt. An unchanged model returns
   * the cached output.
   */
  fun reconcile(): List<HazeEffectSurface> {
    val model = owner.model
    // Identity comparison, so a model instance that was already reconciled returns the cached list
    // without touching any slot.
    if (model === reconciledModel) return cachedOutput

    val prior = reconciledModel
    // The translate fast path applies only when the last reconciled model is the one the placement
    // offset was measured from, and the merge distance is whole pixels.
    if (
      prior != null &&
        prior === owner.placementPreviousModel &&
        isExactPixel(owner.mergeDistancePx)
    ) {
      val offset = owner.placementOffset
      // Both the old and the shifted bounds must be pixel-exact in every slot. Otherwise a plain
      // translation could change rasterization, so all slots are rebuilt instead.
      val translated =
        slots.values.all { slot ->
          isExactPixels(slot.bounds) && isExactPixels(slot.bounds.translate(offset))
        }
      if (translated) {
        drawn =
          drawn.map { (clusterBounds, surface) -> clusterBounds.translate(offset) to surface }
        for (slot in slots.values) {
          slot.bounds = slot.bounds.translate(offset)
          slot.handle.update(slot.configuration, slot.bounds, slot.inputs)
          // Merged members are positioned relative to the bounds' top-left, so the runtime origin
          // must move along with the bounds.
          slot.runtime.setSurfaceOrigin(slot.bounds.topLeft)
        }
        reconciledModel = model
        return cachedOutput
      }
    }

    val mergeDistancePx = owner.mergeDistancePx

    // Clusters that draw their own surface never own a slot, so any slot left from when they were
    // batched is treated as stale below.
    val drawingClusters = model.surfaces.filter { !drawsOwnSurface(it) }

    // Drop slots whose cluster is gone.
    val liveIds = drawingClusters.map { slotKey(it) }.toSet()
    // The stale keys are collected into a list first, so the map is not modified while it is being
    // iterated.
    val stale = slots.keys.filter { it !in liveIds }
    for (key in stale) {
      val slot = slots.remove(key)
      slot?.handle?.dispose()
    }

    val surfaces = mutableListOf<HazeEffectSurface>()
    val rects = mutableListOf<Pair<Rect, GlassRuntimeEffect>>()
    for (cluster in model.surfaces) {
      val members = cluster.members
      // Skip a cluster until every drawing member has an input surface.
      val nodes = drawingNodes(cluster)
      val surfaceInputs = nodes.mapNotNull { it.binding.surface }
      // A cluster is skipped until every drawing member has an input surface, so batching never
      // runs with a partial input set.
      if (surfaceInputs.size != nodes.size) {
        continue
      }
      if (drawsOwnSurface(cluster)) {
        surfaces += surfaceInputs.single()
        val node = nodes.single()
        node.binding.runtime?.let { runtime -> rects += members.single().layoutRect to runtime }
        continue
      }
      val draws =
        cluster.groups.map { group ->
          if (group.size > 1) GlassGroupDraw(group, owner.requireDensity())
          else GlassMemberDraw(group.single())
        }
      val bounds =
        union(
            members.flatMap {
              listOf(it.sampleLayoutRect, it.rect)
            } + draws.map(GlassFieldDraw::rect)
          )
          .inflate(mergeDistancePx)
      // Without an optical size the cluster contributes nothing, and its slot is kept untouched.
      val opticalSize = model.opticalSize ?: continue
      val mergedMembers =
        draws.map { draw -> draw.toMergedMember(bounds.topLeft) }
      val material =
        GlassMergedField(
          mergedMembers,
          mergeDistancePx,
          opticalSize,
        )
      // Refraction is never below 1. It is the largest of the member bindings' multipliers and the
      // merged members' multipliers.
      val refraction =
        maxOf(
          members.maxOfOrNull {
            (it.identity as? GlassMemberNode)?.binding?.maxRefractionMultiplier ?: 1f
          } ?: 1f,
          material.members.maxOf { it.refractionMultiplier },
        )
      val snapshot =
        GlassSurfaceSnapshot(
          members.first().key,
          members.first().material,
          material,
          opticalSize,
          refraction,
        )
      val configuration =
        GlassNodeConfiguration(
          GlassStyle,
          HazePerformanceMode.Fixed(members.first().key.qualityFraction),
          null,
          surfaceSnapshot = snapshot,
        )
      val key = slotKey(cluster)
      // The runtime, factory and drawsMembersOnDecline are fixed when the slot is first created.
      // Later reconciles only update configuration, bounds and inputs.
      val slot =
        slots.getOrPut(key) {
          val runtime = GlassRuntimeEffect()
          runtime.runtimeEffectFactory =
            checkNotNull(nodes.first().binding.runtime).runtimeEffectFactory
          runtime.surfaceOwner = owner
          val retainedCapture =
            members.any { it.identity is GlassMemberNode }
          val handle =
            surfaceInputs.first().createConfiguredSurface(
              runtimeEffect = { runtime },
              configuration = configuration,
              bounds = bounds,
              inputs = surfaceInputs,
              drawsOwnSource = retainedCapture,
            )
          Slot(
            handle = handle,
            runtime = runtime,
            drawsMembersOnDecline = retainedCapture,
            configuration = configuration,
            bounds = bounds,
            inputs = surfaceInputs,
          )
        }
      slot.handle.update(configuration, bounds, surfaceInputs)
      slot.configuration = configuration
      slot.bounds = bounds
      slot.inputs = surfaceInputs
      slot.runtime.setSurfaceOrigin(bounds.topLeft)
      surfaces += slot.handle.surface
      rects += bounds to slot.runtime
    }
    drawn = rects
    cachedOutput = surfaces
    // A model with any multi-member group is never cached. This means the next call rebuilds it
    // and never takes the translate fast path.
    reconciledModel = model.takeIf { model.surfaces.all { surface -> surface.groups.all { group -> group.size == 1 } } }
    return surfaces
  }

  /**
   * Whether a layer covering [bounds], together with the retained layers of drawn surfaces that
   * overlap it, fits the glass layer pixel budget.
   */
  fun canComposeNativeSurfaces(bounds: Rect): Boolean {
    // Fractional sizes round up, so 100.2 x 50.0 packs as 101 x 50.
    val packedSize = IntSize(
      ceil(bounds.right - bounds.left).toInt(),
      ceil(bounds.bottom - bounds.top).toInt(),
    )
    if (!packedSize.fitsGlassLayerBudget()) {
      return false
    }
    // Pixel counts are kept as Long so that width times height cannot overflow Int.
    var retainedPixels = packedSize.width.toLong() * packedSize.height
    for ((rect, surface) in drawn) {
      val render = surface.preparedRender ?: continue
      val params = render.params ?: continue
      val coordinates = params.coordinates ?: continue
      val scaleFactor = coordinates.scaleFactor
      // The capture rect is in layout units. With rect.left 100, materialOrigin.x 20, scaleFactor
      // 2 and sampleSize.width 60, it spans 90 to 120.
      val captureBounds =
        Rect(
          left = rect.left - (coordinates.materialOrigin.x / scaleFactor),
          top = rect.top - (coordinates.materialOrigin.y / scaleFactor),
          right = rect.left - (coordinates.materialOrigin.x / scaleFactor) + (coordinates.sampleSize.width / scaleFactor),
          bottom = rect.top - (coordinates.materialOrigin.y / scaleFactor) + (coordinates.sampleSize.height / scaleFactor),
        )
      if (!captureBounds.overlaps(bounds)) {
        continue
      }
      val budget = surface.preparedRenderBudget as? GlassRenderBudgetDecision.Runtime ?: continue
      val layerPixels = budget.plan.retainedPixelCountOrNull() ?: continue
      // The check subtracts instead of adding, so the comparison itself cannot overflow.
      if (layerPixels > GlassLayerPixelBudget - retainedPixels) {
        return false
      }
      retainedPixels += layerPixels
    }
    return retainedPixels <= GlassLayerPixelBudget
  }

  /** Disposes every slot's surface and clears all cached state. */
  fun release() {
    for (slot in slots.values) {
      slot.handle.dispose()
    }
    slots.clear()
    drawn = emptyList()
    reconciledModel = null
    cachedOutput = emptyList()
  }

  /**
   * Drops and disposes every cluster slot whose key contains [member], and invalidates the cached
   * reconcile.
   */
  fun releaseMember(member: GlassMemberNode) {
    // Clearing the cached model forces the next reconcile to rebuild instead of returning output
    // that references disposed slots.
    reconciledModel = null
    val observedSlots = slots.keys.filter { slotKey -> slotKey.any { identity -> identity == member } }
    for (slotKey in observedSlots) {
      slots.remove(slotKey)?.handle?.dispose()
    }
  }

  /**
   * Whether [cluster] is one settled member that draws through its own surface: not fading, not
   * morphing and not a ghost.
   */
  private fun drawsOwnSurface(cluster: GlassCluster): Boolean {
    val member = cluster.members.singleOrNull() ?: return false
    return member.identity is GlassMemberNode && !member.fading && member.link == null &&
      member.rect == member.layoutRect && member.sampleLayoutRect == member.layoutRect
  }

  /** The member nodes whose surfaces give [cluster] its input: the members, and ghosts' anchors. */
  private fun drawingNodes(cluster: GlassCluster): List<GlassMemberNode> =
    cluster.members.mapNotNull {
      when (val identity = it.identity) {
        is GlassMemberNode -> identity
        is GlassMemberGhost -> identity.anchor
        else -> null
      }
    }.distinct()

  /** Identifies [cluster]'s slot by its members. */
  private fun slotKey(cluster: GlassCluster): List<Any> = cluster.members.map { it.identity }
}
