/*
 * Holds a changeable budget decision together with a prepared render that may be null.
 */
package dev.chrisbanes.haze.glass

private class GlassRenderPreparation(
  var decision: GlassRenderBudgetDecision,
  var prepared: GlassPreparedRender?,
)
