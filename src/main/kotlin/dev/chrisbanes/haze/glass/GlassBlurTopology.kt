/*
 * File-private enum with three blur topology values: Full, Native and None.
 */
package dev.chrisbanes.haze.glass

private enum class GlassBlurTopology {
  Full,
  Native,
  None,
}
