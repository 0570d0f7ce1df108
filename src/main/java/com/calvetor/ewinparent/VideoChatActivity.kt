/*
 * Runs the parent-side call screen for a remote device, with two remote video views: the device
 * camera and the device screen. onCreate copies the launch extras into CallConfig, binds the two
 * texture views to VideoChatViewModel and observes its LiveData, then calls startConnect. Each
 * observer turns one view-model state into visibility, icon or text changes. A draggable small
 * container and a big container hold the two views, and a short tap swaps them. onDestroy reports
 * the call and page durations over MainActivity's method channel when that channel exists.
 */
package com.calvetor.ewinparent

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.core.content.edit
import unnamed.BackConfirmDialog
import unnamed.CallConfig

/**
 * Leaving the foreground ends the screen, because onStop calls finish. A new intent whose SN
 * differs from CallConfig's recreates the activity so that onCreate runs again with the new
 * extras.
 */
class VideoChatActivity : ComponentActivity() {
    val viewModel:VideoChatViewModel by viewModels()
    /**
     * True while the camera view sits in the small container. switchPos flips it on every swap and
     * uses it to pick the alpha of each overlay.
     */
    private var isCameraSmall = true
    private val mIvLoading by lazy { findViewById<View>(R.id.iv_loading) }
    /**
     * Spins the loading icon one full turn around its centre every 2000 ms and repeats without
     * end. The closeEvent and mCannotMirror observers cancel it.
     */
    val rotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
        duration = 2000
        repeatMode = Animation.RESTART
        repeatCount = Animation.INFINITE
    }

    private val mSmallContainer by lazy {  findViewById<FrameLayout>(R.id.small_container)}
    private val mBigContainer by lazy {  findViewById<FrameLayout>(R.id.big_container)}
    // 设备摄像头的画面
    private val mCameraTv by lazy {  findViewById<BoeQnTextureView>(R.id.remote_surface_camera)}
    // 设备投屏的画面
    private val mScreenTv by lazy { findViewById<BoeQnTextureView>(R.id.remote_surface_screen) }

    // 投屏画面禁止镜像提示
    private val mVCannotMirrorBig by lazy {  findViewById<View>(R.id.v_cannot_mirror_big) }
    private val mVCannotMirrorSmall by lazy {  findViewById<View>(R.id.v_cannot_mirror_small) }
    private val mTvCannotMirrorBig by lazy {  findViewById<TextView>(R.id.tv_cannot_mirror_big) }
    private val mTvCannotMirrorSmall by lazy {  findViewById<TextView>(R.id.tv_cannot_mirror_small) }

    // 摄像头已被占用
    private val mTvCameraOccupiedBig by lazy {  findViewById<View>(R.id.tv_camera_occupied_big) }
    private val mTvCameraOccupiedSmall by lazy {  findViewById<View>(R.id.tv_camera_occupied_small) }

    // 远程加锁
    private val mIvRemoteLock by lazy {  findViewById<ImageView>(R.id.iv_remote_lock) }
    private val mTvRemoteLock by lazy {  findViewById<TextView>(R.id.tv_remote_lock) }

    // 打开关闭对讲
    private val mIvOpenMic by lazy {  findViewById<ImageView>(R.id.iv_open_mic) }
    private val mTvOpenMic by lazy {  findViewById<TextView>(R.id.tv_open_mic) }

    /**
     * Stores only the isFirst flag that onBackPressed uses.
     */
    private val sp : SharedPreferences by lazy {
        getSharedPreferences("config", Context.MODE_PRIVATE)
    }

    // 页面打开时间
    val startTime:Long = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_videochat)

        // 设置屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        findViewById<View>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
        mIvLoading.startAnimation(rotateAnimation)
        // A missing extra becomes an empty string rather than null. showRemoteLock relies on an
        // empty base URL to skip its automatic dialog.
        with(CallConfig) {
            setBaseUrl(intent.getStringExtra("BASE_URL") ?: "")
            setUid(intent.getStringExtra("UID") ?: "")
            setUtoken(intent.getStringExtra("UTOKEN") ?: "")
            setSn(intent.getStringExtra("SN") ?: "")
            setMsgId(intent.getStringExtra("MSG_ID") ?: "")
        }
        mIvOpenMic.setOnClickListener {
            viewModel.openCloseMic()
        }
        mIvRemoteLock.setOnClickListener {
            showRemoteLock(false)
        }
        setFrontViewTouch(mSmallContainer)
        viewModel.setUpVideoView(mCameraTv, mScreenTv)

        // Any value posted to cameraOccupied closes the screen, whatever the value is.
        viewModel.cameraOccupied.observe(this) {
            finish()
        }
        viewModel.mJoinSuccess.observe(this) {
            if (it) {
                mIvOpenMic.setImageResource(R.drawable.ic_hanup)
                mTvOpenMic.setText(R.string.cancel_contact_child)
            } else {
                mIvOpenMic.setImageResource(R.drawable.ic_call)
                mTvOpenMic.setText(R.string.contact_child)
            }
        }
        // A true mic state shows both camera-occupied labels and a false one hides them. switchPos
        // then uses alpha so that only the label on the big or the small view is visible.
        viewModel.mIsOpenMic.observe(this) {
            if (it) {
                mTvCameraOccupiedBig.visibility = View.VISIBLE
                mTvCameraOccupiedSmall.visibility = View.VISIBLE
            } else {
                mTvCameraOccupiedBig.visibility = View.GONE
                mTvCameraOccupiedSmall.visibility = View.GONE
            }
        }
        // Each close event stops the spinner and may show the lock dialog. A value of 1 swaps the
        // connecting view for the offline view, 2 swaps it for the have-user text, and any other
        // value changes no layout.
        viewModel.closeEvent.observe(this) {
            rotateAnimation.cancel()
            showRemoteLock(true)
            when (it) {
                1 -> {
                    findViewById<View>(R.id.v_connecting).visibility = View.GONE
                    findViewById<View>(R.id.v_offline).visibility = View.VISIBLE
                }
                2 -> {
                    findViewById<View>(R.id.v_connecting).visibility = View.GONE
                    findViewById<View>(R.id.tv_have_user).visibility = View.VISIBLE
                }
                else -> {}
            }
        }
        // A false value only shows a "连接失败" toast. A true value reveals both video containers and
        // the mic button with its label.
        viewModel.mCannotMirror.observe(this){
            rotateAnimation.cancel()
            findViewById<View>(R.id.v_connecting).visibility = View.GONE
            if(!it){
                Toast.makeText(this, "连接失败", Toast.LENGTH_SHORT).show()
            }else{
                mBigContainer.visibility = View.VISIBLE
                mSmallContainer.visibility = View.VISIBLE
                mIvOpenMic.visibility = View.VISIBLE
                mTvOpenMic.visibility = View.VISIBLE
            }
        }

        viewModel.mRemoteLockStatus.observe(this){
            if(it){
                mIvRemoteLock.setImageResource(R.drawable.ic_lock)
                mTvRemoteLock.setText(R.string.remote_unlock)
            }else{
                mIvRemoteLock.setImageResource(R.drawable.ic_unlock)
                mTvRemoteLock.setText(R.string.remote_lock)
            }
        }

        // Null, empty and whitespace-only statuses hide the mirror hint. Any other status is
        // formatted into can_not_mirror on both the big and the small hint.
        viewModel.mRoomStatus.observe(this){
            if(it.isNullOrEmpty() || it.isBlank()){
                mVCannotMirrorBig.visibility = View.GONE
                mVCannotMirrorSmall.visibility = View.GONE
            }else{
                mTvCannotMirrorBig.text = getString(R.string.can_not_mirror ,it)
                mTvCannotMirrorSmall.text = getString(R.string.can_not_mirror ,it)
                mVCannotMirrorBig.visibility = View.VISIBLE
                mVCannotMirrorSmall.visibility = View.VISIBLE
            }
        }

        // Connection starts only after every observer above is registered.
        viewModel.startConnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清除屏幕常亮
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A callingStartTime of 0 or less means no call time is recorded, so only the page
        // duration is sent.
        if(viewModel.callingStartTime > 0 ){
            val methodChannel = MainActivity.getMethodChannel()
            methodChannel?.invokeMethod("calling_duration", mapOf("startTime" to viewModel.callingStartTime,"endTime" to System.currentTimeMillis()))
        }
        // 统计页面停留时长
        val stopTime = System.currentTimeMillis()
        // startTime is set when the activity object is built. For example, a startTime of 1000 and
        // a stopTime of 61000 send 60000 ms.
        val pageDuration = stopTime - startTime
        val methodChannel = MainActivity.getMethodChannel()

        methodChannel?.invokeMethod("page_call_duration", mapOf("ms" to pageDuration))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val sn = intent.getStringExtra("SN") ?: ""
        CallConfig.setMsgId(intent.getStringExtra("MSG_ID") ?: "")
        showRemoteLock(true)
        // 如果sn没变，不需要重新打开
        if (sn == CallConfig.getSn())
            return
        // Writing the new SN into the current intent is what lets recreate pass it to onCreate,
        // which reads it from intent.
        this.intent.putExtra("SN", sn)
        recreate()
    }

    override fun onStop() {
        super.onStop()
        finish()
    }

    /**
     * Swaps the two texture views between the containers. The camera and screen locals are chosen
     * from isCameraSmall so that each view is moved out of the container it is in now.
     */
    private fun switchPos() {
        val camera = if (isCameraSmall) mCameraTv else mScreenTv
        val screen = if (isCameraSmall) mScreenTv else mCameraTv

        mSmallContainer.removeView(camera)
        mBigContainer.removeView(screen)

        // Index 0 puts each moved view at the bottom of its container, below any other child views
        // there.
        mSmallContainer.addView(screen, 0)
        mBigContainer.addView(camera, 0)

        isCameraSmall = !isCameraSmall
        // After the flip, when the camera is small again, the big camera-occupied label and the
        // small mirror hint go transparent, and the other two become opaque.
        mTvCameraOccupiedBig.alpha = if (isCameraSmall) 0f else 1f
        mTvCameraOccupiedSmall.alpha = if (isCameraSmall) 1f else 0f

        mVCannotMirrorBig.alpha = if(isCameraSmall) 1f else 0f
        mVCannotMirrorSmall.alpha = if(!isCameraSmall) 1f else 0f
    }

    /**
     * When auto is true, an empty base URL skips the dialog. The dialog opens only after
     * closeEvent holds a value, and it receives whether that value equals 1.
     */
    fun showRemoteLock(auto: Boolean) {
        if (auto && CallConfig.getBaseUrl().isEmpty())
            return

        // A null value, meaning no close event yet, shows nothing.
        viewModel.closeEvent.value?.let {
            RemoteLockDialog.create(this, it == 1).show()
        }
    }

    /**
     * Lets the user drag the view by changing its left and top margins, clamped inside the screen
     * width and the parent height. A touch lasting under 200 ms is treated as a tap and swaps the
     * videos.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setFrontViewTouch(view: View) {
        val oPoint = PointF()
        val vPos = PointF()
        view.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_DOWN) {
                oPoint.set(e.x, e.y)
                val lp = v.layoutParams
                if (lp is MarginLayoutParams) {
                    vPos.set(lp.marginStart.toFloat(), lp.topMargin.toFloat())
                }
            } else if (e.action == MotionEvent.ACTION_MOVE) {
                // e.x is measured relative to the view, which moves with the finger, so dx is the
                // new offset from the down point. For example, with a margin of 100 and a down
                // point at x=20, a move to x=30 gives dx=10 and a margin of 110.
                val dx = e.x - oPoint.x
                val dy = e.y - oPoint.y
                val lp = v.layoutParams as MarginLayoutParams
                vPos.x += dx
                vPos.y += dy
                if (vPos.x < 0) {
                    vPos.x = 0F
                }
                if (vPos.y < 0) {
                    vPos.y = 0F
                }
                // For example, with a screen width of 1080 and a view width of 300, a vPos.x of
                // 900 is clamped to 780.
                if (vPos.x + view.width > v.context.resources.displayMetrics.widthPixels) {
                    vPos.x = (v.context.resources.displayMetrics.widthPixels - view.width).toFloat()
                }
                if (vPos.y + view.height > (v.parent as ViewGroup).height) {
                    vPos.y = ((v.parent as ViewGroup).height - view.height).toFloat()
                }
                lp.leftMargin = vPos.x.toInt()
                lp.topMargin = vPos.y.toInt()
                v.layoutParams = lp
            } else if (e.action == MotionEvent.ACTION_UP) {
                // downTime is the time of the first ACTION_DOWN, so a slow drag that ends in place
                // does not swap the videos.
                if (e.eventTime - e.downTime < 200) {
                    switchPos()
                }
            }
            true
        }
    }

    /**
     * Only the first back press ever, tracked by isFirst, shows the confirm dialog instead of
     * leaving the screen. Later presses use the default back handling.
     */
    override fun onBackPressed() {
        if (sp.getBoolean("isFirst", true)) {
            // commit = true writes the flag synchronously before the dialog opens.
            sp.edit(commit = true) { putBoolean("isFirst", false) }
            BackConfirmDialog.create(this).show()
        } else {
            super.onBackPressed()
        }
    }
}
