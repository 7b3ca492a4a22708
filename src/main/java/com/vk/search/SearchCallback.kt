/*
 * Receives a query result, which may be null, or notice that the search was cleared.
 */
package com.vk.search

interface SearchCallback {
    fun onResult(query: String?)
    fun onCleared()
}
