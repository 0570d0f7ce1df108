package unnamed

/**
 * The video chat's settings, filled from the screen's extras.
 */
object CallConfig {
    private var baseUrl = ""
    private var uid = ""
    private var utoken = ""
    private var sn = ""
    private var msgId = ""

    fun setBaseUrl(value: String) { baseUrl = value }
    fun getBaseUrl() = baseUrl

    fun setUid(value: String) { uid = value }
    fun getUid() = uid

    fun setUtoken(value: String) { utoken = value }
    fun getUtoken() = utoken

    fun setSn(value: String) { sn = value }
    fun getSn() = sn

    fun setMsgId(value: String) { msgId = value }
    fun getMsgId() = msgId
}
