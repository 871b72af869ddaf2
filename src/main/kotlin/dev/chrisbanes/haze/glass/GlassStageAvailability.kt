/*
 * Per-stage flags; in the required-invalidation check, a false flag forces that stage.
 */
package dev.chrisbanes.haze.glass

data class GlassStageAvailability(
    val blur: Boolean,
    val depth: Boolean,
    val optical: Boolean,
    val detail: Boolean,
    val rim: Boolean,
)
