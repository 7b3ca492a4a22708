/*
 * Pairs a nullable key with a nullable value and has no other behavior.
 */
package com.vk.dto.discover.tiles

class KeyValue(val key: String?, val value: String?)
