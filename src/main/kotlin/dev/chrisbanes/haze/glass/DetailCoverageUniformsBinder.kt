/*
 * Packages the refraction-detail uniform setup as a callable for a shader provider, binding the
 * detail values and then the interaction detail values onto the same provider.
 */
package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.RuntimeShaderUniformProvider

/**
 * Binds the detail uniforms and the coverage-layer interaction overrides.
 */
@PublishedApi
internal class DetailCoverageUniformsBinder(
  private val key: GlassRefractionDetailEffectKey,
  private val delegate: RuntimeShaderGlassDelegate,
  private val uniforms: GlassInteractionUniforms,
) : (RuntimeShaderUniformProvider) -> Unit {
  override fun invoke(provider: RuntimeShaderUniformProvider) {
    // The delegate's scratch field is read on every call, not at construction, so each binding
    // sees its current contents.
    setRefractionDetailUniforms(provider, key, delegate.mergedFieldScratch)
    setInteractionDetailUniforms(provider, uniforms)
  }
}
