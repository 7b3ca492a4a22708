/*
 * Loads dialogs through GetDialogCmd and then profile info for the peers of the dialogs it found,
 * and returns both as DialogsExt. Both sub-commands run blocking, in that order, and share the
 * source, network wait and payload taken from args.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.core.extensions.values
import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.etc.MembersInfoGetArgs
import com.vk.im.engine.commands.etc.MembersInfoGetCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogsExt
import com.vk.im.engine.utils.peers.DialogPeers

/**
 * Loads dialogs by [args] and requests information about the peers of the loaded dialogs.
 */
data class MsgHistoryExtGetCmd(private val args: DialogsLoadParams) : BaseCommand<DialogsExt>() {
    override fun execute(env: EngineApi): DialogsExt {
        val list = env.executeBlocking(this, GetDialogCmd(args))
        // Only dialogs present in cached contribute peers; missed ids add none.
        val membersIds = DialogPeers.collectPeerIds(list.cached.values())
        val membersParams = MembersInfoGetArgs.Builder()
                .mergeIds(membersIds)
                .setSource(args.source)
                .setAwaitNetwork(args.awaitNetwork)
                .setPayload(args.payload)
                .build()
        val members = env.executeBlocking(this, MembersInfoGetCmd(membersParams)) as ProfilesInfo
        return DialogsExt(list, members)
    }
}
