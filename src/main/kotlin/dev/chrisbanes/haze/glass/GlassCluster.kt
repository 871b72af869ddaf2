package dev.chrisbanes.haze.glass

/**
 * Groups of glass member snapshots that form one cluster.
 */
internal class GlassCluster(public val groups: List<List<GlassMemberSnapshot>>) {
    /** Every visual member in all groups of this cluster. */
    public val members: List<GlassMemberSnapshot> = groups.flatten()

    /**
     * Equality and hash use only groups; members is derived from them, so comparing it adds
     * nothing.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassCluster) return false
        if (groups != other.groups) return false
        return true
    }

    public override fun hashCode(): Int = groups.hashCode()

    public override fun toString(): String = "GlassCluster(groups=$groups)"
}
