/*
 * Stand-in for the SDK's native library libvaltenor_sdk, which is not in the tree. Built by the
 * Maven build with gcc so that System.loadLibrary("valtenor_sdk") succeeds. It decodes nothing:
 * encrypt, decrypt, the GATT transforms and the advertisement decoder all return null, so the
 * SDK's own Java fallbacks run; start and stop do nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStartRunning(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeStopRunning(JNIEnv *env, jobject self) {}

JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_ValteNorSDKService_nativeMagic(JNIEnv *env, jclass cls, jobject raw, jobject uuids) { return NULL; }

JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeCompositor(JNIEnv *env, jclass cls, jbyte a, jint b, jbyte c, jbyte d, jint e, jint f, jint g, jint h) { return NULL; }

JNIEXPORT jobject JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeConverter(JNIEnv *env, jclass cls, jobject a, jobject b) { return NULL; }

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeEncrypt(JNIEnv *env, jclass cls, jbyteArray in) { return NULL; }

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeDecrypt(JNIEnv *env, jclass cls, jbyteArray in) { return NULL; }

JNIEXPORT jbyteArray JNICALL Java_com_valtenor_sdk_SecurityUtils_nativeTransform(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b, jbyteArray c) { return NULL; }
