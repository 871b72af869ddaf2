package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.MutableRuntimeShaderRenderEffect

/** Creates runtime render effects for [GlassRuntimeEffect]. */
public fun interface GlassRuntimeEffectFactory {
    /**
     * Implementations receive the builder and decide when to invoke it.
     */
    public fun create(
        block: () -> MutableRuntimeShaderRenderEffect,
    ): MutableRuntimeShaderRenderEffect
}
