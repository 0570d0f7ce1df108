package com.calvetor.ewinparent.bean

/**
 * The broker settings that the backend gives for a user.
 */
data class MqttConfig(
    val host: String,
    val clientId: String,
    val port: Int,
    val username: String?,
    val password: String?,
    val secure: Boolean,
    val keepAlive: Int,
    val timeOut: Int,
)
