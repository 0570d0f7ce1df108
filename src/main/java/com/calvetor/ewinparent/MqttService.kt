/*
 * Keeps one MQTT connection for the whole process, with broker settings fetched per user id. It
 * reports the connection state both to a Kotlin listener and to the Dart side over the main
 * activity's method channel. Public calls only launch coroutines on a shared IO scope. Connect,
 * disconnect, publish and unsubscribe run one at a time under a mutex, while status changes go
 * through a separate lock. Subscribed topics are kept in a map so they can be subscribed again
 * after an automatic reconnect. Publish, subscribe and unsubscribe act only while the status is
 * CONNECTED; otherwise they log a warning and report an error.
 */
package com.calvetor.ewinparent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.calvetor.ewinparent.bean.MqttConfig
import info.mqtt.android.service.MqttAndroidClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage

object MqttService {

    /**
     * The Dart side receives the names of these values as the status argument.
     */
    enum class ConnectionStatus {
        DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, ERROR
    }

    private const val TAG = "MQTT"
    private const val NOTIFICATION_CHANNEL_ID = "parent_line_new2"
    private const val NOTIFICATION_CHANNEL_NAME = "家长连线"

    // 使用单例Api实例
    private val api by lazy(LazyThreadSafetyMode.NONE) { createApi(BuildConfig.BASE_URL) }

    private var client: MqttAndroidClient? = null
    private var mqttConfig: MqttConfig? = null
    // 已订阅的主题，自动重连后重新订阅
    private val subscriptions = ConcurrentHashMap<String, Int>()
    /**
     * Volatile so that the unlocked reads in the public checks and getters see the latest write
     * made from IO threads.
     */
    @Volatile
    private var connectionStatus: ConnectionStatus = ConnectionStatus.DISCONNECTED
    /**
     * This is a separate lock from mutex because status updates run while connect already holds
     * mutex. A coroutine Mutex is not reentrant, so taking mutex again there would suspend
     * forever.
     */
    private val statusLock = Mutex() // 用于同步状态更新

    /**
     * Each listener has a single slot, so setting a new one replaces the previous one.
     */
    private var messageCallback: ((String, String) -> Unit)? = null
    private var connectionCallback: ((ConnectionStatus) -> Unit)? = null
    private var errorCallback: ((String) -> Unit)? = null

    // 协程作用域
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Connect holds this lock while it replaces the client, so publish and unsubscribe wait until
     * the new client is in place.
     */
    private val mutex = Mutex()

    // 统一的状态更新方法，force为true时即使状态未变也会通知
    private suspend fun updateConnectionStatus(
        status: ConnectionStatus,
        force: Boolean = false
    ) {
        // The listener runs inside the lock on the IO thread, and only the method channel call
        // moves to the main thread. Example: when connect fails, onFailure sets ERROR and connect
        // asks for ERROR again; the second call finds the status unchanged and notifies nobody.
        statusLock.withLock {
            if (connectionStatus != status || force) {
                connectionStatus = status
                Log.d(TAG, "MQTT状态变更: $status")
                connectionCallback?.invoke(status)
                withContext(Dispatchers.Main) {
                    notifyConnectionStatus(status)
                }
            }
        }
    }

    // Tells the Dart side the new status; called on the main thread.
    private fun notifyConnectionStatus(status: ConnectionStatus) {
        // When the activity has no channel yet, the status is not sent to Dart.
        MainActivity.getMethodChannel()?.invokeMethod("mqtt_status", status.name)
    }

