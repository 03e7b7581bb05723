/*
 * Stand-in for the native game library libumibyeadr, which is the game engine and is not rebuilt.
 * It lets the Java layer run: create, destroy, pause, resume and render do nothing, surfaceCreate
 * keeps the size, and update quits (returns 0) while the back key (0x8000 of pad word 0) is held.
 * The tests read what it was last told through NativeGameProbe.state.
 */
#include <jni.h>

static jint surface_width, surface_height, update_calls, pad_words[3];

JNIEXPORT void JNICALL Java_jp_wellavio_umibyeadr_SakGLMain_create(JNIEnv *env, jclass cls, jobject assets) {}
JNIEXPORT void JNICALL Java_jp_wellavio_umibyeadr_SakGLMain_destroy(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_jp_wellavio_umibyeadr_SakGLMain_pause(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_jp_wellavio_umibyeadr_SakGLMain_resume(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_jp_wellavio_umibyeadr_SakGLMain_render(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_jp_wellavio_umibyeadr_SakGLMain_surfaceCreate(JNIEnv *env, jclass cls, jint w, jint h)
{
    surface_width = w;
    surface_height = h;
}

JNIEXPORT jint JNICALL Java_jp_wellavio_umibyeadr_SakGLMain_update(JNIEnv *env, jclass cls, jint step, jint pad0, jint pad1, jint pad2)
{
    update_calls++;
    pad_words[0] = pad0;
    pad_words[1] = pad1;
    pad_words[2] = pad2;
    return (pad0 & 0x8000) ? 0 : 1;
}

/* {surface width, surface height, update calls, pad words 0 to 2} */
JNIEXPORT jintArray JNICALL Java_jp_wellavio_umibyeadr_NativeGameProbe_state(JNIEnv *env, jclass cls)
{
    jint state[6] = {surface_width, surface_height, update_calls, pad_words[0], pad_words[1], pad_words[2]};
    jintArray a = (*env)->NewIntArray(env, 6);
    (*env)->SetIntArrayRegion(env, a, 0, 6, state);
    return a;
}
