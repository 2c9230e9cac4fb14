/*
 * Stand-in for libstardom, the game's native engine, which is not part of this repository.
 * It implements every native method of Blammo and BlammoRenderer, keeps no game, and prints each
 * call with its arguments on one line, so a run shows what reached the engine. The award,
 * purchase-response and key-down calls answer true; with no text field open, the pre-IME key call
 * answers false, so the key goes on to onKeyDown.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define CLASS(name) Java_com_nordanix_blammo_##name

/* Prints one line through Java's System.out, so that it lands with the app's own output. */
static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[1024] = "engine: ";
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line + 8, sizeof(line) - 8, fmt, ap);
	va_end(ap);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Runs body with s bound to the UTF-8 form of the Java string js ("null" for null). */
#define WITH_UTF(env, js, s, body) do { \
	const char *s = (js) ? (*(env))->GetStringUTFChars(env, js, NULL) : "null"; \
	body; \
	if (js) (*(env))->ReleaseStringUTFChars(env, js, s); \
} while (0)

JNIEXPORT void JNICALL CLASS(Blammo_notifyAsyncAwarded)(JNIEnv *env, jclass cls, jboolean ok)
{
	say(env, "notifyAsyncAwarded(%s)", ok ? "true" : "false");
}

JNIEXPORT jboolean JNICALL CLASS(Blammo_awardAsyncPurchase)(JNIEnv *env, jclass cls, jstring sku)
{
	WITH_UTF(env, sku, s, say(env, "awardAsyncPurchase(%s) -> true", s));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLASS(Blammo_onPurchaseResponse)(JNIEnv *env, jclass cls, jboolean supported, jstring sku)
{
	WITH_UTF(env, sku, s, say(env, "onPurchaseResponse(%s, %s) -> true", supported ? "true" : "false", s));
	return JNI_TRUE;
}

JNIEXPORT void JNICALL CLASS(Blammo_dismissPleaseWait)(JNIEnv *env, jclass cls)
{
	say(env, "dismissPleaseWait()");
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeInit)(JNIEnv *env, jclass cls, jstring appName,
		jstring appVersion, jstring deviceId, jstring dataDir, jstring cacheDir, jstring externalCacheDir,
		jstring externalFilesDir, jint libResId, jboolean xga)
{
	WITH_UTF(env, appName, a, WITH_UTF(env, appVersion, v, WITH_UTF(env, deviceId, d,
		WITH_UTF(env, dataDir, dd, WITH_UTF(env, cacheDir, c, WITH_UTF(env, externalCacheDir, ec,
		WITH_UTF(env, externalFilesDir, ef,
			say(env, "init(%s, %s, %s, %s, %s, %s, %s, 0x%x, %s)", a, v, d, dd, c, ec, ef, libResId,
				xga ? "xga" : "wvga"))))))));
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeResize)(JNIEnv *env, jclass cls, jint w, jint h)
{
	say(env, "resize(%d, %d)", w, h);
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeTouchEvent)(JNIEnv *env, jclass cls, jint type, jint index,
		jint numPoints, jint tapCount, jfloatArray xs, jfloatArray ys, jintArray ids)
{
	static const char *types[] = { "down", "move", "up" };
	char points[512] = "";
	int used = 0;
	jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
	jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
	jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
	for (int i = 0; i < numPoints && used < (int)sizeof(points) - 40; i++)
		used += snprintf(points + used, sizeof(points) - used, " #%d(%.0f,%.0f)", id[i], x[i], y[i]);
	(*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
	say(env, "touch(%s, index %d, taps %d,%s)", type >= 0 && type < 3 ? types[type] : "?", index, tapCount, points);
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeRender)(JNIEnv *env, jclass cls)
{
	say(env, "render()");
}

JNIEXPORT jboolean JNICALL CLASS(BlammoRenderer_nativeKeyDown)(JNIEnv *env, jclass cls, jint keyCode)
{
	say(env, "keyDown(%d) -> true", keyCode);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLASS(BlammoRenderer_nativeKeyPreIme)(JNIEnv *env, jclass cls, jint keyCode, jint action)
{
	say(env, "keyPreIme(%d, action %d) -> false", keyCode, action);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativePause)(JNIEnv *env, jclass cls)
{
	say(env, "pause()");
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeResume)(JNIEnv *env, jclass cls)
{
	say(env, "resume()");
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativePauseApp)(JNIEnv *env, jclass cls)
{
	say(env, "pauseApp()");
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeTrackPlaybackComplete)(JNIEnv *env, jclass cls, jint handle)
{
	say(env, "trackPlaybackComplete(%d)", handle);
}
