/*
 * Packages the interaction lighting uniform setup as a callable that a shader provider runs,
 * forwarding the key, the uniforms and the delegate's scratch field.
 */
package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.RuntimeShaderUniformProvider

/**
 * Binds the interaction lighting uniforms for [key] and [uniforms].
 */
@PublishedApi
internal class LightingUniformsBinder(
  private val key: GlassInteractionLightingKey,
  private val uniforms: GlassInteractionUniforms,
  private val delegate: RuntimeShaderGlassDelegate,
) : (RuntimeShaderUniformProvider) -> Unit {
  override fun invoke(provider: RuntimeShaderUniformProvider) {
    // The delegate's scratch field is read on each call rather than captured, so each binding uses
    // its current contents.
    setInteractionLightingUniforms(provider, key, uniforms, delegate.mergedFieldScratch)
  }
}
