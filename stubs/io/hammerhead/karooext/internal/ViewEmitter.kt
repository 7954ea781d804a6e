// Stand-in for karoo-ext's ViewEmitter (not served by any registry here): the host hands one to
// DataTypeImpl.startView and takes the field's events and views from it.
package io.hammerhead.karooext.internal

import android.widget.RemoteViews
import io.hammerhead.karooext.models.ViewEvent

interface ViewEmitter {
    fun onNext(event: ViewEvent)

    fun updateView(view: RemoteViews)

    /** [cancellable] runs when the host stops showing the view. */
    fun setCancellable(cancellable: () -> Unit)
}
