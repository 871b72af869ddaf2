/*
 * Holds one count for the source and one per glass stage.
 */
package dev.chrisbanes.haze.glass

data class GlassStageRecordCounts(
    val source: Int,
    val blur: Int,
    val depth: Int,
    val optical: Int,
    val detail: Int,
    val rim: Int,
)
