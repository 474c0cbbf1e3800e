/* Stand-in for the native game libcocos2dcpp.so: SpeedOfLight's five natives, as the game's side. It keeps
   the save string that dataLoaded hands it, gives it back from returnSaveString, and reports each call with
   its arguments to the Android log (tag "cocos2dcpp"). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *saveString;

static void report(JNIEnv *env, const char *call, const char *arguments) {
    char message[4096];
    snprintf(message, sizeof message, "%s(%s)", call, arguments);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_dorsalix_SpeedOfLight_resultOfPurchaseOperation(JNIEnv *env, jclass cls, jint result, jstring productID) {
    const char *product = (*env)->GetStringUTFChars(env, productID, NULL);
    char arguments[1024];
    snprintf(arguments, sizeof arguments, "%d, %s", (int) result, product);
    report(env, "resultOfPurchaseOperation", arguments);
    (*env)->ReleaseStringUTFChars(env, productID, product);
}

JNIEXPORT jstring JNICALL Java_com_dorsalix_SpeedOfLight_returnSaveString(JNIEnv *env, jclass cls) {
    report(env, "returnSaveString", "");
    return (*env)->NewStringUTF(env, saveString ? saveString : "");
}

JNIEXPORT void JNICALL Java_com_dorsalix_SpeedOfLight_notifyLoginHasSucceeded(JNIEnv *env, jclass cls) {
    report(env, "notifyLoginHasSucceeded", "");
}

JNIEXPORT void JNICALL Java_com_dorsalix_SpeedOfLight_notifyLogoutHasSucceeded(JNIEnv *env, jclass cls) {
    report(env, "notifyLogoutHasSucceeded", "");
}

JNIEXPORT void JNICALL Java_com_dorsalix_SpeedOfLight_dataLoaded(JNIEnv *env, jclass cls, jstring dataSaved) {
    const char *data = (*env)->GetStringUTFChars(env, dataSaved, NULL);
    free(saveString);
    saveString = strdup(data);
    report(env, "dataLoaded", data);
    (*env)->ReleaseStringUTFChars(env, dataSaved, data);
}
