/*
 * Turns an interaction source's press, hover and focus events into signals.
 * resolveGlassInteractionTargets combines those signals with the configured slots to give one
 * owned target per axis. Each axis takes its value from the highest-priority active state that
 * declares it, and selectTransitionSpec picks the spec for each change. GlassInteractionController
 * holds the current signals, targets, five float animatables and a light position, and calls
 * onChange as they animate. Both configure and observe must have run before anything is launched,
 * because update and retarget return early without a configuration or a scope.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.center
import androidx.compose.ui.geometry.isSpecified
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isFinite

/**
 * The identity passed for each axis is used when no active state declares it: 0 for lighting and
 * white point, and 1 for refraction and both scales.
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
  // Here spring() stands in for the null spec, but retarget only reaches this call when the axis's
  // animatable target differs.
  if (previous == next) return null

  // This is true only when the owning state was inactive before and active now, as when pressed
  // goes from false to true.
  val enteringOwnedState = next.state?.let { state ->
    !previousSignals.isActive(state) && nextSignals.isActive(state)
  } ?: false

  // The owning slot revision only shows up in the next slots, i.e. it was just installed.
  val ownerAppearedInNextSlots = next.owner?.let { owner ->
    transitionSlot(previousSlots, next.state)?.revision != owner.revision &&
      transitionSlot(nextSlots, next.state)?.revision == owner.revision
  } ?: false

  // For example, pressing makes pressed the new owner, so its toSpec is used. Releasing hands the
  // axis back to hovered or identity, so the pressed declaration's fromSpec is used. If the old
  // value had no declaration, the next toSpec is used.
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
 * A non-finite offset is never reported as outside. The slop widens every edge, so with width 100
 * and slop 8, x from -8 to 108 counts as inside.
 */
private fun Offset.isOutsideBounds(size: Size, slop: Float): Boolean = validOrNull()?.let { offset ->
  offset.x < -slop || offset.x > size.width + slop || offset.y < -slop || offset.y > size.height + slop
} ?: false

/**
 * A NaN or infinite scale renders as 1, and zero or a negative scale is clamped to the smallest
 * positive float, so the rendered scale always stays above 0.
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
  // The value starts unowned, so an axis that no active slot declares keeps its identity.
  var out = OwnedGlassResponseValue(null, null, null, identity)

  fun apply(state: GlassInteractionState, active: Boolean, slot: GlassInteractionSlot?) {
    if (!active || slot == null) return
    // If a slot's response leaves this axis undeclared, an earlier, lower-priority owner keeps it.
    // For example, hovered can keep owning lighting while pressed sets only scale.
    val declaration = select(slot.response) ?: return
    out = OwnedGlassResponseValue(
      state = state,
      owner = slot,
      declaration = declaration,
      identity = identity,
    )
  }

  // The call order is the priority order, because each later active declaration overwrites out.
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

/**
 * Animates a member's interaction response: observes its interactions, resolves the style's
 * responses into targets and animates each axis and the light position towards them, calling
 * [onChange] on every frame.
 */
internal class GlassInteractionController(private val onChange: () -> Unit) {
  /**
   * This is null until configure runs, and update and retarget do nothing without it.
   */
  private var configuration: GlassInteractionControllerConfiguration? = null
  private var signals = GlassInteractionSignals()
  /**
   * This is null before the first retarget, which then resolves the previous targets from the
   * previous slots and signals.
   */
  private var targets: GlassInteractionTargets? = null
  private var scope: CoroutineScope? = null
  private var source: InteractionSource? = null
  private var observer: Job? = null
  /**
   * The starting values match the identity values, so a fresh controller reports the idle state.
   */
  private val lighting = Animatable(0f)
  private val refraction = Animatable(1f)
  private val whitePoint = Animatable(0f)
  private val scaleX = Animatable(1f)
  private val scaleY = Animatable(1f)
  /**
   * The position stays Unspecified until the first update, which snaps it instead of animating.
   */
  private val position = Animatable(Offset.Unspecified, Offset.VectorConverter)

  /** The member's size, whose centre the light rests at. */
  var size: Size = Size.Zero

  val state: GlassInteractionRenderState
    get() {
      // Until a position is set, the light rests at the member's centre.
      val at = position.value.takeIf { it.isSpecified } ?: size.center
      // The identity check uses exact equality, so only a settled axis counts as idle.
      return if (lighting.value == 0f && refraction.value == 1f && whitePoint.value == 0f && scaleX.value == 1f && scaleY.value == 1f) {
        if (at == Offset.Zero) IdleInteractionState else IdleInteractionState.copy(position = at)
      } else {
        GlassInteractionRenderState(at, lighting.value, refraction.value, whitePoint.value, scaleX.value, scaleY.value)
      }
    }

