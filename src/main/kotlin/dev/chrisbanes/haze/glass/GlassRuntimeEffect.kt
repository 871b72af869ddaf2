package dev.chrisbanes.haze.glass

/**
 * Callable class so the effect can be handed over where a plain (Int) -> Unit listener is
 * expected.
 */
private class RuntimeConfigurationChangedHandler(
    private val effect: GlassRuntimeEffect,
) : (Int) -> Unit {
    override fun invoke(configuration: Int) {
        effect.onRuntimeConfigurationChanged(configuration)
    }
}
