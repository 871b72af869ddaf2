/*
 * Caches the layers and key of the last recorded interaction pass so callers can skip
 * re-recording; update stores them after recording and clear resets them.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.layer.GraphicsLayer

/** Remembers the layer, input and key of the last recorded interaction pass. */
internal class RecordedInteractionLayer<K : Any> {
    var layer: GraphicsLayer? = null
        private set
    var input: GraphicsLayer? = null
        private set
    var key: K? = null
        private set

    /**
     * Layers match by identity and the key by equality; after clear, any call returns true.
     */
    fun needsRecord(
        layer: GraphicsLayer,
        input: GraphicsLayer,
        key: K,
        inputContentChanged: Boolean,
    ): Boolean = layer !== this.layer ||
        input !== this.input ||
        key != this.key ||
        inputContentChanged

    fun update(layer: GraphicsLayer, input: GraphicsLayer, key: K) {
        this.layer = layer
        this.input = input
        this.key = key
    }

    fun clear() {
        layer = null
        input = null
        key = null
    }
}
