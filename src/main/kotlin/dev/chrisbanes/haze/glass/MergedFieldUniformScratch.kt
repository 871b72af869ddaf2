package dev.chrisbanes.haze.glass

/**
 * Reusable float scratch arrays used to build merged-field uniforms, one per slot.
 */
internal class MergedFieldUniformScratch {
  private val arrays = arrayOfNulls<FloatArray>(SLOT_COUNT)

  fun floats(slot: Int, size: Int, initial: Float = 0f): FloatArray {
    // Size only matters the first time a slot is used. Later calls return that same array.
    val array = arrays[slot] ?: FloatArray(size).also { arrays[slot] = it }
    // Reused scratch — fill to the default so a value not written this frame never reads a stale
    // value from a previous frame with a larger node count.
    array.fill(initial)
    return array
  }

  /** A scratch FloatArray for `slot` with `values` copied at the start and the rest zeroed. */
  fun padded(slot: Int, values: FloatArray, size: Int): FloatArray =
    floats(slot, size).also {
      // The copy is capped at size. For example, 5 values into size 3 copies only the first 3.
      values.copyInto(destination = it, startIndex = 0, endIndex = minOf(values.size, size))
    }

  /**
   * Each uniform gets its own slot, so scratch arrays for different uniforms never alias.
   */
  internal companion object {
    const val RECTS = 0
    const val LAYOUT_RECTS = 1
    const val RADII = 2
    const val SMOOTHING = 3
    const val LIGHT_POSITIONS = 4
    const val LIGHT_RADII = 5
    const val LIGHT_INTENSITIES = 6
    const val OPTICAL_POSITIONS = 7
    const val OPTICAL_RADII = 8
    const val MULTIPLIERS = 9
    const val WHITE_POINT_DELTAS = 10
    const val STANDALONE_WEIGHTS = 11

    /**
     * This must be greater than the highest slot index above.
     */
    private const val SLOT_COUNT = 12
  }
}
