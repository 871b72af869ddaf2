/*
 * Gathers helpers used by GlassRuntimeEffect. Two style comparisons check field by field whether a
 * new resolved style changes what the renderer receives, or only what the render budget depends
 * on, so callers can skip work when nothing relevant moved. updateDelegate chooses between a
 * runtime-shader delegate and a fallback delegate from the prepared budget, the prepared render
 * and the incompatibility flag, and reuses the current delegate when its kind still fits. The
 * remaining helpers test corner radii, map the reduced-motion policy to a pair of flags and hold
 * shared idle interaction values.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density

/**
 * Wraps the effect in a function object so that configuration changes can be passed along as an
 * (Int) -> Unit callback.
 */
private class RuntimeConfigurationChangedHandler(
    private val effect: GlassRuntimeEffect,
) : (Int) -> Unit {
    override fun invoke(configuration: Int) {
        effect.onRuntimeConfigurationChanged(configuration)
    }
}

// True when both styles feed the same parameters to the renderer.
internal fun ResolvedGlassStyle.hasSameRenderParams(other: ResolvedGlassStyle): Boolean = resolvedOptics == other.resolvedOptics &&
    specularIntensity == other.specularIntensity &&
    edgeShadow == other.edgeShadow &&
    ambientResponse == other.ambientResponse &&
    backgroundColor == other.backgroundColor &&
    tint == other.tint &&
    edgeSoftnessPx == other.edgeSoftnessPx &&
    lightPosition == other.lightPosition &&
    chromaticAberrationStrength == other.chromaticAberrationStrength &&
    surfaceProfile == other.surfaceProfile &&
    chromaticAberrationMode == other.chromaticAberrationMode &&
    contrast == other.contrast &&
    whitePoint == other.whitePoint &&
    chromaMultiplier == other.chromaMultiplier &&
    contentNormalBlend == other.contentNormalBlend &&
    specularExponent == other.specularExponent &&
    fresnelExponent == other.fresnelExponent &&
    cornerRadii == other.cornerRadii

// True when both styles lead to the same render budget decision.
internal fun ResolvedGlassStyle.hasSameBudgetParams(other: ResolvedGlassStyle): Boolean = requiresGlassGroupAlpha(alpha) == requiresGlassGroupAlpha(other.alpha) &&
    resolvedOptics.blurRadiusPx == other.resolvedOptics.blurRadiusPx &&
    resolvedOptics.depth == other.resolvedOptics.depth &&
    (resolvedOptics.progressive == null) == (other.resolvedOptics.progressive == null) &&
    resolvedOptics.refractionStrength == other.resolvedOptics.refractionStrength &&
    resolvedOptics.refractionScalePx == other.resolvedOptics.refractionScalePx &&
    resolvedOptics.refractionHeightPx == other.resolvedOptics.refractionHeightPx &&
    resolvedOptics.edgeRefractionWidthPx == other.resolvedOptics.edgeRefractionWidthPx &&
    resolvedOptics.refractionDetailIntensity == other.resolvedOptics.refractionDetailIntensity &&
    chromaticAberrationStrength == other.chromaticAberrationStrength &&
    edgeSoftnessPx == other.edgeSoftnessPx &&
    (specularIntensity > 0f || edgeShadow.alpha > 0f) ==
    (other.specularIntensity > 0f || other.edgeShadow.alpha > 0f)

internal fun GlassRuntimeEffect.updateDelegate(): GlassRuntimeEffect.Delegate {
    // The runtime path needs all three: a Runtime budget decision, a prepared render and no
    // recorded shader incompatibility; if any one is missing, the fallback is selected.
    val shouldUseRuntime = preparedRenderBudget is GlassRenderBudgetDecision.Runtime &&
        preparedRender != null &&
        !runtimeShaderIncompatible
    return if (shouldUseRuntime) {
        // A new runtime delegate is built when switching from another kind, or when the dirty
        // tracker marks the effect factory as changed, so that a replaced factory is picked up;
        // otherwise the same instance is returned.
        if (delegate !is RuntimeShaderGlassDelegate ||
            dirtyTracker.contains(GlassDirtyTracker.RuntimeEffectFactory)
        ) {
            RuntimeShaderGlassDelegate(
                this,
                runtimeEffectFactory,
            )
        } else {
            delegate
        }
    } else if (delegate !is FallbackGlassDelegate) {
        FallbackGlassDelegate(this)
    } else {
        delegate
    }
}

/**
 * True when all four corner radii are zero.
 */
public fun RoundedCornerShape.hasZeroCornerRadii(): Boolean {
    // A 1x1 size and a density of 1 are enough, because a zero corner converts to zero pixels
    // under any size and density, and a nonzero one stays nonzero.
    val size = Size(width = 1f, height = 1f)
    val density = Density(density = 1f)
    return topStart.toPx(size, density) == 0f &&
        topEnd.toPx(size, density) == 0f &&
        bottomEnd.toPx(size, density) == 0f &&
        bottomStart.toPx(size, density) == 0f
}

/**
 * Maps the policy and system animation scale to the local reduced-motion state. For
 * [GlassReducedMotionPolicy.System] this reads [systemScale] directly; otherwise the policy is
 * authoritative.
 */
public fun reducedMotion(
    policy: GlassReducedMotionPolicy,
    systemScale: Float,
): Pair<Boolean, Boolean> = when (policy) {
    GlassReducedMotionPolicy.System -> {
        // Only an animation scale of exactly 0 counts as reduced; the second flag is false here
        // and is true only under Full.
        val reduced = systemScale == 0f
        reduced to false
    }
    GlassReducedMotionPolicy.Reduced -> true to false
    GlassReducedMotionPolicy.Full -> false to true
}

internal val IdleInteractionState = GlassInteractionRenderState(Offset.Zero)

internal val IdleInteractionSignals = GlassInteractionSignals()
