package com.calvetor.ewinparent

import android.content.Context
import android.util.AttributeSet
import com.qiniu.droid.rtc.QNTextureView

/**
 * The view that a remote video track of the device plays into.
 */
class BoeQnTextureView(context: Context, attrs: AttributeSet?) : QNTextureView(context, attrs)
