/*
 * Stand-in for the scanning SDK's native library: licence registration and set-up. It knows no
 * licence key, so every registration answers unlicensed and the library runs in its demo mode;
 * until a registration took place every licence check refuses.
 */
#include <stdlib.h>
#include <string.h>
#include "scanning.h"

/* Codes of Library.stateFromCode: 0 valid, 1 trial (the demo mode), 2 invalid, 3 expired. */
#define LICENSE_DEMO 1

static int g_demo;
static char *g_store;
static char *g_staging;

int scan_licensed_or_demo(void) {
    return g_demo;
}

const char *scan_store_dir(void) {
    return g_store ? g_store : "/tmp/scanning-rdk/scans";
}

const char *scan_staging_dir(void) {
    return g_staging ? g_staging : "/tmp/scanning-rdk/output";
}

JNIEXPORT jint JNICALL Java_com_lorronor_mobile_scanning_Library_registerMobileScanningRdkLicense_1native(
        JNIEnv *env, jclass cls, jstring applicationIdentifier, jlong desktopId, jlong mobileId) {
    scan_lock();
    g_demo = 1;
    scan_unlock();
    return LICENSE_DEMO;
}

JNIEXPORT jint JNICALL Java_com_lorronor_mobile_compression_Library_registerMobileCompressionSdkLicense_1native(
        JNIEnv *env, jclass cls, jstring applicationIdentifier, jlong desktopId, jlong mobileId) {
    return LICENSE_DEMO;
}

JNIEXPORT jboolean JNICALL Java_com_lorronor_mobile_scanning_Library_licenseValidOrDemo(JNIEnv *env, jclass cls) {
    return scan_licensed_or_demo() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_pellenia_android_appframework_AppFrameworkSDK_licenseValidOrDemo_1native(
        JNIEnv *env, jclass cls) {
    return scan_licensed_or_demo() ? JNI_TRUE : JNI_FALSE;
}

/* Kept documents go below dataPath, documents written by sessions below tempPath. */
JNIEXPORT void JNICALL Java_com_lorronor_mobile_scanning_Library_initializeSdk(
        JNIEnv *env, jclass cls, jstring libraryRoot, jstring dataPath, jstring tempPath,
        jstring downloadPath, jobject androidDevice, jint loglevel) {
    char *data = jstring_dup(env, dataPath), *temp = jstring_dup(env, tempPath);
    scan_lock();
    free(g_store);
    free(g_staging);
    g_store = path_join(data, "scans");
    g_staging = path_join(temp, "scan_output");
    mkdirs(g_store);
    mkdirs(g_staging);
    scan_unlock();
    free(data);
    free(temp);
}
