package dev.chrisbanes.haze

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.unit.toIntSize
import androidx.compose.ui.unit.toSize

/** What an effect draws over. */
public sealed interface HazeInput {
  /** The effect node's own content. */
  public data object Content : HazeInput

  /**
   * The areas registered in [state] by [hazeSource] that [select] accepts. [retention] decides
   * whether the last frame is kept while no source is there.
   */
  public data class Sources(
    val state: HazeState,
    val select: (HazeSourceInfo) -> Boolean = AllSources,
    val retention: HazeSourceRetention = HazeSourceRetention.KeepLastFrame,
  ) : HazeInput

  /** What is already drawn behind the effect; [fallback] serves where that can't be read. */
  public data class Backdrop(val fallback: Sources? = null) : HazeInput
}

private val AllSources: (HazeSourceInfo) -> Boolean = { true }

/** Whether an effect keeps drawing its last frame while its sources are absent. */
public enum class HazeSourceRetention { DropFrame, KeepLastFrame }

internal fun keepsLastFrame(retention: HazeSourceRetention): Boolean =
  retention == HazeSourceRetention.KeepLastFrame

/** The source areas that [hazeSource] modifiers register, for [HazeInput.Sources] to draw. */
public class HazeState {
  internal val areas = mutableStateListOf<HazeArea>()
}

/** One recorded area of content: a source's, or an effect node's own. */
internal class HazeArea(var info: HazeSourceInfo) {
  var layer: GraphicsLayer? = null
  var coordinates: LayoutCoordinates? = null
  var contentVersion by mutableIntStateOf(0)
  var size by mutableStateOf(Size.Zero)
  var positionInRoot by mutableStateOf(Offset.Unspecified)

  val zIndex: Float get() = info.zIndex

  /** Records [scope]'s content into [layer] and draws it. */
  fun record(scope: ContentDrawScope, layer: GraphicsLayer) {
    with(scope) { layer.record(size.toIntSize()) { scope.drawContent() } }
    this.layer = layer
    size = scope.size
    // Not observed, so that the recording draw isn't invalidated by its own write.
    Snapshot.withoutReadObservation { contentVersion++ }
  }

  /** The entry drawing this area in [owner]'s space, or null while either isn't placed. */
  fun entryIn(owner: LayoutCoordinates): HazeSurfaceInputEntry? {
    // Read so that a moved area redraws the effects that draw it.
    positionInRoot
    val coordinates = coordinates?.takeIf { it.isAttached } ?: return null
    if (!owner.isAttached) return null
    val layer = layer ?: return null
    val transform = Matrix()
    owner.transformFrom(coordinates, transform)
    return HazeSurfaceInputEntry(this, layer, transform)
  }
}

/** An input layer and the transform that maps it into the drawing owner's space. */
internal class HazeSurfaceInputEntry(
  val area: HazeArea,
  val layer: GraphicsLayer,
  val transform: Matrix,
)

/** The input an effect drew from: compared by identity to tell whether its sources changed. */
public interface HazeEffectInputSnapshot

internal data class SurfaceInputVersion(
  val area: HazeArea,
  val layer: GraphicsLayer,
  val contentVersion: Int,
  val transform: Matrix,
  val size: Size,
  val clip: Rect?,
)

/** The versions of the entries and the capture generations of the members drawn from. */
internal class SurfaceInputSnapshot(
  val versions: List<SurfaceInputVersion>,
  val generations: List<Int>,
) : HazeEffectInputSnapshot {
  fun matches(entries: List<HazeSurfaceInputEntry>, members: List<HazeEffectSurface>): Boolean =
    versions.size == entries.size &&
      generations == members.map { it.node.inputCaptureGeneration } &&
      versions.indices.all { i ->
        val version = versions[i]
        val entry = entries[i]
        version.area === entry.area && version.layer === entry.layer &&
          version.contentVersion == entry.area.contentVersion && version.size == entry.area.size &&
          version.transform.values.contentEquals(entry.transform.values)
      }
}

/** Records this content as a source area in [state], drawn by effects whose input selects it. */
public fun Modifier.hazeSource(state: HazeState, zIndex: Float = 0f, key: Any? = null): Modifier =
  // A layer of its own, so that a sibling's redraw doesn't record the source again.
  this.graphicsLayer() then HazeSourceElement(state, zIndex, key)

private data class HazeSourceElement(
  val state: HazeState,
  val zIndex: Float,
  val key: Any?,
) : ModifierNodeElement<HazeSourceNode>() {
  override fun create() = HazeSourceNode(state, HazeSourceInfo(key, zIndex))

  override fun update(node: HazeSourceNode) {
    if (node.state !== state) {
      node.state.areas -= node.area
      node.state = state
      state.areas += node.area
    }
    if (node.area.info.key != key || node.area.info.zIndex != zIndex) {
      node.area.info = HazeSourceInfo(key, zIndex)
      node.area.contentVersion++
    }
  }
}

private class HazeSourceNode(var state: HazeState, info: HazeSourceInfo) :
  Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
  val area = HazeArea(info)

  override fun onAttach() {
    state.areas += area
  }

  override fun onDetach() {
    state.areas -= area
    area.layer?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
    area.layer = null
  }

  override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
    area.coordinates = coordinates
    area.positionInRoot = coordinates.positionInRoot()
    area.size = coordinates.size.toSize()
  }

  override fun ContentDrawScope.draw() {
    val layer = area.layer ?: requireGraphicsContext().createGraphicsLayer()
    area.record(this, layer)
    drawLayer(layer)
  }
}
