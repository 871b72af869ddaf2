package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.TraversableNode.Companion.TraverseDescendantsAction
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.node.traverseDescendants
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import dev.chrisbanes.haze.HazeEffectContentTransform
import dev.chrisbanes.haze.HazeEffectSurface
import dev.chrisbanes.haze.HazeEffectSurfaceOwner
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeLogger
import dev.chrisbanes.haze.drawHazeEffectSurfaces
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

public class GlassContainerNode(
    public var mergeDistance: Dp,
    public var scrollState: ScrollableState?,
    public var memberTransitionSpec: FiniteAnimationSpec<Float>,
    public var memberReducedMotionPolicy: GlassReducedMotionPolicy,
) :
    Modifier.Node(),
    DrawModifierNode,
    LayoutAwareModifierNode,
    TraversableNode,
    HazeEffectSurfaceOwner {

    override val traverseKey: Any
        get() = GlassContainerTraversalKey

    override var surfaceCoordinates: LayoutCoordinates? = null
        private set

    // Registered members in draw order, plus ghosts of members that are fading out. Kept in layout
    // (preorder) order by [orderRegistrationsByLayout].
    private val registrations = mutableListOf<Any>()

    /**
     * Members waiting for a transition to start.
     */
    private val pending = mutableSetOf<GlassMemberNode>()

    // Members currently reported as unplaced. They are left out of the live snapshots until they
    // are placed again, at which point they rejoin the pending fade-in set.
    private val unplacedMembers = mutableSetOf<GlassMemberNode>()
    /**
     * Running transitions; a null neighbour means a fade-in, otherwise a grow out of that
     * neighbour.
     */
    private val attaching = mutableMapOf<GlassMemberNode, GlassMemberAttach>()
    /**
     * Last drawn snapshot per member or ghost.
     */
    private val latest = mutableMapOf<Any?, GlassMemberSnapshot>()
    private var suppressTransitions = true
    private var children: GraphicsLayer? = null
    private var membersClaimed = false
    private var refreshing = false

    // Set while the renderer reconciles, so surface callbacks fired during the commit do not
    // re-enter clustering; the next draw picks up any change.
    private var reconciling = false
    private var mergeDistanceCheckPending = false

    // Dirty flags:
    //   reclusterPending — placement changed; recluster on the next draw.
    //   modelDirty       — members, inputs or registration order changed; the cached model cannot
    //                      simply be translated to the new placement.
    private var reclusterPending = false
    private var modelDirty = true
    private var canReusePlacement = false

    /**
     * Set only by the placement fast path and cleared at the start of each recluster.
     */
    internal var placementPreviousModel: GlassClusterModel? = null
        private set

    internal var placementOffset: Offset = Offset.Zero
        private set

    /** Number of recluster passes run so far. */
    internal var reclusterPasses: Int = 0
        private set

    private var overflow: List<GlassClusterOverflow> = emptyList()

    internal val renderer: GlassContainerRenderer = GlassContainerRenderer(this)

    internal var model: GlassClusterModel = GlassClusterModel(emptyList(), null, emptyList())
        private set

    private var clustered: List<GlassMemberSnapshot> = emptyList()
    private var clusteredMergeDistance: Float = Float.NaN

    internal var clusteringPasses: Int = 0
        private set

    internal var placementReusePasses: Int = 0
        private set

    // Per-pass caches, only present while a recluster runs.
    private var passBounds: HashMap<HazeEffectSurface, Rect?>? = null
    private var passTransforms: HashMap<GlassRuntimeEffect, Pair<Size, HazeEffectContentTransform>>? = null

    /**
     * Registrations without ghosts, in draw order.
     */
    private val members: List<GlassMemberNode>
        get() = registrations.filterIsInstance<GlassMemberNode>()

    /**
     * True only for the System policy when the duration scale is exactly 0; no scale in the
     * context counts as motion on.
     */
    private val transitionsOff: Boolean
        get() = memberReducedMotionPolicy == GlassReducedMotionPolicy.System &&
            coroutineScope.coroutineContext[MotionDurationScale]?.scaleFactor == 0f

    internal val mergeDistancePx: Float
        get() = with(requireDensity()) { mergeDistance.toPx() }

    /**
     * Suppresses member transitions (and ends running ghosts) once the attached scroll state reports
     * an active scroll.
     */
    private fun observeScroll() {
        // Already suppressed, so nothing to end.
        if (suppressTransitions) return
        val state = scrollState ?: return
        // Read without observation so the calling draw or recluster is not invalidated each time
        // the scroll state changes.
        val scrollInProgress = Snapshot.withoutReadObservation { state.isScrollInProgress }
        if (scrollInProgress) {
            suppressTransitions = true
            // An active scroll retires every ghost at once.
            endGhosts { true }
        }
    }

    public override fun onAttach() {
        children = requireGraphicsContext().createGraphicsLayer()
        val placedAtAttach = requireLayoutCoordinates()
        // Only trust the coordinates at attach time when they are attached and non-empty; otherwise
        // wait for onPlaced.
        if (placedAtAttach.isAttached && placedAtAttach.size != IntSize.Zero) {
            surfaceCoordinates = placedAtAttach
        }
    }

    public override fun onPlaced(coordinates: LayoutCoordinates) {
        surfaceCoordinates = coordinates
        // Connect every member on first placement so they are registered before the first
        // recluster pass runs.
        if (!membersClaimed) {
            membersClaimed = true
            traverseDescendants(GlassMemberTraversalKey) {
                (it as GlassMemberNode).connect()
                TraverseDescendantsAction.ContinueTraversal
            }
        }
        placementChanged()
    }

    /**
     * Registers a member with this container. When [appearing] is set and transitions are not
     * suppressed, the member is queued to transition in.
     */
    internal fun add(member: GlassMemberNode, appearing: Boolean = true) {
        // A repeated add does not queue another transition but still marks the model dirty.
        if (!registrations.contains(member)) {
            registrations.add(member)
            observeScroll()
            if (appearing && !suppressTransitions) {
                pending.add(member)
            }
        }
        memberChanged()
    }

    /**
     * Unregisters a member from this container. When [leaving] is set, the member's last drawn
     * snapshot may be kept as a ghost that fades out.
     */
    internal fun remove(member: GlassMemberNode, leaving: Boolean = true) {
        observeScroll()
        // Reclustering first refreshes latest at the current placement, so the ghost built below
        // starts from where the member is now. It only runs when a ghost could be created.
        if (leaving && reclusterPending && !suppressTransitions && !transitionsOff) {
            recluster(refreshLayoutOrder = false)
        }
        renderer.releaseMember(member)
        pending.remove(member)
        unplacedMembers.remove(member)
        attaching.remove(member)?.job?.cancel()
        // This member may have been another independent member's merge target.
        for (independent in attaching.filterValues { it.neighbour == member }.keys) {
            endGrow(independent)
        }
        endGhosts { it.anchor == member }
        // The member node may outlive this container, so undo the optical size and transition
        // alpha this container drove.
        member.binding.runtime?.let {
            it.opticalSizeOverride = null
            it.transitionAlpha = 1f
        }
        val last = latest.remove(member)
        val slot = registrations.indexOf(member)
        if (slot >= 0) {
            val ghost = if (last != null && leaving) ghostOf(member, last) else null
            if (ghost != null) {
                // The ghost takes the member's slot so it keeps the member's draw order.
                registrations[slot] = ghost
            } else {
                registrations.removeAt(slot)
            }
        }
        memberChanged()
    }

    /**
     * Reorders tracked members to their layout-pass (preorder) order, so draw order follows layout
     * order regardless of registration churn.
     */
    private fun orderRegistrationsByLayout() {
        val (slots, target) = layoutOrderedSlots()
        // Only slots already holding members are rewritten, so ghosts keep their indices. Example:
        // [A, ghost, B] with layout order B, A gives slots [0, 2] and target [B, A], so the list
        // becomes [B, ghost, A].
        for ((i, value) in slots.withIndex()) {
            if (registrations[value] != target[i]) modelDirty = true
            registrations[value] = target[i]
        }
    }

    /**
     * Whether the current [registrations] order no longer matches layout pass (preorder) order.
     */
    private fun layoutOrderChanged(): Boolean {
        val (slots, target) = layoutOrderedSlots()
        for (i in slots.indices) {
            if (registrations[slots[i]] != target[i]) return true
        }
        return false
    }

    /**
     * Layout pass (preorder) order of the members registered with this container. Returns the
     * registration indices holding those members paired with the members in layout order.
     */
    private fun layoutOrderedSlots(): Pair<List<Int>, List<GlassMemberNode>> {
        val layoutOrdered = mutableListOf<GlassMemberNode>()
        traverseDescendants(GlassMemberTraversalKey) {
            val member = it as GlassMemberNode
            if (member.container === this@GlassContainerNode) layoutOrdered.add(member)
            TraverseDescendantsAction.ContinueTraversal
        }
        val registered = registrations.toHashSet()
        val target = layoutOrdered.filter { it in registered }
        val targetSet = target.toHashSet()
        val slots = registrations.indices.filter { registrations[it] in targetSet }
        return slots to target
    }

    /**
     * Parks members that became unplaced in [unplacedMembers], cancelling their pending and running
     * transitions and leaving a ghost of their last snapshot where possible. Members that are placed
     * again leave the set, drop their ghosts and rejoin the pending fade-in set.
     */
    private fun leaveOrRejoinUnplacedMembers() {
        for (member in members) {
            if (member.isUnplaced) {
                // add returns true only on the first pass that sees the member unplaced, so its
                // transitions and ghost are handled once per unplacement.
                if (unplacedMembers.add(member)) {
                    pending.remove(member)
                    attaching.remove(member)?.job?.cancel()
                    val last = latest.remove(member) ?: continue
                    // The ghost is inserted just before the member, so it draws at the member's
                    // place in the order.
                    ghostOf(member, last)?.let { registrations.add(registrations.indexOf(member), it) }
                }
            } else if (unplacedMembers.remove(member)) {
                endGhosts { it.last.identity === member }
                observeScroll()
                if (!suppressTransitions) pending.add(member)
            }
        }
    }

    private fun endGhosts(remove: (GlassMemberGhost) -> Boolean) {
        val retired = registrations.filterIsInstance<GlassMemberGhost>().filter(remove)
        // Removing ghosts changes the registrations, so the model must be rebuilt.
        if (retired.isNotEmpty()) modelDirty = true
        for (ghost in retired) {
            // Cancelling stops the animation before onEnd runs, since onEnd follows it in the same
            // coroutine.
            ghost.job?.cancel()
            latest.remove(ghost)
        }
        registrations.removeAll(retired)
    }

    /**
     * Creates a ghost that fades [member]'s [last] snapshot out toward a neighbour or a borrowed
     * anchor, or returns null when no transition should run.
     */
    private fun ghostOf(member: GlassMemberNode, last: GlassMemberSnapshot): GlassMemberGhost? {
        if (!isAttached || suppressTransitions || transitionsOff ||
            member.transition == GlassMemberTransition.None ||
            !last.translationOnly ||
            !isValidGlassMember(last.layoutRect) ||
            !isValidGlassMember(last.rect) ||
            last.key.input is HazeInput.Content
        ) {
            return null
        }
        val live = liveSnapshots()
            .filterValues { isValidGlassMember(it.layoutRect) && isValidGlassMember(it.rect) }
        val liveMembers = live.keys
        // The leaving member uses last, since its latest entry was already removed. Only ghosts,
        // the member itself and live members are kept.
        val registered = registrations.mapNotNull { registration ->
            if (registration === member) {
                last
            } else {
                latest[registration]
            }
        }.filter { snapshot ->
            snapshot.identity === member ||
                snapshot.identity !is GlassMemberNode ||
                snapshot.identity in liveMembers
        }
        val neighbour = if (member.transition == GlassMemberTransition.MatchedGeometry) {
            resolveGlassNeighbour(last, registered, mergeDistancePx)
        } else {
            null
        }
        // Without a neighbour, the ghost borrows an anchor from snapshots that draw the same
        // sources; with neither, no ghost is made.
        val anchorMember = neighbour ?: resolveGlassBorrowedAnchor(
            last,
            registered.filter { it.drawsSourcesOf(last) },
        ) ?: return null
        val ghost = GlassMemberGhost(
            last = last,
            neighbour = neighbour?.identity as GlassMemberNode?,
            anchor = anchorMember.identity as GlassMemberNode,
        )
        ghost.job = animate(ghost.progress, 0f) {
            registrations.remove(ghost)
            latest.remove(ghost)
        }
        return ghost
    }

    // Animates [progress] to [target] on this node's scope, honouring the reduced-motion policy and
    // the current animation duration scale, then runs [onEnd].
    private fun animate(
        progress: Animatable<Float, AnimationVector1D>,
        target: Float,
        onEnd: () -> Unit,
    ): Job {
        val durationScale = coroutineScope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
        val (instant, forced) = reducedMotion(memberReducedMotionPolicy, durationScale)
        // When reducedMotion reports instant or forced, the coroutine runs with
        // FullMotionDurationScale in place of the scope's own scale.
        val scaleContext = if (instant || forced) FullMotionDurationScale else EmptyCoroutineContext
        return coroutineScope.launch(scaleContext) {
            if (instant) {
                progress.snapTo(target)
            } else {
                // Each frame of the transition reclusters, so the drawn model follows it.
                progress.animateTo(target, memberTransitionSpec) { placementChanged() }
            }
            onEnd()
            memberChanged()
        }
    }

    /**
     * Marks both clustering and placement dirty: the member set, an input, or a layout-order change
     * can re-segment clusters.
     */
    public fun memberChanged() {
        modelDirty = true
        placementChanged()
    }

    /**
     * Records that member positions moved and schedules a recluster for the next draw. No-ops while
     * detached, while reclustering, or before the container has coordinates.
     */
    private fun placementChanged() {
        // Ignored while reclustering, so surface and placement callbacks fired by recluster do not
        // schedule another one.
        if (isAttached && !refreshing && surfaceCoordinates != null) {
            observeScroll()
            reclusterPending = true
            invalidateDraw()
        }
    }

    /**
     * Runs member lifecycle bookkeeping, transitions, styling and clustering, rebuilding [model].
     * When layout is complete and nothing structural changed, the cached model is translated to the
     * new placement instead.
     */
    private fun recluster(refreshLayoutOrder: Boolean) {
        if (!isAttached || refreshing || surfaceCoordinates == null) return
        reclusterPending = false
        placementPreviousModel = null
        reclusterPasses++
        if (refreshLayoutOrder) mergeDistanceCheckPending = false
        refreshing = true
        passBounds = HashMap()
        passTransforms = HashMap()
        try {
            // Reads here are not recorded, so recluster running inside draw does not subscribe
            // draw to every state it touches.
            Snapshot.withoutReadObservation {
                leaveOrRejoinUnplacedMembers()
                if (refreshLayoutOrder) orderRegistrationsByLayout()
                // The cached model is reused only from draw (refreshLayoutOrder) with a clean
                // model. reusePlacedModel runs only when both hold and falls through to the full
                // pass when it returns false.
                if (!refreshLayoutOrder || modelDirty || !reusePlacedModel()) {
                    if (pending.isNotEmpty()) startTransitions(liveSnapshots())
                    val members = members
                    val opticalSize = glassOpticalSize(opticalSizes(members))
                    for (member in members) {
                        val runtime = member.binding.runtime ?: continue
                        val transitionAlpha = when (val current = attaching[member]) {
                            null -> 1f
                            else -> if (current.neighbour == null) {
                                current.progress.value.coerceIn(0f, 1f)
                            } else {
                                1f
                            }
                        }
                        if (
                            runtime.opticalSizeOverride != opticalSize ||
                            runtime.transitionAlpha != transitionAlpha
                        ) {
                            runtime.opticalSizeOverride = opticalSize
                            runtime.transitionAlpha = transitionAlpha
                            runtime.refreshMemberMaterial()
                        }
                    }
                    var live = liveSnapshots()
                    // A member without a live snapshot whose surface has no owner-space bounds drops its
                    // stale snapshot.
                    for (member in members) {
                        if (member !in live) {
                            val surface = member.binding.surface
                            if (surface != null && surface.ownerBounds() == null) {
                                latest.remove(member)
                            }
                        }
                    }
                    // Lazy, so the bounds are computed only if a grow reaches the distance check.
                    val liveLayoutBounds = lazy { glassUnitLayoutBounds(drawnSnapshots(live)) }
                    // End grows whose neighbour is gone, incompatible, or out of merge distance. Out of
                    // distance only counts once layout is complete; until then the check is deferred.
                    attaching.filter { (member, grow) ->
                        val neighbour = grow.neighbour ?: return@filter false
                        // A member that is not live keeps its grow; a neighbour that is not live
                        // ends it.
                        val current = live[member] ?: return@filter false
                        val attached = live[neighbour] ?: return@filter true
                        when {
                            !current.canTransitionWith(attached) -> true
                            isWithinMergeDistanceOf(current, neighbour, live, liveLayoutBounds.value) -> false
                            // Out of distance ends the grow only in a pass that also refreshed
                            // layout order. Otherwise the check is deferred to the next draw.
                            refreshLayoutOrder -> true
                            else -> {
                                mergeDistanceCheckPending = true
                                false
                            }
                        }
                    }.keys.map(::endGrow).any { it }.also { if (it) live = liveSnapshots() }
                    // Recomputed lazily after live may have been rebuilt above.
                    val projectedLiveLayoutBounds = lazy { glassUnitLayoutBounds(drawnSnapshots(live)) }
                    endGhosts { ghost ->
                        val current = live[ghost.anchor]
                        current == null ||
                            !isValidGlassMember(current.layoutRect) ||
                            !isValidGlassMember(current.rect) ||
                            !current.drawsSourcesOf(ghost.last) ||
                            current.key.input != ghost.last.key.input ||
                            current.key.expandLayerBounds != ghost.last.key.expandLayerBounds ||
                            (
                                ghost.neighbour != null &&
                                    (
                                        !ghost.last.canTransitionWith(current) ||
                                            !isWithinMergeDistanceOf(
                                                ghost.last,
                                                ghost.anchor,
                                                live,
                                                projectedLiveLayoutBounds.value,
                                            )
                                        )
                                )
                    }
                    // Repeats until no member links to a partner outside its own cluster. Each
                    // further iteration follows ending the grows and ghosts found in the previous
                    // one.
                    while (true) {
                        // Snapshots drawn so far in this pass, keyed by registration; later registrations
                        // morph toward the frame their neighbour has already been given.
                        val drawn = mutableMapOf<Any, GlassMemberSnapshot>()
                        val snapshots = registrations.mapNotNull { registration ->
                            when (registration) {
                                is GlassMemberNode -> {
                                    val current = live[registration]
                                    when {
                                        current == null -> null
                                        else -> {
                                            val attach = attaching[registration]
                                            val neighbour = attach?.neighbour
                                            when {
                                                attach == null -> current
                                                neighbour == null -> current.copy(fading = true)
                                                else -> {
                                                    // Prefers the frame already given to the neighbour
                                                    // in this pass. A neighbour later in the order falls
                                                    // back to its drawn snapshot.
                                                    val base = drawn[neighbour] ?: drawnSnapshot(neighbour, live)
                                                    if (base == null) {
                                                        current
                                                    } else {
                                                        val (rect, material) = current.morphedFrom(
                                                            base,
                                                            attach.progress.value,
                                                        )
                                                        registration.snapshot(
                                                            rect,
                                                            current.key,
                                                            material,
                                                            base.identity,
                                                        ).copy(sourceSelection = current.sourceSelection)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                is GlassMemberGhost -> {
                                    // Ghosts with a neighbour use that neighbour as their anchor,
                                    // and ghosts whose anchor has no live snapshot were ended
                                    // above, so a drawn or live snapshot exists here.
                                    val source = registration.neighbour?.let { neighbour ->
                                        checkNotNull(drawn[neighbour] ?: drawnSnapshot(neighbour, live))
                                    }
                                    registration.snapshot(source)
                                }
                                else -> null
                            }?.also { drawn[registration] = it }
                        }
                        // Every snapshot becomes the latest for its member or ghost, for use by
                        // later passes and ghosts.
                        snapshots.forEach { latest[it.identity] = it }
                        // The optical size is recomputed over every live member, including ones
                        // without a snapshot this pass.
                        val opticalSize = glassOpticalSize(opticalSizes(live.keys))
                        val mergeDistance = mergeDistancePx
                        // clusteredMergeDistance starts as NaN, and NaN never equals any value, so
                        // the first pass after attach or detach always runs full clustering.
                        val placedModel = if (mergeDistance == clusteredMergeDistance) {
                            model.translatedTo(clustered, snapshots, opticalSize)
                        } else {
                            null
                        }
                        // translatedTo returns null when the cached model cannot be translated,
                        // and full clustering runs instead.
                        model = placedModel ?: clusterGlassMembers(snapshots, mergeDistance, opticalSize).also {
                            clusteringPasses++
                        }
                        clustered = snapshots
                        clusteredMergeDistance = mergeDistance
                        // Members linked to a partner outside their own cluster end their grow or ghost,
                        // then the pass runs again.
                        val membersLinkedOutside = model.surfaces.flatMap { surface ->
                            surface.members.filter { member ->
                                member.link != null && surface.members.none { it.identity === member.link }
                            }
                        }.map { it.identity }
                        if (membersLinkedOutside.isEmpty()) break
                        val restartedAsFadeIn = membersLinkedOutside
                            .filterIsInstance<GlassMemberNode>()
                            .map(::endGrow)
                            .any { it }
                        if (restartedAsFadeIn) live = liveSnapshots()
                        endGhosts { it in membersLinkedOutside }
                    }
                    // Reuse is valid only when every input is a settled, translation-only member.
                    canReusePlacement =
                        pending.isEmpty() &&
                        attaching.isEmpty() &&
                        registrations.none { it is GlassMemberGhost } &&
                        clustered.isNotEmpty() &&
                        clustered.all { snapshot ->
                            snapshot.identity is GlassMemberNode &&
                                snapshot.translationOnly &&
                                snapshot.link == null &&
                                !snapshot.fading &&
                                snapshot.rect == snapshot.layoutRect &&
                                snapshot.sampleLayoutRect == snapshot.layoutRect
                        }
                    modelDirty = false
                    // Logs overflow only when it differs from the last pass.
                    if (model.overflow != overflow) {
                        overflow = model.overflow
                        overflow.forEach { HazeLogger.d("GlassContainer") { "Glass cluster overflow: $it" } }
                    }
                }
            }
        } finally {
            refreshing = false
            passBounds = null
            passTransforms = null
        }
    }

    /**
     * Placement-only fast path: translates the cached [model] to the members' current owner-space
     * bounds. Returns false when reuse is not allowed or a member has no valid bounds, so the caller
     * falls back to the full recluster.
     */
    private fun reusePlacedModel(): Boolean {
        // A changed merge distance can re-segment clusters, so it forces full clustering.
        if (!canReusePlacement || mergeDistancePx != clusteredMergeDistance) return false
        val placed = ArrayList<GlassMemberSnapshot>(clustered.size)
        for (snapshot in clustered) {
            val surface = (snapshot.identity as GlassMemberNode).binding.surface ?: return false
            val rect = (surface.ownerBounds() ?: return false).takeIf {
                isValidGlassMember(it)
            } ?: return false
            // Reuse requires rect, layoutRect and sampleLayoutRect to be equal, so all three take
            // the new bounds.
            placed.add(snapshot.copy(rect = rect, layoutRect = rect, sampleLayoutRect = rect))
        }
        val translated = model.translatedTo(clustered, placed, model.opticalSize) ?: return false
        placementPreviousModel = model
        // Offset of the first member's move, e.g. from (10, 20) to (10, 50) gives (0, 30).
        // canReusePlacement guarantees clustered is not empty.
        placementOffset = placed.first().rect.topLeft - clustered.first().rect.topLeft
        placed.forEach { latest[it.identity] = it }
        clustered = placed
        model = translated
        placementReusePasses++
        return true
    }

    // Interaction transform for this runtime, cached per pass by size.
    private fun GlassRuntimeEffect.passInteractionTransform(size: Size): HazeEffectContentTransform {
        val transforms = passTransforms ?: return currentInteractionTransform(size)
        // The cached transform is used only for the same size. A different size recomputes it and
        // replaces the entry.
        transforms[this]?.takeIf { it.first == size }?.let { return it.second }
        val transform = currentInteractionTransform(size)
        transforms[this] = size to transform
        return transform
    }

    // Owner-space bounds of this surface, cached per pass (including null results).
    private fun HazeEffectSurface.ownerBounds(): Rect? {
        val bounds = passBounds ?: return boundsInOwner()
        // containsKey lets a null result be cached as well, so missing bounds are not queried
        // again within the pass.
        return if (bounds.containsKey(this)) {
            bounds[this]
        } else {
            boundsInOwner().also { bounds[this] = it }
        }
    }

    /**
     * Ends [member]'s grow transition. A grow toward a neighbour that never started turns into a
     * fade-in; returns true in that case.
     */
    private fun endGrow(member: GlassMemberNode): Boolean {
        val attach = attaching.remove(member) ?: return false
        attach.job?.cancel()
        // Progress still at 0 means the grow never moved, so it restarts as a fade-in from alpha
        // 0. The material is refreshed so the next frame draws it transparent.
        if (attach.neighbour != null && attach.progress.value == 0f && !suppressTransitions && !transitionsOff) {
            val fade = GlassMemberAttach(neighbour = null)
            attaching[member] = fade
            fade.job = animate(fade.progress, 1f) { attaching.remove(member) }
            member.binding.runtime?.let {
                it.transitionAlpha = 0f
                it.refreshMemberMaterial()
            }
            return true
        }
        return false
    }

    // Local layout size of this member, or null when it has no valid owner-space bounds.
    private fun GlassMemberNode.localSize(): Size? {
        if (!isAttached || isUnplaced) return null
        val surface = binding.surface ?: return null
        val rect = surface.ownerBounds()?.takeIf { isValidGlassMember(it) } ?: return null
        val transform = binding.runtime?.passInteractionTransform(rect.size)
        if (transform != null && !isValidGlassMember(rect.transformedBy(transform))) return null
        // The member's own layout size, returned only after its owner-space and transformed bounds
        // proved valid.
        return requireLayoutCoordinates().size.toSize()
    }

    /**
     * Optical sizes of [nodes]. Consecutive members sharing a group key and drawing with the group's
     * first member contribute the size of their united owner-space bounds.
     */
    private fun opticalSizes(nodes: Collection<GlassMemberNode>): List<Size> {
        // Consecutive grouped members that draw together give one optical size.
        val coordinates = surfaceCoordinates
        val sizes = mutableListOf<Size>()
        var previousGroup: Any? = null
        var first: GlassMemberNode? = null
        var previousBounds: Rect? = null
        for (member in nodes) {
            // A member with no size is skipped without ending the current run, so group members on
            // either side of it can still merge.
            val size = member.localSize() ?: continue
            val groupKey = member.groupKey
            val ownerBounds = if (
                groupKey != null && coordinates != null && member.hasTranslationOnlyTransform(coordinates)
            ) {
                member.binding.surface?.ownerBounds()
            } else {
                null
            }
            val bounds = previousBounds
            if (ownerBounds == null) {
                previousGroup = null
                first = null
                previousBounds = null
                sizes += size
                continue
            }
            // Joins the run: bounds (0,0)-(100,40) and (100,0)-(200,40) become one entry of 200 x
            // 40 in place of the leader's size.
            if (bounds != null && groupKey == previousGroup) {
                val leader = checkNotNull(first)
                if (member.drawsWithGroupOf(leader)) {
                    val united = union(listOf(bounds, ownerBounds))
                    previousBounds = united
                    sizes[sizes.lastIndex] = united.size
                    continue
                }
            }
            previousGroup = groupKey
            first = member
            previousBounds = ownerBounds
            sizes += size
        }
        return sizes
    }

    /**
     * Whether this member can draw as one composite with [first]: same input, layer bounds policy,
     * optics and style alpha.
     */
    private fun GlassMemberNode.drawsWithGroupOf(first: GlassMemberNode): Boolean {
        val mine = binding.runtime
        val theirs = first.binding.runtime
        return mine != null && theirs != null &&
            binding.input == first.binding.input &&
            binding.expandLayerBounds == first.binding.expandLayerBounds &&
            mine.optics == theirs.optics &&
            mine.styleAlpha == theirs.styleAlpha
    }

    /**
     * Unplaced members and members without surface, bounds, key or material get no snapshot.
     */
    private fun liveSnapshots(): Map<GlassMemberNode, GlassMemberSnapshot> =
        members.mapNotNull { member ->
            if (member.isUnplaced) return@mapNotNull null
            val binding = member.binding
            val surface = binding.surface ?: return@mapNotNull null
            val rect = surface.ownerBounds() ?: return@mapNotNull null
            val key = binding.key ?: return@mapNotNull null
            val material = binding.material ?: return@mapNotNull null
            member to member.snapshot(rect, key, material).copy(
                sourceSelection = checkNotNull(binding.surface).inputSelection(),
            )
        }.toMap()

    private fun GlassMemberNode.snapshot(
        layoutRect: Rect,
        key: GlassMergeKey,
        material: ResolvedGlassStyle,
        link: Any? = null,
    ): GlassMemberSnapshot {
        val coordinates = checkNotNull(this@GlassContainerNode.surfaceCoordinates)
        val interaction = binding.runtime?.passInteractionTransform(layoutRect.size)
        // Falls back to the layout rect when the interaction transform yields no rect.
        val effectRect = interaction?.let { layoutRect.transformedBy(it) ?: layoutRect } ?: layoutRect
        return GlassMemberSnapshot(
            identity = this,
            rect = effectRect,
            key = key,
            material = material,
            translationOnly = (
                interaction == null || abs(interaction.scaleX - interaction.scaleY) < 0.0001f
                ) &&
                hasTranslationOnlyTransform(coordinates),
            layoutRect = layoutRect,
            link = link,
            groupKey = groupKey,
            shape = binding.runtime?.shape,
        )
    }

    /**
     * Whether [current] is still within merge distance of [neighbour], measured against both the
     * neighbour's unit layout bounds and its live layout rect.
     */
    private fun isWithinMergeDistanceOf(
        current: GlassMemberSnapshot,
        neighbour: GlassMemberNode,
        live: Map<GlassMemberNode, GlassMemberSnapshot>,
        liveLayoutBounds: Map<Any, Rect>,
    ): Boolean {
        val neighbourSnapshot = drawnSnapshot(neighbour, live) ?: return false
        if (current.isGroupedWith(neighbourSnapshot)) return true
        val layoutDistance = glassMemberGap(current.layoutRect, liveLayoutBounds[neighbour] ?: neighbourSnapshot.layoutRect)
        // drawnSnapshot returned non-null above, so neighbour has a live entry and getValue cannot
        // throw.
        val fixedGap = glassMemberGap(current.layoutRect, live.getValue(neighbour).layoutRect)
        // Grouped members always count as within distance. Otherwise the smaller of the two gaps
        // must be strictly less than the merge distance.
        return minOf(layoutDistance, fixedGap) < mergeDistancePx
    }

    private fun drawnSnapshots(live: Map<GlassMemberNode, GlassMemberSnapshot>): List<GlassMemberSnapshot> =
        registrations.mapNotNull { registration ->
            when (registration) {
                is GlassMemberNode -> drawnSnapshot(registration, live)
                else -> latest[registration]
            }
        }

    private fun drawnSnapshot(
        member: GlassMemberNode,
        live: Map<GlassMemberNode, GlassMemberSnapshot>,
    ): GlassMemberSnapshot? {
        var source = live[member] ?: return null
        latest[member]?.let { drawn ->
            if (attaching[member]?.neighbour != null) source = drawn
        }
        return source
    }

    private fun startTransitions(live: Map<GlassMemberNode, GlassMemberSnapshot>) {
        val registered = drawnSnapshots(live)
        val inserted = pending.toSet()
        for (member in pending.toList()) {
            // Members without a live snapshot stay pending until one exists.
            val current = live[member] ?: continue
            pending.remove(member)
            // While transitions are suppressed or off, pending members are dropped with no
            // transition.
            if (!suppressTransitions && !transitionsOff && member.transition != GlassMemberTransition.None) {
                // Only MatchedGeometry members grow out of a neighbour; the rest fade in.
                val neighbour = if (member.transition == GlassMemberTransition.MatchedGeometry) {
                    resolveGlassNeighbour(current, registered, mergeDistancePx, inserted)
                } else {
                    null
                }
                val attach = GlassMemberAttach(neighbour = neighbour?.identity as GlassMemberNode?)
                attaching[member] = attach
                attach.job = animate(attach.progress, 1f) { attaching.remove(member) }
            }
        }
    }

    override fun onSurfaceChanged(surface: HazeEffectSurface) {
        if (!reconciling) memberChanged()
    }

    override fun onSurfacePlacementChanged(surface: HazeEffectSurface) {
        if (!reconciling) placementChanged()
    }

    override fun onSurfaceReleased(surface: HazeEffectSurface) {
        if (!reconciling) memberChanged()
    }

    override fun canComposeNativeSurfaces(bounds: Rect): Boolean = renderer.canComposeNativeSurfaces(bounds)

    public override fun ContentDrawScope.draw() {
        // Recluster before drawing when placement changed, a merge-distance check was deferred, or
        // the layout order drifted from the registration order.
        if (
            reclusterPending || mergeDistanceCheckPending ||
            (surfaceCoordinates != null && layoutOrderChanged())
        ) {
            recluster(refreshLayoutOrder = true)
        }
        val children = children ?: return
        drawHazeEffectSurfaces(
            drawScope = this,
            surfaceOwner = this@GlassContainerNode,
            renderLayer = {
                if (reclusterPending) recluster(refreshLayoutOrder = true)
                reconciling = true
                try {
                    renderer.reconcile()
                } finally {
                    reconciling = false
                }
            },
            content = children,
        )
        // Transitions are suppressed only until the first frame has been drawn.
        suppressTransitions = false
    }

    public override fun onDetach() {
        surfaceCoordinates = null
        // The next onPlaced connects all members again.
        membersClaimed = false
        renderer.release()
        members.forEach {
            it.binding.surface?.relocateTo(null)
            it.binding.runtime?.opticalSizeOverride = null
            it.binding.runtime?.transitionAlpha = 1f
        }
        registrations.clear()
        pending.clear()
        unplacedMembers.clear()
        attaching.clear()
        latest.clear()
        reclusterPending = false
        modelDirty = true
        canReusePlacement = false
        placementPreviousModel = null
        model = GlassClusterModel(emptyList(), null, emptyList())
        clustered = emptyList()
        clusteredMergeDistance = Float.NaN
        // A reattached container draws its first frame without member transitions.
        suppressTransitions = true
        children?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
        children = null
    }
}
