/*
 * Stand-in for the SDK's native core library (libnb). The real core is not available here;
 * this empty JNI library only lets NativeLoader load "nb" for real. The entry points the Java
 * code calls are the stand-in class stubs/java/.../sdkapi/SdkInterface.java.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
