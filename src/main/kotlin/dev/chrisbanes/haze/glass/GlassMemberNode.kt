/*
 * Compose modifier node that ties a glass member to its nearest ancestor GlassContainerNode, found
 * by traversal key, and keeps its binding pointing back at it. Attaching, placement and binding
 * swaps all go through connect, which moves the node between containers and relocates the
 * binding's surface. Losing or regaining placement reports to the container through memberChanged.
 * Detaching or replacing the binding clears the surface location, size override and transition
 * alpha.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.UnplacedAwareModifierNode
import androidx.compose.ui.node.findNearestAncestor
import androidx.compose.ui.node.requireLayoutCoordinates

internal class GlassMemberNode(
    var binding: GlassMemberBinding,
    var transition: GlassMemberTransition,
    var groupKey: Any? = null,
) : Modifier.Node(),
    LayoutAwareModifierNode,
    TraversableNode,
    UnplacedAwareModifierNode {

    override val traverseKey: Any = GlassMemberTraversalKey

    var container: GlassContainerNode? = null
        private set

    var isUnplaced: Boolean = false
        private set

    override fun onAttach() {
        binding.node = this
        connect()
    }

    override fun onPlaced(coordinates: LayoutCoordinates) {
        // Read before clearing, so the container hears only about a return from the unplaced
        // state, not every placement.
        val wasUnplaced = isUnplaced
        isUnplaced = false
        connect()
        if (wasUnplaced) changed()
    }

    override fun onUnplaced() {
        // Repeated onUnplaced calls notify only once, and a detached node sends nothing.
        if (isAttached && !isUnplaced) {
            isUnplaced = true
            changed()
        }
    }

    fun connect() {
        if (!isAttached) return
        val nearest = findNearestAncestor(GlassContainerTraversalKey) as? GlassContainerNode
        if (container !== nearest) {
            // The second argument to add is true only when there was no previous container, e.g.
            // on first attach; moving from one container to another passes false.
            val wasAttached = container != null
            container?.remove(this, false)
            container = nearest
            nearest?.add(this, !wasAttached)
        }
        // Runs even when the container is unchanged.
        binding.surface?.relocateTo(nearest)
    }

    fun changed() {
        container?.memberChanged()
    }

    // True when the transform from this node to the owner is a pure translation.
    fun hasTranslationOnlyTransform(owner: LayoutCoordinates): Boolean {
        val transformed = Matrix()
        owner.transformFrom(requireLayoutCoordinates(), transformed)
        // Clear the translation row before comparing against identity.
        transformed[3, 0] = 0f
        transformed[3, 1] = 0f
        transformed[3, 2] = 0f
        // An offset of (10, 20) compares equal to identity here and returns true; a scale of 2
        // leaves [0, 0] at 2 and returns false.
        return transformed.values.contentEquals(Matrix().values)
    }

    fun update(binding: GlassMemberBinding) {
        if (this.binding === binding) return
        // An equal but distinct binding takes over the old one's state through adopt, and the node
        // stays in its container.
        if (this.binding == binding) {
            binding.adopt(this.binding)
            this.binding = binding
            return
        }
        // A different binding: the old one's surface, runtime values and back-reference are
        // released first; the new one connects now only if attached, otherwise onAttach does it.
        this.binding.surface?.relocateTo(null)
        this.binding.runtime?.opticalSizeOverride = null
        this.binding.runtime?.transitionAlpha = 1f
        this.binding.node = null
        this.binding = binding
        if (isAttached) {
            binding.node = this
            connect()
        }
    }

    override fun onDetach() {
        container?.remove(this)
        isUnplaced = false
        container = null
        binding.surface?.relocateTo(null)
        binding.runtime?.opticalSizeOverride = null
        binding.runtime?.transitionAlpha = 1f
        binding.node = null
    }
}
