/*
 * Renders glass surfaces in two ways behind GlassRuntimeEffect.Delegate: a runtime-shader path
 * that chains retained graphics layers (source, blur, depth, optical, detail with coverage,
 * composite, rim, lighting), and a fallback path that clips a blurred copy of the input to the
 * merged field's paths. Both delegates follow prepare then draw: prepare records into layers sized
 * in layer pixels, which are surface pixels times the coordinates' scaleFactor, and remembers the
 * source snapshot it recorded from. draw and drawForeground then map those layers back into the
 * surface's space through drawInSurface. The shader delegate can also build a standalone backdrop
 * ImageFilter in surface space. release returns every created layer to its graphics context.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import dev.chrisbanes.haze.HazeEffectRuntimeDrawScope
import dev.chrisbanes.haze.HazeProgressive
import dev.chrisbanes.haze.MutableRuntimeShaderRenderEffect
import dev.chrisbanes.haze.asComposeRenderEffect
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.ColorMatrix
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect
import kotlin.math.ceil
import kotlin.math.roundToInt

/** The compiled glass programs; a program that fails to compile is null. */
private object GlassPrograms {
  val optical: RuntimeEffect? by lazyGlassProgram { RuntimeEffect.makeForShader(GlassShaders.optical) }
  /**
   * Detail and coverage compile the same refraction-detail source, told apart only by the boolean
   * flag.
   */
  val detail: RuntimeEffect? by lazyGlassProgram { RuntimeEffect.makeForShader(GlassShaders.refractionDetail(false)) }
  val coverage: RuntimeEffect? by lazyGlassProgram { RuntimeEffect.makeForShader(GlassShaders.refractionDetail(true)) }
  val lighting: RuntimeEffect? by lazyGlassProgram { RuntimeEffect.makeForShader(GlassShaders.lighting) }
  val progressive: RuntimeEffect? by lazyGlassProgram { RuntimeEffect.makeForShader(GlassShaders.progressiveBlur) }
}

/**
 * The failure surfaces only when a stage first needs its program, so stages that are never reached
 * never throw.
 */
private fun program(effect: RuntimeEffect?): RuntimeEffect = effect ?: throw IllegalStateException("A glass shader failed to compile")

/** The blur of [key]: a Skia blur, mixed with the sharp input by a progressive gradient. */
internal fun glassBlurRenderEffects(key: GlassBlurEffectKey, factory: GlassRuntimeEffectFactory): GlassBlurRenderEffects {
  // The same sigma is used on both axes; CLAMP repeats edge pixels, so the blur does not fade to
  // transparent at the layer's edges.
  val blur = ImageFilter.makeBlur(key.plan.sigma, key.plan.sigma, FilterTileMode.CLAMP, null, null)
  val native = when (val progressive = key.progressive) {
    is HazeProgressive.LinearGradient -> {
      // The endpoints are resolved against the mask origin and size, so layer-pixel callers and
      // backdropEffect, which passes a zero origin and the surface size, place the gradient in
      // their own spaces.
      val (start, end) = progressive.pointsIn(key.maskOrigin, key.maskSize)
      factory.create {
        // The sharp slot gets no filter of its own while the blurred slot gets the Skia blur, so
        // the shader mixes the two by the gradient's intensities.
        MutableRuntimeShaderRenderEffect(program(GlassPrograms.progressive), arrayOf("sharp", "blurred"), arrayOf(null, blur))
      }.updateUniforms {
        it.setFloatUniform("gradientStart", start.x, start.y)
        it.setFloatUniform("gradientEnd", end.x, end.y)
        it.setFloatUniform("startIntensity", progressive.startIntensity)
        it.setFloatUniform("endIntensity", progressive.endIntensity)
      }
    }
    // Without a progressive gradient the plain blur covers the whole area.
    null -> blur
  }
  return GlassBlurRenderEffects(key, native, null, null)
}

// Draws [layer], whose origin is the render's layer origin at its scale, in the surface's space.
private fun DrawScope.drawInSurface(params: GlassRenderParams, block: DrawScope.() -> Unit) {
  // A layer pixel p lands at (p - materialOrigin) / scale; for example, with scale 2 and
  // materialOrigin (20, 10), the layer pixel (120, 50) draws at (50, 20) in the surface.
  val coordinates = checkNotNull(params.coordinates)
  val scale = coordinates.scaleFactor
  val origin = coordinates.materialOrigin / scale
  withTransform({
    translate(-origin.x, -origin.y)
    scale(1f / scale, 1f / scale, Offset.Zero)
  }, block)
}

