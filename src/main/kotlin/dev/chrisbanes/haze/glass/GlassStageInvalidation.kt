/*
 * Decides which glass stages (blur, depth, optical, detail, rim) must be redone by comparing the
 * previous frame's inputs with the current ones. resolveGlassStageInputs hands back the previous
 * instance when nothing changed, so an unchanged frame keeps the same object.
 * calculateStageInvalidation cascades changes downstream: blur forces depth, and depth forces
 * optical. calculateRequiredStageInvalidation then also forces any stage whose availability flag
 * is false. The source-state and lighting-key resolvers follow the same reuse-if-equal pattern.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.HazeEffectInputSnapshot
import dev.chrisbanes.haze.HazeEffectRuntimeDrawScope

data class GlassStageInvalidation(
    val blur: Boolean,
    val depth: Boolean,
    val optical: Boolean,
    val detail: Boolean,
    val rim: Boolean,
) {
    companion object {
        /**
         * All flags false; stageInvalidation returns this shared instance whenever no flag is set.
         */
        val None = GlassStageInvalidation(
            blur = false,
            depth = false,
            optical = false,
            detail = false,
            rim = false,
        )
    }
}

/**
 * Comparison uses equals on every field, rim and opticalInteraction included, so the untyped
 * values rely on their own equality.
 */
internal fun resolveGlassStageInputs(
    previous: GlassStageInputs?,
    blur: Any?,
    depth: Float,
    optical: Any,
    opticalInteraction: GlassInteractionUniforms?,
    detail: Any?,
    rim: Any?,
): GlassStageInputs {
    if (
        previous != null &&
        previous.blur == blur &&
        previous.depth == depth &&
        previous.optical == optical &&
        previous.opticalInteraction == opticalInteraction &&
        previous.detail == detail &&
        previous.rim == rim
    ) {
        return previous
    }
    return GlassStageInputs(
        blur = blur,
        depth = depth,
        optical = optical,
        detail = detail,
        rim = rim,
        opticalInteraction = opticalInteraction,
    )
}

/**
 * With previous null, depth and optical are always true, because a null never equals the non-null
 * depth. Blur, detail and rim are true only when their current input is non-null.
 */
internal fun calculateStageInvalidation(
    previous: GlassStageInputs?,
    current: GlassStageInputs,
    sourceChanged: Boolean,
): GlassStageInvalidation {
    // Also true when blur goes from set to null; blur itself then stays false, but depth and
    // optical still redo.
    val blurStateChanged = previous?.blur != current.blur
    val blur = current.blur != null && (sourceChanged || blurStateChanged)
    val depth = sourceChanged ||
        blurStateChanged ||
        previous?.depth != current.depth
    val optical = previous == null ||
        depth ||
        previous.optical != current.optical ||
        previous.opticalInteraction != current.opticalInteraction
    val detail = current.detail != null &&
        (sourceChanged || previous?.detail != current.detail)
    // Ignores sourceChanged: with the same rim input, a source change alone leaves rim false.
    val rim = current.rim != null && previous?.rim != current.rim

    return stageInvalidation(
        blur = blur,
        depth = depth,
        optical = optical,
        detail = detail,
        rim = rim,
    )
}

/**
 * Applies the same cascade after the availability overrides. Example: nothing changed but
 * availability.depth is false gives depth and optical true, while blur stays false.
 */
@Suppress("ReturnCount")
internal fun calculateRequiredStageInvalidation(
    previous: GlassStageInputs?,
    current: GlassStageInputs,
    sourceChanged: Boolean,
    availability: GlassStageAvailability,
): GlassStageInvalidation {
    val invalidation = calculateStageInvalidation(previous, current, sourceChanged)
    val blur = invalidation.blur || (current.blur != null && !availability.blur)
    val depth = invalidation.depth || blur || !availability.depth
    val optical = invalidation.optical || depth || !availability.optical
    val detail = invalidation.detail || (current.detail != null && !availability.detail)
    val rim = invalidation.rim || (current.rim != null && !availability.rim)

    return stageInvalidation(
        blur = blur,
        depth = depth,
        optical = optical,
        detail = detail,
        rim = rim,
    )
}

