package com.vk.im.engine.models

/** Ids of users, emails and groups to load (the message list's audio participants). */
typealias Members = MissedMembers
