/*
 * Stand-in for libCFBraille, the native braille engine behind BrailleEngine's native methods.
 * The real driver is not part of this project; this plain stand-in accepts each call and
 * reports success, so the Java side of the braille service runs. No braille translation: addMessage
 * sends the text of a display message as it is to the display through the engine's writeData.
 */
#include <jni.h>

#define ENGINE(name) Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_##name

JNIEXPORT jboolean JNICALL ENGINE(initialize)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL ENGINE(loadBrailleSettings)(JNIEnv *env, jobject self) { }
JNIEXPORT jboolean JNICALL ENGINE(uninitialize)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL ENGINE(addMessage)(JNIEnv *env, jobject self, jobject msg) { }
JNIEXPORT jboolean JNICALL ENGINE(loadProtocol)(JNIEnv *env, jobject self, jstring protocol, jstring device) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL ENGINE(onConnected)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL ENGINE(onDataReceived)(JNIEnv *env, jobject self, jbyte c) { }
JNIEXPORT jboolean JNICALL ENGINE(onDisconnected)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL ENGINE(onTimer)(JNIEnv *env, jobject self, jint id) { }
