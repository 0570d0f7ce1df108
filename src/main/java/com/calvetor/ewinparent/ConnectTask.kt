/*
 * Connects the shared MQTT client for a user id while holding a shared mutex, so concurrent calls
 * cannot start two connections. A call returns early when the status is already CONNECTING or
 * CONNECTED. Otherwise it fetches the broker configuration once, caches it in mqttConfig, and
 * passes the broker address, port, credentials and timeouts to connectClient. Any exception is
 * logged, sent to errorCallback, reported on the main thread and leaves the status ERROR.
 */
package com.calvetor.ewinparent

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal suspend fun connectTask(uid: String, context: Context) {
    mutex.withLock {
        try {
            // The status check here and the switch to CONNECTING below both run under the lock, so
            // a caller that waited on the lock sees CONNECTING or CONNECTED and returns.
            if (currentStatus == ConnectionStatus.CONNECTING || currentStatus == ConnectionStatus.CONNECTED) {
                // 已经连接成功时，在主线程再刷新一次状态
                if (currentStatus == ConnectionStatus.CONNECTED) {
                    updateConnectionStatus(currentStatus, inMainThread = true)
                }
                return
            }
            updateConnectionStatus(ConnectionStatus.CONNECTING)

            // If response.data is null, mqttConfig stays null and the next call fetches again.
            // Once it is set, every later call, including a retry after ERROR, reuses the cached
            // config.
            if (mqttConfig == null) {
                val response = getApi(MqttService).getMqttConfig("iot-user-xkpapp")
                mqttConfig = response.data
            }

            mqttConfig?.let { config ->
                val iotClient = config.iotClient
                val iotUser = config.iotUser
                // The port is not checked here, so a null port throws at the !! below and reaches
                // the catch like the other missing fields.
                if (iotClient != null && iotUser != null && iotClient.ip != null && iotUser.username != null) { // 确保关键字段存在
                    val connectSuccess = connectClient(
                        clientId = uid,  // 使用 UID 作为客户端 ID
                        broker = iotClient.ip,
                        serialNumber = "xkp_$uid",
                        port = iotClient.port!!.toInt(),
                        username = iotUser.username,
                        password = iotUser.password,
                        useSsl = iotClient.ssltls,
                        keepAlive = iotClient.keepalive,
                        connectTimeout = iotClient.conntimeout,
                        context = context
                    )
                    // Only a false result changes the status here; on success this function leaves
                    // the status at CONNECTING.
                    if (!connectSuccess) {
                        updateConnectionStatus(ConnectionStatus.ERROR)
                    }
                } else {
                    throw IllegalStateException("MQTT配置不完整")
                }
            } ?: throw IllegalStateException("无法获取MQTT配置")
        } catch (e: Exception) {
            val message = "MQTT初始化异常: ${e.message}"
            Log.e("MQTT", message, e)
            errorCallback?.invoke(message)
            scope.launch(Dispatchers.Main) {
                reportConnectError(message)
            }
            updateConnectionStatus(ConnectionStatus.ERROR)
        }
    }
}
