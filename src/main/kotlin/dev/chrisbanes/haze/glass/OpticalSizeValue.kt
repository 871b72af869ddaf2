package dev.chrisbanes.haze.glass

/** Fixed or responsive value keyed by optical element size. */
public sealed interface OpticalSizeValue<T> {
  /** The same value for every optical size. */
  @JvmInline
  public value class Fixed<T>(public val value: T) : OpticalSizeValue<T>

  /**
   * Values at two or more points with strictly increasing shortest dimensions.
   */
  @JvmInline
  public value class Responsive<T>(
    public val points: List<OpticalSizePoint<T>>,
  ) : OpticalSizeValue<T> {
    init {
      require(points.size >= 2) { "points must contain at least two values" }
      // Only neighbouring points are compared. For example, dimensions 10, 20, 20 are rejected.
      for (index in 1..points.lastIndex) {
        require(points[index].shortestDimension > points[index - 1].shortestDimension) {
          "points shortest dimensions must be strictly increasing"
        }
      }
    }

    /**
     * These overloads copy into a list, so the same checks in init apply.
     */
    public constructor(points: Collection<OpticalSizePoint<T>>) : this(points.toList())

    public constructor(vararg points: OpticalSizePoint<T>) : this(points.toList())
  }
}
