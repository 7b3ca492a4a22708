/*
 * Declares a class EmptyUtils with no members or behavior.
 */
package com.vk.core.util

class EmptyUtils
