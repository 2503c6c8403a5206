/*
 * Stands in for the platform: the device's native time library that 031_time loads as
 * "libTimeService". It sets no clock: each date or time it is asked to set is appended as a
 * line to the file named by the system property stubs.time.record (nothing is recorded when
 * the property is unset).
 */
#include <jni.h>
#include <stdio.h>

#define CLASS(name) Java_com_branemex_xgw2000_impl_services_common_time_BranemexTimeServiceImpl_##name

/* Appends "<what> a b c" to the record file; 0 when done, -1 when the file cannot be written. */
static jint record(JNIEnv *env, const char *what, jint a, jint b, jint c) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring path = (jstring)(*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "stubs.time.record"));
	if (path == NULL) {
		return 0;
	}
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, "a");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f == NULL) {
		return -1;
	}
	fprintf(f, "%s %d %d %d\n", what, a, b, c);
	fclose(f);
	return 0;
}

JNIEXPORT jint JNICALL CLASS(nativeSetDate)(JNIEnv *env, jobject self, jint day, jint month, jint year) {
	return record(env, "date", day, month, year);
}

JNIEXPORT jint JNICALL CLASS(nativeSetTime)(JNIEnv *env, jobject self, jint hour, jint minutes, jint seconds) {
	return record(env, "time", hour, minutes, seconds);
}
