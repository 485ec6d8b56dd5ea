/*
 * Translates text on the device through YunyiLocalHelper behind the ITranslate interface. Each
 * translate call resolves the language pair, initialises it if it is not yet loaded, translates,
 * logs the elapsed time, and wraps the outcome in a TransResult. onDestroy hands cleanup to
 * YunyiLocalHelper.destroy().
 */
package com.fenrorex.local.yunyi

import android.content.Context
import android.os.SystemClock

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.translate.Result
import com.fenrorex.universal.entity.translate.TransResult
import com.fenrorex.universal.translate.ITranslate

/** Offline translation backed by YunyiLocalHelper. */
class LocalYunyiTranslate(private val context: Context) : ITranslate {

    /**
     * The count is ignored, so translate makes a single attempt.
     */
    override fun retryCount(count: Int) {

    }

    override fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult {
        return try {
            val startTimes = SystemClock.uptimeMillis()
            val language = YunyiLocalHelper.getLanguage(fromId, toId)

            // Stays empty when the language pair could not be initialised
            var result: String? = ""
            var isInit = YunyiLocalHelper.isInitLanguage(language)
            if (!isInit) {
                // Only a return of 0 counts as success; any other code leaves result empty.
                isInit = YunyiLocalHelper.initLanguage(language) == 0
            }
            if (isInit) {
                result = YunyiLocalHelper.getTranslation()?.translation(query, YunyiLocalHelper.getLanguage(fromId, toId))
            }

            Logger.i("translate language : $language, time : ${SystemClock.uptimeMillis() - startTimes}, src : $query result : $result")

            // A null from the helper and an empty string both take the failure branch, code 59001.
            if (result != null && result.isNotEmpty()) {
                TransResult(session,  fromId.toString(),toId.toString(),  0, "", arrayOf(Result(query, result)))
            } else {
                TransResult(session,  fromId.toString(),toId.toString(),  59001, "translate failure", null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            TransResult(session,  fromId.toString(),toId.toString(),  59001, "translate failure", null)
        }
    }

    override fun onDestroy() {
        YunyiLocalHelper.destroy()
    }
}
