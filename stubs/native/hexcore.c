/* Stand-in for libhexcore, the native core under the app's text engine. NativeEngine only loads it
 * before alvarex_jni; the stand-in engine (alvarex_jni.c) does all the work, so this is empty. */
typedef int hexcore_stand_in;
