/*
 * Holds an immutable pairing of a nullable key with a float z-index.
 */
package dev.chrisbanes.haze

/**
 * Not a data class, so equality compares instances, not key and zIndex.
 */
class HazeSourceInfo(
    val key: Any?,
    val zIndex: Float,
)