/**
 * Rounds up so a fractional sample size is never clipped: 100.2 by 40.0 gives a 101 by 40 layer.
 */
private fun GlassRenderParams.layerSize(): IntSize = checkNotNull(coordinates).sampleSize.let {
  IntSize(ceil(it.width).toInt(), ceil(it.height).toInt())
}

/** Draws the input scaled into a layer of the render's layer pixels. */
private fun GraphicsLayer.recordInput(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams, background: GlassMergedField?) {
  val scale = checkNotNull(params.coordinates).scaleFactor
  record(scope, scope.layoutDirection, params.layerSize()) {
    // The input is drawn scaled, so the layer holds it at layer-pixel resolution from the origin.
    scale(scale, scale, Offset.Zero) { scope.drawInput(this) }
    if (background != null) {
      // The merged background is painted over the input, with edge softness converted to layer
      // pixels.
      createGlassMergedBackgroundShaderProvider()?.invoke(background, params.style.edgeSoftnessPx * scale)?.let { drawRect(it) }
    }
  }
}

/**
 * Draws glass with runtime shaders: the input, its blur, their mix by depth, the optical pass with
 * its refraction detail, and the rim and interaction light over them. Each stage is recorded into
 * its own layer and recorded again only when its inputs changed.
 */
internal class RuntimeShaderGlassDelegate(
  private val effect: GlassRuntimeEffect,
  private val factory: GlassRuntimeEffectFactory,
) : GlassRuntimeEffect.Delegate {
  val mergedFieldScratch = MergedFieldUniformScratch()

  /**
   * Only ever incremented, never reset by clearOutput or release; there is one count per stage:
   * source, blur, depth, optical, detail and rim.
   */
  var recordCounts = GlassStageRecordCounts(0, 0, 0, 0, 0, 0)
    private set

  /**
   * Layers are created on first use per stage and kept until release; whether a kind is present
   * feeds GlassStageAvailability.
   */
  private val layers = mutableMapOf<GlassRetainedLayerKind, GraphicsLayer>()
  private var composite: GraphicsLayer? = null
  private var coverage: GraphicsLayer? = null
  /**
   * Each created layer is paired with the context that made it, so release hands it back to that
   * same context.
   */
  private val owned = mutableListOf<Pair<GraphicsContext, GraphicsLayer>>()
  private var layerSize = IntSize.Zero
  private var stageInputs: GlassStageInputs? = null
  /**
   * Compared by reference to tell whether the source input changed since the last recording.
   */
  private var sourceSnapshot: GlassRuntimeSourceSnapshot? = null
  /**
   * Reused while its key stays equal, so an unchanged blur does not build a new filter.
   */
  private var blurEffects: GlassBlurRenderEffects? = null
  /**
   * Detail and coverage share a key type because both are bound with the same detail key.
   */
  private val opticalSlot = InteractionEffectSlot<GlassOpticalEffectKey> { create(GlassPrograms.optical) }
  private val detailSlot = InteractionEffectSlot<GlassRefractionDetailEffectKey> { create(GlassPrograms.detail) }
  private val coverageSlot = InteractionEffectSlot<GlassRefractionDetailEffectKey> { create(GlassPrograms.coverage) }
  private val lightingSlot = InteractionEffectSlot<GlassInteractionLightingKey> { create(GlassPrograms.lighting) }
  private val lightingRecord = RecordedInteractionLayer<GlassInteractionPatch>()
  private var lightingKey: GlassInteractionLightingKey? = null
  /**
   * Created on first use; when it is null, the rim layer gets blend mode Dst, and drawForeground
   * skips any rim layer in that mode.
   */
  private val rimProvider by lazy(LazyThreadSafetyMode.NONE) { createGlassRimBrushProvider(merged = true) }

  /**
   * clearOutput drops the snapshot, so this stays false until the next prepare records a source
   * again.
   */
  override val hasOutput: Boolean get() = composite != null && sourceSnapshot != null

  private fun create(program: RuntimeEffect?): MutableRuntimeShaderRenderEffect =
    factory.create { MutableRuntimeShaderRenderEffect(program(program)) }

  private fun layer(scope: HazeEffectRuntimeDrawScope, kind: GlassRetainedLayerKind): GraphicsLayer =
    layers.getOrPut(kind) { newLayer(scope) }

  private fun newLayer(scope: HazeEffectRuntimeDrawScope): GraphicsLayer {
    val graphics = scope.requireGraphicsContext()
    return graphics.createGraphicsLayer().also { owned += graphics to it }
  }

  /**
   * Stages are recorded in dependency order, because each later stage draws an earlier layer:
   * source, blur, depth, optical, detail and coverage, composite, rim, lighting.
   */
  override fun prepare(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams) {
    val coordinates = checkNotNull(params.coordinates)
    val size = params.layerSize()
    // A new size drops the cached inputs and snapshot, so the source is recorded again at the new
    // size.
    if (size != layerSize) {
      layerSize = size
      stageInputs = null
      sourceSnapshot = null
    }
    val style = params.style
    val optics = style.resolvedOptics
    val scale = coordinates.scaleFactor
    val background = params.field.takeIf { it.hasBackground }
    val state = scope.resolveGlassRuntimeSourceState(scale, style.backgroundColor, sourceSnapshot, background)
    // Without a drawable source the last output is kept.
    if (state == GlassRuntimeSourceState.NoDrawableSource) return
    // A null snapshot always counts as a change, so a source without a snapshot is recorded again
    // every frame.
    val sourceChanged = state.snapshot == null || state.snapshot !== sourceSnapshot
    val source = layer(scope, GlassRetainedLayerKind.Source)
    var counts = recordCounts
    if (sourceChanged) {
      source.recordInput(scope, params, background)
      sourceSnapshot = state.snapshot
      counts = counts.copy(source = counts.source + 1)
    }
    // The radius is converted to layer pixels, so blurRadiusPx 8 at scale 2 plans a blur of 16.
    val blurKey = if (optics.blurRadiusPx > 0f) {
      GlassBlurEffectKey(
        SemanticBlurPlan(optics.blurRadiusPx * scale),
        optics.progressive,
        coordinates.materialOrigin,
        coordinates.materialSize,
        scale,
        background?.isBackgroundOpaque == true,
      )
    } else {
      null
    }
    val opticalKey = GlassOpticalEffectKey(coordinates, style, params.field)
    // With no detail intensity there is no detail key, and the detail layer is never created.
    val detailKey = if (optics.refractionDetailIntensity > 0f) {
      GlassRefractionDetailEffectKey(coordinates, optics.refractionDetailIntensity, optics.refractionHeightPx, style.edgeSoftnessPx, params.field)
    } else {
      null
    }
    // The rim is needed only when a specular highlight or a visible edge shadow would show.
    val rimKey = if (style.specularIntensity > 0f || style.edgeShadow.alpha > 0f) {
      GlassRimEffectKey(params.field, coordinates.materialOrigin + style.lightPosition * scale, style.specularIntensity, style.edgeShadow, style.edgeSoftnessPx * scale)
    } else {
      null
    }
    val inputs = resolveGlassStageInputs(stageInputs, blurKey, optics.depth, opticalKey, params.interaction, detailKey, rimKey)
    // Availability tells the invalidation which retained layers exist, alongside whether the
    // source changed.
    val invalidation = calculateRequiredStageInvalidation(
      stageInputs,
      inputs,
      sourceChanged,
      GlassStageAvailability(
        blur = GlassRetainedLayerKind.Blur in layers,
        depth = GlassRetainedLayerKind.Depth in layers,
        optical = GlassRetainedLayerKind.Optical in layers,
        detail = GlassRetainedLayerKind.Detail in layers,
        rim = GlassRetainedLayerKind.Rim in layers,
      ),
    )
    // Stored before recording, so the next prepare compares against this frame's inputs.
    stageInputs = inputs
    val record: GraphicsLayer.(DrawScope.() -> Unit) -> Unit = { block -> record(scope, scope.layoutDirection, size, block) }
    if (invalidation.blur && blurKey != null) {
      // Effects are rebuilt only when the key differs from the cached one.
      val effects = blurEffects?.takeIf { it.key == blurKey } ?: glassBlurRenderEffects(blurKey, factory)
      blurEffects = effects
      layer(scope, GlassRetainedLayerKind.Blur).apply {
        renderEffect = effects.native?.asComposeRenderEffect()
        record(SourceLayerDrawer(source))
      }
      counts = counts.copy(blur = counts.blur + 1)
    }
    val depth = layer(scope, GlassRetainedLayerKind.Depth)
    if (invalidation.depth) {
      // A blur layer left from an earlier frame is ignored when this frame has no blur.
      val blur = layers[GlassRetainedLayerKind.Blur]?.takeIf { blurKey != null }
      depth.record {
        SourceLayerDrawer(source)(this)
        if (blur != null) {
          // The blur is drawn over the sharp source at alpha depth: 0 shows only the source, 1
          // only the blur, and 0.25 a quarter-strength blur.
          blur.alpha = optics.depth
          drawLayer(blur)
        }
      }
      counts = counts.copy(depth = counts.depth + 1)
    }
    val optical = layer(scope, GlassRetainedLayerKind.Optical)
    if (invalidation.optical) {
      // The optical shader is bound as the layer's effect and applied to the depth layer drawn
      // into it.
      opticalSlot.bind(optical, opticalKey, params.interaction, setUniforms = OpticalUniformsBinder(opticalKey, this, params.interaction))
      optical.record(InputLayerDrawer(depth))
      counts = counts.copy(optical = counts.optical + 1)
    }
    val detail = detailKey?.let { layer(scope, GlassRetainedLayerKind.Detail) }
    if (invalidation.detail && detailKey != null && detail != null) {
      detailSlot.bind(detail, detailKey, params.interaction, setUniforms = DetailUniformsBinder(detailKey, this, params.interaction))
      detail.record(SourceLayerDrawer(source))
      // The coverage layer is created only once detail exists, and is filled with a black rect run
      // through the coverage shader.
      val coverage = coverage ?: newLayer(scope).also { coverage = it }
      coverageSlot.bind(coverage, detailKey, params.interaction, setUniforms = DetailCoverageUniformsBinder(detailKey, this, params.interaction))
      coverage.record(BlackRectDrawer())
      counts = counts.copy(detail = counts.detail + 1)
    }
    // Offscreen, so that the coverage pass erases only the optical pass and not what lies beneath.
    val composite = composite ?: newLayer(scope).also {
      it.compositingStrategy = CompositingStrategy.Offscreen
      composite = it
    }
    // The composite is recorded again whenever any stage was invalidated, since it draws their
    // layers.
    if (invalidation != GlassStageInvalidation.None) {
      val coverage = coverage
      composite.record(
        if (detail != null && coverage != null) BlendedLayersDrawer(optical, coverage, detail) else InputLayerDrawer(optical),
      )
    }
    // Set on every prepare, so an alpha change applies without recording again.
    composite.alpha = style.alpha
    if (invalidation.rim && rimKey != null) {
      val rim = layer(scope, GlassRetainedLayerKind.Rim)
      with(scope) { recordGlassRimLayer(rim, size, rimProvider, rimKey, supportsDirectDrawing = rimProvider != null) }
      rim.blendMode = if (rimProvider != null) BlendMode.SrcOver else BlendMode.Dst
      counts = counts.copy(rim = counts.rim + 1)
    }
    // With the rim turned off, an existing rim layer is hidden through Dst rather than discarded.
    if (rimKey == null) layers[GlassRetainedLayerKind.Rim]?.blendMode = BlendMode.Dst
    prepareLighting(scope, params, size)
    recordCounts = counts
  }

  // Records the interaction light where the interaction lights the glass.
  private fun prepareLighting(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams, size: IntSize) {
    val uniforms = params.interaction
    // With no lighting intensity or radius, the record and slot are cleared; drawForeground draws
    // lighting only while the slot holds a compose effect.
    if (uniforms.lightingIntensity <= 0f || uniforms.radiusPx <= 0f) {
      layers[GlassRetainedLayerKind.Lighting]?.let { lightingRecord.clear() }
      lightingSlot.clear()
      return
    }
    val coordinates = checkNotNull(params.coordinates)
    val key = resolveGlassInteractionLightingKey(
      lightingKey,
      coordinates,
      params.style.edgeSoftnessPx * coordinates.scaleFactor,
      params.style.cornerRadii * coordinates.scaleFactor,
      params.field,
    ).also { lightingKey = it }
    val layer = layer(scope, GlassRetainedLayerKind.Lighting)
    lightingSlot.bind(layer, key, uniforms, setUniforms = LightingUniformsBinder(key, uniforms, this))
    // The patch is a square around the rounded centre: position (50.4, 30.6) with radius 12.5
    // gives reach 13, centre (50, 31) and bounds (37, 18, 63, 44).
    val reach = uniforms.radiusPx.roundToInt()
    val center = IntOffset(uniforms.position.x.roundToInt(), uniforms.position.y.roundToInt())
    val patch = GlassInteractionPatch(
      bounds = IntRect(center.x - reach, center.y - reach, center.x + reach, center.y + reach),
      compositeBounds = IntRect(IntOffset.Zero, size),
      coordinates = coordinates,
      uniforms = uniforms,
    )
    // prepare creates the composite before it calls this, so the check holds on that path.
    val composite = checkNotNull(composite)
    if (lightingRecord.needsRecord(layer, composite, patch, inputContentChanged = false)) {
      layer.record(scope, scope.layoutDirection, size, BlackRectDrawer())
      // Plus adds the light onto whatever lies beneath the layer.
      layer.blendMode = BlendMode.Plus
      lightingRecord.update(layer, composite, patch)
    }
  }

  override fun draw(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams) {
    // Nothing is drawn until prepare has created the composite.
    val composite = composite ?: return
    scope.drawInSurface(params) { drawLayer(composite) }
  }

  override fun drawForeground(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams) {
    scope.drawInSurface(params) {
      // The rim sits outside the composite, so it takes the style's alpha here.
      layers[GlassRetainedLayerKind.Rim]?.takeIf { it.blendMode != BlendMode.Dst }?.let { it.alpha = params.style.alpha; drawLayer(it) }
      if (lightingSlot.composeEffect != null) layers[GlassRetainedLayerKind.Lighting]?.let { drawLayer(it) }
    }
  }

  /**
   * Builds a fresh filter on each call, with no retained layers, for filtering the backdrop
   * directly.
   */
  override fun backdropEffect(params: GlassRenderParams, size: Size): ImageFilter? {
    val coordinates = checkNotNull(params.coordinates)
    val scale = coordinates.scaleFactor
    val origin = coordinates.materialOrigin
    // The backdrop is filtered in the surface's own space: material at the origin, unscaled.
    val surface = GlassCoordinates(size, Offset.Zero, size, 1f)
    // Converts the field and interaction from layer pixels back to surface pixels: position (120,
    // 50), origin (20, 10) and scale 2 give (50, 20), and radius 24 gives 12.
    val field = params.field.inLayer(-origin, 1f / scale)
    val interaction = params.interaction.let {
      it.copy(position = (it.position - origin) / scale, radiusPx = it.radiusPx / scale)
    }
    val optics = params.style.resolvedOptics
    val blur = if (optics.blurRadiusPx > 0f) {
      glassBlurRenderEffects(
        GlassBlurEffectKey(SemanticBlurPlan(optics.blurRadiusPx), optics.progressive, Offset.Zero, size, 1f),
        factory,
      ).native
    } else {
      null
    }
    val depth = blur?.let {
      // The 4x5 matrix keeps RGB unchanged and multiplies alpha by depth, matching the depth
      // layer's blur alpha.
      val alpha = ColorFilter.makeMatrix(
        ColorMatrix(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, optics.depth, 0f),
      )
      // A null background input means the unfiltered backdrop, so the faded blur is composited
      // over the sharp image.
      ImageFilter.makeBlend(org.jetbrains.skia.BlendMode.SRC_OVER, null, ImageFilter.makeColorFilter(alpha, it, null), null)
    }
    val key = GlassOpticalEffectKey(surface, params.style, field)
    return factory.create {
      // With no blur, depth is null and the content slot gets no filter.
      MutableRuntimeShaderRenderEffect(program(GlassPrograms.optical), arrayOf("content"), arrayOf(depth))
    }.updateUniforms(OpticalUniformsBinder(key, this, interaction))
  }

  /**
   * The layers are kept; only the cached inputs are dropped, so the next prepare records all
   * stages again from the source.
   */
  override fun clearOutput() {
    sourceSnapshot = null
    stageInputs = null
    lightingRecord.clear()
  }

  override fun release() {
    // Every layer made by this delegate was added to owned, so all of them are freed here,
    // composite and coverage included.
    owned.forEach { (graphics, layer) -> graphics.releaseGraphicsLayer(layer) }
    owned.clear()
    layers.clear()
    composite = null
    coverage = null
    clearOutput()
    listOf(opticalSlot, detailSlot, coverageSlot, lightingSlot).forEach {
      it.clear()
      it.clearLayer()
      it.releaseShader()
    }
  }
}

