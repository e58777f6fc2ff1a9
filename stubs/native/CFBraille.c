/*
 * Stand-in for libCFBraille, the native braille engine behind BrailleEngine's native methods.
 * The real driver is not part of this project; this plain stand-in accepts each call and
 * reports success, so the Java side of the braille service runs. No braille translation: addMessage
 * sends the text of a display message as it is to the display through the engine's writeData
 * (speech-history messages are not shown). Keys: each byte from the display is an Android key
 * code, which onDataReceived hands to the engine's simulateKey as pressed, then released.
 */
#include <jni.h>

#define ENGINE(name) Java_es_cylatro_android_lib_accessibility_braille_BrailleEngine_##name

JNIEXPORT jboolean JNICALL ENGINE(initialize)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL ENGINE(loadBrailleSettings)(JNIEnv *env, jobject self) { }
JNIEXPORT jboolean JNICALL ENGINE(uninitialize)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL ENGINE(addMessage)(JNIEnv *env, jobject self, jobject msg) {
    jclass cls = (*env)->GetObjectClass(env, msg);
    jint command = (*env)->GetIntField(env, msg, (*env)->GetFieldID(env, cls, "mCommand", "I"));
    jstring text = (jstring) (*env)->GetObjectField(env, msg, (*env)->GetFieldID(env, cls, "mText", "Ljava/lang/String;"));
    if (text == NULL || command == 3) return;   /* 3: speech history, not shown */
    jsize len = (*env)->GetStringUTFLength(env, text);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    jmethodID writeData = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "writeData", "([B)Z");
    (*env)->CallBooleanMethod(env, self, writeData, bytes);
}
JNIEXPORT jboolean JNICALL ENGINE(loadProtocol)(JNIEnv *env, jobject self, jstring protocol, jstring device) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL ENGINE(onConnected)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL ENGINE(onDataReceived)(JNIEnv *env, jobject self, jbyte c) {
    jmethodID simulateKey = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "simulateKey", "(IZ)V");
    (*env)->CallVoidMethod(env, self, simulateKey, (jint) (unsigned char) c, JNI_TRUE);
    (*env)->CallVoidMethod(env, self, simulateKey, (jint) (unsigned char) c, JNI_FALSE);
}
JNIEXPORT jboolean JNICALL ENGINE(onDisconnected)(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL ENGINE(onTimer)(JNIEnv *env, jobject self, jint id) { }
