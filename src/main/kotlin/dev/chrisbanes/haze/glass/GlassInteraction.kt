package dev.chrisbanes.haze.glass

/** Build a [GlassInteractionResponse] using the interaction DSL. */
public fun buildGlassInteractionResponse(
  block: GlassInteractionScope.() -> Unit
): GlassInteractionResponse = GlassInteractionScopeImpl().apply(block).build()