/**
 * Draws glass without runtime shaders: the blurred input clipped to the field's paths, with each
 * member's background and tint, an edge shadow, and the style's alpha.
 */
internal class FallbackGlassDelegate(private val effect: GlassRuntimeEffect) : GlassRuntimeEffect.Delegate {
  /**
   * Both layers are created on the first prepare that has a drawable source.
   */
  private var source: GraphicsLayer? = null
  private var blurred: GraphicsLayer? = null
  private var release: (() -> Unit)? = null
  private var sourceSnapshot: GlassRuntimeSourceSnapshot? = null

  override val hasOutput: Boolean get() = blurred != null && sourceSnapshot != null

  override fun prepare(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams) {
    val coordinates = checkNotNull(params.coordinates)
    val style = params.style
    val state = scope.resolveGlassRuntimeSourceState(coordinates.scaleFactor, style.backgroundColor, sourceSnapshot)
    if (state == GlassRuntimeSourceState.NoDrawableSource) return
    // The layers are recorded again only when the snapshot changed or the blurred layer is
    // missing.
    if (state.snapshot != null && state.snapshot === sourceSnapshot && blurred != null) return
    val graphics = scope.requireGraphicsContext()
    val source = source ?: graphics.createGraphicsLayer().also { source = it }
    val blurred = blurred ?: graphics.createGraphicsLayer().also { blurred = it }
    // The lambda captures the context that created both layers, for release.
    if (release == null) release = { graphics.releaseGraphicsLayer(source); graphics.releaseGraphicsLayer(blurred) }
    // No background is baked in, because draw fills each member's background along its own path.
    source.recordInput(scope, params, background = null)
    val radius = style.resolvedOptics.blurRadiusPx * coordinates.scaleFactor
    blurred.renderEffect = if (radius > 0f) {
      // The progressive gradient is not applied here: the key has no gradient and an empty mask.
      glassBlurRenderEffects(GlassBlurEffectKey(SemanticBlurPlan(radius), null, Offset.Zero, Size.Zero, 1f), effect.runtimeEffectFactory)
        .native?.asComposeRenderEffect()
    } else {
      null
    }
    blurred.record(scope, scope.layoutDirection, params.layerSize()) { SourceLayerDrawer(source)(this) }
    sourceSnapshot = state.snapshot
  }

