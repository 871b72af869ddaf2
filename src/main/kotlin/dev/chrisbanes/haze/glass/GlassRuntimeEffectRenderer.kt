/*
 * Renders one glass surface for a Haze effect node, holding the resolved style, the prepared frame
 * parameters and a render-budget decision between calls. update reads density, layout direction,
 * size and the glass style from the lifecycle scope, configures the interaction controller and
 * resolves the member material. prepareDraw turns that material into GlassRenderParams and a
 * budget, then lets useDelegate pick and swap the delegate and clear the dirty flags. draw and
 * drawForeground use the prepared params under the interaction scale, and a RuntimeException marks
 * the runtime shader incompatible. Retained output counts as stale between
 * invalidateRetainedOutput and the next completed draw.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import dev.chrisbanes.haze.HazeEffectBackdrop
import dev.chrisbanes.haze.HazeEffectContentTransform
import dev.chrisbanes.haze.HazeEffectLayoutScope
import dev.chrisbanes.haze.HazeEffectLifecycleScope
import dev.chrisbanes.haze.HazeEffectRenderer
import dev.chrisbanes.haze.HazeEffectRendererBackdrop
import dev.chrisbanes.haze.HazeEffectRendererDrawHooks
import dev.chrisbanes.haze.HazeEffectRendererLifecycle
import dev.chrisbanes.haze.HazeEffectRendererRetainedOutput
import dev.chrisbanes.haze.HazeEffectRuntimeDrawScope
import dev.chrisbanes.haze.HazeEffectSurfaceOwner
import dev.chrisbanes.haze.HazePerformanceMode
import dev.chrisbanes.haze.HazeSampling
import dev.chrisbanes.haze.TrimMemoryLevel
import org.jetbrains.skia.ImageFilter
import kotlin.math.ceil

/** Bit flags of what changed since a glass effect last prepared a frame. */
internal class GlassDirtyTracker {
  /**
   * Flags only accumulate by OR until clear, so marking the same flag twice has the same effect as
   * marking it once.
   */
  private var flags = 0

  fun mark(flag: Int) {
    flags = flags or flag
  }

  /**
   * Kotlin's infix and binds tighter than !=, so this is (flags and flag) != 0; with a combined
   * mask such as Style or Geometry it is true when either bit is set.
   */
  fun contains(flag: Int): Boolean = flags and flag != 0

  fun clear() {
    flags = 0
  }

  companion object {
    const val Style = 1
    const val Geometry = 1 shl 1
    const val Configuration = 1 shl 2
    const val RuntimeEffectFactory = 1 shl 22
  }
}

/**
 * Renders glass: resolves its configuration into a [ResolvedGlassStyle], decides the render
 * budget, and draws through a [RuntimeShaderGlassDelegate] or a [FallbackGlassDelegate].
 */