  /** Observes [source]'s interactions on [scope], replacing any earlier source. */
  fun observe(scope: CoroutineScope, source: InteractionSource?) {
    // Calling again with the same scope and source keeps the running collector and its tracked
    // interactions.
    if (this.scope === scope && this.source === source) return
    stop()
    this.scope = scope
    this.source = source
    observer = source?.let {
      scope.launch {
        // These lists are local to each collection, so a new observe starts with nothing pressed,
        // hovered or focused.
        val presses = mutableListOf<PressInteraction.Press>()
        val hovers = mutableListOf<HoverInteraction.Enter>()
        val focuses = mutableListOf<FocusInteraction.Focus>()
        it.interactions.collect { interaction ->
          when (interaction) {
            is PressInteraction.Press -> presses += interaction
            is PressInteraction.Release -> presses -= interaction.press
            is PressInteraction.Cancel -> presses -= interaction.press
            is HoverInteraction.Enter -> hovers += interaction
            is HoverInteraction.Exit -> hovers -= interaction.enter
            is FocusInteraction.Focus -> focuses += interaction
            is FocusInteraction.Unfocus -> focuses -= interaction.focus
          }
          // All three flags are recomputed on every event. With two presses held, releasing one
          // keeps pressed true, and the light moves to the remaining latest press.
          update(GlassInteractionSignals(focuses.isNotEmpty(), hovers.isNotEmpty(), presses.isNotEmpty()), presses.lastOrNull()?.pressPosition)
        }
      }
    }
  }

  fun configure(configuration: GlassInteractionControllerConfiguration) {
    val previous = this.configuration
    if (previous == configuration) return
    this.configuration = configuration
    // On the first configure the new slots act as the previous slots, so no owner counts as newly
    // installed.
    retarget(previous?.slots ?: configuration.slots, signals)
  }

  private fun update(next: GlassInteractionSignals, pressPosition: Offset?) {
    val previous = signals
    signals = next
    val configuration = configuration ?: return
    val scope = scope ?: return
    // The light follows the latest press only while pressed, and otherwise returns to the centre.
    val target = pressPosition?.takeIf { next.pressed } ?: size.center
    scope.launch(context(configuration)) {
      // An Unspecified position cannot be interpolated, so the first move snaps, as every move
      // does under reduced motion.
      if (configuration.reducedMotion || !position.value.isSpecified) {
        position.snapTo(target)
      } else {
        position.animateTo(target, configuration.positionAnimationSpec)
      }
      onChange()
    }
    // The previous signals are passed on so that selectTransitionSpec can tell which state just
    // became active.
    retarget(configuration.slots, previous)
  }

  // Resolves the targets for the current slots and signals and animates every axis that moved.
  private fun retarget(previousSlots: GlassInteractionSlots, previousSignals: GlassInteractionSignals) {
    val configuration = configuration ?: return
    val next = resolveGlassInteractionTargets(configuration.slots, signals)
    val previous = targets ?: resolveGlassInteractionTargets(previousSlots, previousSignals)
    targets = next
    // The targets are stored even without a scope, so the next retarget compares against them.
    val scope = scope ?: return
    fun axis(animatable: Animatable<Float, *>, from: OwnedGlassResponseValue, to: OwnedGlassResponseValue) {
      // Only the scale axes are made safe for rendering.
      val value = if (animatable === scaleX || animatable === scaleY) to.value.validScaleForRender() else to.value
      // Comparing with targetValue skips axes already heading to this value, so their running
      // animations are not restarted.
      if (animatable.targetValue == value) return
      // A response declared without specs animates with the default spring.
      val spec = selectTransitionSpec(from, to, previousSlots, configuration.slots, previousSignals, signals) ?: spring()
      scope.launch(context(configuration)) {
        animatable.animateTo(value, glassTransitionSpec(spec, configuration.reducedMotion)) { onChange() }
      }
    }
    axis(lighting, previous.lightingIntensity, next.lightingIntensity)
    axis(refraction, previous.refractionMultiplier, next.refractionMultiplier)
    axis(whitePoint, previous.whitePointDelta, next.whitePointDelta)
    axis(scaleX, previous.scaleX, next.scaleX)
    axis(scaleY, previous.scaleY, next.scaleY)
  }

  /**
   * The context adds FullMotionDurationScale only when full motion is forced.
   */
  private fun context(configuration: GlassInteractionControllerConfiguration): CoroutineContext =
    if (configuration.forceFullMotion) FullMotionDurationScale else EmptyCoroutineContext

  /**
   * This cancels only the observer. Animations already launched on the scope, along with the
   * signals, configuration and targets, are left as they are.
   */
  fun stop() {
    observer?.cancel()
    observer = null
    scope = null
    source = null
  }
}
