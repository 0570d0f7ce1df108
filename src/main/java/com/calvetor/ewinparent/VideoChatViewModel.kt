package com.calvetor.ewinparent

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qiniu.droid.rtc.QNClientEventListener
import com.qiniu.droid.rtc.QNConnectionState
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack
import com.qiniu.droid.rtc.QNPublishResultCallback
import com.qiniu.droid.rtc.QNRTC
import com.qiniu.droid.rtc.QNRTCClient
import com.qiniu.droid.rtc.QNRTCEventListener
import com.qiniu.droid.rtc.QNRemoteTrack
import com.qiniu.droid.rtc.QNRemoteVideoTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.CallConfig

/**
 * Asks the backend for a call to the child's device, joins its room and plays the device's camera
 * and screen; the talk button publishes the microphone, the lock dialog locks the device.
 */
class VideoChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "VideoChat"
        // The tags the device publishes its two video tracks under.
        private const val TAG_CAMERA = "camera"
        private const val TAG_SCREEN = "screen"
    }

    val cameraOccupied = MutableLiveData<Boolean>()
    // 1: the device is offline, 2: another user is on a call with it
    val closeEvent = MutableLiveData<Int>()
    val mJoinSuccess = MutableLiveData<Boolean>()
    val mIsOpenMic = MutableLiveData<Boolean>()
    val mCannotMirror = MutableLiveData<Boolean>()
    val mRemoteLockStatus = MutableLiveData<Boolean>()
    val mRoomStatus = MutableLiveData<String?>()

    // When the parent started talking; 0 while no call started.
    var callingStartTime = 0L
        private set

    private val api: VideoChatApi by RetrofitFactory.service<VideoChatApi>()
    private var client: QNRTCClient? = null
    private var micTrack: QNMicrophoneAudioTrack? = null
    private var cameraView: BoeQnTextureView? = null
    private var screenView: BoeQnTextureView? = null

    fun setUpVideoView(camera: BoeQnTextureView, screen: BoeQnTextureView) {
        cameraView = camera
        screenView = screen
    }

    fun startConnect() {
        with(RetrofitFactory) {
            baseUrl = CallConfig.getBaseUrl()
            uId = CallConfig.getUid()
            uToken = CallConfig.getUtoken()
            sn = CallConfig.getSn()
        }
        viewModelScope.launch {
            try {
                val call = withContext(Dispatchers.IO) { api.call(CallConfig.getSn(), CallConfig.getMsgId()) }
                mRemoteLockStatus.value = call.locked
                mRoomStatus.value = call.roomStatus
                when {
                    !call.online -> closeEvent.value = 1
                    call.busy -> closeEvent.value = 2
                    call.cameraOccupied -> cameraOccupied.value = true
                    else -> join(call.roomToken.orEmpty())
                }
            } catch (e: Exception) {
                Log.e(TAG, "call request failed", e)
                mCannotMirror.value = false
            }
        }
    }

    private fun join(token: String) {
        QNRTC.init(getApplication(), object : QNRTCEventListener {})
        leaveRoom()
        client = QNRTC.createClient(object : QNClientEventListener {
            override fun onConnectionStateChanged(state: QNConnectionState) {
                if (state == QNConnectionState.DISCONNECTED) mCannotMirror.value = false
            }

            override fun onUserPublished(remoteUserId: String, trackList: List<QNRemoteTrack>) {
                client?.subscribe(*trackList.toTypedArray())
            }

            override fun onSubscribed(remoteUserId: String, remoteVideoTracks: List<QNRemoteVideoTrack>) {
                for (track in remoteVideoTracks) {
                    val view = when (track.tag) {
                        TAG_CAMERA -> cameraView
                        TAG_SCREEN -> screenView
                        else -> null
                    }
                    view?.let { track.play(it) }
                }
                mCannotMirror.value = true
            }
        }).apply { join(token) }
    }

    fun openCloseMic() {
        val track = micTrack
        if (track == null) {
            val mic = QNRTC.createMicrophoneAudioTrack()
            client?.publish(object : QNPublishResultCallback {
                override fun onPublished() {
                    micTrack = mic
                    callingStartTime = System.currentTimeMillis()
                    mJoinSuccess.value = true
                    mIsOpenMic.value = true
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    Log.e(TAG, "publish failed: $errorCode $errorMessage")
                }
            }, mic)
        } else {
            client?.unpublish(track)
            micTrack = null
            mJoinSuccess.value = false
            mIsOpenMic.value = false
        }
    }

    fun remoteLock(lock: Boolean) {
        viewModelScope.launch {
            try {
                mRemoteLockStatus.value = withContext(Dispatchers.IO) { api.lock(CallConfig.getSn(), lock) }.locked
            } catch (e: Exception) {
                Log.e(TAG, "lock request failed", e)
            }
        }
    }

    // Leaving the room also ends the parent's talk in it.
    private fun leaveRoom() {
        client?.leave()
        client = null
        if (micTrack != null) {
            micTrack = null
            callingStartTime = 0
            mJoinSuccess.value = false
            mIsOpenMic.value = false
        }
    }

    override fun onCleared() = leaveRoom()
}
