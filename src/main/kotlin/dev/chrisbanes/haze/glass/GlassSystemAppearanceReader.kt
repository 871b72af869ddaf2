/*
 * Reads the platform glass system appearance from a lifecycle scope, exposed as a single reusable
 * function object.
 */
package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.HazeEffectLifecycleScope

private object GlassSystemAppearanceReader : (HazeEffectLifecycleScope) -> GlassSystemAppearance {
    override fun invoke(scope: HazeEffectLifecycleScope): GlassSystemAppearance = scope.readPlatformGlassSystemAppearance()
}
