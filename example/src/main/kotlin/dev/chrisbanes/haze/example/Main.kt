/*
 * The striped canvas records itself into one HazeState, and each glass box inside the container
 * draws from that state through the shared input. The first two boxes are 12.dp apart (240 to
 * 252), under the container's 24.dp mergeDistance. The third ties its style to the same
 * interaction source as its click handler.
 */
package dev.chrisbanes.haze.example

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.glass
import dev.chrisbanes.haze.glass.glassContainer
import dev.chrisbanes.haze.hazeSource

/** A window of stripes and circles under three glass members: two that merge, and one to press. */
fun main() = application {
  Window(
    onCloseRequest = ::exitApplication,
    title = "Haze glass",
    state = rememberWindowState(size = DpSize(520.dp, 440.dp)),
  ) {
    val state = remember { HazeState() }
    // Sources is a data class whose default selector is one shared lambda, so rebuilding it on
    // each recomposition yields an equal value.
    val input = HazeInput.Sources(state)
    Box(Modifier.fillMaxSize()) {
      // hazeSource gives the canvas its own graphics layer and registers its recording as an area
      // in state.
      Canvas(Modifier.fillMaxSize().hazeSource(state)) {
        val colors = listOf(Color(0xFFE53935), Color(0xFFFDD835), Color(0xFF43A047), Color(0xFF1E88E5), Color(0xFF8E24AA))
        val stripe = 28.dp.toPx()
        var x = 0f
        var i = 0
        // Colors repeat every five stripes; a 520px-wide canvas takes 19 stripes, with the last
        // one running past the edge.
        while (x < size.width) {
          drawRect(colors[i % colors.size], Offset(x, 0f), androidx.compose.ui.geometry.Size(stripe, size.height))
          x += stripe
          i++
        }
        // Centers are fractions of the canvas size, so both circles move with the window as it
        // resizes.
        drawCircle(Color.White, radius = 70.dp.toPx(), center = Offset(size.width * 0.3f, size.height * 0.3f))
        drawCircle(Color.Black, radius = 50.dp.toPx(), center = Offset(size.width * 0.7f, size.height * 0.75f))
      }
      Box(Modifier.fillMaxSize().glassContainer(mergeDistance = 24.dp)) {
        Box(Modifier.offset(60.dp, 70.dp).size(180.dp, 72.dp).glass(input))
        Box(Modifier.offset(252.dp, 70.dp).size(180.dp, 72.dp).glass(input))
        // Remembered so presses survive recomposition; it is shared with clickable so the glass
        // sees the press, and indication is null so nothing else is drawn.
        val interactions = remember { MutableInteractionSource() }
        Box(
          Modifier
            .offset(150.dp, 250.dp)
            .size(200.dp, 90.dp)
            .glass(
              input,
              style = GlassStyle.clear then {
                pressed {
                  scale(1.12f)
                  lightingIntensity(0.7f)
                  refractionMultiplier(1.6f)
                }
              },
              interactionSource = interactions,
            )
            .clickable(interactions, indication = null) {},
        )
      }
    }
  }
}
