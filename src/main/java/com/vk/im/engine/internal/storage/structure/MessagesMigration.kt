/*
 * Rebuilds the messages table in a new schema during a database migration, carrying the existing
 * rows over when there are at most 5000 and resetting the database otherwise. Each old row becomes
 * a Msg: its data blob is decoded through a read-only Serializer over a DataInputStream, then the
 * row's columns overwrite the header fields. Weights are recomputed through MsgWeightHelper, and
 * unsent rows look up the old table for theirs, so every read must finish before the old table is
 * dropped. The messages are then inserted into the new table, indexes are built, and the weights
 * of both history tables are refreshed from it.
 */
package com.vk.im.engine.internal.storage.structure

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Parcelable
import com.vk.core.serialize.Serializer
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.merge.messages.MsgWeightHelper
import com.vk.im.engine.internal.storage.delegates.utils.MessageStatements
import com.vk.im.engine.internal.storage.sql.SqlCommentStripper
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgChatAvatarRemove
import com.vk.im.engine.models.messages.MsgChatAvatarUpdate
import com.vk.im.engine.models.messages.MsgChatCreate
import com.vk.im.engine.models.messages.MsgChatMemberInvite
import com.vk.im.engine.models.messages.MsgChatMemberKick
import com.vk.im.engine.models.messages.MsgChatTitleUpdate
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgJoinByLink
import com.vk.im.engine.models.messages.MsgPin
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.engine.models.messages.MsgUnPin
import com.vk.im.engine.models.messages.MsgUnsupported
import java.io.ByteArrayInputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.Serializable

object MessagesMigration {

    /**
     * Returns false when the rows were migrated. Otherwise it returns whatever
     * DbMigration.resetDatabase returns, both for more than 5000 rows and for any Exception inside
     * the try block. The count query runs outside the try, so a failure there reaches the caller.
     * A null count counts as 0 and takes the migration path.
     */
    fun migrate(it: DbMigration.Args): Boolean {
        // Если сообщений больше 5000, не переносим их, а сбрасываем кэш
        val count = SqliteCursorValues.readFirstIntOrNull(SqliteCursorValues.query(it.db, "SELECT COUNT(1) FROM messages"))
        // For example, 5001 rows go to the reset branch, while exactly 5000 rows are migrated.
        if ((count ?: 0) > 5000) {
            return DbMigration.resetDatabase(it)
        }

        // Everything from the first read to the last history update sits in this try, so a bad
        // blob, an unknown message class or a duplicate local_id all end in the reset branch.
        try {
            // Both reads must finish before the DROP below, because unsent weights are looked up
            // in the old table. Rows with a negative vk_id match neither read query and are not
            // carried into the new table.
            val db = it.db

            // Считываем все сообщения, что не ушли на сервер
            val notSentMessages = readNotSentMessages(db)

            // Считываем остальные сообщения
            val sentMessages = readSentMessages(db)

            // Удаляем старую таблицу
            db.execSQL("DROP TABLE messages")

            // Создаем новую таблицу
            db.execSQL("""
            CREATE TABLE messages (
                local_id INT NOT NULL PRIMARY KEY,
                vk_id INT NOT NULL,
                dialog_id INT NOT NULL,
                cnv_msg_id INT NOT NULL,
                random_id INT NOT NULL,
                time INT NOT NULL,
                weight INT NOT NULL,
                from_member_type INT NOT NULL,
                from_member_id INT NOT NULL,
                is_read INT NOT NULL,
                is_important INT,
                is_hidden INT,
                is_edited INT,
                sync_state INT NOT NULL,
                phase_id INT NOT NULL,
                type INT NOT NULL,
                title TEXT,
                avatar BLOB,
                member_type INT,
                member_id INT,
                body TEXT,
                payload TEXT,
                attach BLOB,
                fwd BLOB,
                ref TEXT,
                ref_source TEXT
            )
            """)

            // Сохраняем в базу все сообщения еще раз
            insertMessages(db, notSentMessages)
            // Unsent rows go in first, then sent ones. local_id is the primary key, so two
            // messages sharing one make executeInsert throw, which sends the migration to the
            // reset branch.
            insertMessages(db, sentMessages)

            // Создаем индексы на таблицу messages
            val indexStatementsSql = SqlCommentStripper.stripComments("""
            CREATE INDEX idx_messages_vk_id ON messages(vk_id);
            CREATE INDEX idx_messages_dialog_id ON messages(dialog_id);
            CREATE INDEX idx_messages_cnv_msg_id ON messages(cnv_msg_id);
            CREATE INDEX idx_messages_random_id ON messages(random_id);
            CREATE INDEX idx_messages_from ON messages(from_member_type,from_member_id);
            CREATE INDEX idx_messages_read_find_by_sender ON messages (is_read,dialog_id,vk_id,from_member_type,from_member_id);
            CREATE INDEX idx_messages_read_count_by_sender ON messages (is_read,dialog_id,from_member_type,from_member_id);
            CREATE INDEX idx_messages_sync_state_count ON messages(sync_state,dialog_id);
            CREATE INDEX idx_messages_weight ON messages(dialog_id,weight);
            """).split(';').filter { !it.isBlank() }
            // The script is stripped of comments, split on ';' and cleared of blank pieces,
            // because execSQL runs one statement per call. The trailing ';' leaves an empty last
            // piece, which the filter drops.
            indexStatementsSql.forEach {
                db.execSQL(it)
            }

            // Обновляем значение в таблице messages_history
            db.execSQL("""
            UPDATE messages_history
            SET weight = (
                SELECT weight
                FROM messages
                WHERE messages_history.local_id = messages.local_id)
            """)

            // Обновляем значение в таблице messages_history_latest
            db.execSQL("""
            UPDATE messages_history_latest
            SET weight = (
                SELECT weight
                FROM messages
                WHERE messages_history_latest.local_id = messages.local_id)
            """)

            // Both history updates above use a correlated subquery, so a history row whose
            // local_id has no match in the new table gets a NULL weight.
            return false
        } catch (t: Exception) {
            // Only Exception is caught, so an Error is not turned into a reset.
            return DbMigration.resetDatabase(it)
        }
    }

