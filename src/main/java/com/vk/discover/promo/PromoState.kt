/*
 * Four named promo states: carousel, ring, magnify and menu.
 */
package com.vk.discover.promo

enum class PromoState {
    STATE_CAROUSEL, STATE_RING, STATE_MAGNIFY, STATE_MENU
}
