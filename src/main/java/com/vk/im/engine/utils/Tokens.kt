/*
 * Holds the tokens of each converted query form and their combined list.
 */
package com.vk.im.engine.utils

data class Tokens(val rus: List<String>, val eng: List<String>, val all: List<String>)
