// Stand-in for the RTC SDK's marker of members that native code calls.
package org.qnwebrtc

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class CalledByNative(val value: String = "")
