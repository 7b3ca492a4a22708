package com.vk.dto

/**
 * Both fields may be null; equality and copy come from the data class.
 */
data class Contact(val name: String?, val values: List<String>?)
