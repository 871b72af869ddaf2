/*
 * Pairs a response declaration with its state and owner, and value falls back to identity when
 * declaration is null.
 */
package dev.chrisbanes.haze.glass

internal data class OwnedGlassResponseValue(
  val state: GlassInteractionState?,
  val owner: GlassInteractionSlot?,
  val declaration: GlassResponseValue?,
  val identity: Float,
) {
  val value: Float get() = declaration?.value ?: identity
}
