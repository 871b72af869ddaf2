/*
 * Checks GlassContainerNode's merging, grouping, overflow, member transitions and placement reuse.
 * Each test hosts glass members over Stripes inside a container, then reads the node's model and
 * renderer. A scene is 400 by 200 at density 1, so a dp equals a pixel. Frame counts are set
 * against the 200ms tween: 30 frames, about 480ms, let a transition finish, while 4 frames, 64ms,
 * do not.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.TestScene
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The real container node, kept by the test that creates it. */
private class ContainerElement(
  val policy: GlassReducedMotionPolicy,
  val scroll: ScrollableState?,
  val onCreate: (GlassContainerNode) -> Unit,
) : ModifierNodeElement<GlassContainerNode>() {
  /**
   * The new node is handed to onCreate so that the test can keep it.
   */
  override fun create() = GlassContainerNode(20.dp, scroll, tween(200), policy).also(onCreate)
  override fun update(node: GlassContainerNode) {}
  /**
   * Equality is by identity, so a recomposition offers a new element. Because update does nothing,
   * the node keeps the policy and scroll it was created with.
   */
  override fun equals(other: Any?) = other === this
  override fun hashCode() = 0
}

/** A scroll that never stops. */
private object Scrolling : ScrollableState {
  /**
   * Always true, so the container sees a scroll that is in progress.
   */
  override val isScrollInProgress = true
  /**
   * The whole delta is consumed.
   */
  override fun dispatchRawDelta(delta: Float) = delta
  override suspend fun scroll(scrollPriority: MutatePriority, block: suspend ScrollScope.() -> Unit) {}
}

class GlassContainerTest {
  private val state = HazeState()
  private lateinit var container: GlassContainerNode
  private val model get() = container.model
  /**
   * Flattens the members of all surfaces into a single list of identities.
   */
  private val identities get() = model.surfaces.flatMap { it.members }.map { it.identity }

  private fun scene(
    policy: GlassReducedMotionPolicy = GlassReducedMotionPolicy.Full,
    scroll: ScrollableState? = null,
    members: @Composable () -> Unit,
  ) = TestScene(400, 200) {
    Box {
      Stripes(state)
      Box(Modifier.size(400.dp, 200.dp).then(ContainerElement(policy, scroll) { container = it })) { members() }
    }
  }

  @Composable
  private fun Member(x: Float, y: Float = 20f, width: Float = 60f, transition: GlassMemberTransition = GlassMemberTransition.Fade, groupKey: Any? = null) {
    Box(Modifier.offset(x.dp, y.dp).size(width.dp, 40.dp).glass(HazeInput.Sources(state), transition = transition, groupKey = groupKey))
  }

  @Test
  fun membersWithinTheMergeDistanceDrawAsOneSurfaceAndSplitWhenMovedApart() {
    var second by mutableStateOf(80f)
    scene {
      Member(10f)
      Member(second)
    }.use { scene ->
      scene.frame(2)
      assertEquals(1, container.renderer.surfaceCount)
      assertEquals(2, model.surfaces.single().groups.size)
      second = 200f
      scene.frame(2)
      assertEquals(2, container.renderer.surfaceCount)
    }
  }

  @Test
  fun membersSharingAGroupKeyDrawAsOneUnitAndAFifthUnitOverflows() {
    // The two pair members, 10..70 and 70..130, form one unit. The four members after them start
    // at 140, 205, 270 and 335, which makes five units in all.
    scene {
      Member(10f, groupKey = "pair")
      Member(70f, groupKey = "pair")
      for (i in 0 until 4) Member(140f + i * 65f)
    }.use { scene ->
      scene.frame(2)
      val units = model.surfaces.first().groups
      assertEquals(2, units.first().size)
      // The first surface holds four units: the pair and three singles. The fifth unit is counted
      // as excess in the overflow.
      assertEquals(4, units.size)
      assertEquals(1, model.overflow.single().excessCount)
      assertEquals(2, container.renderer.surfaceCount)
    }
  }

