// Stand-in for the Android MQTT service client (not served): Paho's MqttAsyncClient, which does
// the MQTT work, and the foreground notification shown as an ordinary notification.
package info.mqtt.android.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttAndroidClient(private val context: Context, serverURI: String, clientId: String) :
    MqttAsyncClient(serverURI, clientId, MemoryPersistence()) {

    fun setForegroundService(notification: Notification) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(FOREGROUND_ID, notification)
    }

    private companion object {
        const val FOREGROUND_ID = 77
    }
}
