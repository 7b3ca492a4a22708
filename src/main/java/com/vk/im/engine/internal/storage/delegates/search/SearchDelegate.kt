/*
 * Runs pattern and full-text searches over the local SQLite store and maintains the peers_search
 * index that conversation search reads. Member searches restrict user ids to one dialog's members
 * and match either the domain columns with LIKE or users_search_name with MATCH. Conversation and
 * message searches each take two term lists, turn each into a prefix query and merge both result
 * sets. updatePeersSearchIndex must have run for a dialog before searchConversations can find it;
 * its rows are keyed by getDialogSortOrder, so a re-index deletes and replaces the same keys. Each
 * query copies its cursor into a list and closes the cursor in finally.
 */
package com.vk.im.engine.internal.storage.delegates.search

import com.vk.core.extensions.CollectionExtensions
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.EngineStorage
import com.vk.im.engine.internal.storage.Query
import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.internal.storage.StringMatchStrategy
import com.vk.im.engine.internal.storage.delegates.utils.MsgStorageUtils
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.conversations.Peer
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg

class SearchDelegate(private val env: StorageContext) {
    fun searchMembersByDomain(dialogId: Int, query: String,
                              strategy: StringMatchStrategy): List<Member> {
        // A blank or whitespace-only query returns an empty list without touching the database.
        if (!query.isBlank()) {
            val memberType = MemberType.USER.toInt()
            val lowerCaseQuery = query.toLowerCase()
            // The strategy turns the lowercased query into a LIKE pattern; single quotes are
            // stripped rather than escaped because the pattern is spliced into a quoted SQL
            // literal.
            val pattern = strategy.toSqlLikePattern(lowerCaseQuery).replace("'", "")
            // The subquery keeps only hits that are user-type members of the given dialog;
            // DISTINCT keeps an id once even when both domain columns match.
            val sql = """
            SELECT DISTINCT id
            FROM users_search_domain
            WHERE id IN (
                SELECT member_id
                FROM dialog_members
                WHERE dialog_id = $dialogId AND member_type = $memberType
                )
                AND (domain_id LIKE '$pattern' OR domain_name LIKE '$pattern')
            """
            val cursor = SqliteCursorValues.query(env.database, sql)
            val result = ArrayList<Member>(cursor.count)
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        // Column 0 is the user id, so each row becomes a user member.
                        result.add(Member.user(cursor.getInt(0)))
                        cursor.moveToNext()
                    }
                }
            } finally {
                cursor.close()
            }
            return result
        } else {
            return emptyList()
        }
    }

    /**
     * Same flow as searchMembersByDomain, but it matches names through full-text MATCH;
     * UsersDelegate.saveUsers stores names lowercased, which is why the query is lowercased here
     * too.
     */
    fun searchMembersByName(dialogId: Int, query: String, strategy: StringMatchStrategy): List<Member> {
        if (!query.isBlank()) {
            val memberType = MemberType.USER.toInt()
            val lowerCaseQuery = query.toLowerCase()
            // Quotes are stripped from the glob for the same reason as the LIKE pattern above.
            val glob = strategy.toGlobPattern(lowerCaseQuery).replace("'", "")
            val sql = """
            SELECT DISTINCT id
            FROM users_search_name
            WHERE id IN (
                SELECT member_id
                FROM dialog_members
                WHERE dialog_id = $dialogId AND member_type = $memberType
                )
                AND (users_search_name MATCH '$glob')
            """
            val cursor = SqliteCursorValues.query(env.database, sql)
            val result = ArrayList<Member>(cursor.count)
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        result.add(Member.user(cursor.getInt(0)))
                        cursor.moveToNext()
                    }
                }
            } finally {
                cursor.close()
            }
            return result
        } else {
            return emptyList()
        }
    }

    /**
     * Rebuilds peers_search for the given dialogs: it first deletes their rows by sort-order key,
     * then inserts one row per dialog that has search text, with all inserts inside one storage
     * transaction.
     */
    fun updatePeersSearchIndex(dialogs: List<Dialog>, profiles: Profiles) {
        val join = if (dialogs.isEmpty()) {
            ""
        } else {
            val sb = StringBuilder()
            // Example: dialogs with ids 7 and -3 give "7,2147483650,", and the next line drops the
            // trailing comma.
            dialogs.asSequence().map { getDialogSortOrder(it) }.forEach { sb.append(it).append(",") }
            sb.delete(sb.length - 1, sb.length)
            sb
        }
        // The delete runs before and outside the insert transaction.
        env.database.compileStatement("DELETE FROM peers_search WHERE id IN ($join)").use { it.execute() }

        // One compiled statement is reused for every dialog: it is rebound, then cleared after
        // each insert, and closed once the transaction returns.
        val stm = env.database.compileStatement("INSERT INTO peers_search(id,local_id,peer_type,text) VALUES(?,?,?,?)")
        env.storage.runInTransaction(object : Query<Unit> {
            override fun run(storage: EngineStorage) {
                dialogs.forEach { dialog ->
                    val text = getDialogSearchText(profiles, dialog)
                    // A null text skips the dialog. After the delete it then has no row and cannot
                    // be found. This happens when the user, group or email profile is missing or a
                    // chat has no settings.
                    if (text != null) {
                        val formattedText = text.toLowerCase() ?: return@forEach
                        // The id column holds the same sort-order key the delete uses; local_id
                        // and peer_type let queryConversations join back to dialogs.
                        stm.bindLong(1, getDialogSortOrder(dialog))
                        stm.bindLong(2, dialog.peerId.toLong())
                        stm.bindLong(3, dialog.peerType.typeAsInt.toLong())
                        stm.bindString(4, formattedText)
                        stm.executeInsert()
                        stm.clearBindings()
                    }
                }
            }
        })
        stm.close()
    }

    /**
     * Example: termsA ["ab","cd"] becomes "ab* cd*", a prefix match on each term. The set
     * collapses peers returned by both halves of the UNION ALL and keeps the query's order, so the
     * list can be shorter than limit.
     */
    fun searchConversations(termsA: List<String>, termsB: List<String>, limit: Int): List<Peer> {
        val res = LinkedHashSet<Peer>()
        res.addAll(queryConversations(CollectionExtensions.join(termsA, "* ") + "*",
                CollectionExtensions.join(termsB, "* ") + "*", limit))
        return res.toList()
    }

    private fun queryConversations(aQuery: String, bQuery: String, limit: Int): List<Peer> {
        // Single quotes are doubled so they stay literal inside the quoted MATCH string.
        val aMatch = aQuery.replace("'", "''")
        val bMatch = bQuery.replace("'", "''")
        // sort_order is the larger of the joined dialog's two read-till message ids. A peer with
        // no dialog row gets NULL, which SQLite sorts last under DESC. ORDER BY and LIMIT apply to
        // the combined result of both halves.
        val sql = """
                SELECT DISTINCT peers_search.local_id, peers_search.peer_type, MAX(read_till_in_msg_vk_id,read_till_out_msg_vk_id) as sort_order
                FROM peers_search
                    LEFT JOIN dialogs
                    ON dialogs.peer_id = peers_search.local_id AND dialogs.peer_type = peers_search.peer_type
                WHERE peers_search.text MATCH '$aMatch'
            UNION ALL
                SELECT DISTINCT peers_search.local_id, peers_search.peer_type, MAX(read_till_in_msg_vk_id,read_till_out_msg_vk_id) as sort_order
                FROM peers_search
                    LEFT JOIN dialogs
                    ON dialogs.peer_id = peers_search.local_id AND dialogs.peer_type = peers_search.peer_type
                WHERE peers_search.text MATCH '$bMatch'
            ORDER BY sort_order DESC
            LIMIT $limit
            """
        val cursor = SqliteCursorValues.query(env.database, sql)
        val result = ArrayList<Peer>(cursor.count)
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val id = cursor.getInt(0)
                    // peer_type was stored as typeAsInt at insert and is converted back here.
                    val type = PeerType.fromTypeAsInt(cursor.getInt(1))
                    result.add(Peer(type, id))
                    cursor.moveToNext()
                }
            }
        } finally {
            cursor.close()
        }
        return result
    }

    /**
     * Unlike conversation search, UNION removes duplicate ids in SQL. The matched local ids then
     * select whole message rows, newest first, paged by offset and limit.
     */
    fun searchMessages(termsA: List<String>, termsB: List<String>, offset: Int, limit: Int): List<Msg> {
        val termsQueryA = (CollectionExtensions.join(termsA, "* ") + "*").replace("'", "''")
        val termsQueryB = (CollectionExtensions.join(termsB, "* ") + "*").replace("'", "''")
        val sql = """
                SELECT *
                FROM messages
                WHERE local_id IN (
                    SELECT DISTINCT local_id
                    FROM messages_search
                    WHERE body MATCH '$termsQueryA'
                    UNION
                    SELECT DISTINCT local_id
                    FROM messages_search
                    WHERE body MATCH '$termsQueryB'
                )
                ORDER BY time DESC
                LIMIT $limit
                OFFSET $offset
                """
        val cursor = SqliteCursorValues.query(env.database, sql)
        val result = ArrayList<Msg>(cursor.count)
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // readMsg maps the current SELECT * row to a Msg.
                    result.add(MsgStorageUtils.readMsg(cursor))
                    cursor.moveToNext()
                }
            }
        } finally {
            cursor.close()
        }
        return result
    }

    /**
     * COUNT always yields one row. The method returns true only when that value is exactly 0, and
     * false when no value could be read.
     */
    fun isPeersSearchEmpty(): Boolean {
        val sql = "SELECT COUNT(id) FROM peers_search LIMIT 1"
        val value = SqliteCursorValues.readFirstInt(SqliteCursorValues.query(env.database, sql))
        return value != null && value == 0
    }

    /**
     * Picks the indexed text for each peer type. It returns null when the profile or chat settings
     * are absent. Any other peer type gets an empty string, which is then indexed as empty text.
     */
    private fun getDialogSearchText(profiles: Profiles, dialog: Dialog): String? {
        return when (dialog.peerType) {
            PeerType.USER -> profiles.users.get(dialog.peerId)?.fullName
            PeerType.GROUP -> profiles.groups.get(dialog.peerId)?.title
            PeerType.CHAT -> dialog.chatSettings?.title
            PeerType.EMAIL -> profiles.emails.get(dialog.peerId)?.email
            else -> ""
        }
    }

    // Non-positive ids are moved into the range starting at Int.MAX_VALUE
    private fun getDialogSortOrder(dialog: Dialog): Long {
        return if (dialog.id > 0) {
            dialog.id.toLong()
        } else {
            // Example: id 5 stays 5, id 0 gives 2147483647 and id -5 gives 2147483652; doing the
            // subtraction in Long keeps the result from overflowing Int.
            2147483647 - dialog.id.toLong()
        }
    }
}
