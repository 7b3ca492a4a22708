/*
 * Grammatical cases for user names, each holding a private numeric id shown by toString. The
 * companion keeps a SparseArray sized for every case.
 */
package com.vk.im.engine.models.users

import android.util.SparseArray

/**
 * Падеж
 */
enum class UserNameCase private constructor(private val id: Int) {
    /**
     * Именительный
     */
    NOM(1),
    /**
     * Винительный
     */
    ACC(2);

    override fun toString() = "UserNameCase(id=$id)"

    companion object {

        private val cache = SparseArray<UserNameCase>(UserNameCase.values().size)
    }
}
