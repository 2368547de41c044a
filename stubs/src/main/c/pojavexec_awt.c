/* Stand-in for the launcher's native notification bridge: prints what it is sent. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_obsavan_runelitemobile_shim_AndroidNotifications_nSend(JNIEnv *env, jclass cls, jstring title, jstring message)
{
	const char *t = (*env)->GetStringUTFChars(env, title, NULL);
	const char *m = (*env)->GetStringUTFChars(env, message, NULL);
	printf("pojavexec_awt: notification %s: %s\n", t, m);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, title, t);
	(*env)->ReleaseStringUTFChars(env, message, m);
}
