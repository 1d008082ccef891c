/*
 * Stand-in for the engine's native library, as far as the plugins call it. The engine shows its
 * resume interstitial here; this stand-in has no ad to show, so it closes the loading view at once,
 * as the engine does when its interstitial closes.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_org_galmerix_plugins_AdMobHelper_showResumeInterstitial(JNIEnv *env, jclass cls, jobject self)
{
	jclass helper = (*env)->GetObjectClass(env, self);
	jmethodID close = (*env)->GetMethodID(env, helper, "closeLoadingView", "()V");
	(*env)->CallVoidMethod(env, self, close);
}
