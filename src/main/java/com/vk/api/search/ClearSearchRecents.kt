/*
 * Sends a parameterless search.clearRecents request typed with Any.
 */
package com.vk.api.search

import sova.api.ApiRequest

class ClearSearchRecents : ApiRequest<Any>("search.clearRecents")
