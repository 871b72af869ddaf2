package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.HazeEffectLifecycleScope

// Runs the command only while the effect is still attached to the same context and observer generation.
private inline fun GlassRuntimeEffect.runAttachedCommand(context: HazeEffectLifecycleScope, observerGeneration: Int, command: () -> Unit) {
    // Context must be the same instance, not just equal. Commands from an older observer
    // generation are dropped.
    if (isAttached && attachedContext === context && geometryObserverGeneration == observerGeneration) {
        command()
    }
}
