/*
 * Packages the refraction-detail uniform setup as a callable for a shader provider, binding the
 * detail values first and the interaction detail values second.
 */
package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.RuntimeShaderUniformProvider

/**
 * Binds the detail uniforms and the detail-layer interaction overrides.
 */
@PublishedApi
internal class DetailUniformsBinder(
  private val key: GlassRefractionDetailEffectKey,
  private val delegate: RuntimeShaderGlassDelegate,
  private val uniforms: GlassInteractionUniforms,
) : (RuntimeShaderUniformProvider) -> Unit {
  override fun invoke(provider: RuntimeShaderUniformProvider) {
    // The delegate's scratch field is read on every call, not captured when the binder is built,
    // so each binding sees its current contents.
    setRefractionDetailUniforms(provider, key, delegate.mergedFieldScratch)
    setInteractionDetailUniforms(provider, uniforms)
  }
}