    /**
     * Returns true only after the broker accepts the connection. A failure reported by the connect
     * listener, or any thrown exception, yields false after reporting through errorCallback.
     */
    private suspend fun _connect(
        uid: String,
        host: String,
        clientId: String,
        port: Int = 1883,
        username: String? = null,
        password: String? = null,
        secure: Boolean = false,
        keepAlive: Int = 20,
        timeOut: Int = 20,
        context: Context
    ): Boolean {
        return try {
            // A live client is reused as it is, so calling connect again with other settings keeps
            // the existing broker connection.
            if (client?.isConnected == true) {
                updateConnectionStatus(ConnectionStatus.CONNECTED)
                return true
            }

            // 确保先断开并关闭之前的连接
            runCatching { client?.disconnect()?.waitForCompletion() }
            // Errors from an old or never-connected client are ignored so that a fresh client can
            // still be built.
            runCatching { client?.close() }

            val serverUri = if (secure) {
                "ssl://$host:$port"
            } else {
                "tcp://$host:$port"
            }

            client = MqttAndroidClient(
                context,
                serverUri,
                clientId
            ).apply {
                // The client receives this notification so that its background service can run in
                // the foreground.
                setForegroundService(createNotification(context))
            }
            // A new client starts with no subscriptions, so topics from an earlier client are not
            // replayed on its first reconnect.
            subscriptions.clear()

            val options = MqttConnectOptions().apply {
                // With a clean session the broker keeps no subscriptions across a reconnect, which
                // is why connectComplete replays the map.
                isCleanSession = true
                connectionTimeout = timeOut
                this.keepAliveInterval = keepAlive
                username?.let { userName = it }
                password?.let { setPassword(it.toCharArray()) }
                // The library handles reconnection itself; reconnects are reported through
                // connectComplete, not through this method.
                isAutomaticReconnect = true
            }

            client?.setCallback(object : MqttCallbackExtended {
                // After an automatic reconnect the clean session holds no subscriptions, so they
                // are made again.
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    if (reconnect) scope.launch {
                        updateConnectionStatus(ConnectionStatus.CONNECTED)
                        // The status is set to CONNECTED first because subscribe refuses to act in
                        // any other state.
                        subscriptions.forEach { (topic, qos) -> subscribe(topic, qos) }
                    }
                }

                override fun connectionLost(cause: Throwable?) {
                    scope.launch {
                        updateConnectionStatus(ConnectionStatus.DISCONNECTED)
                        val error = "MQTT连接丢失: ${cause?.message}"
                        Log.e(TAG, error)
                        errorCallback?.invoke(error)
                    }
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // A null message is dropped without calling the listener.
                    val msg = message?.toString() ?: return
                    Log.d(TAG, "收到消息: $topic --> $msg")
                    // Exceptions thrown by the listener are caught here and passed to
                    // errorCallback, so they do not reach the client's callback thread.
                    try {
                        messageCallback?.invoke(topic.orEmpty(), msg)
                    } catch (e: Exception) {
                        val error = "MQTT消息处理异常: ${e.message}"
                        Log.e(TAG, error, e)
                        errorCallback?.invoke(error)
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    Log.d(TAG, "消息发送成功: $clientId")
                }
            })
            // The listener methods complete this deferred, which turns the asynchronous connect
            // into a suspending result. Each completes it only after the status has been updated.
            val deferred = CompletableDeferred<Boolean>()

            client?.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?) {
                    scope.launch {
                        updateConnectionStatus(ConnectionStatus.CONNECTED)
                        Log.d(TAG, "MQTT连接成功")
                        deferred.complete(true)
                    }
                }

                override fun onFailure(
                    asyncActionToken: org.eclipse.paho.client.mqttv3.IMqttToken?,
                    exception: Throwable?
                ) {
                    scope.launch {
                        updateConnectionStatus(ConnectionStatus.ERROR)
                        val error = "MQTT连接失败: ${exception?.message}"
                        Log.e(TAG, error, exception)
                        errorCallback?.invoke(error)
                        deferred.complete(false)
                    }
                }
            })
            // Suspends until one of the two listener methods runs, while connect's caller still
            // holds mutex.
            deferred.await()
        } catch (e: Exception) {
            val error = "MQTT连接异常: ${e.message}"
            Log.e(TAG, error, e)
            errorCallback?.invoke(error)
            false
        }
    }

    /**
     * Creating the channel on every call does no harm, since Android ignores a request to create a
     * channel that already exists. Minimum importance keeps the ongoing notification quiet.
     */
    private fun createNotification(context: Context): Notification {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "MQTT service notification"
        }

        val manager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        manager.createNotificationChannel(channel)

        // 创建PendingIntent
        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("增强与孩子连线响铃及画面质量")
            .setContentText("请不要关闭此通知")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * The topic is removed from the replay map only when the client call does not throw.
     */
    fun unsubscribe(topic: String) {
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            scope.launch {
                mutex.withLock {
                    try {
                        client?.unsubscribe(topic)
                        subscriptions.remove(topic)
                    } catch (e: Exception) {
                        val error = "MQTT取消订阅异常: ${e.message}"
                        Log.e(TAG, error, e)
                        errorCallback?.invoke(error)
                    }
                }
            }
        } else {
            val error = "MQTT未连接，无法取消订阅主题: $topic (当前状态: $connectionStatus)"
            Log.w(TAG, error)
            errorCallback?.invoke(error)
        }
    }

    /**
     * Returns at once; the outcome is seen only through the status listener and the Dart channel.
     */
    fun connect(
        uid: String,
        context: Context,
    ) {
        scope.launch {
            mutex.withLock {
                try {
                    updateConnectionStatus(ConnectionStatus.CONNECTING)
                    // The broker settings for uid are fetched before any client is built. If this
                    // call throws, the status becomes ERROR and the current client is left as it
                    // is.
                    val config = api.getMqttConfig(uid)
                    mqttConfig = config
                    val connected = _connect(
                        uid,
                        config.host,
                        config.clientId,
                        config.port,
                        config.username,
                        config.password,
                        config.secure,
                        config.keepAlive,
                        config.timeOut,
                        context
                    )
                    // _connect may already have set ERROR; in that case this call changes nothing
                    // and notifies no one.
                    if (!connected) {
                        updateConnectionStatus(ConnectionStatus.ERROR)
                    }
                } catch (e: Exception) {
                    val error = "MQTT连接异常: ${e.message}"
                    Log.e(TAG, error, e)
                    errorCallback?.invoke(error)
                    updateConnectionStatus(ConnectionStatus.ERROR)
                }
            }
        }
    }

    /**
     * The client is disconnected but not closed or cleared. The next connect finds it
     * disconnected, closes it and builds a new one.
     */
    fun disconnect() {
        scope.launch {
            mutex.withLock {
                runCatching { client?.disconnect() }
                mqttConfig = null
                updateConnectionStatus(ConnectionStatus.DISCONNECTED)
            }
        }
    }

    fun getConnectionStatus(): ConnectionStatus = connectionStatus

    fun isConnected(): Boolean = connectionStatus == ConnectionStatus.CONNECTED

    /**
     * The status is checked on the caller's thread before anything is launched. The message is
     * sent as its UTF-8 bytes, by default with qos 1 and not retained.
     */
    fun publish(topic: String, message: String, qos: Int = 1, retained: Boolean = false) {
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            scope.launch {
                mutex.withLock {
                    try {
                        client?.publish(topic, message.toByteArray(), qos, retained)
                    } catch (e: Exception) {
                        val error = "MQTT发布消息异常: ${e.message}"
                        Log.e(TAG, error, e)
                        errorCallback?.invoke(error)
                    }
                }
            }
        } else {
            val error = "MQTT未连接，无法发布消息: $topic --> $message (当前状态: $connectionStatus)"
            Log.w(TAG, error)
            errorCallback?.invoke(error)
        }
    }

    /**
     * After cancel, every later launch in this object is ignored, so connect, publish and
     * disconnect do nothing for the rest of the process. The client is disconnected here.
     */
    fun release() {
        scope.cancel()
        runCatching { client?.disconnect() }
        client = null
        mqttConfig = null
    }

    /**
     * The listener is called on an IO thread while statusLock is held.
     */
    fun setConnectionCallback(callback: (ConnectionStatus) -> Unit) {
        connectionCallback = callback
    }

    fun setErrorCallback(callback: (String) -> Unit) {
        errorCallback = callback
    }

    fun setMessageCallback(callback: (topic: String, message: String) -> Unit) {
        messageCallback = callback
    }

    /**
     * This runs without mutex, so the replay calls made from connectComplete do not wait behind
     * other operations.
     */
    fun subscribe(topic: String, qos: Int = 1) {
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            scope.launch {
                try {
                    client?.subscribe(topic, qos)
                    // The topic is recorded only after the client call returns without throwing.
                    // Subscribing to the same topic again overwrites its stored qos.
                    subscriptions[topic] = qos
                } catch (e: Exception) {
                    val error = "MQTT订阅异常: ${e.message}"
                    Log.e(TAG, error, e)
                    errorCallback?.invoke(error)
                }
            }
        } else {
            val error = "MQTT未连接，无法订阅主题: $topic (当前状态: $connectionStatus)"
            Log.w(TAG, error)
            errorCallback?.invoke(error)
        }
    }
}
