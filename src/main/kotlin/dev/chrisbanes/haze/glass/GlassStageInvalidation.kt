package dev.chrisbanes.haze.glass

data class GlassStageInvalidation(
    val blur: Boolean,
    val depth: Boolean,
    val optical: Boolean,
    val detail: Boolean,
    val rim: Boolean,
) {
    companion object {
        /**
         * Shared all-false value that stageInvalidation returns whenever nothing needs redrawing.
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
