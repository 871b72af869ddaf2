/*
 * Packages the optical uniform setup as a callable for a shader provider, binding the optical
 * values and then the interaction optical values onto the same provider.
 */
package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.RuntimeShaderUniformProvider

/**
 * Binds the optical uniforms and the optical interaction overrides.
 */
@PublishedApi
internal class OpticalUniformsBinder(
  private val key: GlassOpticalEffectKey,
  private val delegate: RuntimeShaderGlassDelegate,
  private val uniforms: GlassInteractionUniforms,
) : (RuntimeShaderUniformProvider) -> Unit {
  override fun invoke(provider: RuntimeShaderUniformProvider) {
    // The delegate's scratch field is read on every call, not at construction, so each binding
    // sees its current contents.
    setOpticalUniforms(provider, key, delegate.mergedFieldScratch)
    setInteractionOpticalUniforms(provider, uniforms)
  }
}
