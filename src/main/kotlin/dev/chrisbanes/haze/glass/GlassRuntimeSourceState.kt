package dev.chrisbanes.haze.glass

/**
 * Nothing here requires a snapshot when a drawable source exists.
 */
internal data class GlassRuntimeSourceState(
    val hasDrawableSource: Boolean,
    val snapshot: GlassRuntimeSourceSnapshot?,
) {
    public companion object {
        /** Nothing is there to draw. */
        public val NoDrawableSource: GlassRuntimeSourceState = GlassRuntimeSourceState(false, null)

        /** A source is there, but without a snapshot to compare against. */
        public val UnknownSnapshot: GlassRuntimeSourceState = GlassRuntimeSourceState(true, null)
    }
}
