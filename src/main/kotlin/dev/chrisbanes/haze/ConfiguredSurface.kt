/*
 * Draws one renderer over the merged input of a group of member surfaces, anchored at one of them.
 * update() stores the style, bounds and members, and resets all per-input state when the anchor's
 * explicit input changes. For each frame, footprint() must run before draw(): it computes the
 * layer geometry, picks the native-backdrop or portable path, resolves the entries and snapshot,
 * prepares the backdrop or the draw hooks, and returns the area to draw. draw() consumes that
 * prepared state and clears preparedBackdrop afterwards; when members' inputs differ or the native
 * path declines, both steps delegate to the members instead.
 */
package dev.chrisbanes.haze

import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Renders a [HazeEffectRenderer] over the combined input of a configured group of
 * [HazeEffectSurface] members, anchored at [anchor].
 */
internal class ConfiguredSurface<Style>(
  internal val anchor: HazeEffectSurface,
  private val renderer: HazeEffectRenderer<Style>,
  private var style: Style,
  override var bounds: Rect,
  private var members: List<HazeEffectSurface>,
  private val drawsMembersOnDecline: Boolean,
) : HazeConfiguredSurfaceDraw {

  /**
   * Attached with the anchor's native eligibility here, and attached again when the input changes
   * or when native input returns.
   */
  internal val backend = HazeBackdropBackendState().apply { attach(anchor.node.surfaceNativeEligible()) }
  /**
   * Mirrors the anchor's explicit input; both construction and update() throw if that input is
   * null.
   */
  private var input: HazeInput = checkNotNull(anchor.node.explicitInput)
  private var nativeRenderer: HazeBackdropRenderer? = null
  private var preparedBackdrop: HazeEffectBackdrop? = null
  /**
   * True while a backdrop input is on a fallback that useNativeInput() can undo; the native
   * renderer is kept in this state.
   */
  private var temporaryFallback = false
  /**
   * Material transform of the last prepared backdrop; during a temporary fallback, footprint()
   * reuses it to size the native capture without preparing again.
   */
  private var nativeTransform: HazeEffectContentTransform? = null
  /**
   * Set when backdropEffect ran this frame, so the prepareDraw hooks were skipped; draw() calls
   * them itself if it then takes the portable path.
   */
  private var nativePrepared = false
  /**
   * Set by useNativeInput() and consumed at the start of the next draw(), which then tries
   * recoverBackdrop() when nothing was prepared.
   */
  private var recovered = false
  private var disposed = false

  /**
   * These three views are null unless the renderer implements the matching optional interface.
   */
  private val lifecycle: HazeEffectRendererLifecycle<Style>?
    get() = renderer as? HazeEffectRendererLifecycle<Style>

  private val hooks: HazeEffectRendererDrawHooks<Style>?
    get() = renderer as? HazeEffectRendererDrawHooks<Style>

  private val retained: HazeEffectRendererRetainedOutput?
    get() = renderer as? HazeEffectRendererRetainedOutput

  // Input entries resolved for the current frame, de-duplicated by area and ordered by z-index.
  internal var entries: List<HazeSurfaceInputEntry> = emptyList()
  internal var snapshot: SurfaceInputSnapshot? = null
  private var layerBounds: Rect = Rect.Zero
  /**
   * layerOffset is the negated top-left of the layer bounds, e.g. layer bounds starting at (-8,
   * -4) give an offset of (8, 4).
   */
  internal var layerSize: Size = Size.Zero
  internal var layerOffset: Offset = Offset.Zero
  /**
   * Set by footprint(); tells draw() to draw the members instead of the renderer.
   */
  private var fallbackMembers = false
  /**
   * True when the input is not Content and the members resolve different sets of input areas.
   */
  private var mixedSelection = false
  /**
   * Whether the renderer has drawn with sources present since the retained output was last
   * cleared; it gates drawing retained output when the sources are gone.
   */
  private var renderedSource = false

  /**
   * Delegates to the anchor's lifecycle scope, but reports the configured bounds' size and throws
   * if the renderer asks for its surface.
   */
  internal val context: HazeEffectLifecycleScope = object : HazeEffectLifecycleScope by
    anchor.node.surfaceLifecycleScope() {
      override val surface: HazeEffectSurface
        get() = error("A configured surface's renderer cannot relocate a surface of its own")

      override val modifierSize: Size
        get() = bounds.size
    }

  /**
   * Registers with the anchor node, then attaches the lifecycle before its first update.
   */
  init {
    anchor.node.registerConfiguredSurface(this)
    lifecycle?.attach(context)
    lifecycle?.update(context, style, HazeSampling.FullResolution)
  }

  override val hasBackdropInput: Boolean
    get() = input is HazeInput.Backdrop || members.any { it.hasBackdropInput }

  /**
   * Returns true when anything was applied. An input change resets the native state and entries,
   * and always goes on to store the new values even if the style, bounds and members are
   * unchanged.
   */
  fun update(
    style: Style,
    bounds: Rect,
    members: List<HazeEffectSurface>,
  ): Boolean {
    check(!disposed)
    val current = checkNotNull(anchor.node.explicitInput)
    if (input != current) {
      // The input changed: retained output and native state belong to the old input.
      retained?.clearRetainedOutput()
      renderedSource = false
      entries = emptyList()
      snapshot = null
      nativeRenderer?.release()
      nativeRenderer = null
      preparedBackdrop = null
      nativeTransform = null
      recovered = false
      temporaryFallback = false
      input = current
      backend.attach(anchor.node.surfaceNativeEligible())
    } else if (this.style == style && this.bounds == bounds && this.members == members) {
      return false
    }
    // Moved bounds make the retained output stale.
    if (this.bounds != bounds) {
      // A bounds change only invalidates the retained output, whereas an input change clears it.
      retained?.invalidateRetainedOutput()
    }
    this.style = style
    this.bounds = bounds
    this.members = members
    lifecycle?.update(context, style, HazeSampling.FullResolution)
    return true
  }

  // Computes the layer bounds, resolves the input and prepares the backdrop for this frame, and
  // returns the area the surface draws into, or null when nothing is drawn.
  override fun footprint(scope: DrawScope, owner: HazeEffectSurfaceOwner?): HazeSurfaceFootprint? {
    if (disposed) return null
    val coordinates = owner?.surfaceCoordinates ?: return null
    if (!coordinates.isAttached) return null
    // An unspecified, zero or negative size draws nothing.
    if (bounds.size == Size.Unspecified || bounds.size.minDimension <= 0f) return null
    // Skip before resolving input when the renderer declines to prepare this frame.
    if (hooks?.shouldPrepareDraw(style) == false) return null

    // Layout scope for calculateLayerBounds: modifier bounds start at the origin with this
    // surface's size, and composition locals come from the lifecycle scope.
    val context = object :
      Density by this.context.requireDensity(),
      HazeEffectLayoutScope {
      override val modifierBounds: Rect
        get() = Rect(Offset.Zero, bounds.size)

      @Suppress("UNCHECKED_CAST")
      override fun <T> currentValueOf(local: CompositionLocal<T>): T =
        this@ConfiguredSurface.context.currentValueOf(local) as T
    }
    // The renderer may expand the layer only when every member allows it; an empty members list
    // also passes this check.
    val computed =
      if (members.all { it.node.expandLayerBounds }) {
        renderer.calculateLayerBounds(context, style)
      } else {
        context.modifierBounds
      }
    layerBounds = computed
    layerSize = layerBounds.size
    layerOffset = Offset.Zero - layerBounds.topLeft
    // Rejects non-positive and non-finite sizes; a NaN fails the abs() comparison because any
    // comparison with NaN is false.
    if (layerSize.minDimension <= 0f ||
      !(abs(layerSize.width) <= Float.MAX_VALUE) ||
      !(abs(layerSize.height) <= Float.MAX_VALUE)
    ) {
      return null
    }

    nativePrepared = false
    // The native path applies to a Backdrop input whose backend is native, or that is in a
    // temporary fallback that keeps its native renderer.
    var nativeBackdrop =
      input is HazeInput.Backdrop && (!backend.usesFallback || temporaryFallback)
    if (nativeBackdrop) {
      try {
        // Created lazily and reused across frames until it is released.
        val renderer = nativeRenderer ?: createHazeBackdropRenderer().also { nativeRenderer = it }
        // An unsupported canvas, or a renderer without backdrop support, moves to the portable
        // input permanently without marking a failure.
        if (!renderer.isSupported(scope.drawContext.canvas) || this.renderer !is HazeEffectRendererBackdrop) {
          usePortableInput(failed = false, temporary = false)
          nativeBackdrop = false
        }
      } catch (e: Exception) {
        if (HazeLogger.enabled) {
          HazeLogger.logEnabled("HazeEffectSurface", e) { "Unable to create the native backdrop renderer" }
        }
        usePortableInput(failed = true, temporary = false)
        nativeBackdrop = false
      }
    } else if (input is HazeInput.Backdrop && backend.usesFallback) {
      members.forEach {
        it.usePortableInput(
          backend.selection == HazeBackdropBackendSelection.FallbackFailed,
          temporaryFallback,
        )
      }
    }

    // Resolve entries and snapshot once per frame.
    resolveEntries(coordinates)
    // During a temporary fallback with a stored transform, backdropEffect is not called again; the
    // stored transform sizes the capture.
    val hasNativeTransform = nativeBackdrop && temporaryFallback && nativeTransform != null

    // Prepare the native backdrop, or the renderer's draw hooks, within the surface's bounds.
    if (!mixedSelection) scope.inSurface { drawScope ->
      val runtime = runtimeScope(drawScope)
      preparedBackdrop = if (nativeBackdrop && !hasNativeTransform) {
        nativePrepared = true
        try {
          (this.renderer as HazeEffectRendererBackdrop).backdropEffect(runtime, style)
            .also { nativeTransform = it?.materialTransform }
        } catch (e: Exception) {
          if (HazeLogger.enabled) {
            HazeLogger.logEnabled("HazeEffectSurface", e) { "Unable to prepare the native backdrop" }
          }
          usePortableInput(failed = true, temporary = false)
          nativeBackdrop = false
          null
        }
      } else {
        hooks?.prepareDraw(runtime, style)
        null
      }
    }

    // Members draw when their selections differ, or when the native path ran but the renderer
    // returned no backdrop.
    fallbackMembers = mixedSelection || (
      nativeBackdrop &&
        !hasNativeTransform &&
        preparedBackdrop == null
      )
    if (fallbackMembers) {
      // A declined native backdrop draws nothing unless drawsMembersOnDecline is set.
      if (!mixedSelection && !drawsMembersOnDecline) return null
      val members = members.mapNotNull { it.footprint(scope) }
      if (members.isEmpty()) return null
      // Output is the union of the members' outputs; the native capture is the union of only the
      // members that report one.
      val bounds = members.map(HazeSurfaceFootprint::output).reduce(Rect::unionSurfaceBounds)
      val native = members.mapNotNull(HazeSurfaceFootprint::nativeCapture).let { boxes ->
        boxes.takeIf(List<Rect>::isNotEmpty)?.reduce(Rect::unionSurfaceBounds)
      }
      return HazeSurfaceFootprint(
        output = bounds,
        nativeCapture = native,
        usesMaterialNativeCapture = members.size > 1 &&
          members.any { it.nativeCapture != null },
      )
    }
    // Widens the layer bounds to whole pixels, e.g. left 3.4 becomes 3 and right 10.2 becomes 11.
    val outset = Rect(
      floor(layerBounds.left),
      floor(layerBounds.top),
      ceil(layerBounds.right),
      ceil(layerBounds.bottom),
    )
    // Moves the pixel-aligned layer into the host's coordinates.
    val bounded = outset.translate(bounds.topLeft)
    val transform = if (hasNativeTransform) nativeTransform else preparedBackdrop?.materialTransform
    val nativeCapture = if (nativeBackdrop && transform != null) {
      // Scales the layer about the pivot, e.g. pivot.x 50, left 10 and scaleX 1.2 give 50 + (10 -
      // 50) * 1.2 = 2.
      val scaled = Rect(
        left = transform.pivot.x + (outset.left - transform.pivot.x) * transform.scaleX,
        top = transform.pivot.y + (outset.top - transform.pivot.y) * transform.scaleY,
        right = transform.pivot.x + (outset.right - transform.pivot.x) * transform.scaleX,
        bottom = transform.pivot.y + (outset.bottom - transform.pivot.y) * transform.scaleY,
      ).translate(bounds.topLeft)
      // Snap the capture to whole pixels in root space, then map it back into surface space.
      val surfaceTransform = coordinates.transformToRoot()
      // The same matrix is inverted in place after the first mapping, so the second map() converts
      // the snapped root rect back.
      surfaceTransform.map(scaled).also {
        surfaceTransform.invert()
      }.let {
        surfaceTransform.map(
          Rect(floor(it.left), floor(it.top), ceil(it.right), ceil(it.bottom)),
        )
      }
    } else {
      null
    }
    // The output covers the capture as well, since a scaled capture can extend past the layer.
    return HazeSurfaceFootprint(
      output = if (nativeCapture == null) bounded else bounded.unionSurfaceBounds(nativeCapture),
      nativeCapture = nativeCapture,
    )
  }

  // Merges the members' input entries for this frame and reuses the snapshot while it still matches.
  private fun resolveEntries(owner: LayoutCoordinates) {
    // Compares the members' area sets without regard to order. The flattened list keeps the first
    // entry for each area and is then sorted by z-index.
    val entries = members.map { it.node.surfaceInputEntries(owner) }.also { sets ->
      mixedSelection = input !is HazeInput.Content &&
        sets.map { set -> set.mapTo(linkedSetOf(), HazeSurfaceInputEntry::area) }.distinct().size > 1
    }.flatten().distinctBy { entry -> entry.area }.sortedBy { it.area.zIndex }
    this.entries = entries
    val previous = snapshot
    // Null when there are no entries; otherwise the previous snapshot is kept if it still matches,
    // or a new one records each area's content version, transform and size, and each member's
    // capture generation.
    snapshot = when {
      entries.isEmpty() -> null
      previous != null && previous.matches(entries, members) -> previous
      else ->
        SurfaceInputSnapshot(
          entries.map {
            SurfaceInputVersion(it.area, it.layer, it.area.contentVersion, it.transform, it.area.size, null)
          },
          members.map { it.node.inputCaptureGeneration },
        )
    }
  }

  // Draw scope handed to the renderer: the host scope plus this surface's layer geometry and input.
  private fun runtimeScope(drawScope: DrawScope): HazeEffectRuntimeDrawScope = object : DrawScope by drawScope,
    HazeEffectRuntimeDrawScope {
      override val modifierSize: Size
        get() = this@ConfiguredSurface.bounds.size
      // Positions the modifier inside the layer at the layer offset.
      override val modifierBounds: Rect
        get() = Rect(layerOffset, modifierSize)
      override val sampling: HazeSampling
        get() = HazeSampling.FullResolution
      override val layerSize: Size
        get() = this@ConfiguredSurface.layerSize
      override val layerOffset: Offset
        get() = this@ConfiguredSurface.layerOffset
      // True with resolved entries, or with a backdrop input still on its native backend.
      override val hasDrawableInput: Boolean
        get() = entries.isNotEmpty() ||
          (input is HazeInput.Backdrop && !backend.usesFallback)
      override val inputSnapshot: HazeEffectInputSnapshot?
        get() = snapshot

      override val coroutineScope
        get() = this@ConfiguredSurface.context.coroutineScope

      override fun requirePlatformContext() = this@ConfiguredSurface.context.requirePlatformContext()

      override fun requireGraphicsContext() = this@ConfiguredSurface.context.requireGraphicsContext()

      override fun requireDensity(): Density = this@ConfiguredSurface.context.requireDensity()

      override fun invalidateDraw() = this@ConfiguredSurface.context.invalidateDraw()

      override fun currentValueOf(local: CompositionLocal<*>): Any? =
        this@ConfiguredSurface.context.currentValueOf(local)

      override fun drawInput() = drawInput(drawScope)

      // Shifts by the layer offset minus the surface origin, then draws each entry under its own
      // transform. The canvas, size and shift are restored in finally blocks even if a layer draw
      // throws.
      override fun drawInput(scope: DrawScope) {
        val bounds = this@ConfiguredSurface.bounds
        val origin = this@ConfiguredSurface.layerOffset - bounds.topLeft
        scope.drawContext.transform.translate(origin.x, origin.y)
        try {
          entries.forEach { entry ->
            val size = scope.drawContext.size
            scope.drawContext.canvas.save()
            try {
              scope.drawContext.transform.transform(entry.transform)
              scope.drawLayer(entry.layer)
            } finally {
              scope.drawContext.canvas.restore()
              scope.drawContext.size = size
            }
          }
        } finally {
          scope.drawContext.transform.translate(-origin.x, -origin.y)
        }
      }
    }

  /**
   * Runs block with the origin at the surface's top-left and the size set to the surface's bounds,
   * and restores both afterwards.
   */
  private inline fun <T> DrawScope.inSurface(block: (DrawScope) -> T): T {
    val bounds = this@ConfiguredSurface.bounds
    drawContext.transform.translate(bounds.left, bounds.top)
    try {
      val size = drawContext.size
      drawContext.size = bounds.size
      try {
        return block(this)
      } finally {
        drawContext.size = size
      }
    } finally {
      drawContext.transform.translate(-bounds.left, -bounds.top)
    }
  }

  override fun draw(scope: DrawScope, owner: HazeEffectSurfaceOwner?) {
    // recovered is consumed before the disposed check, so a disposed surface also drops it.
    val reportRecovery = recovered
    recovered = false
    if (disposed) return
    if (fallbackMembers) {
      // Same condition under which footprint() returned a non-null area for the members.
      if (mixedSelection || drawsMembersOnDecline) members.forEach { it.draw(scope) }
      return
    }
    // Sources the renderer needs: explicit Sources, or a backdrop's fallback sources while on the
    // fallback; Content needs none.
    val requiredSources = when (val input = input) {
      is HazeInput.Sources -> input
      is HazeInput.Backdrop -> input.fallback.takeIf { backend.usesFallback }
      HazeInput.Content -> null
    }
    // A backdrop on the fallback path needs its fallback sources.
    if (input is HazeInput.Backdrop && backend.usesFallback && requiredSources == null) return
    val hasSources = entries.isNotEmpty()
    // Without entries, the retained output is cleared unless the retention keeps the last frame;
    // otherwise it is drawn only if sources were rendered earlier and the renderer allows it.
    if (requiredSources != null && !hasSources) {
      if (!keepsLastFrame(requiredSources.retention)) {
        retained?.clearRetainedOutput()
        renderedSource = false
        return
      }
      if (!renderedSource) return
      // Keep drawing retained output only while the renderer allows it.
      if (retained?.shouldDrawRetainedOutput() == false) return
    }
    if (hooks?.shouldPrepareDraw(style) == false) return
    val bounds = this@ConfiguredSurface.bounds
    scope.drawContext.transform.translate(bounds.left, bounds.top)
    var recoveredFallback = false
    try {
      val size = scope.drawContext.size
      scope.drawContext.size = bounds.size
      try {
        val runtime = runtimeScope(scope)
        // Uses the backdrop prepared in footprint(), or one recovered after useNativeInput().
        val backdrop = preparedBackdrop ?: if (reportRecovery) recoverBackdrop(runtime) else null
        // A recovery that produced no backdrop while the backend is still native makes the members
        // draw below.
        recoveredFallback = reportRecovery && backdrop == null && !backend.usesFallback
        // The native renderer draws the backdrop effect under the material scale; the foreground
        // is drawn only if configuring and drawing both succeed.
        if (this.input is HazeInput.Backdrop && !backend.usesFallback && backdrop != null) {
          var drawn = false
          try {
            val transform = backdrop.materialTransform
            scope.withTransform({
              scale(transform.scaleX, transform.scaleY, transform.pivot)
            }) {
              val renderer = nativeRenderer
              drawn = renderer != null &&
                renderer.configure(
                  layerBounds,
                  null,
                  backdrop.platformEffect,
                  backdrop.alpha,
                ) &&
                renderer.draw(drawContext.canvas)
            }
          } catch (e: Exception) {
            if (HazeLogger.enabled) {
              HazeLogger.logEnabled("HazeEffectSurface", e) { "Native backdrop draw failed" }
            }
          }
          if (drawn) {
            backend.resolve(true)
            hooks?.drawForeground(runtime, style)
          } else {
            // A failed or false native draw falls back permanently as failed.
            usePortableInput(failed = true, temporary = false)
          }
        } else if (this.input !is HazeInput.Backdrop || backend.usesFallback) {
          if (nativePrepared) hooks?.prepareDraw(runtime, style)
          renderer.draw(runtime, style)
          hooks?.drawForeground(runtime, style)
          if (hasSources && requiredSources != null) renderedSource = true
        }
      } finally {
        scope.drawContext.size = size
      }
    } finally {
      scope.drawContext.transform.translate(-bounds.left, -bounds.top)
    }
    // Each member computes its footprint before drawing, because footprint() had not run for them
    // this frame.
    if (recoveredFallback && drawsMembersOnDecline) {
      members.forEach { member ->
        member.footprint(scope)
        member.draw(scope)
      }
    }
    // Cleared after every draw, so the next frame must prepare again in footprint().
    preparedBackdrop = null
  }

  /**
   * Prepares the backdrop during draw() after a return to native input; a failure falls back
   * permanently.
   */
  private fun recoverBackdrop(runtime: HazeEffectRuntimeDrawScope): HazeEffectBackdrop? = try {
    nativePrepared = true
    (renderer as HazeEffectRendererBackdrop).backdropEffect(runtime, style)
      .also { nativeTransform = it?.materialTransform }
  } catch (e: Exception) {
    if (HazeLogger.enabled) {
      HazeLogger.logEnabled("HazeEffectSurface", e) { "Unable to prepare the native backdrop" }
    }
    usePortableInput(failed = true, temporary = false)
    null
  }

  // Switches a backdrop input to its portable fallback; a temporary fallback keeps the native
  // renderer so that [useNativeInput] can return to it.
  override fun usePortableInput(failed: Boolean, temporary: Boolean) {
    if (input !is HazeInput.Backdrop) return
    // A fallback stays temporary only if requested, not failed, and either already temporary or
    // leaving a native backend, e.g. a temporary request after a permanent fallback stays
    // permanent.
    val temporaryFallback = temporary && !failed && (this.temporaryFallback || !backend.usesFallback)
    if (failed) backend.fail() else backend.resolve(false)
    this.temporaryFallback = temporaryFallback
    // Only a permanent fallback releases the native renderer and its transform.
    if (!temporaryFallback) {
      nativeRenderer?.release()
      nativeRenderer = null
      nativeTransform = null
    }
    // Members follow with the resolved temporary flag rather than the requested one.
    members.forEach { it.usePortableInput(failed, temporaryFallback) }
    preparedBackdrop = null
  }

  /**
   * Acts only after a temporary fallback: it marks recovery for the next draw and attaches the
   * backend again.
   */
  override fun useNativeInput() {
    if (!temporaryFallback) return
    temporaryFallback = false
    recovered = true
    members.forEach { it.useNativeInput() }
    backend.attach(anchor.node.surfaceNativeEligible())
  }

  /**
   * Runs once; later calls return early, and update() throws after disposal.
   */
  fun dispose() {
    if (disposed) return
    disposed = true
    anchor.node.unregisterConfiguredSurface(this)
    lifecycle?.detach()
    renderer.dispose()
    nativeRenderer?.release()
    nativeRenderer = null
    entries = emptyList()
    snapshot = null
  }

  override fun completeDraw() {
    // Forwards the end of the frame to every member node.
    members.forEach { it.node.completeSurfaceDraw() }
  }

  override fun onTrimMemory(level: TrimMemoryLevel) = renderer.onTrimMemory(level)
}
