package unnamed

import android.app.Activity
import android.app.AlertDialog
import com.calvetor.ewinparent.R

/**
 * Asks whether to leave the video chat: yes finishes the screen, no stays.
 */
object BackConfirmDialog {
    fun create(activity: Activity): AlertDialog = AlertDialog.Builder(activity)
        .setMessage(R.string.back_confirm)
        .setPositiveButton(R.string.yes) { _, _ -> activity.finish() }
        .setNegativeButton(R.string.no, null)
        .create()
}
