package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset

/** Animation and slot configuration for a glass interaction controller. */
internal data class GlassInteractionControllerConfiguration(
    val slots: GlassInteractionSlots,
    val positionAnimationSpec: FiniteAnimationSpec<Offset>,
    val reducedMotion: Boolean,
    val forceFullMotion: Boolean,
)