  override fun draw(scope: HazeEffectRuntimeDrawScope, params: GlassRenderParams) {
    val source = source ?: return
    val blurred = blurred ?: return
    val paths = FallbackMergedPaths(params.field)
    // Nothing is drawn when the paths give no bounds within the sample area.
    val bounds = paths.layerBounds(Rect(Offset.Zero, checkNotNull(params.coordinates).sampleSize)) ?: return
    val style = params.style
    scope.drawInSurface(params) {
      val grouped = requiresGlassGroupAlpha(style.alpha)
      if (grouped) {
        // Fades everything as one group, so overlapping paths do not stack their alpha.
        drawContext.canvas.saveLayer(bounds, LayerPaints.acquire(style.alpha, BlendMode.SrcOver))
      }
      // The finally block restores the canvas and releases the paint even if drawing throws.
      try {
        paths.forceInputMask?.let { mask ->
          clipPath(mask) {
            // The sharp source shows under the blur only when depth is below 1.
            if (style.resolvedOptics.depth < 1f) drawLayer(source)
            blurred.alpha = style.resolvedOptics.depth
            drawLayer(blurred)
          }
        }
        // Each member's exclusive path gets its base colour, background and tint, in that order.
        params.field.members.forEachIndexed { i, member ->
          val path = paths.exclusive[i]
          member.fallbackBaseColor?.let { drawPath(path, it) }
          drawPath(path, member.backgroundColor)
          drawPath(path, member.tint)
        }
        // The edge shadow stroke width is converted to layer pixels.
        drawPath(paths.union, style.edgeShadow, style = Stroke(style.edgeSoftnessPx * checkNotNull(params.coordinates).scaleFactor))
      } finally {
        if (grouped) {
          drawContext.canvas.restore()
          LayerPaints.release()
        }
      }
    }
  }

  /**
   * The layers are kept, so the next prepare records again because the snapshot no longer matches.
   */
  override fun clearOutput() {
    sourceSnapshot = null
  }

  override fun release() {
    release?.invoke()
    release = null
    source = null
    blurred = null
    sourceSnapshot = null
  }
}
