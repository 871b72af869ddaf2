package dev.chrisbanes.haze.glass

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/**
 * How glass redistributes light into the blurred backdrop.
 */
@Immutable
sealed interface RefractionProfile {

    /**
     * Refraction across the glass surface, without an edge band.
     */
    object Surface : RefractionProfile

    /**
     * Refraction through an edge band of the given [width].
     */
    @Immutable
    data class Edge(
        /** Width of the refracting edge band. Must be specified, finite and non-negative. */
        val width: Dp,
    ) : RefractionProfile {
        /**
         * Checked in init, so an Edge with an invalid width cannot be constructed.
         */
        init {
            requireSpecifiedFiniteNonNegative("width", width)
        }
    }
}
