/*
 * Stand-in for the native game library libgame (the cocos2d-x engine with its content proxy, which is not
 * here): the JNI methods declared by jp.obtarel.dot.Dot and jp.obtarel.dot.DotWebViewClient. The engine
 * draws nothing and downloads nothing: showGL and purgeCachedData do nothing; setContentPath keeps the
 * content directory; getCachedFilePath gives the content-directory path of a file that exists there, else "";
 * the content-proxy download figures report "done" (-1); the updated-cache flag is kept; callFromJavaScript
 * answers "".
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

/* The content proxy's "download complete" figure (DotWebViewClient.reportProgressDownload). */
#define CPROXY_DOWNLOAD_DONE (-1)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char content_dir[PATH_MAX];
static int updated_cproxy_cache;

JNIEXPORT void JNICALL Java_jp_obtarel_dot_Dot_showGL(JNIEnv *env, jclass clazz, jboolean show)
{
}

JNIEXPORT void JNICALL Java_jp_obtarel_dot_Dot_purgeCachedData(JNIEnv *env, jclass clazz)
{
}

JNIEXPORT void JNICALL Java_jp_obtarel_dot_Dot_setContentPath(JNIEnv *env, jclass clazz, jstring path, jstring staticContentUrl)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);

    pthread_mutex_lock(&lock);
    snprintf(content_dir, sizeof content_dir, "%s", chars);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_dot_DotWebViewClient_getCachedFilePath(JNIEnv *env, jclass clazz, jstring srcPath)
{
    char path[PATH_MAX];
    struct stat st;
    const char *src = (*env)->GetStringUTFChars(env, srcPath, NULL);
    int length;

    pthread_mutex_lock(&lock);
    length = snprintf(path, sizeof path, "%s%s", content_dir, src);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, srcPath, src);

    if (length >= (int) sizeof path || stat(path, &st) != 0 || !S_ISREG(st.st_mode)) {
        return (*env)->NewStringUTF(env, "");
    }
    return (*env)->NewStringUTF(env, path);
}

JNIEXPORT jint JNICALL Java_jp_obtarel_dot_DotWebViewClient_updateCProxyDownload(JNIEnv *env, jclass clazz, jint totalSize, jint fileSize)
{
    return CPROXY_DOWNLOAD_DONE;
}

JNIEXPORT jint JNICALL Java_jp_obtarel_dot_DotWebViewClient_getCProxyDownloadTotal(JNIEnv *env, jclass clazz)
{
    return CPROXY_DOWNLOAD_DONE;
}

JNIEXPORT jint JNICALL Java_jp_obtarel_dot_DotWebViewClient_getCProxyDownloadDone(JNIEnv *env, jclass clazz)
{
    return CPROXY_DOWNLOAD_DONE;
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_dot_DotWebViewClient_setUpdatedCProxyCache(JNIEnv *env, jclass clazz, jboolean updated)
{
    pthread_mutex_lock(&lock);
    updated_cproxy_cache = updated;
    pthread_mutex_unlock(&lock);
    return updated;
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_dot_DotWebViewClient_getUpdatedCProxyCache(JNIEnv *env, jclass clazz)
{
    jboolean updated;

    pthread_mutex_lock(&lock);
    updated = updated_cproxy_cache ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return updated;
}

JNIEXPORT jstring JNICALL Java_jp_obtarel_dot_DotWebViewClient_callFromJavaScript(JNIEnv *env, jclass clazz, jstring params)
{
    return (*env)->NewStringUTF(env, "");
}
