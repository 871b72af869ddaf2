package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs

/**
 * Identity is 0 for additive terms and 1 for multipliers and scales, leaving the glass unchanged
 * when no state declares a value.
 */
internal fun resolveGlassInteractionTargets(
    slots: GlassInteractionSlots,
    signals: GlassInteractionSignals,
): GlassInteractionTargets =
    GlassInteractionTargets(
        resolveTarget(signals, slots, 0f, GlassInteractionResponse::lightingIntensity),
        resolveTarget(signals, slots, 1f, GlassInteractionResponse::refractionMultiplier),
        resolveTarget(signals, slots, 0f, GlassInteractionResponse::whitePointDelta),
        resolveTarget(signals, slots, 1f, GlassInteractionResponse::scaleX),
        resolveTarget(signals, slots, 1f, GlassInteractionResponse::scaleY),
    )

internal fun selectTransitionSpec(
    previous: OwnedGlassResponseValue,
    next: OwnedGlassResponseValue,
    previousSlots: GlassInteractionSlots,
    nextSlots: GlassInteractionSlots,
    previousSignals: GlassInteractionSignals,
    nextSignals: GlassInteractionSignals,
): FiniteAnimationSpec<Float>? {
    // Equal values need no animation.
    if (previous == next) return null
    val nextStateEntered =
        next.state != null && !previousSignals.isActive(next.state) && nextSignals.isActive(
            next.state
        )
    // New when the slot's revision changed between the slot sets, even if the state stayed active.
    val nextResponseIsNew =
        next.owner != null &&
                selectSlot(previousSlots, next.state)?.revision != next.owner.revision &&
                selectSlot(nextSlots, next.state)?.revision == next.owner.revision
    // Entering a state or getting a new response uses the incoming toSpec; otherwise the outgoing
    // fromSpec, falling back to toSpec when nothing was declared before.
    return if (nextStateEntered || nextResponseIsNew) {
        next.declaration?.toSpec
    } else if (previous.declaration != null) {
        previous.declaration.fromSpec
    } else {
        next.declaration?.toSpec
    }
}

/** Returns this offset if both components are finite, otherwise null. */
private fun Offset.validOrNull(): Offset? =
    if (abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE) this else null

private fun selectSlot(
    slots: GlassInteractionSlots,
    state: GlassInteractionState?,
): GlassInteractionSlot? =
    when (state) {
        GlassInteractionState.Pressed -> slots.pressed
        GlassInteractionState.Hovered -> slots.hovered
        GlassInteractionState.Focused -> slots.focused
        null -> null
    }

private fun resolveTarget(
    signals: GlassInteractionSignals,
    slots: GlassInteractionSlots,
    identity: Float,
    value: (GlassInteractionResponse) -> GlassResponseValue?,
): OwnedGlassResponseValue {
    var result = OwnedGlassResponseValue(null, null, null, identity)
    fun apply(
        state: GlassInteractionState,
        active: Boolean,
        slot: GlassInteractionSlot?,
    ) {
        if (!active || slot == null) return
        // A response that declares nothing for this property keeps the lower-precedence result, so
        // properties may come from different states.
        result =
            value(slot.response)?.let { declaration ->
                OwnedGlassResponseValue(state, slot, declaration, identity)
            } ?: result
    }

    // Later states take precedence: pressed over hovered over focused.
    apply(GlassInteractionState.Focused, signals.focused, slots.focused)
    apply(GlassInteractionState.Hovered, signals.hovered, slots.hovered)
    apply(GlassInteractionState.Pressed, signals.pressed, slots.pressed)
    return result
}
