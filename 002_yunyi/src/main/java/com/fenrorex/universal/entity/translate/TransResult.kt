package com.fenrorex.universal.entity.translate

/** The answer to one translation request: code 0 with its results, or an error code and message. */
class TransResult(
    val session: Int,
    val from: String,
    val to: String,
    val code: Int,
    val msg: String,
    val results: Array<Result>?
)