    /**
     * Reads every row with vk_id = 0 and weights each through MsgWeightHelper.forUnsent, anchored
     * on the vk_id of a sent row found in the old table. The list is presized from cursor.count,
     * and the finally closes the cursor even when readMessage throws.
     */
    private fun readNotSentMessages(db: SQLiteDatabase): List<Msg> {
        val cursor = SqliteCursorValues.query(db, "SELECT * FROM messages WHERE vk_id = 0")
        val list = ArrayList<Msg>(cursor.count)
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val msg = readMessage(cursor)

                    // Takes the vk_id of the sent row with the greatest weight below
                    // msg.weight.peerId, or 0 when there is none. For example, with a peerId of 15
                    // and sent rows weighted 10 (vk_id 7) and 20 (vk_id 9), lastSentVkId is 7.
                    // This runs one extra query per unsent row.
                    val lastSentVkId = SqliteCursorValues.readFirstIntOrNull(SqliteCursorValues.query(db, "SELECT vk_id FROM messages WHERE weight < ${msg.weight.peerId} AND vk_id > 0 ORDER BY weight DESC LIMIT 1")) ?: 0
                    msg.weight = MsgWeightHelper.forUnsent(msg, lastSentVkId)
                    list.add(msg)

                    cursor.moveToNext()
                }
            }
        } finally {
            cursor.close()
        }
        return list
    }

    /**
     * Reads every row with vk_id > 0. Here the weight depends only on the message through
     * MsgWeightHelper.forSent, so no extra query is needed.
     */
    private fun readSentMessages(db: SQLiteDatabase): List<Msg> {
        val cursor = SqliteCursorValues.query(db, "SELECT * FROM messages WHERE vk_id > 0")
        val list = ArrayList<Msg>(cursor.count)
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val msg = readMessage(cursor)
                    msg.weight = MsgWeightHelper.forSent(msg)
                    list.add(msg)
                    cursor.moveToNext()
                }
            }
        } finally {
            cursor.close()
        }
        return list
    }

    /**
     * Compiles one insert statement and rebinds it for each message. use closes it even when an
     * insert throws, and an empty list compiles and closes it without inserting anything.
     */
    private fun insertMessages(db: SQLiteDatabase, list: List<Msg>) {
        MessageStatements.compileInsert(db).use { stm ->
            for (msg in list) {
                MessageStatements.bind(stm, msg)
                stm.executeInsert()
            }
        }
    }

    /**
     * Decodes the blob first and then overwrites the header fields from the columns, so the column
     * wins wherever the two disagree. A null data column fails on the !! and, like any throw here,
     * ends in migrate's reset branch.
     */
    private fun readMessage(cursor: Cursor): Msg {
        // Считываем блоб
        val msg = deserialize(SqliteCursorValues.getBlob(cursor, "data")!!)

        // Устанавливаем поля из колонок таблицы
        msg.localId = SqliteCursorValues.getInt(cursor, "local_id")
        msg.vkId = SqliteCursorValues.getInt(cursor, "vk_id")
        msg.dialogId = SqliteCursorValues.getInt(cursor, "dialog_id")
        msg.cnvMsgId = SqliteCursorValues.getInt(cursor, "cnv_msg_id")
        msg.randomId = SqliteCursorValues.getInt(cursor, "random_id")
        msg.time = SqliteCursorValues.getLong(cursor, "time")
        // Rebuilt from the two columns, this replaces the Member decoded from the blob.
        msg.from = Member(MemberType.fromInt(SqliteCursorValues.getInt(cursor, "from_member_type")), SqliteCursorValues.getInt(cursor, "from_member_id"))
        msg.isImportant = SqliteCursorValues.getBoolean(cursor, "is_important")
        msg.isHidden = SqliteCursorValues.getBoolean(cursor, "is_hidden")
        msg.isEdited = SqliteCursorValues.getBoolean(cursor, "is_edited")
        msg.syncState = MsgSyncState.fromInt(SqliteCursorValues.getInt(cursor, "sync_state"))
        // Both callers replace this stored value; readNotSentMessages first uses it in its lookup
        // query.
        msg.weight = Peer(SqliteCursorValues.getLong(cursor, "weight"))
        msg.phaseId = SqliteCursorValues.getInt(cursor, "phase_id")
        return msg
    }

    /**
     * Reads the blob in this order: a skipped int, a UTF class name, and a common header of five
     * ints, a long, a Member, an unused boolean, three flags, the sync state and the phase id.
     * Fields that depend on the class come last. Every read must follow the writer's order, since
     * one field out of step shifts all the later ones.
     */
    private fun deserialize(bytes: ByteArray): Msg {
        DataInputStream(ByteArrayInputStream(bytes)).use {
            it.readInt() // Пропускаем первое поле блоба

            // Класс сериализованного типа
            val className = it.readUTF().substringAfterLast(".")

            val serializer = DataInputSerializer(it)
            val localId = serializer.readInt()
            val vkId = serializer.readInt()
            val dialogID = serializer.readInt()
            val cnvMsgId = serializer.readInt()
            val randomId = serializer.readInt()
            val time = serializer.readLong()
            val from = serializer.readParcelable(Member::class.java.classLoader) as Member
            // Read only to keep the stream aligned; its value is discarded.
            serializer.readBoolean()
            val isImportant = serializer.readBoolean()
            val isHidden = serializer.readBoolean()
            val isEdited = serializer.readBoolean()
            val syncState = MsgSyncState.fromInt(serializer.readInt())
            val phaseId = serializer.readInt()
            // The match is on the simple name, so a stored
            // "com.vk.im.engine.models.messages.MsgPin" selects MsgPin. A name not listed throws
            // IllegalStateException, which migrate turns into a reset.
            val result = when (className) {
                "MsgPin" -> MsgPin()
                "MsgChatMemberKick" -> MsgChatMemberKick().apply {
                    val chatMemberId = serializer.readParcelable(Member::class.java.classLoader) as Member
                    member = chatMemberId
                }
                "MsgChatCreate" -> MsgChatCreate().apply {
                    chatTitle = serializer.readString()!!
                }
                "MsgFromUser" -> MsgFromUser().apply {
                    // Each string of MsgFromUser is forced non-null, so a stored null here throws
                    // and fails the whole migration.
                    caption = serializer.readString()!!
                    text = serializer.readString()!!
                    payload = serializer.readString()!!
                    // readParcelableList is not overridden in DataInputSerializer, so it runs the
                    // base Serializer logic on top of this class's primitive reads.
                    setAttaches(serializer.readParcelableList<Attach>(Attach::class.java.classLoader))
                    setFwdMessages(serializer.readParcelableList<FwdMsg>(FwdMsg::class.java.classLoader))
                    ref = serializer.readString()!!
                    refSource = serializer.readString()!!
                }
                "MsgJoinByLink" -> MsgJoinByLink()
                "MsgChatTitleUpdate" -> MsgChatTitleUpdate().apply {
                    chatTitle = serializer.readString()!!
                }
                "MsgUnPin" -> MsgUnPin()
                "MsgChatMemberInvite" -> MsgChatMemberInvite().apply {
                    val chatMemberId = serializer.readParcelable(Member::class.java.classLoader) as Member
                    member = chatMemberId
                }
                "MsgChatAvatarUpdate" -> MsgChatAvatarUpdate().apply {
                    // readTypedList from the base Serializer builds each element through
                    // Image.CREATOR. Its result is cast to ArrayList before being wrapped in
                    // ImageList.
                    avatar = ImageList(serializer.readTypedList(Image.CREATOR as Serializer.Creator<Image?>) as ArrayList<Image>)
                }
                "MsgChatAvatarRemove" -> MsgChatAvatarRemove()
                "MsgUnsupported" -> MsgUnsupported()
                else -> throw IllegalStateException("Unknown class: $className")
            }.apply {
                // Each type is created with its no-argument constructor, so the header values read
                // earlier are applied here, after the class-specific fields.
                this.localId = localId
                this.vkId = vkId
                this.dialogId = dialogID
                this.cnvMsgId = cnvMsgId
                this.randomId = randomId
                this.time = time
                this.from = from
                this.isImportant = isImportant
                this.isHidden = isHidden
                this.isEdited = isEdited
                this.syncState = syncState
                this.phaseId = phaseId
            }
            return result
        }
    }

    /**
     * Serializer, читающий данные из DataInput.
     * Перед строкой записано число: отрицательное значение означает null.
     */
    private class DataInputSerializer(private val input: DataInput) : Serializer() {
        override fun readByte(): Byte {
            return input.readByte()
        }

        /**
         * This is not an override, so only code that holds a DataInputSerializer can call it.
         */
        fun readChar(): Char {
            return input.readChar()
        }

        override fun readInt(): Int {
            return input.readInt()
        }

        override fun readLong(): Long {
            return input.readLong()
        }

        override fun readDouble(): Double {
            return input.readDouble()
        }

        override fun readFloat(): Float {
            return input.readFloat()
        }

        /**
         * Any value of 0 or more is otherwise ignored, because readUTF reads its own two-byte
         * length before the characters. For example, a prefix of 3 still reads the string by the
         * length readUTF finds.
         */
        override fun readString(): String? {
            val len = input.readInt()
            // Если поток возвращает отрицательное значение, значит в строке находится Null
            return if (len < 0) null else input.readUTF()
        }

        /**
         * Unlike readString, this one uses the length. 0 gives an empty array, and readFully
         * throws EOFException if fewer than len bytes remain.
         */
        override fun readByteArray(): ByteArray? {
            val len = input.readInt()
            return if (len < 0) null else ByteArray(len).also { input.readFully(it) }
        }

        /** The old blobs hold parcelables in the stream form: class name, then fields. */
        @Suppress("UNCHECKED_CAST")
        override fun <T : Parcelable?> readParcelable(loader: ClassLoader?): T =
            readStreamParcelable<Serializer.StreamParcelable>(loader) as T

        /**
         * Bundles and Serializable values cannot be read. A blob that needs one throws
         * UnsupportedOperationException, which migrate handles like any other failure.
         */
        override fun readBundle(loader: ClassLoader?): Bundle = throw UnsupportedOperationException("read only")

        override fun <T : Serializable?> readSerializable(loader: ClassLoader?): T = throw UnsupportedOperationException("read only")

        /**
         * Every write method throws, so an instance can only decode.
         */
        override fun writeByte(v: Byte) = throw UnsupportedOperationException("read only")

        override fun writeInt(v: Int) = throw UnsupportedOperationException("read only")

        override fun writeLong(v: Long) = throw UnsupportedOperationException("read only")

        override fun writeFloat(v: Float) = throw UnsupportedOperationException("read only")

        override fun writeDouble(v: Double) = throw UnsupportedOperationException("read only")

        override fun writeString(v: String?) = throw UnsupportedOperationException("read only")

        override fun writeByteArray(v: ByteArray?) = throw UnsupportedOperationException("read only")

        override fun writeParcelable(p: Parcelable?) = throw UnsupportedOperationException("read only")

        override fun writeBundle(b: Bundle?) = throw UnsupportedOperationException("read only")

        override fun writeSerializable(s: Serializable?) = throw UnsupportedOperationException("read only")
    }
}
