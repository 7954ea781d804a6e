// Stand-in for karoo-ext's DataTypeImpl (not served by any registry here): one data field type of
// an extension, which the host asks to draw a view into a ViewEmitter.
package io.hammerhead.karooext.extension

import android.content.Context
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig

abstract class DataTypeImpl(val extension: String, val typeId: String) {

    /** Called by the host when it shows the field; the view lives until the emitter is cancelled. */
    open fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {}
}
