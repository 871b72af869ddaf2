package dev.chrisbanes.haze

import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.ObserverModifierNode
import androidx.compose.ui.node.observeReads
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.toIntSize
import androidx.compose.ui.unit.toSize

/**
 * Draws the effect that [factory]'s renderer makes of [configuration] over [input], at this
 * node's bounds.
 */
public fun <T> Modifier.hazeEffect(
  input: HazeInput,
  factory: HazeEffectFactory<T>,
  configuration: T,
): Modifier = this then HazeEffectElement(input, factory, configuration)

internal data class HazeEffectElement<T>(
  val input: HazeInput,
  val factory: HazeEffectFactory<T>,
  val configuration: T,
) : ModifierNodeElement<HazeEffectNode<T>>() {
  override fun create() = HazeEffectNode(input, factory, configuration)

  override fun update(node: HazeEffectNode<T>) = node.update(input, factory, configuration)
}

/** Something that draws the surfaces handed to it, such as a glass container. */
public interface HazeEffectSurfaceOwner {
  public val surfaceCoordinates: LayoutCoordinates?
  public fun onSurfaceChanged(surface: HazeEffectSurface)
  public fun onSurfacePlacementChanged(surface: HazeEffectSurface)
  public fun onSurfaceReleased(surface: HazeEffectSurface)
  public fun canComposeNativeSurfaces(bounds: Rect): Boolean
}

/** What a surface draws through. */
internal interface HazeConfiguredSurfaceDraw {
  val bounds: Rect
  val hasBackdropInput: Boolean
  fun footprint(scope: DrawScope, owner: HazeEffectSurfaceOwner?): HazeSurfaceFootprint?
  fun draw(scope: DrawScope, owner: HazeEffectSurfaceOwner?)
  fun usePortableInput(failed: Boolean, temporary: Boolean)
  fun useNativeInput()
  fun completeDraw()
  fun onTrimMemory(level: TrimMemoryLevel)
}

/**
 * An effect node's drawable output, drawn by the node itself or by the owner it is relocated to.
 * [configured] is what it draws through: the node's own configured surface, or a configured
 * surface that batches several nodes' inputs.
 */
public class HazeEffectSurface internal constructor(
  internal val node: HazeEffectNode<*>,
  private val configured: () -> HazeConfiguredSurfaceDraw?,
) {
  private var forwarding = false

  public val hasBackdropInput: Boolean
    get() = if (this === node.surface) {
      node.explicitInput is HazeInput.Backdrop
    } else {
      configured()?.hasBackdropInput ?: false
    }

  public fun usePortableInput(failed: Boolean, temporary: Boolean): Unit =
    forward { configured()?.usePortableInput(failed, temporary) }

  public fun useNativeInput(): Unit = forward { configured()?.useNativeInput() }

  // A node's own configured surface lists this surface as its member, so calls that come back
  // through the member list stop here.
  private inline fun forward(block: () -> Unit) {
    if (forwarding) return
    forwarding = true
    try {
      block()
    } finally {
      forwarding = false
    }
  }

  public fun footprint(scope: DrawScope): HazeSurfaceFootprint? {
    if (this === node.surface) node.syncOwnSurface()
    return configured()?.footprint(scope, node.drawingOwner)
  }

  public fun draw(scope: DrawScope) {
    configured()?.draw(scope, node.drawingOwner)
  }

  internal fun completeDraw() {
    configured()?.completeDraw()
  }

  /** Hands this surface to [owner] to draw, or back to its node with null. */
  public fun relocateTo(owner: HazeEffectSurfaceOwner?) {
    val previous = node.owner
    if (previous === owner) return
    node.owner = owner
    previous?.onSurfaceReleased(this)
    owner?.onSurfaceChanged(this)
    if (node.isAttached) node.invalidateDraw()
  }

  /** The node's bounds in its drawing owner's space, or null while either isn't placed. */
  public fun boundsInOwner(): Rect? {
    val owner = node.drawingOwner.surfaceCoordinates?.takeIf { it.isAttached } ?: return null
    val own = node.coordinates?.takeIf { it.isAttached } ?: return null
    return owner.localBoundingBoxOf(own, clipBounds = false)
  }

  /** The keys of the source areas the node's input selects. */
  public fun inputSelection(): Set<Any> = node.inputSelection()

  /** A surface drawing [configuration] over the inputs of [inputs], anchored at this surface. */
  public fun <T> createConfiguredSurface(
    runtimeEffect: () -> HazeEffectRenderer<T>,
    configuration: T,
    bounds: Rect,
    inputs: List<HazeEffectSurface>,
    drawsOwnSource: Boolean,
  ): HazeConfiguredEffectSurface<T> =
    HazeConfiguredEffectSurface(ConfiguredSurface(this, runtimeEffect(), configuration, bounds, inputs, drawsOwnSource))
}

