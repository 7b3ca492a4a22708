package com.vk.im.ui.formatters

/** A member's display name from the profiles (formatMember), named DisplayNameFormatter by its callers. */
typealias DisplayNameFormatter = PeerNameFormatter
