/*
 * Builds Skia-backed glass effects from runtime shader programs, each held in a nullable property
 * created through lazyGlassProgram. The rim and merged-background factories wrap a program in a
 * provider, and return null when the program is absent or the wrapper throws a RuntimeException.
 * The fused depth-input path yields no filter here.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.drawscope.DrawScope
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect

internal var supportsFusedGlassRenderEffect: Boolean = false
    private set

internal fun createGlassDepthInputRenderEffect(
    sharp: ImageFilter?,
    blur: ImageFilter?,
    depth: Float,
): ImageFilter? = null

private val glassRimEffect: RuntimeEffect? by
    lazyGlassProgram { RuntimeEffect.makeForShader(GlassShaders.buildRim(false)) }

private val glassMergedRimEffect: RuntimeEffect? by
    lazyGlassProgram { RuntimeEffect.makeForShader(GlassShaders.buildRim(true)) }

private val glassMergedBackgroundEffect: RuntimeEffect? by
    lazyGlassProgram {
        RuntimeEffect.makeForShader(GlassShaders.buildMergedBackground())
    }

internal fun createGlassRimBrushProvider(merged: Boolean = false): GlassRimBrushProvider? {
    // merged=true picks the program built by buildRim(true); otherwise the one from
    // buildRim(false) is used.
    val effect = if (merged) glassMergedRimEffect else glassRimEffect
    // A provider that fails to build falls back to no rim brush.
    return try {
        effect?.let { SkiaGlassRimBrushProvider(it) }
    } catch (_: RuntimeException) {
        null
    }
}

/**
 * Reports true for every draw scope.
 */
internal fun DrawScope.supportsGlassRimBrush(): Boolean = true

internal fun createGlassMergedBackgroundShaderProvider(): GlassMergedBackgroundShaderProvider? {
    // A missing program returns null before any provider is constructed.
    val effect = glassMergedBackgroundEffect ?: return null
    return try {
        SkiaGlassMergedBackgroundShaderProvider(effect)
    } catch (_: RuntimeException) {
        null
    }
}
