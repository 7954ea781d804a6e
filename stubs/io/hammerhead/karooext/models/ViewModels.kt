// Stand-ins for karoo-ext's view models (not served by any registry here): the host's view
// configuration and the events a field sends through its ViewEmitter.
package io.hammerhead.karooext.models

/** [viewSize] is width to height in pixels; [preview] asks for a sample instead of live data. */
data class ViewConfig(val viewSize: Pair<Int, Int>, val preview: Boolean)

sealed interface ViewEvent

data class UpdateGraphicConfig(val showGraph: Boolean) : ViewEvent

data class ShowCustomStreamState(val message: String, val color: Int?) : ViewEvent
