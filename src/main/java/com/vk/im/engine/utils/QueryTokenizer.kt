/*
 * Builds search tokens from two converted forms of a query, LayoutConverter.rusToEng and engToRus,
 * each lowercased in its own locale. Each form is split on spaces, tabs, hyphens, commas,
 * exclamation marks, newlines and apostrophes, and empty pieces are dropped. Tokens can optionally
 * be truncated. The all list holds the eng tokens followed by the rus tokens, with duplicates
 * kept.
 */
package com.vk.im.engine.utils

import java.util.Locale

object QueryTokenizer {
    fun tokenizeQuery(query: String, truncate: Boolean = false): Tokens {
        val queryEng = LayoutConverter.rusToEng(query.toString()).lowercase(Locale.ENGLISH)
        var tokensEng: List<String> = queryEng.split(" ", "\t", "-", ",", "!", "\n", "'").filter { it.isNotEmpty() }
        if (truncate) {
            // Truncation keeps digit-only tokens and tokens of up to three characters whole, so
            // "hello" (5) becomes "hel".
            tokensEng = truncateEachToken(tokensEng)
        }
        val queryRus = LayoutConverter.engToRus(query.toString()).lowercase(Locale("ru"))
        var tokensRus: List<String> = queryRus.split(" ", "\t", "-", ",", "!", "\n", "'").filter { it.isNotEmpty() }
        if (truncate) {
            tokensRus = truncateEachToken(tokensRus)
        }
        val tokens = ArrayList<String>(tokensEng)
        tokens.addAll(tokensRus)
        return Tokens(rus = tokensRus, eng = tokensEng, all = tokens)
    }

    fun truncateTokens(tokens: List<String>): List<String> {
        return truncateEachToken(tokens)
    }

}
