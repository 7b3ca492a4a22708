/*
 * Upgrades the app's SQLite database from an older schema version to a newer one. applyMigrations
 * walks each version number after oldVersion up to newVersion and runs the step registered for
 * that version in migrations, all inside one inTransaction block. Each step either patches the
 * existing tables with ALTER, CREATE, DROP and DELETE statements and returns false so later steps
 * still run, or rebuilds everything through resetDatabase and returns true so the walk stops.
 * Steps run in ascending order, and each assumes the tables left by the steps before it.
 */
package com.vk.im.engine.internal.storage.structure

import android.database.sqlite.SQLiteDatabase
import com.vk.core.sqlite.dropAll
import com.vk.core.sqlite.inTransaction
import com.vk.im.engine.models.Member

/**
 * Contains all migration logic from one DB version to another.
 *
 * To add a migration:
 *
 * 1) create function in this object like "to[NEW_VERSION]"
 * 2) inside that function call resetDatabase(args) to recreate the database from scratch OR
 * handle all needed ALTER and DROP commands (like ALTER TABLE foo ADD COLUMN bar TEXT)
 * 3) add the lambda ("new version", ({ new-version-related-function(it) }) to the migrations field
 *
 */
object DbMigration {

    /**
     * Input shared by every step; currentMember is read only by to125, to mark which stored
     * messages were sent by this user.
     */
    data class Args(
        val db: SQLiteDatabase,
        val oldVersion: Int,
        val newVersion: Int,
        val currentMember: Member
    )

    /**
     * Keyed by the version a step produces, and looked up by key, so the map's order does not
     * drive execution; versions with no entry, such as 105 to 107, 114 and 115, are simply
     * skipped.
     */
    private val migrations = linkedMapOf<Int, (Args) -> Boolean>(
            102 to { DbMigration.resetDatabase(it) },
            103 to { DbMigration.resetDatabase(it) },
            104 to { DbMigration.resetDatabase(it) },
            108 to { DbMigration.resetDatabase(it) },
            109 to { DbMigration.resetDatabase(it) },
            110 to { DbMigration.resetDatabase(it) },
            111 to { DbMigration.to111(it) },
            112 to { DbMigration.resetDatabase(it) },
            113 to { DbMigration.resetDatabase(it) },
            116 to { DbMigration.resetDatabase(it) },
            117 to { DbMigration.resetDatabase(it) },
            118 to { DbMigration.resetDatabase(it) },
            119 to { DbMigration.resetDatabase(it) },
            120 to { DbMigration.to120(it) },
            121 to { DbMigration.to121(it) },
            122 to { DbMigration.to122(it) },
            123 to { DbMigration.to123(it) },
            124 to { DbMigration.to124(it) },
            125 to { DbMigration.to125(it) },
            126 to { DbMigration.to126(it) },
            127 to { DbMigration.to127(it) },
            128 to { DbMigration.to128(it) },
            129 to { DbMigration.to129(it) }
    )

    /**
     * Apply sequential migrations from oldVersion to newVersion matching them with
     * [migrations]. Versions without a migration are skipped; applying stops after a
     * migration that returns true.
     */
    fun applyMigrations(args: Args) {
        // The loop and every step it calls run inside this single inTransaction block.
        args.db.inTransaction {
            // The range is empty when oldVersion is at least newVersion, so nothing runs then;
            // from 119 to 129 it visits 120 through 129.
            for (migrationVersion in (args.oldVersion + 1)..args.newVersion) {
                val migration = migrations[migrationVersion]
                // Because && binds before ||, this stops after a step returns true or at
                // newVersion. Example: from 110 to 125, to111 runs and returns false, then 112
                // resets and returns true, so 113 to 125 are skipped.
                if (migration != null && migration(args) || migrationVersion == args.newVersion) break
            }
        }
    }

