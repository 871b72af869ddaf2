/*
 * Implements the runtime effect factory by calling the given builder directly, with no caching or
 * wrapping.
 */
package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.MutableRuntimeShaderRenderEffect

internal object PlatformGlassRuntimeEffectFactory : GlassRuntimeEffectFactory {
  override fun create(block: () -> MutableRuntimeShaderRenderEffect): MutableRuntimeShaderRenderEffect {
    return block()
  }
}
