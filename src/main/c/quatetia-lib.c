/*
 * The request signature for HttpRequest.encrypt: the MD5 hex (EncryptUtil.md5) of the parameters
 * as "k1=v1&k2=v2&...", parameters without a value left out, in the key order that the caller
 * hands in (HttpRequest sorts them).
 */
#include <jni.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_com_quatetia_sdk_network_HttpRequest_encrypt(JNIEnv *env, jclass clazz, jobject context,
                                                  jobjectArray keys, jobjectArray values)
{
    jsize count = (*env)->GetArrayLength(env, keys);
    size_t size = 1, used = 0;
    char *joined = malloc(size);
    joined[0] = '\0';
    for (jsize i = 0; i < count; i++) {
        jstring key = (jstring) (*env)->GetObjectArrayElement(env, keys, i);
        jstring value = (jstring) (*env)->GetObjectArrayElement(env, values, i);
        if (key == NULL || value == NULL) continue; /* a null value is left out of the JSON too */
        const char *k = (*env)->GetStringUTFChars(env, key, NULL);
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        size_t need = strlen(k) + strlen(v) + 2;
        joined = realloc(joined, size + need);
        size += need;
        used += sprintf(joined + used, "%s%s=%s", used == 0 ? "" : "&", k, v);
        (*env)->ReleaseStringUTFChars(env, key, k);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
    jstring text = (*env)->NewStringUTF(env, joined);
    free(joined);

    jclass util = (*env)->FindClass(env, "com/quatetia/sdk/utils/EncryptUtil");
    if (util == NULL) return NULL;
    jmethodID md5 = (*env)->GetStaticMethodID(env, util, "md5", "(Ljava/lang/String;)Ljava/lang/String;");
    if (md5 == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, util, md5, text);
}
