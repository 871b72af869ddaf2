/*
 * Holds each glass stage's inputs, compared by equality to detect changes.
 */
package dev.chrisbanes.haze.glass

internal data class GlassStageInputs(
    val blur: Any?,
    val depth: Float,
    val optical: Any,
    val detail: Any?,
    val rim: Any?,
    val opticalInteraction: GlassInteractionUniforms? = null,
) {
    /**
     * Compares every input except rim, so two inputs that differ only in rim still share a base.
     */
    fun hasSameBaseAs(other: GlassStageInputs): Boolean = blur == other.blur &&
        depth == other.depth &&
        optical == other.optical &&
        opticalInteraction == other.opticalInteraction &&
        detail == other.detail
}
