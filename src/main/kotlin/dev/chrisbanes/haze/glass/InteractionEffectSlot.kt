/*
 * Caches one lazily created runtime shader and rebuilds its Skia and Compose render effects only
 * when the key or uniforms change, or after clear. bind then sets the effect on the given layer
 * only after a rebuild or when the layer differs.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.layer.GraphicsLayer
import dev.chrisbanes.haze.MutableRuntimeShaderRenderEffect
import dev.chrisbanes.haze.RuntimeShaderUniformProvider
import dev.chrisbanes.haze.asComposeRenderEffect
import org.jetbrains.skia.ImageFilter

/** Caches one interaction effect, rebuilding it only when its key or uniforms change. */
internal class InteractionEffectSlot<K>(
  private val createShader: () -> MutableRuntimeShaderRenderEffect,
) {
  var shader: MutableRuntimeShaderRenderEffect? = null
    private set
  var key: K? = null
    private set
  var uniforms: GlassInteractionUniforms? = null
    private set
  var platformEffect: ImageFilter? = null
    private set
  var composeEffect: RenderEffect? = null
    private set
  var layer: GraphicsLayer? = null
    private set
  var buildCount: Int = 0
    private set

  fun bind(
    layer: GraphicsLayer,
    key: K,
    uniforms: GlassInteractionUniforms,
    attach: Boolean = true,
    setUniforms: (RuntimeShaderUniformProvider) -> Unit,
  ) {
    val effect = shader ?: createShader().also { shader = it }
    // Uses equals, so uniforms equal to the previous ones reuse the cached effect. A null
    // composeEffect, as left by clear, forces a rebuild.
    val rebuild = key != this.key || uniforms != this.uniforms || composeEffect == null
    if (rebuild) {
      val next = effect.updateUniforms { setUniforms(it) }
      platformEffect = next
      composeEffect = next.asComposeRenderEffect()
      this.key = key
      this.uniforms = uniforms
      buildCount += 1
    }

    // With attach false, the layer is forgotten but its renderEffect is left as is, so the next
    // attaching bind always reassigns it.
    if (!attach) {
      this.layer = null
    } else if (rebuild || layer !== this.layer) {
      layer.renderEffect = checkNotNull(composeEffect)
      this.layer = layer
    }
  }

  fun clear() {
    key = null
    uniforms = null
    platformEffect = null
    composeEffect = null
  }

  fun clearLayer() {
    layer = null
  }

  fun releaseShader() {
    shader = null
  }
}