  @Test
  fun aNewMemberFadesInAndAMatchedOneGrowsOutOfItsNeighbour() {
    var added by mutableStateOf(false)
    var transition by mutableStateOf(GlassMemberTransition.Fade)
    scene {
      Member(10f)
      if (added) Member(80f, transition = transition)
    }.use { scene ->
      scene.frame(2)
      added = true
      scene.frame(2)
      assertTrue(model.surfaces.flatMap { it.members }.any { it.fading })
      // Thirty frames, about 480ms, is well past the 200ms tween.
      scene.frame(30)
      assertTrue(model.surfaces.flatMap { it.members }.none { it.fading })
      // The member is removed at the same time as the transition is switched, so it can be added
      // back later as MatchedGeometry.
      added = false
      transition = GlassMemberTransition.MatchedGeometry
      scene.frame(30)
      added = true
      scene.frame(2)
      val grown = model.surfaces.flatMap { it.members }.single { it.link != null }
      // It rests at x 80 and starts out at its neighbour's place, x 10.
      assertTrue(grown.rect.left < 40f, "grows from its neighbour, was ${grown.rect}")
      scene.frame(30)
      // Once the growth ends, the member's link is cleared.
      assertTrue(model.surfaces.flatMap { it.members }.none { it.link != null })
    }
  }

  @Test
  fun aRemovedMemberLeavesAGhostThatEnds() {
    var shown by mutableStateOf(true)
    scene {
      Member(10f)
      if (shown) Member(80f)
    }.use { scene ->
      scene.frame(2)
      shown = false
      scene.frame(2)
      // A removed member stays in the model as a ghost while it animates out.
      assertTrue(identities.any { it is GlassMemberGhost })
      scene.frame(30)
      assertTrue(identities.none { it is GlassMemberGhost })
      // Once the ghost ends, only the member at 10 is left.
      assertEquals(1, identities.size)
    }
  }

  @Test
  fun reducedMotionAndAnActiveScrollEndTransitionsAtOnce() {
    for (case in listOf("reduced", "scroll")) {
      var shown by mutableStateOf(true)
      scene(
        policy = if (case == "reduced") GlassReducedMotionPolicy.Reduced else GlassReducedMotionPolicy.Full,
        scroll = Scrolling.takeIf { case == "scroll" },
      ) {
        Member(10f)
        if (shown) Member(80f)
      }.use { scene ->
        scene.frame(2)
        shown = false
        // A transition would still run 200ms from now.
        scene.frame(4)
        // After 64ms the ghost is already gone in both cases, even though the tween is 200ms.
        assertTrue(identities.none { it is GlassMemberGhost }, case)
      }
    }
  }

  @Test
  fun aPlacementOnlyMoveReusesTheModelAndAChangedMemberDoesNot() {
    var shift by mutableStateOf(0f)
    var width by mutableStateOf(60f)
    scene {
      // Shifting this Box moves both members together, so their relative layout does not change.
      Box(Modifier.offset(shift.dp, 0.dp)) {
        Member(10f, width = width)
        Member(150f)
      }
    }.use { scene ->
      scene.frame(2)
      val reused = container.placementReusePasses
      shift = 30f
      scene.frame(2)
      // A pure shift of 30 counts as exactly one extra reuse pass.
      assertEquals(reused + 1, container.placementReusePasses)
      width = 80f
      scene.frame(2)
      // A width change from 60 to 80 changes a member, so the count stays where it was.
      assertEquals(reused + 1, container.placementReusePasses)
    }
  }

  @Test
  fun aMemberDrawsItselfOnceItsContainerIsGone() {
    var contained by mutableStateOf(true)
    TestScene(200, 100) {
      Box {
        Stripes(state)
        // The same member sits at 20..140 by 20..70 with or without the container, so the pixel at
        // (80, 45) falls inside it.
        val member = @Composable { Box(Modifier.offset(20.dp, 20.dp).size(120.dp, 50.dp).glass(HazeInput.Sources(state))) }
        if (contained) {
          Box(Modifier.size(200.dp, 100.dp).then(ContainerElement(GlassReducedMotionPolicy.Full, null) { container = it })) { member() }
        } else {
          Box(Modifier.size(200.dp, 100.dp)) { member() }
        }
      }
    }.use { scene ->
      scene.frame(2)
      assertEquals(1, container.renderer.surfaceCount)
      val owned = scene.pixel(80, 45)
      contained = false
      scene.frame(2)
      // Within 0.03, the member drawing itself matches what the container drew for it.
      dev.chrisbanes.haze.assertColor(owned, scene.pixel(80, 45), 0.03f)
    }
  }
}
