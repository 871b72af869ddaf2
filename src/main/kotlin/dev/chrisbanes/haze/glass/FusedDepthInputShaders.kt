package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.MutableRuntimeShaderRenderEffect

/** The horizontal and vertical depth input shader effects, and whether they are progressive. */
private class FusedDepthInputShaders(
  val progressive: Boolean,
  val horizontal: MutableRuntimeShaderRenderEffect,
  val vertical: MutableRuntimeShaderRenderEffect,
)
