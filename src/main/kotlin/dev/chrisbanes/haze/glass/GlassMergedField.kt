package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.max
import kotlin.math.min

/**
 * Immutable merged glass field of one to four members.
 */
internal class GlassMergedField(
    public val members: List<GlassMergedMember>,
    public val mergeDistancePx: Float,

    /**
     * Source extent for member-specific optical coordinates.
     */
    public val opticalSize: Size,
) {

    init {
        require(this.members.size in 1..4) {
            "A merged field needs 1 to 4 members, was ${this.members.size}"
        }
        requireFiniteNonNegative("mergeDistancePx", mergeDistancePx)
        require(
            opticalSize.width.isFinite() &&
                opticalSize.height.isFinite() &&
                opticalSize.width >= 0f &&
                opticalSize.height >= 0f,
        ) {
            "opticalSize must be finite and non-negative"
        }
    }

    /**
     * Any partly visible member background is enough to count.
     */
    public val hasBackground: Boolean get() = this.members.any { it.backgroundColor.alpha > 0f }
    public val hasInteractionLighting: Boolean get() = this.members.any { it.hasLighting }
    /**
     * Every member must be fully opaque, and a single-member field follows that member.
     */
    public val isBackgroundOpaque: Boolean get() = this.members.all { it.backgroundColor.alpha == 1f }

    /**
     * Smoothing width of each member, shrinking from the merge distance towards zero the deeper the
     * member overlaps any earlier member.
     */
    public fun memberSmoothingPx(): FloatArray = FloatArray(members.size) { index ->
        val rect = members[index].rect
        var overlap = 0f
        for (earlierIndex in 0 until index) {
            val earlierRect = members[earlierIndex].rect
            // The Chebyshev gap between the two rects is negative only when they overlap on both
            // axes, and then its magnitude is the shallower overlap depth.
            val gap = max(
                max(rect.left - earlierRect.right, earlierRect.left - rect.right),
                max(rect.top - earlierRect.bottom, earlierRect.top - rect.bottom),
            )
            // Separated or touching rects leave the smoothing untouched. Only the deepest overlap
            // with an earlier member counts.
            if (gap < 0f) {
                // Overlap depth is measured against the smaller rect's shortest side, so 25px into
                // a 100px-wide rect gives 0.25. This eases to 0.15625, leaving 84.4% of the merge
                // distance. The first member has no earlier member and always keeps the full
                // distance.
                overlap = max(
                    overlap,
                    (-gap / min(rect.minDimension, earlierRect.minDimension))
                        .coerceIn(0f, 1f),
                )
            }
        }
        // Smoothstep easing in closed form.
        val eased = overlap * overlap * (3f - 2f * overlap)
        mergeDistancePx * (1f - eased)
    }

    /**
     * Weight of each member on its own, fading out as it nears another member.
     *
     * The weight is one for a single member or while the nearest member is at least a merge
     * distance away, and zero within half a merge distance or when the merge distance is zero.
     */
    public fun memberStandaloneWeights(): FloatArray = FloatArray(members.size) { index ->
        if (members.size == 1) return@FloatArray 1f
        // This guard keeps the division below from producing NaN when the merge distance is zero.
        if (mergeDistancePx == 0f) return@FloatArray 0f
        val rect = members[index].rect
        var minDistance = Float.POSITIVE_INFINITY
        for (other in members.indices) {
            if (other == index) continue
            minDistance = min(minDistance, glassMemberGap(rect, members[other].rect))
        }
        // Maps a gap of half to one merge distance onto 0..1. With a distance of 20, a gap of 15
        // gives 0.5, which smootherstep leaves at 0.5.
        val separation = ((minDistance - mergeDistancePx / 2f) / (mergeDistancePx / 2f))
            .coerceIn(0f, 1f)
        // Smootherstep easing in closed form.
        separation * separation * separation * (separation * (separation * 6f - 15f) + 10f)
    }

    /** This field with every member's light cleared, or this field when none has a light. */
    public val withoutLights: GlassMergedField by lazy(LazyThreadSafetyMode.NONE) {
        if (members.all {
                it.lightPosition == Offset.Zero &&
                    it.lightRadius == 0f &&
                    it.lightIntensity == 0f
            }
        ) {
            // Returning the same instance avoids an allocation and lets equality short-circuit on
            // identity.
            this
        } else {
            // The rebuilt field goes through the same init validation as any other.
            GlassMergedField(
                members = members.map {
                    it.copy(lightPosition = Offset.Zero, lightRadius = 0f, lightIntensity = 0f)
                },
                mergeDistancePx = mergeDistancePx,
                opticalSize = opticalSize,
            )
        }
    }

    /** This field with every member's optics reset, or this field when none has optics. */
    public val withoutOptics: GlassMergedField by lazy(LazyThreadSafetyMode.NONE) {
        if (members.all {
                it.opticalPosition == Offset.Zero &&
                    it.opticalRadius == 0f &&
                    it.refractionMultiplier == 1f &&
                    it.whitePointDelta == 0f
            }
        ) {
            this
        } else {
            GlassMergedField(
                members = members.map {
                    it.copy(
                        opticalPosition = Offset.Zero,
                        opticalRadius = 0f,
                        refractionMultiplier = 1f,
                        whitePointDelta = 0f,
                    )
                },
                mergeDistancePx = mergeDistancePx,
                opticalSize = opticalSize,
            )
        }
    }

    /**
     * This field with both the light and the optics of every member reset, or this field when
     * there is nothing to reset.
     */
    public val withoutInteractions: GlassMergedField by lazy(LazyThreadSafetyMode.NONE) {
        if (
            members.all {
                it.lightPosition == Offset.Zero &&
                    it.lightRadius == 0f &&
                    it.lightIntensity == 0f &&
                    it.opticalPosition == Offset.Zero &&
                    it.opticalRadius == 0f &&
                    it.refractionMultiplier == 1f &&
                    it.whitePointDelta == 0f
            }
        ) {
            this
        } else {
            GlassMergedField(
                members = members.map {
                    it.copy(
                        lightPosition = Offset.Zero,
                        lightRadius = 0f,
                        lightIntensity = 0f,
                        opticalPosition = Offset.Zero,
                        opticalRadius = 0f,
                        refractionMultiplier = 1f,
                        whitePointDelta = 0f,
                    )
                },
                mergeDistancePx = mergeDistancePx,
                opticalSize = opticalSize,
            )
        }
    }

    /**
     * This field with every member's fallback base color removed, or this field when none has one.
     */
    public val withoutFallbackBase: GlassMergedField by lazy(LazyThreadSafetyMode.NONE) {
        if (members.all { it.fallbackBaseColor == null }) {
            this
        } else {
            GlassMergedField(
                members = members.map { it.copy(fallbackBaseColor = null) },
                mergeDistancePx = mergeDistancePx,
                opticalSize = opticalSize,
            )
        }
    }

    /**
     * Only positional and length values are scaled. Intensity, refraction, white point and colors
     * are unitless and carry over as is. A negative factor fails the opticalSize check whenever
     * that size is non-zero.
     */
    public fun scaled(scaleFactor: Float): GlassMergedField =
        GlassMergedField(
            members = members.map { member ->
                member.copy(
                    rect = member.rect.scaledBy(scaleFactor),
                    cornerRadii = member.cornerRadii * scaleFactor,
                    lightPosition = member.lightPosition * scaleFactor,
                    lightRadius = member.lightRadius * scaleFactor,
                    opticalPosition = member.opticalPosition * scaleFactor,
                    opticalRadius = member.opticalRadius * scaleFactor,
                    layoutRect = member.layoutRect.scaledBy(scaleFactor),
                )
            },
            mergeDistancePx = mergeDistancePx * scaleFactor,
            opticalSize = opticalSize * scaleFactor,
        )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassMergedField) return false
        if (members != other.members) return false
        // compareTo matches Float.hashCode, so 0f and -0f differ here just as their hashes do.
        if (mergeDistancePx.compareTo(other.mergeDistancePx) != 0) return false
        if (opticalSize != other.opticalSize) return false
        return true
    }

    override fun hashCode(): Int =
        (members.hashCode() * 31 + mergeDistancePx.hashCode()) * 31 + opticalSize.hashCode()

    override fun toString(): String =
        "GlassMergedField(members=$members, mergeDistancePx=$mergeDistancePx, opticalSize=$opticalSize)"
}