/** A handle over a configured surface that its creator updates and disposes. */
public class HazeConfiguredEffectSurface<T> internal constructor(private val configured: ConfiguredSurface<T>) {
  public val surface: HazeEffectSurface = HazeEffectSurface(configured.anchor.node) { configured }

  public fun update(configuration: T, bounds: Rect, inputs: List<HazeEffectSurface>) {
    configured.update(configuration, bounds, inputs)
  }

  public fun dispose(): Unit = configured.dispose()
}

/**
 * Records [drawScope]'s content into [content] and draws it, then draws the surfaces that
 * [renderLayer] returns over it, each sized by its footprint first.
 */
public fun drawHazeEffectSurfaces(
  drawScope: ContentDrawScope,
  surfaceOwner: HazeEffectSurfaceOwner,
  renderLayer: () -> List<HazeEffectSurface>,
  content: GraphicsLayer,
) {
  with(drawScope) { content.record(size.toIntSize()) { drawScope.drawContent() } }
  drawScope.drawLayer(content)
  if (surfaceOwner.surfaceCoordinates == null) return
  val surfaces = renderLayer()
  for (surface in surfaces) {
    if (surface.footprint(drawScope) != null) surface.draw(drawScope)
  }
  surfaces.forEach(HazeEffectSurface::completeDraw)
}

