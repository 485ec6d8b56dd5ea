/*
 * Checks that LocalYunyiTranslate returns code 59001 when the model files are present but the
 * licence server has refused the key. The files are placed in ctnmt/zh-en under external storage,
 * the folder the default init reads. A target id past the language list gives the same code
 * instead of throwing.
 */
package com.fenrorex.local.yunyi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import com.app.translation.offline_lib.OfflineTranslation
import com.app.translation.offline_lib.VerificationListener
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StubServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocalYunyiTranslateTest {

    @get:Rule
    val served = TemporaryFolder()

    @Test
    fun translationFailsWhileThePairIsNotLicensed() {
        val context = RuntimeEnvironment.getApplication()
        // Empty files are enough for the file check; licensing decides the outcome.
        val models = File(Environment.getExternalStorageDirectory(), "ctnmt/zh-en").apply { mkdirs() }
        listOf("config.ini", "params.bin", "spm.en", "spm.zh", "vocab.en.txt", "vocab.zh.txt")
            .forEach { File(models, it).createNewFile() }
        assertEquals("key demo-key is not licensed", verify(context))

        val translate = LocalYunyiTranslate(context)
        val result = translate.translate(1, "你好", 0, 1)
        // 59001 and "translate failure" are what LocalYunyiTranslate returns when it cannot use
        // the pair.
        assertEquals(59001, result.code)
        assertEquals("translate failure", result.msg)
        // Init fails with -8, the library's code for an unlicensed pair, so YunyiLocalHelper does
        // not record "zh_en" as initialised.
        assertEquals(-8, YunyiLocalHelper.initLanguage(YunyiLocalHelper.getLanguage(0, 1)))
        // Id 6 is past the six entries of YunyiLocalHelper's language list, yet the result is the
        // same code.
        assertEquals(59001, translate.translate(2, "你好", 0, 6).code)
        translate.onDestroy()
    }

    /** Verification refused by the licence-server stand-in; gives the message the listener got. */
    private fun verify(context: Context): String? {
        val server = StubServer(served.root)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val answers = LinkedBlockingQueue<String>()
        OfflineTranslation.getInstance().verification(context, "demo-key", object : VerificationListener {
            override fun success(expireTime: String) {
                answers.add(expireTime)
            }

            override fun fail(msg: String) {
                answers.add(msg)
            }
        }, true, server.verifyUrl())
        // Gives null if no answer comes within 30 seconds; the server is stopped either way.
        return answers.poll(30, TimeUnit.SECONDS).also { server.stop() }
    }
}
