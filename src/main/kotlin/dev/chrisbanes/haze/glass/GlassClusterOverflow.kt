/*
 * Value holder for overflowing cluster members and their excess count, with equality and hashing
 * over both fields.
 */
package dev.chrisbanes.haze.glass

/** Overflowing cluster members and the number of excess members. */
public class GlassClusterOverflow(
    public val members: List<Any>,
    public val excessCount: Int,
) {
    /**
     * Lists match element by element, so the same members in another order are not equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GlassClusterOverflow) return false
        if (members != other.members) return false
        if (excessCount != other.excessCount) return false
        return true
    }

    /**
     * With a members hash of 1 and an excessCount of 2, the result is 31 * 1 + 2 = 33.
     */
    public override fun hashCode(): Int {
        var result = members.hashCode()
        result = 31 * result + excessCount
        return result
    }

    public override fun toString(): String {
        return "GlassClusterOverflow(members=$members, excessCount=$excessCount)"
    }
}
