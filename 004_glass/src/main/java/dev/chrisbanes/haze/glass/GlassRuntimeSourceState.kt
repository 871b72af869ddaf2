package dev.chrisbanes.haze.glass

/**
 * Nothing here requires a snapshot when a drawable source exists.
 */
public data class GlassRuntimeSourceState(
    val hasDrawableSource: Boolean,
    val snapshot: GlassRuntimeSourceSnapshot?,
)
