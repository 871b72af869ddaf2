package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset

/**
 * Both reducedMotion and forceFullMotion may be true at once; nothing here rejects that
 * combination.
 */
public data class GlassInteractionControllerConfiguration(
    public val slots: GlassInteractionSlots,
    public val positionAnimationSpec: FiniteAnimationSpec<Offset>,
    public val reducedMotion: Boolean,
    public val forceFullMotion: Boolean,
)
