// Stand-in for karoo-ext's KarooExtension (the Karoo bike computer's extension library, not served
// by any registry here): an Android Service that offers its data types and takes bonus actions.
// The Karoo host that binds it is not rebuilt; its part is done by src/start's KarooHost.
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class KarooExtension(val extension: String, val version: String) : Service() {

    /** The data fields this extension offers the host. */
    open val types: List<DataTypeImpl> = emptyList()

    /** The host calls this when the rider triggers one of the extension's bonus actions. */
    open fun onBonusAction(actionId: String) {}

    /** The host's binding protocol is not rebuilt: there is no binder to hand out. */
    override fun onBind(intent: Intent?): IBinder? = null
}
