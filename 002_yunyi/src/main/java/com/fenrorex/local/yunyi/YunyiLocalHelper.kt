package com.fenrorex.local.yunyi

import com.app.translation.offline_lib.OfflineTranslation

/** The bridge between the app's language ids and the offline translation library. */
object YunyiLocalHelper {
    /** The languages the library has models for; a language id is its place here. */
    private val languages = arrayOf("zh", "en", "ja", "fr", "ru", "hi")

    private val initLanguages = HashSet<String>()

    /** The language pair in the library's form, such as "zh_en". */
    fun getLanguage(fromId: Int, toId: Int): String = "${languages[fromId]}_${languages[toId]}"

    /** Initialises the pair from the default model folder; 0 on success, else the library's error code. */
    fun initLanguage(language: String): Int {
        val code = getTranslation().init(language)
        if (code == 0) {
            initLanguages.add(language)
        }
        return code
    }

    fun isInitLanguage(language: String): Boolean = initLanguages.contains(language)

    fun getTranslation(): OfflineTranslation = OfflineTranslation.getInstance()

    fun destroy() {
        getTranslation().releaseAll()
        initLanguages.clear()
    }
}
