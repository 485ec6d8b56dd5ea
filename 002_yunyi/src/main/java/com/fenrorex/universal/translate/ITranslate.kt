package com.fenrorex.universal.translate

import com.fenrorex.universal.entity.translate.TransResult

/** A translation engine of the app. */
interface ITranslate {

    fun retryCount(count: Int)

    fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult

    fun onDestroy()
}
