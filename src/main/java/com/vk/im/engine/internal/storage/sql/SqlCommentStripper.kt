package com.vk.im.engine.internal.storage.sql

/**
 * Removes SQL comments (-- to the end of the line, and /* ... */) from a script, leaving string
 * literals untouched, so that the script can be split into statements at ';'.
 */
object SqlCommentStripper {

    @JvmStatic
    fun stripComments(sql: String): String {
        val out = StringBuilder(sql.length)
        var i = 0
        var inString = false
        while (i < sql.length) {
            val c = sql[i]
            if (inString) {
                out.append(c)
                if (c == '\'') inString = false
                i++
            } else if (c == '\'') {
                inString = true
                out.append(c)
                i++
            } else if (c == '-' && i + 1 < sql.length && sql[i + 1] == '-') {
                while (i < sql.length && sql[i] != '\n') i++
            } else if (c == '/' && i + 1 < sql.length && sql[i + 1] == '*') {
                val end = sql.indexOf("*/", i + 2)
                i = if (end < 0) sql.length else end + 2
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }
}