    /**
     * Returns true because createSchema has just built the whole schema anew, so applying the
     * remaining incremental steps on top of it is not wanted.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resetDatabase(args: Args): Boolean {
        // Everything is dropped first, so createSchema runs on an empty database and its CREATE
        // statements cannot collide with old tables.
        args.db.dropAll()
        DatabaseSchema.createSchema(args.db)
        return true
    }

    /**
     * Adds the bar columns to dialogs; bar_exists gets DEFAULT 0 because SQLite requires a
     * non-null default when adding a NOT NULL column to a table that may already hold rows.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to111(args: Args): Boolean {
        with(args.db) {
            // dialogs
            execSQL("ALTER TABLE dialogs ADD COLUMN bar_exists INT NOT NULL DEFAULT 0")
            execSQL("ALTER TABLE dialogs ADD COLUMN bar_name TEXT")
            execSQL("ALTER TABLE dialogs ADD COLUMN bar_text TEXT")
            execSQL("ALTER TABLE dialogs ADD COLUMN bar_icon TEXT")
            execSQL("ALTER TABLE dialogs ADD COLUMN bar_buttons BLOB")
        }
        return false
    }

    /**
     * SQLite's ALTER TABLE cannot change a column's type, so session_id is moved from a numeric to
     * a TEXT column by renaming the table, creating the new one, copying the rows and dropping the
     * old table, in that order.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to120(args: Args): Boolean {
        with(args.db) {
            // 1. RENAME resumable_upload -> resumable_upload_old
            execSQL("ALTER TABLE resumable_upload RENAME TO resumable_upload_old")

            // 2. CREATE TABLE resumable_upload
            execSQL("""
            CREATE TABLE resumable_upload (
                attach_local_id INT NOT NULL,
                target_file TEXT NOT NULL,
                target_file_removable INT NOT NULL,
                is_prepared INT NOT NULL,
                content_filename TEXT NOT NULL,
                content_type TEXT NOT NULL,
                session_id TEXT NOT NULL,
                bytes_uploaded INT NOT NULL,
                bytes_total INT NOT NULL
            )
            """)

            // 3. COPY resumable_upload_old DATA INTO resumable_upload
            // 3.1 : Instead of long's, session_id saved as string.
            execSQL("""
            INSERT INTO resumable_upload (
                attach_local_id, target_file, target_file_removable,
                is_prepared, content_filename, content_type,
                session_id, bytes_uploaded, bytes_total)
            SELECT
                attach_local_id, target_file, target_file_removable,
                is_prepared, content_filename, content_type,
                cast(session_id as TEXT), bytes_uploaded, bytes_total
            FROM resumable_upload_old
            """)

            // 4. DROP TABLE resumable_upload_old
            execSQL("DROP TABLE resumable_upload_old")
        }
        // Returns false so the following versions' steps still run.
        return false
    }

    /**
     * Creates empty member tables; the composite primary key allows one row per member type and id
     * within a dialog.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to121(args: Args): Boolean {
        with(args.db) {
            execSQL("""
            CREATE TABLE dialog_members(
                dialog_id INT NOT NULL,
                member_type INT NOT NULL,
                member_id INT NOT NULL,
                invited_by_type INT NOT NULL,
                invited_by_id INT NOT NULL,
                join_date INT NOT NULL,
                is_admin INT NOT NULL,
                can_kick INT NOT NULL,
                PRIMARY KEY (dialog_id, member_type, member_id)
            );
            """)

            // Holds at most one row per dialog, since dialog_id is the primary key.
            execSQL("""
            CREATE TABLE dialog_members_meta(
                dialog_id INT NOT NULL PRIMARY KEY,
                phase_id INT NOT NULL
            );
            """)
        }
        return false
    }

    /**
     * Removes the three chats tables; each DROP expects its table to exist.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to122(args: Args): Boolean {
        with(args.db) {
            execSQL("DROP TABLE chats")
            execSQL("DROP TABLE chats_search")
            execSQL("DROP TABLE chats_members")
        }
        return false
    }

    /**
     * Delegates to MessagesMigration, and its return value decides whether the walk stops here.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to123(args: Args): Boolean {
        return MessagesMigration.migrate(args)
    }

    /**
     * Delegates to DialogsTableMigration; if it returns true, no later step runs.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to124(args: Args): Boolean {
        return DialogsTableMigration.migrate(args)
    }

    /**
     * Adds is_incoming to messages and derives it for existing rows from their sender.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to125(args: Args): Boolean {
        with(args.db) {
            // Marks a message 0 when both its sender type and id match the current member,
            // otherwise 1. Example: with a current member of type 1 and id 5, a row from type 1
            // and id 5 gets 0, and a row from type 1 and id 6 gets 1.
            val startIsIncoming = "\n" +
                    "            UPDATE messages\n" +
                    "            SET is_incoming = (\n" +
                    "                CASE\n" +
                    "                WHEN from_member_type = ${args.currentMember.type.toInt()} AND from_member_id = ${args.currentMember.id}" +
                    " THEN 0\n" +
                    "                ELSE 1\n" +
                    "                END)\n" +
                    "            "

            // The column must be added before the UPDATE above can set it.
            execSQL("ALTER TABLE messages ADD COLUMN is_incoming INT NOT NULL DEFAULT 0")
            execSQL(startIsIncoming)
        }
        return false
    }

    /**
     * Adds last_msg_vk_id with default 0 to every dialog.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to126(args: Args): Boolean {
        with(args.db) {
            execSQL("ALTER TABLE dialogs ADD COLUMN last_msg_vk_id INT NOT NULL DEFAULT 0")
            // Sets phase_id to 0 on every dialog row.
            execSQL("UPDATE dialogs SET phase_id = 0")
        }
        return false
    }

    /**
     * Delegates to MessagesTableMigration, whose result can end the chain.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to127(args: Args): Boolean {
        return MessagesTableMigration.migrate(args)
    }

    /**
     * Empties the stored messages and their history, plus four dialog-history entries in
     * key_value, then extends message_attaches.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to128(args: Args): Boolean {
        with(args.db) {
            // clear all messages in the db
            execSQL("DELETE FROM messages")
            execSQL("DELETE FROM messages_search")
            execSQL("DELETE FROM message_attaches")
            execSQL("DELETE FROM messages_history")
            execSQL("DELETE FROM messages_history_latest")
            execSQL("DELETE FROM messages_history_meta")
            execSQL("DELETE FROM key_value WHERE key='dialogs_history_is_empty_value'")
            execSQL("DELETE FROM key_value WHERE key='dialogs_history_is_empty_phase'")
            execSQL("DELETE FROM key_value WHERE key='dialogs_history_is_fully_fetched'")
            execSQL("DELETE FROM key_value WHERE key='dialogs_history_oldest_dialog_weight'")
            // message_attaches was emptied above, so these NOT NULL columns are added to an empty
            // table, and the defaults are what SQLite requires for the ALTER.
            execSQL("ALTER TABLE message_attaches ADD COLUMN content_type INT NOT NULL DEFAULT 0")
            execSQL("ALTER TABLE message_attaches ADD COLUMN content_id INT NOT NULL DEFAULT 0")
            execSQL("ALTER TABLE message_attaches ADD COLUMN content_owner_id INT NOT NULL DEFAULT 0")
            // Lets attachments be found by content type, id and owner id together.
            execSQL("CREATE INDEX idx_message_attaches_find_by_content ON message_attaches(content_type,content_id,content_owner_id)")
        }
        return false
    }

    /**
     * Empties dialogs and message data, drops three tables and creates the attachment tables
     * again.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun to129(args: Args): Boolean {
        with(args.db) {
            execSQL("DELETE FROM dialogs")
            execSQL("DELETE FROM messages")
            execSQL("DELETE FROM messages_search")
            execSQL("DELETE FROM messages_history")
            execSQL("DELETE FROM messages_history_latest")
            execSQL("DELETE FROM messages_history_meta")
            execSQL("DELETE FROM key_value WHERE key='dialogs_history_is_empty_value'")
            execSQL("DELETE FROM key_value WHERE key='dialogs_history_is_empty_phase'")
            execSQL("DELETE FROM key_value WHERE key='dialogs_history_is_fully_fetched'")
            execSQL("DELETE FROM key_value WHERE key='dialogs_history_oldest_dialog_weight'")

            // Dropping message_attaches also drops its indexes, including the one created in
            // to128, which is why the same index name can be created again further down.
            execSQL("DROP TABLE message_attaches")
            execSQL("DROP TABLE pending_msg_delete_till")
            execSQL("DROP TABLE pending_msg_delete_single")

            // One row per dialog, because dialog_id is the primary key.
            execSQL(
                    """
                CREATE TABLE dialog_pinned_msg_attaches (
                    dialog_id INT NOT NULL PRIMARY KEY,
                    attach_local_id INT NOT NULL,
                    content_type INT NOT NULL,
                    content_id INT NOT NULL,
                    content_owner_id INT NOT NULL
                )
                """
            )

            execSQL("CREATE INDEX idx_dialog_pinned_msg_attaches_find_by_content ON dialog_pinned_msg_attaches(content_type,content_id,content_owner_id)")

            // Recreated without content defaults and without a primary key, so a message may have
            // several attachment rows.
            execSQL(
                    "\n                CREATE TABLE message_attaches (\n" +
                    "                    msg_local_id INT NOT NULL,\n" +
                    "                    attach_local_id INT NOT NULL,\n" +
                    "                    content_type INT NOT NULL,\n" +
                    "                    content_id INT NOT NULL,\n" +
                    "                    content_owner_id INT NOT NULL\n" +
                    "                )\n" +
                    "                ")

            execSQL("CREATE INDEX idx_message_attaches_msg_local_id ON message_attaches(msg_local_id)")

            execSQL("CREATE INDEX idx_message_attaches_attach_local_id ON message_attaches(attach_local_id)")

            // This name is free again because the DROP of message_attaches above removed the
            // earlier index.
            execSQL("CREATE INDEX idx_message_attaches_find_by_content ON message_attaches(content_type,content_id,content_owner_id)")
        }
        // Returns false; as the last entry, the loop ends here anyway once newVersion is 129.
        return false
    }
}
