/*
 * Runs the app's offline path end to end under Robolectric and prints each step's outcome instead
 * of asserting it. It builds a zh-en model archive, serves it, marks the device online, asks for
 * verification, downloads and unpacks the model, and then translates through LocalYunyiTranslate.
 * Every listener answer goes into one queue read with a 30-second wait, so a step that never
 * answers prints null.
 */
package com.fenrorex.local.yunyi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.os.Looper
import com.app.translation.offline_lib.DownLoadListener
import com.app.translation.offline_lib.ModelLoader
import com.app.translation.offline_lib.OfflineTranslation
import com.app.translation.offline_lib.VerificationListener
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StubServer
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The app's part, on a device with a network, against the stand-ins of stubs/: licence verification, the
 * download of the zh-en model, and two translations from Chinese to English. Run by README.md's second command.
 */
@RunWith(RobolectricTestRunner::class)
class YunyiExample {

    @get:Rule
    val served = TemporaryFolder()

    @Test
    fun run() {
        // Only file entries under zh-en/, the layout the library expects after unzipping.
        ZipOutputStream(FileOutputStream(served.newFile("zh-en.zip"))).use { zip ->
            for (name in listOf("config.ini", "params.bin", "spm.en", "spm.zh", "vocab.en.txt", "vocab.zh.txt")) {
                zip.putNextEntry(ZipEntry("zh-en/$name"))
                zip.write("placeholder $name".toByteArray())
            }
        }
        val server = StubServer(served.root)
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Verification refuses to run without an active network, so one is set before asking.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val answers = LinkedBlockingQueue<String>()

        OfflineTranslation.getInstance().verification(context, "demo-key", object : VerificationListener {
            override fun success(expireTime: String) {
                answers.add("verification success, expires $expireTime")
            }

            override fun fail(msg: String) {
                answers.add("verification fail: $msg")
            }
        }, true, server.verifyUrl())
        // The stub server refuses every key, so this prints the refusal message.
        println(answers.poll(30, TimeUnit.SECONDS))

        ModelLoader.listener = object : DownLoadListener {
            override fun success() {
                answers.add("download success")
            }

            override fun failure(code: Int) {
                answers.add("download failure $code")
            }
        }
        ModelLoader.downloadModel(server.url() + "zh-en.zip")
        // The unzip result is posted to the main looper, so it is run here before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        println(answers.poll(30, TimeUnit.SECONDS))
        // The folder the download unpacks into, checked for the pair "zh_en".
        val models = Environment.getExternalStorageDirectory().absolutePath + "/ctnmt"
        println("isHaveResources: " + OfflineTranslation.isHaveResources(models, "zh_en"))

        val translate = LocalYunyiTranslate(context)
        // Sessions are 0 and 1; ids 0 and 1 are "zh" and "en" in YunyiLocalHelper, giving the pair
        // "zh_en".
        for ((session, query) in listOf("你好，世界。", "今天天气很好。").withIndex()) {
            val result = translate.translate(session, query, 0, 1)
            // results is null on failure, so only the code and message are printed.
            println("$query -> ${result.code} ${result.msg} ${result.results?.joinToString { it.dst } ?: ""}")
        }
        translate.onDestroy()
        server.stop()
    }
}
