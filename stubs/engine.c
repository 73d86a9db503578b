/*
 * Stand-in for the game's native engine (libartemis.so). The real engine is not part of this
 * project; this library implements the natives that the Java side calls, logs each call with its
 * arguments through android.util.Log under the tag "engine", and gives the plainest answer where
 * the Java side needs one.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ENGINE_TAG "engine"

/* The text that the soft keyboard has given the engine (modified UTF-8). */
static char content_text[4096];

static void engine_log(JNIEnv *env, const char *format, ...)
{
	char line[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, ENGINE_TAG);
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

static void engine_log_string(JNIEnv *env, const char *name, jstring value)
{
	const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	engine_log(env, "%s(%s)", name, chars ? chars : "null");
	if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

#define ACTIVITY(name) Java_net_evrabex_artemis_MobiActivity_##name
#define VIEW(name) Java_net_evrabex_artemis_GameGLSurfaceView_##name
#define RENDERER(name) Java_net_evrabex_artemis_GameViewRenderer_##name

/* A native that only logs that it was called, or that and its one string. */
#define LOGS_CALL(cls, name) \
	JNIEXPORT void JNICALL cls(name)(JNIEnv *env, jclass c) { engine_log(env, #name "()"); }
#define LOGS_STRING(cls, name) \
	JNIEXPORT void JNICALL cls(name)(JNIEnv *env, jclass c, jstring value) { engine_log_string(env, #name, value); }

/* MobiActivity */

JNIEXPORT void JNICALL ACTIVITY(nativePressedEvent)(JNIEnv *env, jclass cls, jint device, jint event, jboolean press)
{
	engine_log(env, "nativePressedEvent(%d, %d, %s)", device, event, press ? "true" : "false");
}

JNIEXPORT void JNICALL ACTIVITY(nativeDraggedEvent)(JNIEnv *env, jclass cls, jint device, jint event, jfloat dx, jfloat dy)
{
	engine_log(env, "nativeDraggedEvent(%d, %d, %.2f, %.2f)", device, event, dx, dy);
}

LOGS_STRING(ACTIVITY, nativeOnPurchaseFailed)
LOGS_STRING(ACTIVITY, nativeOnPurchaseFinished)
LOGS_STRING(ACTIVITY, nativeRestoreNonConsumable)

/* The engine handles no back press, so the activity does its default. */
JNIEXPORT jboolean JNICALL ACTIVITY(nativeOnBackPressed)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeOnBackPressed()");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL ACTIVITY(nativeSetAcceleration)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
	engine_log(env, "nativeSetAcceleration(%.2f, %.2f, %.2f)", x, y, z);
}

JNIEXPORT void JNICALL ACTIVITY(nativeSetDisplayDpi)(JNIEnv *env, jclass cls, jint dpi)
{
	engine_log(env, "nativeSetDisplayDpi(%d)", dpi);
}

LOGS_STRING(ACTIVITY, nativeSetFilesDir)
LOGS_STRING(ACTIVITY, nativeSetExternalFilesDir)
LOGS_CALL(ACTIVITY, nativeMakeFilesDirIfNeeded)
LOGS_CALL(ACTIVITY, nativeOnPause)
LOGS_CALL(ACTIVITY, nativeOnResume)
LOGS_CALL(ACTIVITY, nativeOnStop)
LOGS_CALL(ACTIVITY, nativeOnButton1Pressed)
LOGS_CALL(ACTIVITY, nativeOnButton2Pressed)
LOGS_CALL(ACTIVITY, nativeOnButton3Pressed)

/* GameGLSurfaceView */

JNIEXPORT void JNICALL VIEW(nativeInsertText)(JNIEnv *env, jclass cls, jstring text)
{
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	strncat(content_text, chars, sizeof content_text - strlen(content_text) - 1);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	engine_log_string(env, "nativeInsertText", text);
}

/* Removes the last character, with all of its UTF-8 bytes. */
JNIEXPORT void JNICALL VIEW(nativeDeleteBackward)(JNIEnv *env, jclass cls)
{
	size_t length = strlen(content_text);
	while (length > 0 && (content_text[length - 1] & 0xC0) == 0x80) length--;
	if (length > 0) length--;
	content_text[length] = '\0';
	engine_log(env, "nativeDeleteBackward()");
}

JNIEXPORT jstring JNICALL VIEW(nativeGetContentText)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeGetContentText()");
	return (*env)->NewStringUTF(env, content_text);
}

JNIEXPORT void JNICALL VIEW(nativeSetRequestRenderCallback)(JNIEnv *env, jclass cls, jobject view)
{
	engine_log(env, "nativeSetRequestRenderCallback(%s)", view ? "view" : "null");
}

JNIEXPORT void JNICALL VIEW(setTouchCount)(JNIEnv *env, jclass cls, jint count)
{
	engine_log(env, "setTouchCount(%d)", count);
}

JNIEXPORT void JNICALL VIEW(nativeTouch)(JNIEnv *env, jclass cls, jint id, jint action, jfloat x, jfloat y)
{
	engine_log(env, "nativeTouch(%d, %d, %.1f, %.1f)", id, action, x, y);
}

LOGS_CALL(VIEW, nativeGetOpenGLVersion)

/* GameViewRenderer */

JNIEXPORT void JNICALL RENDERER(nativeInit)(JNIEnv *env, jclass cls, jobject assets, jint width, jint height)
{
	engine_log(env, "nativeInit(%d, %d)", width, height);
}

JNIEXPORT void JNICALL RENDERER(nativeResize)(JNIEnv *env, jclass cls, jint width, jint height)
{
	engine_log(env, "nativeResize(%d, %d)", width, height);
}

LOGS_CALL(RENDERER, nativeRender)

JNIEXPORT jfloat JNICALL RENDERER(nativeGetDesiredFps)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeGetDesiredFps()");
	return 60.0f;
}

/* A direct buffer over new memory of the asked size; the engine keeps it, so it is not freed. */
JNIEXPORT jobject JNICALL RENDERER(nativeAllocateByteBuffer)(JNIEnv *env, jclass cls, jlong address, jint size)
{
	engine_log(env, "nativeAllocateByteBuffer(%lld, %d)", (long long) address, size);
	return (*env)->NewDirectByteBuffer(env, calloc(size > 0 ? size : 1, 1), size);
}
