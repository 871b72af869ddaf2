package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isFinite

/**
 * Identity is kept when no active state supplies a value: 0 for lighting and white point, 1 for
 * refraction and scale.
 */
internal fun resolveGlassInteractionTargets(
  slots: GlassInteractionSlots,
  signals: GlassInteractionSignals,
): GlassInteractionTargets = GlassInteractionTargets(
  resolveTarget(signals, slots, 0f) { it.lightingIntensity },
  resolveTarget(signals, slots, 1f) { it.refractionMultiplier },
  resolveTarget(signals, slots, 0f) { it.whitePointDelta },
  resolveTarget(signals, slots, 1f) { it.scaleX },
  resolveTarget(signals, slots, 1f) { it.scaleY },
)

internal fun selectTransitionSpec(
  previous: OwnedGlassResponseValue,
  next: OwnedGlassResponseValue,
  previousSlots: GlassInteractionSlots,
  nextSlots: GlassInteractionSlots,
  previousSignals: GlassInteractionSignals,
  nextSignals: GlassInteractionSignals,
): FiniteAnimationSpec<Float>? {
  // Equal values need no animation, which is signalled by null.
  if (previous == next) return null

  val enteringOwnedState = next.state?.let { state ->
    !previousSignals.isActive(state) && nextSignals.isActive(state)
  } ?: false

  // The owning slot revision only shows up in the next slots, i.e. it was just installed.
  val ownerAppearedInNextSlots = next.owner?.let { owner ->
    transitionSlot(previousSlots, next.state)?.revision != owner.revision &&
      transitionSlot(nextSlots, next.state)?.revision == owner.revision
  } ?: false

  // Entering a state or getting a newly installed owner animates with the incoming toSpec.
  // Otherwise the outgoing fromSpec is used, falling back to next's toSpec.
  return if (enteringOwnedState || ownerAppearedInNextSlots) {
    next.declaration?.toSpec
  } else if (previous.declaration != null) {
    previous.declaration.fromSpec
  } else {
    next.declaration?.toSpec
  }
}

private fun Offset.validOrNull(): Offset? {
  return if (isFinite) {
    this
  } else {
    null
  }
}

/**
 * Non-finite offsets count as inside. With size 100x50 and slop 8, x from -8 to 108 is inside.
 */
private fun Offset.isOutsideBounds(size: Size, slop: Float): Boolean = validOrNull()?.let { offset ->
  offset.x < -slop || offset.x > size.width + slop || offset.y < -slop || offset.y > size.height + slop
} ?: false

/**
 * NaN and infinities render at 1. Zero or negative values become Float.MIN_VALUE, so the scale
 * stays strictly positive.
 */
internal fun Float.validScaleForRender(): Float = when {
  !isFinite() -> 1f
  this > 0f -> this
  else -> Float.MIN_VALUE
}

// Active states are applied in order, so pressed wins over hovered, which wins over focused.
private fun resolveTarget(
  signals: GlassInteractionSignals,
  slots: GlassInteractionSlots,
  identity: Float,
  select: (GlassInteractionResponse) -> GlassResponseValue?,
): OwnedGlassResponseValue {
  var out = OwnedGlassResponseValue(identity = identity)

  fun apply(state: GlassInteractionState, active: Boolean, slot: GlassInteractionSlot?) {
    if (!active || slot == null) return
    // A slot with no value for this property leaves the lower-priority result in place.
    val declaration = select(slot.response) ?: return
    out = OwnedGlassResponseValue(
      state = state,
      owner = slot,
      declaration = declaration,
      identity = identity,
    )
  }

  apply(GlassInteractionState.Focused, signals.focused, slots.focused)
  apply(GlassInteractionState.Hovered, signals.hovered, slots.hovered)
  apply(GlassInteractionState.Pressed, signals.pressed, slots.pressed)

  return out
}

private fun transitionSlot(
  slots: GlassInteractionSlots,
  state: GlassInteractionState?,
): GlassInteractionSlot? = when (state) {
  GlassInteractionState.Focused -> slots.focused
  GlassInteractionState.Hovered -> slots.hovered
  GlassInteractionState.Pressed -> slots.pressed
  null -> null
}
