/* Stand-in for the app's native C++ engine (libndk_main), which is not here: its five JNI entry
 * points, doing nothing, so that MainActivity loads and runs. */
#include <jni.h>

JNIEXPORT void JNICALL Java_jp_belnevan_powdergameviewer_MainActivity_ndkActivity(
		JNIEnv *env, jobject obj, jint callId, jint arg) {
}

JNIEXPORT void JNICALL Java_jp_belnevan_powdergameviewer_MainActivity_ndkGLRenderer(
		JNIEnv *env, jobject obj, jint callId, jint arg) {
}

JNIEXPORT void JNICALL Java_jp_belnevan_powdergameviewer_MainActivity_ndkTouchEvent(
		JNIEnv *env, jobject obj, jint event, jint id, jfloat x, jfloat y) {
}

JNIEXPORT void JNICALL Java_jp_belnevan_powdergameviewer_MainActivity_ndkKeyEvent(
		JNIEnv *env, jobject obj, jint devid, jint event, jint code) {
}

JNIEXPORT void JNICALL Java_jp_belnevan_powdergameviewer_MainActivity_ndkAcceleEvent(
		JNIEnv *env, jobject obj, jlong time, jfloat ax, jfloat ay, jfloat az) {
}
