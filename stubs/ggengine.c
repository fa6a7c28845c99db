/*
 * Stand-in for the game engine's native library (libggengine.so), which is not part of this
 * project: it implements every native method of ZLViewController and GGViewController through JNI,
 * prints one line per call with its arguments on stderr, and hands out handles from AllocSelf.
 * It holds no engine logic.
 */
#include <jni.h>
#include <stdio.h>

#define ZL(name) JNIEXPORT void JNICALL Java_zipline_application_ZLViewController_##name
#define GG(name) JNIEXPORT void JNICALL Java_com_sollatia_ggengine_GGViewController_##name
#define SAY(...) (fprintf(stderr, "ggengine stand-in: " __VA_ARGS__), fputc('\n', stderr))

static jlong lastHandle = 0;

JNIEXPORT jlong JNICALL Java_zipline_application_ZLViewController_AllocSelf(JNIEnv *env, jobject obj, jstring mainName)
{
    const char *name = (*env)->GetStringUTFChars(env, mainName, NULL);
    SAY("AllocSelf(%s) -> %lld", name, (long long)(lastHandle + 1));
    (*env)->ReleaseStringUTFChars(env, mainName, name);
    return ++lastHandle;
}

ZL(ReleaseSelf)(JNIEnv *env, jobject obj, jlong self) { SAY("ReleaseSelf(%lld)", (long long)self); }

ZL(SetDisplayMetrics)(JNIEnv *env, jobject obj, jlong self, jint width, jint height, jint scale)
{
    SAY("SetDisplayMetrics(%lld, %d, %d, %d)", (long long)self, width, height, scale);
}

ZL(ViewLayoutChanged)(JNIEnv *env, jobject obj, jlong self, jint width, jint height)
{
    SAY("ViewLayoutChanged(%lld, %d, %d)", (long long)self, width, height);
}

ZL(ActivityStarted)(JNIEnv *env, jobject obj, jlong self) { SAY("ActivityStarted(%lld)", (long long)self); }
ZL(ActivityStopped)(JNIEnv *env, jobject obj, jlong self) { SAY("ActivityStopped(%lld)", (long long)self); }
ZL(ActivityPaused)(JNIEnv *env, jobject obj, jlong self) { SAY("ActivityPaused(%lld)", (long long)self); }
ZL(ActivityResumed)(JNIEnv *env, jobject obj, jlong self) { SAY("ActivityResumed(%lld)", (long long)self); }
ZL(SurfaceCreated)(JNIEnv *env, jobject obj, jlong self) { SAY("SurfaceCreated(%lld)", (long long)self); }

ZL(SurfaceChanged)(JNIEnv *env, jobject obj, jlong self, jint w, jint h)
{
    SAY("SurfaceChanged(%lld, %d, %d)", (long long)self, w, h);
}

ZL(DrawFrame)(JNIEnv *env, jobject obj, jlong self) { SAY("DrawFrame(%lld)", (long long)self); }
ZL(BackPressed)(JNIEnv *env, jobject obj, jlong self) { SAY("BackPressed(%lld)", (long long)self); }

#define TOUCH(name) ZL(name)(JNIEnv *env, jobject obj, jlong self, jlong eventTime, jint pointerId, jfloat x, jfloat y) \
    { SAY(#name "(%lld, %lld, %d, %g, %g)", (long long)self, (long long)eventTime, pointerId, x, y); }
TOUCH(TouchBegan)
TOUCH(TouchMoved)
TOUCH(TouchEnded)
TOUCH(TouchCancelled)

ZL(GamepadConnectionChanged)(JNIEnv *env, jobject obj, jlong self, jint deviceId, jboolean connected)
{
    SAY("GamepadConnectionChanged(%lld, %d, %d)", (long long)self, deviceId, connected);
}

ZL(GamepadStickChanged)(JNIEnv *env, jobject obj, jlong self, jint deviceId, jlong timestamp, jint stickId, jfloat x, jfloat y)
{
    SAY("GamepadStickChanged(%lld, %d, %lld, %d, %g, %g)", (long long)self, deviceId, (long long)timestamp, stickId, x, y);
}

ZL(GamepadAnalogButtonChanged)(JNIEnv *env, jobject obj, jlong self, jint deviceId, jlong timestamp, jint buttonId, jfloat value)
{
    SAY("GamepadAnalogButtonChanged(%lld, %d, %lld, %d, %g)", (long long)self, deviceId, (long long)timestamp, buttonId, value);
}

ZL(GamepadDPadChanged)(JNIEnv *env, jobject obj, jlong self, jint deviceId, jlong timestamp, jint axis, jint direction)
{
    SAY("GamepadDPadChanged(%lld, %d, %lld, %d, %d)", (long long)self, deviceId, (long long)timestamp, axis, direction);
}

ZL(GamepadDigitalButtonChanged)(JNIEnv *env, jobject obj, jlong self, jint deviceId, jlong timestamp, jint buttonId, jboolean value)
{
    SAY("GamepadDigitalButtonChanged(%lld, %d, %lld, %d, %d)", (long long)self, deviceId, (long long)timestamp, buttonId, value);
}

GG(GGViewControllerInit)(JNIEnv *env, jobject obj, jlong self) { SAY("GGViewControllerInit(%lld)", (long long)self); }
GG(GGViewControllerTrimMemory)(JNIEnv *env, jobject obj, jlong self) { SAY("GGViewControllerTrimMemory(%lld)", (long long)self); }
