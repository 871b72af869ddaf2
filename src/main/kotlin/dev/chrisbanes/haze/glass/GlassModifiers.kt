package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeEffectNode
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazePerformanceMode

/**
 * A container whose glass members merge into one glass field when they come within
 * [mergeDistance] of each other. Members enter and leave with [memberTransitionSpec], which
 * [memberReducedMotionPolicy] may make instant; an active scroll of [scrollState] ends them.
 */
public fun Modifier.glassContainer(
  mergeDistance: Dp = 16.dp,
  scrollState: ScrollableState? = null,
  memberTransitionSpec: FiniteAnimationSpec<Float> = spring(stiffness = Spring.StiffnessMediumLow),
  memberReducedMotionPolicy: GlassReducedMotionPolicy = GlassReducedMotionPolicy.System,
): Modifier = this then GlassContainerElement(mergeDistance, scrollState, memberTransitionSpec, memberReducedMotionPolicy)

private data class GlassContainerElement(
  val mergeDistance: Dp,
  val scrollState: ScrollableState?,
  val memberTransitionSpec: FiniteAnimationSpec<Float>,
  val memberReducedMotionPolicy: GlassReducedMotionPolicy,
) : ModifierNodeElement<GlassContainerNode>() {
  override fun create() = GlassContainerNode(mergeDistance, scrollState, memberTransitionSpec, memberReducedMotionPolicy)

  override fun update(node: GlassContainerNode) {
    node.mergeDistance = mergeDistance
    node.scrollState = scrollState
    node.memberTransitionSpec = memberTransitionSpec
    node.memberReducedMotionPolicy = memberReducedMotionPolicy
    if (node.isAttached) node.memberChanged()
  }
}

/**
 * Glass drawn over [input] with [style]. Inside a [glassContainer] the container draws it, merged
 * with its neighbours, entering and leaving with [transition]; members sharing a [groupKey] draw as
 * one unit. Outside any container it draws itself. [interactionSource]'s presses, hovers and
 * focus animate the style's `pressed`, `hovered` and `focused` responses.
 */
public fun Modifier.glass(
  input: HazeInput,
  style: GlassStyle = GlassStyle,
  interactionSource: InteractionSource? = null,
  performanceMode: HazePerformanceMode = HazePerformanceMode.Fixed(1f),
  transition: GlassMemberTransition = GlassMemberTransition.Fade,
  groupKey: Any? = null,
): Modifier = this then GlassElement(
  input,
  GlassNodeConfiguration(style, performanceMode, interactionSource),
  transition,
  groupKey,
)

private data class GlassElement(
  val input: HazeInput,
  val configuration: GlassNodeConfiguration,
  val transition: GlassMemberTransition,
  val groupKey: Any?,
) : ModifierNodeElement<GlassNode>() {
  override fun create() = GlassNode(input, configuration, transition, groupKey)

  override fun update(node: GlassNode) = node.update(input, configuration, transition, groupKey)
}

/** The effect node running [GlassHazeEffectFactory]'s renderer, paired with its member node. */
private class GlassNode(
  input: HazeInput,
  configuration: GlassNodeConfiguration,
  transition: GlassMemberTransition,
  groupKey: Any?,
) : DelegatingNode() {
  private val effect = delegate(HazeEffectNode(input, GlassHazeEffectFactory, configuration))
  private val member = delegate(GlassMemberNode(bindingFor(input), transition, groupKey))

  private fun bindingFor(input: HazeInput) =
    GlassMemberBinding(input, effect.expandLayerBounds, effect.surface, effect.renderer as GlassRuntimeEffect)

  fun update(input: HazeInput, configuration: GlassNodeConfiguration, transition: GlassMemberTransition, groupKey: Any?) {
    effect.update(input, GlassHazeEffectFactory, configuration)
    member.transition = transition
    if (member.groupKey != groupKey) {
      member.groupKey = groupKey
      member.changed()
    }
    member.update(bindingFor(input))
  }
}
