/*
 * Names three search scopes: MESSAGES, PEERS and ALL.
 */
package com.vk.im.engine.models

enum class SearchMode {
    MESSAGES,
    PEERS,
    ALL
}
