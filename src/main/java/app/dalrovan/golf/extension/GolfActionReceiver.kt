/*
 * Turns a broadcast into a game command: the "do" extra selects a GameStore call or opens
 * MainActivity in a new task. Unknown values are only logged.
 */
package app.dalrovan.golf.extension

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.dalrovan.golf.MainActivity
import app.dalrovan.golf.game.GameStore

/**
 * Runs the game command named by the broadcast's "do" extra.
 */
class GolfActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the "do" extra is dropped before the store is touched.
        val action = intent.getStringExtra("do") ?: return
        Log.d("KarooGolf", "broadcast $action")
        // Runs before any command so the command acts on a loaded store.
        GameStore.ensureLoaded(context)
        when (action) {
            "next" -> GameStore.moveCursor(context)
            "play" -> GameStore.activateCursor(context)
            "undo" -> GameStore.undo(context)
            "stage" -> GameStore.advance(context)
            "concede" -> GameStore.concede(context)
            "open" -> context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            else -> Log.w("KarooGolf", "unknown broadcast $action")
        }
    }
}
