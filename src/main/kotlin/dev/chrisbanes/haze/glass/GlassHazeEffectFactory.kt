/*
 * A single shared Haze effect factory for GlassNodeConfiguration, where each createRenderer call
 * builds its own GlassRuntimeEffect renderer.
 */
package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.HazeEffectFactory
import dev.chrisbanes.haze.HazeEffectRenderer

public object GlassHazeEffectFactory : HazeEffectFactory<GlassNodeConfiguration> {
    override fun createRenderer(): HazeEffectRenderer<GlassNodeConfiguration> =
        GlassRuntimeEffect()
}
