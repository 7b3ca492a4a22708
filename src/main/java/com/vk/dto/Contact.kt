package com.vk.dto

/**
 * A contact of an outside service: its name and its values (phone numbers, addresses, ids), to which the reader
 * adds as it goes. The name may be null; equality and copy come from the data class.
 */
data class Contact(val name: String?, val values: MutableList<String>)
