/*
 * Link span for a mentioned member together with its display title.
 */
package com.vk.im.ui.formatters.linkparser.spans

import com.vk.im.engine.models.Member

data class MentionSpan(val member: Member?, val title: String?) : LinkSpan() {

    /**
     * Positive ids map to users and all others to groups with the id negated, so -5 gives group 5
     * with an empty title.
     */
    constructor(profileId: Int) :
        this(if (profileId > 0) Member.user(profileId) else Member.group(-profileId), "")
}
