package com.fenrorex.universal.entity.translate

/** A source text and its translation. */
class Result(val src: String, val dst: String)