internal class HazeEffectNode<T>(
  input: HazeInput,
  private var factory: HazeEffectFactory<T>,
  private var configuration: T,
) : Modifier.Node(),
  DrawModifierNode,
  GlobalPositionAwareModifierNode,
  CompositionLocalConsumerModifierNode,
  ObserverModifierNode {
  var explicitInput: HazeInput? = input
    private set
  var expandLayerBounds: Boolean = true
  var owner: HazeEffectSurfaceOwner? = null
  var coordinates: LayoutCoordinates? = null
    private set

  /** Increases each time the node records its own content. */
  var inputCaptureGeneration: Int = 0
    private set

  /** Made once, so that it outlives a detach; each attach configures it again. */
  var renderer: HazeEffectRenderer<T> = factory.createRenderer()
    private set
  private var own: ConfiguredSurface<T>? = null
  private val configuredSurfaces = mutableSetOf<ConfiguredSurface<*>>()
  private val contentArea = HazeArea(HazeSourceInfo(this, 0f))
  val surface: HazeEffectSurface = HazeEffectSurface(this) { own }

  /** The owner drawing this node's surface: the relocation target, or the node itself. */
  val drawingOwner: HazeEffectSurfaceOwner
    get() = owner ?: selfOwner

  private val selfOwner = object : HazeEffectSurfaceOwner {
    override val surfaceCoordinates: LayoutCoordinates? get() = coordinates
    override fun onSurfaceChanged(surface: HazeEffectSurface) = invalidateDraw()
    override fun onSurfacePlacementChanged(surface: HazeEffectSurface) = invalidateDraw()
    override fun onSurfaceReleased(surface: HazeEffectSurface) = invalidateDraw()
    override fun canComposeNativeSurfaces(bounds: Rect): Boolean = true
  }

  override fun onAttach() {
    own = ConfiguredSurface(surface, renderer, configuration, Rect.Zero, listOf(surface), false)
    updateRenderer()
  }

  // Updates the renderer again whenever a composition local it read changes.
  override fun onObservedReadsChanged() {
    updateRenderer()
    owner?.onSurfaceChanged(surface)
    invalidateDraw()
  }

  @Suppress("UNCHECKED_CAST")
  private fun updateRenderer() = observeReads {
    val own = own ?: return@observeReads
    (renderer as? HazeEffectRendererLifecycle<T>)?.update(own.context, configuration, HazeSampling.FullResolution)
  }

  override fun onDetach() {
    owner?.onSurfaceReleased(surface)
    owner = null
    configuredSurfaces.toList().forEach { it.dispose() }
    own = null
    contentArea.layer?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
    contentArea.layer = null
  }

  fun update(input: HazeInput, factory: HazeEffectFactory<T>, configuration: T) {
    val changed = input != explicitInput || configuration != this.configuration
    explicitInput = input
    this.configuration = configuration
    if (factory != this.factory) {
      this.factory = factory
      val attached = isAttached
      if (attached) onDetach()
      renderer = factory.createRenderer()
      if (attached) onAttach()
    }
    if (changed && isAttached) {
      syncOwnSurface()
      owner?.onSurfaceChanged(surface)
      invalidateDraw()
    }
  }

  fun registerConfiguredSurface(surface: ConfiguredSurface<*>) {
    configuredSurfaces += surface
  }

  fun unregisterConfiguredSurface(surface: ConfiguredSurface<*>) {
    configuredSurfaces -= surface
  }

  /** Native backdrop drawing is allowed while the drawing owner can compose it. */
  fun surfaceNativeEligible(): Boolean =
    explicitInput is HazeInput.Backdrop && drawingOwner.canComposeNativeSurfaces(surface.boundsInOwner() ?: Rect.Zero)

  /** Brings the node's own configured surface to the current configuration and bounds. */
  fun syncOwnSurface() {
    own?.update(configuration, surface.boundsInOwner() ?: Rect.Zero, listOf(surface))
  }

  /** The surface was drawn: the next invalidation asks for another draw. */
  fun completeSurfaceDraw() {
    drawRequested = false
  }

  // Set from a renderer's invalidation until the surface is drawn, so that repeated invalidations
  // within one frame notify the owner once.
  private var drawRequested = false

  /** The input layers this node draws from, in [owner]'s space. */
  fun surfaceInputEntries(owner: LayoutCoordinates): List<HazeSurfaceInputEntry> =
    when (val input = explicitInput) {
      HazeInput.Content -> listOfNotNull(contentArea.entryIn(owner))
      is HazeInput.Sources -> selectedAreas(input).mapNotNull { it.entryIn(owner) }
      is HazeInput.Backdrop -> input.fallback?.let { selectedAreas(it).mapNotNull { area -> area.entryIn(owner) } }.orEmpty()
      null -> emptyList()
    }

  private fun selectedAreas(input: HazeInput.Sources): List<HazeArea> =
    input.state.areas.filter { input.select(it.info) }.sortedBy { it.zIndex }

  fun inputSelection(): Set<Any> {
    val sources = when (val input = explicitInput) {
      is HazeInput.Sources -> input
      is HazeInput.Backdrop -> input.fallback
      else -> null
    } ?: return emptySet()
    return selectedAreas(sources).mapTo(linkedSetOf()) { it.info.key ?: it }
  }

  fun surfaceLifecycleScope(): HazeEffectLifecycleScope = lifecycleScope

  private val lifecycleScope = object : HazeEffectLifecycleScope {
    override val surface: HazeEffectSurface get() = this@HazeEffectNode.surface
    override val modifierSize: Size get() = coordinates?.size?.toSize() ?: Size.Zero
    override val coroutineScope get() = this@HazeEffectNode.coroutineScope
    override fun requireDensity(): Density = this@HazeEffectNode.requireDensity()
    override fun currentValueOf(local: CompositionLocal<*>): Any? = this@HazeEffectNode.currentValueOf(local)
    override fun requirePlatformContext(): WindowInfo = this@HazeEffectNode.currentValueOf(LocalWindowInfo)
    override fun requireGraphicsContext(): GraphicsContext = this@HazeEffectNode.requireGraphicsContext()
    override fun invalidateDraw() {
      if (!isAttached || drawRequested) return
      drawRequested = true
      this@HazeEffectNode.invalidateDraw()
      owner?.onSurfacePlacementChanged(surface)
    }
  }

  override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
    this.coordinates = coordinates
    contentArea.coordinates = coordinates
    contentArea.positionInRoot = coordinates.positionInRoot()
    syncOwnSurface()
    owner?.onSurfacePlacementChanged(surface)
  }

  override fun ContentDrawScope.draw() {
    if (explicitInput == HazeInput.Content) {
      val layer = contentArea.layer ?: requireGraphicsContext().createGraphicsLayer()
      contentArea.record(this, layer)
      inputCaptureGeneration++
    } else if (owner != null) {
      drawContent()
    }
    if (owner != null) return
    val own = own ?: return
    syncOwnSurface()
    if (own.footprint(this, selfOwner) != null) own.draw(this, selfOwner)
    own.completeDraw()
    if (explicitInput != HazeInput.Content) drawContent()
  }
}

/** The matrix that maps this layout's space into its root's. */
internal fun LayoutCoordinates.transformToRoot(): Matrix =
  Matrix().also { findRootCoordinates().transformFrom(this, it) }
