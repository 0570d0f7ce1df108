package com.calvetor.ewinparent

import android.app.AlertDialog

/**
 * Asks to lock the child's device, or to unlock it when it is locked; yes sends it through the
 * view model. An offline device gets it when it comes online, which the dialog says.
 */
object RemoteLockDialog {
    fun create(activity: VideoChatActivity, offline: Boolean): AlertDialog {
        val locked = activity.viewModel.mRemoteLockStatus.value == true
        return AlertDialog.Builder(activity)
            .setTitle(if (locked) R.string.remote_unlock_ask else R.string.remote_lock_ask)
            .apply { if (offline) setMessage(R.string.remote_lock_offline) }
            .setPositiveButton(R.string.yes) { _, _ -> activity.viewModel.remoteLock(!locked) }
            .setNegativeButton(R.string.no, null)
            .create()
    }
}
