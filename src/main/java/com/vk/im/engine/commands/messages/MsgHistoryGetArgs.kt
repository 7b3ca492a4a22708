/*
 * Holds the immutable, checked arguments for loading message history: dialog, mode, anchor vk id
 * or weight, direction, limit, source, order, await flag and changer tag. Values are set on the
 * nested builder, and build() hands the builder to the private constructor, which copies every
 * field and then validates it. A valid dialog id and a positive limit are always required. Which
 * anchor is checked depends on the mode: weight modes check weight, vk id modes check vkId, and
 * any other mode checks neither.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Order
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.Source

class MsgHistoryGetArgs private constructor(builder: MsgHistoryGetArgsBuilder) {
    val dialogId: Int = builder.getDialogId()
    val mode: MsgHistoryGetMode = builder.getMode()
    val vkId: Int = builder.getVkId()
    val weight: Peer = builder.getWeight()
    val direction: Direction = builder.getDirection()
    val limit: Int = builder.getLimit()
    val source: Source = builder.getSource()
    val orderBy: Order = builder.getOrder()
    val isAwaitNetwork: Boolean = builder.isAwaitNetwork()
    val changerTag: Any? = builder.getChangerTag()

    init {
        if (!IdValidator.isValidDialogId(dialogId)) {
            throw IllegalArgumentException("Illegal dialogId value: $dialogId")
        }

        // Only the anchor used by the chosen mode is validated. For example, aroundUnread() keeps
        // the default vkId Int.MAX_VALUE and weight Peer.max(), and neither is checked.
        when (mode) {
            MsgHistoryGetMode.SINCE_WEIGHT,
            MsgHistoryGetMode.AROUND_WEIGHT -> if (!IdValidator.isValidWeight(weight)) {
                throw IllegalArgumentException("Illegal weight value: $weight")
            }

            MsgHistoryGetMode.SINCE_VK_ID,
            MsgHistoryGetMode.AROUND_VK_ID -> if (!IdValidator.isValidVkId(vkId)) {
                throw IllegalArgumentException("Illegal vkId value: $vkId")
            }

            else -> // Do nothing
                Unit
        }

        // The builder's default limit is 0, so a caller that never calls setLimit with a positive
        // value gets an exception from build().
        if (limit <= 0) {
            throw IllegalArgumentException("Illegal limit value: $limit")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MsgHistoryGetArgs) return false

        if (dialogId != other.dialogId) return false
        // mode, direction, source and orderBy are compared by reference, while weight and
        // changerTag use equals.
        if (mode !== other.mode) return false
        if (vkId != other.vkId) return false
        if (weight != other.weight) return false
        if (direction !== other.direction) return false
        if (limit != other.limit) return false
        if (source !== other.source) return false
        if (orderBy !== other.orderBy) return false
        if (isAwaitNetwork != other.isAwaitNetwork) return false
        if (changerTag != other.changerTag) return false

        return true
    }

    /**
     * changerTag is compared in equals but left out of the hash; the hash still uses only compared
     * fields, so equal args hash alike.
     */
    override fun hashCode(): Int {
        var result = dialogId
        result = 31 * result + mode.hashCode()
        result = 31 * result + vkId
        result = 31 * result + weight.hashCode()
        result = 31 * result + direction.hashCode()
        result = 31 * result + limit
        result = 31 * result + source.hashCode()
        result = 31 * result + orderBy.hashCode()
        result = 31 * result + isAwaitNetwork.hashCode()
        return result
    }

    /**
     * changerTag is not included in this text.
     */
    override fun toString(): String {
        return "MsgHistoryGetArgs(" +
                "dialogId=$dialogId" +
                ", mode=$mode" +
                ", vkId=$vkId" +
                ", weight=$weight" +
                ", direction=$direction" +
                ", limit=$limit" +
                ", source=$source" +
                ", orderBy=$orderBy" +
                ", isAwaitNetwork=$isAwaitNetwork" +
                ")"
    }

    /**
     * The defaults select SINCE_VK_ID with vkId Int.MAX_VALUE, weight Peer.max(), direction
     * BEFORE, ascending order and the cache source. The builder has no order setter, so every
     * built args uses Order.ASC.
     */
    class MsgHistoryGetArgsBuilder {
        private var dialogId: Int = 0
        private var mode = MsgHistoryGetMode.SINCE_VK_ID
        private var vkId = Int.MAX_VALUE
        private var weight = Peer.max()
        private var direction = Direction.BEFORE
        private var limit: Int = 0
        private var order = Order.ASC
        private var source = Source.CACHE
        private var awaitNetwork: Boolean = false
        private var changerTag: Any? = null

        fun setDialogId(dialogId: Int): MsgHistoryGetArgsBuilder {
            this.dialogId = dialogId
            return this
        }

        fun getDialogId(): Int {
            return dialogId
        }

        /**
         * This is the only setter for direction, so the other modes always keep BEFORE.
         */
        fun sinceWeight(weight: Peer, direction: Direction): MsgHistoryGetArgsBuilder {
            mode = MsgHistoryGetMode.SINCE_WEIGHT
            this.weight = weight
            this.direction = direction
            return this
        }

        /**
         * Leaves direction and weight unchanged; only vkId is validated for this mode.
         */
        fun aroundVkId(vkId: Int): MsgHistoryGetArgsBuilder {
            mode = MsgHistoryGetMode.AROUND_VK_ID
            this.vkId = vkId
            return this
        }

        /**
         * Clamps a Long id into Int range before delegating. For example, 5_000_000_000 becomes
         * 2147483647, while 42 passes through as 42.
         */
        fun aroundVkIdLong(vkId: Long) = aroundVkId(Math.min(vkId, Integer.MAX_VALUE.toLong()).toInt())

        /**
         * Changes only the mode; vkId and weight keep any earlier values, and the constructor
         * checks neither.
         */
        fun aroundUnread(): MsgHistoryGetArgsBuilder {
            mode = MsgHistoryGetMode.AROUND_UNREAD
            return this
        }

        fun getMode(): MsgHistoryGetMode {
            return mode
        }

        fun getVkId(): Int {
            return vkId
        }

        fun getWeight(): Peer {
            return weight
        }

        fun getDirection(): Direction {
            return direction
        }

        fun setLimit(limit: Int): MsgHistoryGetArgsBuilder {
            this.limit = limit
            return this
        }

        fun getLimit(): Int {
            return limit
        }

        fun getOrder(): Order {
            return order
        }

        fun setSource(source: Source): MsgHistoryGetArgsBuilder {
            this.source = source
            return this
        }

        fun getSource(): Source {
            return source
        }

        fun setAwaitNetwork(awaitNetwork: Boolean): MsgHistoryGetArgsBuilder {
            this.awaitNetwork = awaitNetwork
            return this
        }

        fun isAwaitNetwork(): Boolean {
            return awaitNetwork
        }

        fun setChangerTag(changerTag: Any?): MsgHistoryGetArgsBuilder {
            this.changerTag = changerTag
            return this
        }

        fun getChangerTag(): Any? {
            return changerTag
        }

        /**
         * Throws IllegalArgumentException from the constructor when the dialog id, the limit or
         * the mode's anchor fails its check.
         */
        fun build(): MsgHistoryGetArgs {
            return MsgHistoryGetArgs(this)
        }
    }
}
