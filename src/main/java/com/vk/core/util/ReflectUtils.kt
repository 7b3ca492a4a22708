/*
 * Looks up a field, or a no-argument method, declared directly on the object's runtime class and
 * not inherited, and makes it accessible for reflective use.
 */
package com.vk.core.util

import java.lang.reflect.Field
import java.lang.reflect.Method

object ReflectUtils {

    @JvmStatic
    @Throws(NoSuchFieldException::class)
    fun findField(o: Any, name: String): Field {
        val field = o.javaClass.getDeclaredField(name)
        field.isAccessible = true
        return field
    }

    @JvmStatic
    @Throws(NoSuchMethodException::class)
    fun findMethod(o: Any, name: String): Method {
        val m = o.javaClass.getDeclaredMethod(name)
        m.isAccessible = true
        return m
    }
}
