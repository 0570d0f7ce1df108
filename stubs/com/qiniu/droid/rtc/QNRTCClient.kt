// Stand-in for the RTC SDK's client, which the first commit lacks: no cloud, rooms live in this
// process. Clients that join one room see each other's published tracks; events reach the
// listeners on the main thread.
package com.qiniu.droid.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.TextureView

interface QNRTCEventListener

class QNRTCSetting

enum class QNClientMode { RTC }

enum class QNClientRole { BROADCASTER }

class QNRTCClientConfig(val mode: QNClientMode, val role: QNClientRole)

enum class QNConnectionState { CONNECTED, DISCONNECTED }

interface QNClientEventListener {
    fun onConnectionStateChanged(state: QNConnectionState) {}
    fun onUserPublished(remoteUserId: String, trackList: List<QNRemoteTrack>) {}
    fun onSubscribed(remoteUserId: String, remoteVideoTracks: List<QNRemoteVideoTrack>) {}
}

interface QNPublishResultCallback {
    fun onPublished()
    fun onError(errorCode: Int, errorMessage: String)
}

/** A track that another member of the room published. */
open class QNRemoteTrack(val userId: String, private val track: QNLocalTrack) {
    val tag: String? get() = track.tag
}

class QNRemoteVideoTrack(userId: String, track: QNLocalTrack) : QNRemoteTrack(userId, track) {
    fun play(view: QNTextureView) {
        view.playing = this
    }
}

/** The view a remote video track plays into; the stand-in renders no frames. */
open class QNTextureView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs) {
    var playing: QNRemoteVideoTrack? = null
}

class QNRTCClient(val config: QNRTCClientConfig, private val listener: QNClientEventListener) {
    private var room: String? = null
    private var userId = ""
    private val published = ArrayList<QNLocalTrack>()

    /** Joins the room the token names, as "room:user"; a token naming none fails. */
    fun join(token: String) {
        // The SDK's room tokens are signed by a server; this stub verifies nothing and reads the
        // room and user straight from the text.
        val parts = token.split(":")
        if (parts.size != 2 || parts.any { it.isEmpty() }) {
            post { listener.onConnectionStateChanged(QNConnectionState.DISCONNECTED) }
            return
        }
        synchronized(rooms) {
            room = parts[0]
            userId = parts[1]
            val members = rooms.getOrPut(parts[0]) { ArrayList() }
            members += this
            post { listener.onConnectionStateChanged(QNConnectionState.CONNECTED) }
            for (other in members) {
                val tracks = other.remote(other.published)
                if (other !== this && tracks.isNotEmpty()) post { listener.onUserPublished(other.userId, tracks) }
            }
        }
    }

    fun leave() {
        synchronized(rooms) {
            rooms[room]?.remove(this)
            published.clear()
            room = null
        }
    }

    fun publish(callback: QNPublishResultCallback?, vararg tracks: QNLocalTrack) {
        synchronized(rooms) {
            val members = rooms[room]
            if (members == null) {
                post { callback?.onError(ERROR_NOT_JOINED, "not in a room") }
                return
            }
            published += tracks
            val remote = remote(tracks.asList())
            for (other in members) {
                if (other !== this) post { other.listener.onUserPublished(userId, remote) }
            }
        }
        post { callback?.onPublished() }
    }

    fun unpublish(vararg tracks: QNLocalTrack) {
        synchronized(rooms) { published.removeAll(tracks.toSet()) }
    }

    fun subscribe(vararg tracks: QNRemoteTrack) {
        tracks.groupBy { it.userId }.forEach { (user, list) ->
            post { listener.onSubscribed(user, list.filterIsInstance<QNRemoteVideoTrack>()) }
        }
    }

    private fun remote(tracks: List<QNLocalTrack>) =
        tracks.map { if (it is QNLocalVideoTrack) QNRemoteVideoTrack(userId, it) else QNRemoteTrack(userId, it) }

    private companion object {
        const val ERROR_NOT_JOINED = 20111
        val rooms = HashMap<String?, MutableList<QNRTCClient>>()
        val main = Handler(Looper.getMainLooper())

        fun post(event: () -> Unit) {
            main.post(event)
        }
    }
}
