package app.dalrovan.golf.extension

import android.content.Intent
import android.util.Log
import app.dalrovan.golf.MainActivity
import app.dalrovan.golf.game.GameStore
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.extension.KarooExtension

/**
 * The Karoo extension service: it offers the golf board field and runs the bonus actions.
 */
class GolfExtension : KarooExtension(EXTENSION_ID, VERSION) {

    companion object {
        const val EXTENSION_ID = "grandtourgolf"
        const val VERSION = "0.1"
        const val ACTION_PLAY = "golf-play"   // activate the highlighted card
        const val ACTION_NEXT = "golf-next"   // move the highlight to the next card
        const val ACTION_OPEN = "golf-open"   // open the main screen
        const val ACTION_DEAL = "golf-deal"   // advance the game
        private const val TAG = "KarooGolf"
    }

    override val types: List<DataTypeImpl> = listOf(GolfDataType(EXTENSION_ID))

    override fun onCreate() {
        super.onCreate()
        // Load the game as soon as the extension starts.
        GameStore.ensureLoaded(applicationContext)
    }

    override fun onBonusAction(actionId: String) {
        handle(actionId)
    }

    /**
     * There is no case for undo or concede; GolfActionReceiver handles those.
     */
    fun handle(actionId: String) {
        Log.d(TAG, "action $actionId")
        // Unknown ids are logged and ignored.
        when (actionId) {
            ACTION_PLAY -> GameStore.activateCursor(applicationContext)
            ACTION_NEXT -> GameStore.moveCursor(applicationContext)
            ACTION_DEAL -> GameStore.advance(applicationContext)
            // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an activity.
            ACTION_OPEN -> applicationContext.startActivity(
                Intent(applicationContext, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            else -> Log.w(TAG, "unknown action $actionId")
        }
    }
}
