/*
 * Declares an empty interface that types can implement as a tag.
 */
package com.vk.navigation

interface NavigationHandle
