package dev.chrisbanes.haze.glass

/** Builds a [GlassInteractionResponse] by applying [block] to a fresh scope. */
public fun buildGlassInteractionResponse(block: GlassInteractionScope.() -> Unit): GlassInteractionResponse =
    GlassInteractionScopeImpl()
        .apply(block)
        .build()
