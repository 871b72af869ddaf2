/*
 * Describes how a group of glass members is drawn as one piece. Construction combines the members'
 * layout and sample rects, reads each live member's current interaction transform and state into a
 * Response, and then picks one scaling Response and one lighting Response. toMergedMember combines
 * those picks with the first member's shape and material to build a single GlassMergedMember. It
 * places the light inside the transformed rect and scales the corner radii to match it. Density
 * comes from each member's attached node when there is one, and otherwise from the constructor's
 * density.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.unit.Density
import dev.chrisbanes.haze.HazeEffectContentTransform
import kotlin.math.abs

/**
 * The [GlassFieldDraw] for a unit of glass members. Its rect is the members' union transformed by
 * the transform of the member with the largest scale deviation. Light is taken from that same
 * scaling member when it has light, else the first lit member.
 */
internal class GlassGroupDraw(
    private val unit: List<GlassMemberSnapshot>,
    private val density: Density,
) : GlassFieldDraw {
    private val layoutRect: Rect = union(unit.map { it.layoutRect })
    /**
     * Sampling uses the union of the sample rects, which the scaling transform never touches,
     * while drawing uses rect.
     */
    private val sampleLayoutRect: Rect = union(unit.map { it.sampleLayoutRect })

    private class Response(
        val member: GlassMemberSnapshot,
        val interaction: ResolvedGlassInteraction,
        val transform: HazeEffectContentTransform?,
    ) {
        // This is the larger distance of either axis scale from 1. For example, scaleX 1.1 and
        // scaleY 0.95 give 0.1. A null transform counts as 0.
        val deviation: Float =
            transform?.let { maxOf(abs(1f - it.scaleX), abs(1f - it.scaleY)) } ?: 0f
        // A member counts as lit when any of these three values differs from its neutral value of
        // 0, 1 or 0.
        val hasLight: Boolean =
            interaction.lightingIntensity != 0f ||
                interaction.refractionMultiplier != 1f ||
                interaction.whitePointDelta != 0f
    }

    private val responses: List<Response> =
        unit.mapNotNull { snapshot ->
            val node = snapshot.identity as? GlassMemberNode
            val binding = node?.binding
            // A snapshot whose identity is not a GlassMemberNode with a runtime gets no Response,
            // so responses can be shorter than unit or empty.
            val effect = binding?.runtime ?: return@mapNotNull null
            val raw = effect.currentInteractionTransform(snapshot.layoutRect.size)
            // An identity transform becomes null, so it can never be picked as the scaling member.
            val transform = raw.takeUnless { it == HazeEffectContentTransform.identity }
            // Re-pivot the member's transform into the unit's layout coordinates.
            val adjustedTransform =
                transform?.let {
                    // With a Center pivot, every member scales around the middle of the unit rect
                    // in unit-local coordinates. Otherwise the member's own pivot is shifted by
                    // its offset inside the unit. For example, a member at (40,0) in a unit at
                    // (0,0) with pivot (10,10) gets (50,10).
                    val pivot =
                        if (effect.interactionTransformPivot == GlassTransformPivot.Center) {
                            Offset(
                                (layoutRect.right - layoutRect.left) / 2f,
                                (layoutRect.bottom - layoutRect.top) / 2f,
                            )
                        } else {
                            (snapshot.layoutRect.topLeft - layoutRect.topLeft) + it.pivot
                        }
                    HazeEffectContentTransform(it.scaleX, it.scaleY, pivot)
                }
            Response(
                member = snapshot,
                interaction =
                    effect.currentInteractionState.resolveGlassInteraction(
                        effect.interactionLightRadiusFraction,
                    ),
                transform = adjustedTransform,
            )
        }

    /** The scaling member driving the unit's shared transform and (preferably) its light. */
    private val scaling: Response? =
        responses.filter { it.transform != null }.maxByOrNull { it.deviation }
    private val lighting: Response? = scaling?.takeIf { it.hasLight } ?: responses.firstOrNull { it.hasLight }

    /**
     * When there is no scaling member, or transformedBy returns null, rect stays equal to
     * layoutRect.
     */
    override val rect: Rect =
        scaling?.transform?.let { transform ->
            layoutRect.transformedBy(transform) ?: layoutRect
        } ?: layoutRect

    override fun toMergedMember(origin: Offset): GlassMergedMember {
        // unit.first() throws on an empty unit, so a unit needs at least one member. That first
        // member supplies the shape, material and layout direction.
        val first = unit.first()
        val resolvedRadii =
            first.shape.resolveCornerRadiiPx(
                layoutRect.size,
                densityOf(first),
                first.key.layoutDirection,
            )
        // While a morphing ghost leads the unit, blend the corner radii of the first non-ghost
        // member with the ghost's radii by the ghost's progress.
        val resolved =
            (first.identity as? GlassMemberGhost)
                ?.let { ghost ->
                    val partner = unit.firstOrNull { it.identity !is GlassMemberGhost }
                    if (partner != null) {
                        lerpCornerRadii(
                            partner.shape.resolveCornerRadiiPx(
                                layoutRect.size,
                                densityOf(partner),
                                partner.key.layoutDirection,
                            ),
                            resolvedRadii,
                            ghost.progress.value.coerceIn(0f, 1f),
                        )
                    } else {
                        // When the unit holds only ghosts there is nothing to blend with, so the
                        // first member's radii are kept.
                        resolvedRadii
                    }
                } ?: resolvedRadii
        // Scale corner radii by how much the rect changed from the layout rect.
        val scaleX = rect.width / layoutRect.width
        val scaleY = rect.height / layoutRect.height
        // The light position starts in the lit member's local space. It is shifted into unit
        // space, scaled by the rect's change and placed relative to origin. For example, a member
        // at (20,0) in the unit with local (5,5) and scale 1 gives rect.topLeft - origin + (25,5).
        // A non-finite position gives no light position.
        val lightPosition =
            lighting?.interaction?.position?.takeIf(Offset::isFinite)?.let { localPosition ->
                val lightingUnitLayout = checkNotNull(lighting).member.layoutRect.topLeft - layoutRect.topLeft
                (rect.topLeft - origin) +
                    Offset(
                        (lightingUnitLayout.x + localPosition.x) * scaleX,
                        (lightingUnitLayout.y + localPosition.y) * scaleY,
                    )
            }
        // The basis is the shorter side of the lit member's own rect, or 0 when no member is lit.
        val lightRadiusBasis = lighting?.member?.rect?.minDimension ?: 0f
        return glassMergedMember(
            origin = origin,
            rect = rect,
            sampleRect = sampleLayoutRect,
            material = first.material,
            cornerRadii = resolved * minOf(scaleX, scaleY),
            interaction = lighting?.interaction,
            lightPosition = lightPosition,
            lightRadiusBasis = lightRadiusBasis,
        )
    }

    private fun densityOf(member: GlassMemberSnapshot): Density {
        val node =
            when (val identity = member.identity) {
                is GlassMemberNode -> identity
                is GlassMemberGhost -> identity.anchor
                else -> null
            }
        // A detached node cannot supply a density, so the density passed to the constructor is
        // used.
        return if (node != null && node.isAttached) node.requireDensity() else density
    }
}