// Reuses the shared None instance when no stage needs invalidating.
private fun stageInvalidation(
    blur: Boolean,
    depth: Boolean,
    optical: Boolean,
    detail: Boolean,
    rim: Boolean,
): GlassStageInvalidation =
    if (!blur && !depth && !optical && !detail && !rim) {
        GlassStageInvalidation.None
    } else {
        GlassStageInvalidation(
            blur = blur,
            depth = depth,
            optical = optical,
            detail = detail,
            rim = rim,
        )
    }

/**
 * Forwards layerSize, layerOffset, hasDrawableInput and inputSnapshot from the draw scope.
 */
@Suppress("ReturnCount")
internal fun HazeEffectRuntimeDrawScope.resolveGlassRuntimeSourceState(
    captureScale: Float,
    backgroundColor: Color,
    previousSnapshot: GlassRuntimeSourceSnapshot? = null,
    mergedBackground: GlassMergedField? = null,
): GlassRuntimeSourceState =
    resolveGlassRuntimeSourceState(
        captureScale = captureScale,
        layerSize = layerSize,
        layerOffset = layerOffset,
        hasDrawableInput = hasDrawableInput,
        inputSnapshot = inputSnapshot,
        backgroundColor = backgroundColor,
        previousSnapshot = previousSnapshot,
        mergedBackground = mergedBackground,
    )

/**
 * Checks run in order: no drawable input, then a missing snapshot, then reuse of a matching
 * previous snapshot, and finally a fresh snapshot whose state is returned.
 */
@Suppress("ReturnCount", "LongParameterList")
internal fun resolveGlassRuntimeSourceState(
    captureScale: Float,
    layerSize: Size,
    layerOffset: Offset,
    hasDrawableInput: Boolean,
    inputSnapshot: HazeEffectInputSnapshot?,
    backgroundColor: Color = Color.Transparent,
    previousSnapshot: GlassRuntimeSourceSnapshot? = null,
    mergedBackground: GlassMergedField? = null,
): GlassRuntimeSourceState {
    // Checked before the snapshot, so NoDrawableSource wins even when a snapshot exists.
    if (!hasDrawableInput) return GlassRuntimeSourceState.NoDrawableSource
    if (inputSnapshot == null) return GlassRuntimeSourceState.UnknownSnapshot

    // The safe call yields a nullable Boolean; a null previous counts as no match.
    if (
        previousSnapshot?.matches(
            captureScale = captureScale,
            layerSize = layerSize,
            layerOffset = layerOffset,
            snapshot = inputSnapshot,
            backgroundColor = backgroundColor,
            mergedBackground = mergedBackground,
        ) == true
    ) {
        return previousSnapshot.state
    }

    return GlassRuntimeSourceSnapshot(
        captureScale = captureScale,
        layerSize = layerSize,
        layerOffset = layerOffset,
        snapshot = inputSnapshot,
        backgroundColor = backgroundColor,
        mergedBackground = mergedBackground,
    ).state
}

internal fun resolveGlassInteractionLightingKey(
    previous: GlassInteractionLightingKey?,
    coordinates: GlassCoordinates,
    edgeSoftnessPx: Float,
    cornerRadii: CornerRadii,
    mergedField: GlassMergedField?,
): GlassInteractionLightingKey {
    // Both the comparison and the stored key use withoutOptics, so equality depends on that value,
    // not on the full merged field; a null field stays null.
    val stableField = mergedField?.withoutOptics
    if (
        previous != null &&
        previous.coordinates == coordinates &&
        previous.edgeSoftnessPx == edgeSoftnessPx &&
        previous.cornerRadii == cornerRadii &&
        previous.mergedField == stableField
    ) {
        return previous
    }
    return GlassInteractionLightingKey(
        coordinates = coordinates,
        edgeSoftnessPx = edgeSoftnessPx,
        cornerRadii = cornerRadii,
        mergedField = stableField,
    )
}
