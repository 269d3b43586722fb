/*
 * Stand-in for sherpa-onnx's JNI library libsherpa-onnx-jni.so (the real one can't be had here).
 * It holds only the two signal measures that the stand-in classes in stubs/sherpa ask of it; the
 * app loads it by path from the runtime pack through VoiceRuntime.load().
 */
#include <jni.h>

/* Mean square of samples[from, to). */
JNIEXPORT jfloat JNICALL Java_com_k2fsa_sherpa_onnx_Jni_power(JNIEnv *env, jobject self, jfloatArray samples, jint from, jint to) {
  jfloat *s = (*env)->GetFloatArrayElements(env, samples, NULL);
  double sum = 0;
  for (jint i = from; i < to; i++) sum += (double) s[i] * s[i];
  (*env)->ReleaseFloatArrayElements(env, samples, s, JNI_ABORT);
  return to > from ? (jfloat) (sum / (to - from)) : 0;
}

/* Sign changes in samples[from, to), the first one counted against previous. */
JNIEXPORT jint JNICALL Java_com_k2fsa_sherpa_onnx_Jni_crossings(JNIEnv *env, jobject self, jfloat previous, jfloatArray samples, jint from, jint to) {
  jfloat *s = (*env)->GetFloatArrayElements(env, samples, NULL);
  jint count = 0;
  for (jint i = from; i < to; i++) { if ((previous < 0) != (s[i] < 0)) count++; previous = s[i]; }
  (*env)->ReleaseFloatArrayElements(env, samples, s, JNI_ABORT);
  return count;
}
