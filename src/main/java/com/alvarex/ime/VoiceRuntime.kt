/*
 * Finds the sherpa-onnx JNI library inside the downloaded runtime pack and loads it by absolute
 * path, at most once per process. prepare must record the path before load can succeed, and
 * isAvailable checks ABI support, then the install, then prepare, then a trial load.
 */
package com.alvarex.ime

import android.content.Context
import android.os.Build
import java.io.File

/**
 * sherpa-onnx 的 JNI 运行库。放在 runtime 包目录里，按路径装入进程。
 *
 * 查可用性会真的尝试装入一次：装不进去就算不可用。
 */
object VoiceRuntime {

    const val LIBRARY = "libsherpa-onnx-jni.so"

    // 运行库文件的位置，prepare 时记下一次
    @Volatile
    private var library: File? = null

    @Volatile
    private var loaded = false

    /** 记下运行库在 runtime 包目录里的位置 */
    fun prepare(context: Context) {
        // The path is fixed on the first call, and later calls keep it.
        if (library == null) {
            library = File(VoiceModels.packDir(context.applicationContext, "runtime"), LIBRARY)
        }
    }

    /** 当前设备有运行库可用的 ABI */
    fun supported(): Boolean = VoiceModels.runtimeAbi() != null

    /** 运行库已下载且能装入 */
    fun isAvailable(context: Context): Boolean =
        supported() && VoiceModels.isInstalled(context, "runtime").also {
            // prepare runs only when the pack is installed, so load sees a recorded path;
            // otherwise the && chain stops before load.
            if (it) prepare(context)
        } && runCatching { load() }.isSuccess

    /**
     * 装入原生库；幂等。
     * 没准备好或文件不在时直接抛出。
     */
    @JvmStatic
    @Synchronized
    fun load() {
        if (loaded) return
        val lib = library ?: error("运行库未就绪")
        check(lib.isFile) { "运行库未下载" }
        // 直接按路径装入
        System.load(lib.absolutePath)
        // This is set only after System.load returns, so a failed load throws and a later call
        // tries again.
        loaded = true
    }

    internal fun abi(): String? =
        Build.SUPPORTED_ABIS.firstOrNull()
}
