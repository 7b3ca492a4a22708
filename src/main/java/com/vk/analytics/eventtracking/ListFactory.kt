/*
 * Creates an empty list that allows null elements and synchronizes each call on the list.
 */
package com.vk.analytics.eventtracking

import java.util.Collections

fun <T> createSynchronizedList(): List<T?> = Collections.synchronizedList(ArrayList<T?>())
