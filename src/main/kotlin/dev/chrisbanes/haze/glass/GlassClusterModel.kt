/*
 * Holds a source's glass cluster surfaces, optional optical size and overflow entries, and
 * compares models by value over all three.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Size

/** Glass clusters for a source. */
internal class GlassClusterModel(
    /** Cluster surfaces. */
    public val surfaces: List<GlassCluster>,
    /** Optical-source size, if any. */
    public val opticalSize: Size?,
    /** Cluster overflow entries. */
    public val overflow: List<GlassClusterOverflow>,
) {
    /**
     * Two models are equal only when all three fields compare equal, and the lists compare element
     * by element through GlassCluster and GlassClusterOverflow equality.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassClusterModel) return false
        if (surfaces != other.surfaces) return false
        if (opticalSize != other.opticalSize) return false
        if (overflow != other.overflow) return false
        return true
    }

    /**
     * Folds the field hashes with a multiplier of 31 and uses 0 for a null opticalSize, so equal
     * models get equal hashes.
     */
    public override fun hashCode(): Int {
        var result = surfaces.hashCode()
        result = 31 * result + (opticalSize?.hashCode() ?: 0)
        result = 31 * result + overflow.hashCode()
        return result
    }

    public override fun toString(): String {
        return "GlassClusterModel(surfaces=$surfaces, opticalSize=$opticalSize, " +
            "overflow=$overflow)"
    }
}
