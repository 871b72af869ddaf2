/*
 * Immutable record of one member's geometry, merge key, resolved style, grouping and fade state;
 * as a data class, two snapshots are equal when every field matches.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Rect

internal data class GlassMemberSnapshot(
    val identity: Any,
    val rect: Rect,
    val key: GlassMergeKey,
    val material: ResolvedGlassStyle,
    val translationOnly: Boolean,
    val layoutRect: Rect,
    val link: Any? = null,
    val fading: Boolean = false,
    val sourceSelection: Set<Any> = emptySet(),
    val sampleLayoutRect: Rect = layoutRect,
    val groupKey: Any? = null,
    val shape: RoundedCornerShape? = null,
)