internal class GlassRuntimeEffect :
  HazeEffectRenderer<GlassNodeConfiguration>,
  HazeEffectRendererLifecycle<GlassNodeConfiguration>,
  HazeEffectRendererDrawHooks<GlassNodeConfiguration>,
  HazeEffectRendererRetainedOutput,
  HazeEffectRendererBackdrop {

  /** How the passes draw. */
  interface Delegate {
    fun prepare(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams)
    fun draw(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams)
    fun drawForeground(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams) {}
    fun backdropEffect(params: GlassRenderParams, size: Size): ImageFilter? = null
    val hasOutput: Boolean
    fun clearOutput()
    fun release()
  }

  /**
   * Assigning the same instance returns early, with no dirty mark and no redraw; a new factory
   * marks its flag and invalidates draw only while attached.
   */
  var runtimeEffectFactory: GlassRuntimeEffectFactory = PlatformGlassRuntimeEffectFactory
    set(value) {
      if (field === value) return
      field = value
      dirtyTracker.mark(GlassDirtyTracker.RuntimeEffectFactory)
      attachedContext?.invalidateDraw()
    }
  var surfaceOwner: HazeEffectSurfaceOwner? = null
  var opticalSizeOverride: Size? = null
  var transitionAlpha: Float = 1f
  var isAttached: Boolean = false
    private set
  var attachedContext: HazeEffectLifecycleScope? = null
    private set
  /**
   * Bumped on both attach and detach, so a generation read before either call no longer matches
   * afterwards.
   */
  var geometryObserverGeneration: Int = 0
    private set
  val dirtyTracker = GlassDirtyTracker()
  /**
   * Starts as the fallback delegate; useDelegate replaces it with whatever updateDelegate returns
   * and releases the old one.
   */
  var delegate: Delegate = FallbackGlassDelegate(this)
    private set
  /**
   * Set by markIncompatible and not cleared anywhere in this class; while true, budgetFor returns
   * the RuntimeShaderUnavailable fallback.
   */
  var runtimeShaderIncompatible: Boolean = false
  var preparedRender: GlassPreparedRender? = null
    private set
  var preparedRenderBudget: GlassRenderBudgetDecision? = null
    private set
  val interactionTransformPivot: GlassTransformPivot = GlassTransformPivot.Center

  private var configuration: GlassNodeConfiguration? = null
  private var values: GlassStyleValues? = null
  private var density: Density = Density(1f)
  var layoutDirection: LayoutDirection = LayoutDirection.Ltr
    private set
  private var size: Size = Size.Zero
  private var surfaceOrigin: Offset = Offset.Zero
  private var retainedStale = false
  private var budgetKey: GlassRenderBudgetCacheKey? = null
  /**
   * The controller's redraw callback reaches invalidateDraw only while a context is attached, and
   * does nothing after detach.
   */
  private val interactions = GlassInteractionController { attachedContext?.invalidateDraw() }

  /** The material this surface contributes to a container: resolved at its size and optical size. */
  var memberMaterial: ResolvedGlassStyle? = null
    private set

  val optics: ResolvedGlassOptics? get() = memberMaterial?.resolvedOptics
  /**
   * Prefers the resolved style values, then the snapshot material's alpha, and otherwise uses 1.
   */
  val styleAlpha: Float get() = values?.alpha ?: configuration?.surfaceSnapshot?.material?.alpha ?: 1f
  val shape: RoundedCornerShape? get() = values?.shape
  val qualityFraction: Float
    get() = (configuration?.performanceMode as? HazePerformanceMode.Fixed)?.qualityFraction ?: 1f
  val currentInteractionState: GlassInteractionRenderState get() = interactions.state
  val interactionLightRadiusFraction: Float get() = values?.interactionLightRadiusFraction ?: 0.7f

  /** The strongest refraction multiplier the style's responses can reach. */
  val maxRefractionMultiplier: Float
    get() = listOfNotNull(values?.hoveredInteraction, values?.focusedInteraction, values?.pressedInteraction)
      .mapNotNull { it.refractionMultiplier?.value }
      .fold(1f, ::maxOf)

  /**
   * Marks geometry only on a real change, so repeating the same origin each frame leaves the
   * tracker untouched.
   */
  fun setSurfaceOrigin(offset: Offset) {
    if (offset != surfaceOrigin) {
      surfaceOrigin = offset
      dirtyTracker.mark(GlassDirtyTracker.Geometry)
    }
  }

  fun onRuntimeConfigurationChanged(configuration: Int) {
    dirtyTracker.mark(GlassDirtyTracker.Configuration)
    // Re-runs update with full-resolution sampling only when both a context and a configuration
    // exist; otherwise only the flag is set.
    attachedContext?.let { context -> this.configuration?.let { update(context, it, HazeSampling.FullResolution) } }
  }

  /** Resolves the member material again, after its optical size or transition alpha changed. */
  fun refreshMemberMaterial() {
    val snapshot = configuration?.surfaceSnapshot
    // A snapshot's material is used exactly as given, without the transitionAlpha fade; without
    // values and without a snapshot the material becomes null, which stops shouldPrepareDraw.
    memberMaterial = if (snapshot != null) {
      snapshot.material
    } else {
      values?.resolve(density, layoutDirection, size, opticalSizeOverride ?: size)?.faded(transitionAlpha)
    }
    dirtyTracker.mark(GlassDirtyTracker.Style)
  }

  /** The scale the interaction applies to a member of [size], about its centre. */
  fun currentInteractionTransform(size: Size): HazeEffectContentTransform {
    val state = currentInteractionState
    val scaleX = state.scaleX.validScaleForRender()
    val scaleY = state.scaleY.validScaleForRender()
    if (scaleX == 1f && scaleY == 1f) return HazeEffectContentTransform.identity
    // The pivot is the centre, so a 200×100 member scaled to 1.1 grows about (100, 50).
    return HazeEffectContentTransform(scaleX, scaleY, Offset(size.width / 2f, size.height / 2f))
  }

  override fun attach(context: HazeEffectLifecycleScope) {
    isAttached = true
    attachedContext = context
    geometryObserverGeneration++
  }

  override fun update(context: HazeEffectLifecycleScope, style: GlassNodeConfiguration, sampling: HazeSampling) {
    configuration = style
    density = context.requireDensity()
    // Reads the composition local through the scope and casts the result; the same pattern reads
    // LocalGlassStyle below.
    layoutDirection = context.currentValueOf(LocalLayoutDirection) as LayoutDirection
    size = context.modifierSize
    // The values are dropped when a surface snapshot is present, so a snapshotted surface neither
    // configures nor observes its own interactions.
    val values = resolveGlassStyleValues(
      context.currentValueOf(LocalGlassStyle) as GlassStyle,
      style.style,
      context.readPlatformGlassSystemAppearance(),
    ).takeIf { style.surfaceSnapshot == null }
    this.values = values
    interactions.size = size
    if (values != null) {
      // Reads a MotionDurationScale from the node's coroutine context, with 1 when none is
      // installed, to decide between reduced and full motion.
      val scale = context.coroutineScope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
      val (reduced, forced) = reducedMotion(GlassReducedMotionPolicy.System, scale)
      interactions.configure(
        GlassInteractionControllerConfiguration(
          slots = slotsOf(values),
          positionAnimationSpec = values.interactionPositionAnimationSpec,
          reducedMotion = reduced,
          forceFullMotion = forced,
        ),
      )
      interactions.observe(context.coroutineScope, style.interactionSource)
    }
    // Runs last so the material resolves with the density, size and values assigned above.
    refreshMemberMaterial()
  }

  private var slots = GlassInteractionSlots()

  // Keeps each slot while its response is the same, and gives a new response a new revision.
  private fun slotsOf(values: GlassStyleValues): GlassInteractionSlots {
    // An unchanged response keeps its slot and revision; a different one gets revision previous +
    // 1, so revision 2 becomes 3. A null response drops the slot, so the next response starts
    // again at revision 1.
    fun slot(previous: GlassInteractionSlot?, response: GlassInteractionResponse?) = when {
      response == null -> null
      previous?.response == response -> previous
      else -> GlassInteractionSlot(response, (previous?.revision ?: 0) + 1)
    }
    slots = GlassInteractionSlots(
      focused = slot(slots.focused, values.focusedInteraction),
      hovered = slot(slots.hovered, values.hoveredInteraction),
      pressed = slot(slots.pressed, values.pressedInteraction),
    )
    return slots
  }

  /**
   * Stops interactions but keeps the delegate and prepared render; only dispose releases the
   * delegate.
   */
  override fun detach() {
    interactions.stop()
    isAttached = false
    attachedContext = null
    geometryObserverGeneration++
  }

  override fun calculateLayerBounds(scope: HazeEffectLayoutScope, style: GlassNodeConfiguration): Rect {
    // Refraction samples up to its displacement beyond the shape, and the blur spreads its radius.
    val optics = memberMaterial?.resolvedOptics ?: return scope.modifierBounds
    // The inflation is rounded up: refraction 12.3 px plus blur 4 px inflates each side by 17 px.
    return scope.modifierBounds.inflate(ceil(optics.refractionScalePx + optics.blurRadiusPx))
  }

  /**
   * Skips preparation when the combined alpha is zero or no material is resolved.
   */
  override fun shouldPrepareDraw(style: GlassNodeConfiguration): Boolean =
    styleAlpha * transitionAlpha > 0f && memberMaterial != null

  override fun prepareDraw(scope: HazeEffectRuntimeDrawScope, style: GlassNodeConfiguration) {
    val params = prepare(scope) ?: return
    try {
      // On a RuntimeException the incompatible flag is set and the frame is prepared again, so the
      // delegate chosen after that prepares this same frame instead of waiting for the next.
      useDelegate().prepare(scope, params)
    } catch (e: RuntimeException) {
      // The fallback draws this very frame.
      markIncompatible()
      prepare(scope)?.let { useDelegate().prepare(scope, it) }
    }
  }

  private fun useDelegate(): Delegate {
    // The old delegate is released only when a different instance comes back; dirty flags are
    // cleared on every call, so they stay visible only until the next delegate choice.
    delegate = updateDelegate().also { if (it !== delegate) delegate.release() }
    dirtyTracker.clear()
    return delegate
  }

  // Resolves this frame's parameters and budget.
  private fun prepare(scope: HazeEffectRuntimeDrawScope): GlassRenderParams? {
    // Returns null, and so skips drawing, when update has not run or no style can be resolved.
    val configuration = configuration ?: return null
    val snapshot = configuration.surfaceSnapshot
    val size = scope.modifierSize
    // The member material serves while the surface keeps the size it was resolved at.
    val style = if (snapshot != null) {
      snapshot.material
    } else {
      // The cached member material is reused only while the draw size equals the size update saw;
      // otherwise the style is resolved again against this scope's density.
      memberMaterial?.takeIf { size == this.size }
        ?: values?.resolve(scope, scope.layoutDirection, size, opticalSizeOverride ?: size)?.faded(transitionAlpha)
    } ?: return null
    // Quality scales every coordinate: fraction 0.5 on a 400×300 layer samples 200×150 and halves
    // the layer offset.
    val scale = qualityFraction
    val coordinates = GlassCoordinates(
      sampleSize = scope.layerSize * scale,
      materialOrigin = scope.layerOffset * scale,
      materialSize = size * scale,
      scaleFactor = scale,
    )
    // Without a snapshot the field is a single member covering the surface from the origin, with
    // zero smoothing.
    val field = snapshot?.field ?: GlassMergedField(
      listOf(
        glassMergedMember(
          origin = Offset.Zero,
          rect = Rect(Offset.Zero, size),
          sampleRect = Rect(Offset.Zero, size),
          material = style,
          cornerRadii = style.cornerRadii,
          interaction = null,
          lightPosition = null,
          lightRadiusBasis = 0f,
        ),
      ),
      0f,
      opticalSizeOverride ?: size,
    )
    val interaction = if (snapshot != null) {
      // Uses the first snapshot member with any optical or light radius, positioned at its optical
      // point when it has one, else its light point, with the larger of the two radii.
      field.members.firstOrNull { it.opticalRadius > 0f || it.lightRadius > 0f }?.let {
        GlassInteractionUniforms(
          (scope.layerOffset + if (it.opticalRadius > 0f) it.opticalPosition else it.lightPosition) * scale,
          maxOf(it.opticalRadius, it.lightRadius) * scale,
          it.lightIntensity,
          it.refractionMultiplier,
          it.whitePointDelta,
        )
      } ?: GlassInteractionUniforms.None
    } else {
      // Uniforms are built only when the resolved interaction has lighting or optics; otherwise
      // None.
      currentInteractionState.resolveGlassInteraction(interactionLightRadiusFraction).let { resolved ->
        if (resolved.hasLighting || resolved.hasOptics) resolved.uniforms(coordinates) else GlassInteractionUniforms.None
      }
    }
    val params = GlassRenderParams(style, coordinates, field.inLayer(scope.layerOffset, scale), interaction)
    // Stored so draw can reuse these params instead of resolving them again.
    preparedRender = GlassPreparedRender(params)
    preparedRenderBudget = budgetFor(params, scope.layerSize)
    return params
  }

  // Decides the budget again only when something it depends on changed.
  private fun budgetFor(params: GlassRenderParams, layerSize: Size): GlassRenderBudgetDecision {
    val coordinates = checkNotNull(params.coordinates)
    // Lighting together with a refraction multiplier other than 1 gives LightingAndOptics; a
    // radius with neither lighting intensity nor such refraction counts as Optics.
    val topology = when {
      params.interaction.lightingIntensity > 0f && params.interaction.refractionMultiplier != 1f -> GlassInteractionTopology.LightingAndOptics
      params.interaction.lightingIntensity > 0f -> GlassInteractionTopology.Lighting
      params.interaction.radiusPx > 0f -> GlassInteractionTopology.Optics
      else -> GlassInteractionTopology.None
    }
    val key = GlassRenderBudgetCacheKey(
      params.style, coordinates.scaleFactor, layerSize, coordinates.materialSize, topology,
      interactionLightRadiusFraction, false,
    )
    val previous = budgetKey
    val cached = preparedRenderBudget
    // Compares only the budget-relevant parts of the style, and never the key's last field, so
    // changes elsewhere in the style reuse the cached decision.
    if (previous != null && cached != null && !runtimeShaderIncompatible &&
      previous.style.hasSameBudgetParams(key.style) && previous.inputScale == key.inputScale &&
      previous.layerSize == key.layerSize && previous.materialSize == key.materialSize &&
      previous.interactionTopology == key.interactionTopology && previous.interactionRadiusFraction == key.interactionRadiusFraction
    ) {
      return cached
    }
    budgetKey = key
    // The sample size is rounded up, so a width of 200.4 gives a 201-pixel layer.
    val layer = IntSize(ceil(coordinates.sampleSize.width).toInt(), ceil(coordinates.sampleSize.height).toInt())
    // This check runs after budgetKey is stored, so an empty layer's fallback is cached like any
    // other decision.
    if (layer.width <= 0 || layer.height <= 0) return GlassRenderBudgetDecision.Fallback(GlassRenderBudgetFallbackReason.EmptyLayer)
    if (runtimeShaderIncompatible) {
      return GlassRenderBudgetDecision.Fallback(GlassRenderBudgetFallbackReason.RuntimeShaderUnavailable)
    }
    val style = params.style
    // Source, Depth and Optical layers are always planned; Blur, Detail, Rim and Lighting are
    // added only when their intensities or the topology need them, each at the full layer size.
    val kinds = buildList {
      add(GlassRetainedLayerKind.Source)
      if (style.resolvedOptics.blurRadiusPx > 0f) add(GlassRetainedLayerKind.Blur)
      add(GlassRetainedLayerKind.Depth)
      add(GlassRetainedLayerKind.Optical)
      if (style.resolvedOptics.refractionDetailIntensity > 0f) add(GlassRetainedLayerKind.Detail)
      if (style.specularIntensity > 0f || style.edgeShadow.alpha > 0f) add(GlassRetainedLayerKind.Rim)
      if (topology == GlassInteractionTopology.Lighting || topology == GlassInteractionTopology.LightingAndOptics) {
        add(GlassRetainedLayerKind.Lighting)
      }
    }
    val plan = GlassRetainedLayerPlan(kinds.map { GlassRetainedLayer(it, layer) })
    val pixels = plan.retainedPixelCountOrNull()
    // Falls back when the layer size alone is out of range, when the plan reports no pixel count,
    // or when the total exceeds GlassLayerPixelBudget.
    return if (!layer.fitsGlassLayerBudget() || pixels == null || pixels > GlassLayerPixelBudget) {
      GlassRenderBudgetDecision.Fallback(GlassRenderBudgetFallbackReason.LayerBudgetExceeded)
    } else {
      GlassRenderBudgetDecision.Runtime(coordinates.scaleFactor, plan)
    }
  }

  /** A shader that failed to build or run: fall back from the next frame on. */
  internal fun markIncompatible() {
    runtimeShaderIncompatible = true
    // Clearing the key forces budgetFor to decide afresh instead of returning the cached Runtime
    // decision.
    budgetKey = null
    attachedContext?.invalidateDraw()
  }

  override fun draw(scope: HazeEffectRuntimeDrawScope, style: GlassNodeConfiguration) {
    // Prepares here only when prepareDraw left nothing behind.
    val params = preparedRender?.params ?: prepare(scope) ?: return
    scope.scaledByInteraction {
      try {
        delegate.draw(scope, params)
      } catch (e: RuntimeException) {
        markIncompatible()
        // After a failure the frame is prepared again and drawn once with the new params; an
        // exception from this second draw is not caught.
        prepareDraw(scope, style)
        delegate.draw(scope, preparedRender?.params ?: return@scaledByInteraction)
      }
    }
    // Reset only when the block returns without throwing, so shouldDrawRetainedOutput depends on a
    // completed draw.
    retainedStale = false
  }

  override fun drawForeground(scope: HazeEffectRuntimeDrawScope, style: GlassNodeConfiguration) {
    // Draws nothing unless params were prepared; a failure only marks the shader incompatible, and
    // the redraw that requests renders the fallback.
    val params = preparedRender?.params ?: return
    scope.scaledByInteraction {
      try {
        delegate.drawForeground(scope, params)
      } catch (e: RuntimeException) {
        markIncompatible()
      }
    }
  }

  // A glass drawing its own surface shows its interaction scale itself; a container draws batched
  // members at their scaled rects, and the native backdrop scales by its material transform.
  private inline fun DrawScope.scaledByInteraction(block: () -> Unit) {
    val transform = currentInteractionTransform(size)
    // Snapshotted members skip the scale here because their container places them at
    // already-scaled rects.
    if (transform == HazeEffectContentTransform.identity || configuration?.surfaceSnapshot != null) {
      block()
    } else {
      withTransform({ scale(transform.scaleX, transform.scaleY, transform.pivot) }) { block() }
    }
  }

  override fun backdropEffect(scope: HazeEffectRuntimeDrawScope, style: Any?): HazeEffectBackdrop? {
    // Prepares afresh on every call and goes through useDelegate, so it also swaps the delegate
    // and clears dirty flags.
    val params = prepare(scope) ?: return null
    val filter = useDelegate().backdropEffect(params, scope.modifierSize) ?: return null
    return HazeEffectBackdrop(
      materialTransform = currentInteractionTransform(scope.modifierSize),
      platformEffect = filter,
      alpha = params.style.alpha,
    )
  }

  override fun clearRetainedOutput() {
    delegate.clearOutput()
  }

  override fun invalidateRetainedOutput() {
    retainedStale = true
  }

  /**
   * Reuse requires that nothing invalidated the output since the last draw and that the delegate
   * still holds output.
   */
  override fun shouldDrawRetainedOutput(): Boolean = !retainedStale && delegate.hasOutput

  override fun onTrimMemory(level: TrimMemoryLevel) {
    // Only a Complete trim frees retained output; lighter levels keep it.
    if (level == TrimMemoryLevel.Complete) clearRetainedOutput()
  }

  /**
   * Leaves isAttached and the attached context as they are; only detach resets them.
   */
  override fun dispose() {
    interactions.stop()
    delegate.release()
    preparedRender = null
    preparedRenderBudget = null
  }
}

/** This style faded by a member transition's [alpha]. */
internal fun ResolvedGlassStyle.faded(alpha: Float): ResolvedGlassStyle = if (alpha >= 1f) this else copy(
  alpha = this.alpha * alpha,
  tint = tint.copy(alpha = tint.alpha * alpha),
  backgroundColor = backgroundColor.copy(alpha = backgroundColor.alpha * alpha),
)
