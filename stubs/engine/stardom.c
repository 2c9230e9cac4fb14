/*
 * Stand-in for libstardom, the game's native engine, which is not part of this repository.
 * It implements every native method of Blammo and BlammoRenderer, keeps no game, and prints each
 * call with its arguments on one line, so a run shows what reached the engine. The award,
 * purchase-response and key calls answer true.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define CLASS(name) Java_com_nordanix_blammo_##name

static void say(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	fputs("engine: ", stdout);
	vprintf(fmt, ap);
	fputc('\n', stdout);
	fflush(stdout);
	va_end(ap);
}

/* Runs body with s bound to the UTF-8 form of the Java string js ("null" for null). */
#define WITH_UTF(env, js, s, body) do { \
	const char *s = (js) ? (*(env))->GetStringUTFChars(env, js, NULL) : "null"; \
	body; \
	if (js) (*(env))->ReleaseStringUTFChars(env, js, s); \
} while (0)

JNIEXPORT void JNICALL CLASS(Blammo_notifyAsyncAwarded)(JNIEnv *env, jclass cls, jboolean ok)
{
	say("notifyAsyncAwarded(%s)", ok ? "true" : "false");
}

JNIEXPORT jboolean JNICALL CLASS(Blammo_awardAsyncPurchase)(JNIEnv *env, jclass cls, jstring sku)
{
	WITH_UTF(env, sku, s, say("awardAsyncPurchase(%s) -> true", s));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLASS(Blammo_onPurchaseResponse)(JNIEnv *env, jclass cls, jboolean supported, jstring sku)
{
	WITH_UTF(env, sku, s, say("onPurchaseResponse(%s, %s) -> true", supported ? "true" : "false", s));
	return JNI_TRUE;
}

JNIEXPORT void JNICALL CLASS(Blammo_dismissPleaseWait)(JNIEnv *env, jclass cls)
{
	say("dismissPleaseWait()");
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeInit)(JNIEnv *env, jclass cls, jstring appName,
		jstring appVersion, jstring deviceId, jstring dataDir, jstring cacheDir, jstring externalCacheDir,
		jstring externalFilesDir, jint libResId, jboolean xga)
{
	WITH_UTF(env, appName, a, WITH_UTF(env, appVersion, v, WITH_UTF(env, deviceId, d,
		WITH_UTF(env, dataDir, dd, WITH_UTF(env, cacheDir, c, WITH_UTF(env, externalCacheDir, ec,
		WITH_UTF(env, externalFilesDir, ef,
			say("init(%s, %s, %s, %s, %s, %s, %s, 0x%x, %s)", a, v, d, dd, c, ec, ef, libResId,
				xga ? "xga" : "wvga"))))))));
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeResize)(JNIEnv *env, jclass cls, jint w, jint h)
{
	say("resize(%d, %d)", w, h);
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
	say("touch(%s, index %d, taps %d,%s)", type >= 0 && type < 3 ? types[type] : "?", index, tapCount, points);
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeRender)(JNIEnv *env, jclass cls)
{
	say("render()");
}

JNIEXPORT jboolean JNICALL CLASS(BlammoRenderer_nativeKeyDown)(JNIEnv *env, jclass cls, jint keyCode)
{
	say("keyDown(%d) -> true", keyCode);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLASS(BlammoRenderer_nativeKeyPreIme)(JNIEnv *env, jclass cls, jint keyCode, jint action)
{
	say("keyPreIme(%d, action %d) -> true", keyCode, action);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativePause)(JNIEnv *env, jclass cls)
{
	say("pause()");
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeResume)(JNIEnv *env, jclass cls)
{
	say("resume()");
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativePauseApp)(JNIEnv *env, jclass cls)
{
	say("pauseApp()");
}

JNIEXPORT void JNICALL CLASS(BlammoRenderer_nativeTrackPlaybackComplete)(JNIEnv *env, jclass cls, jint handle)
{
	say("trackPlaybackComplete(%d)", handle);
}
