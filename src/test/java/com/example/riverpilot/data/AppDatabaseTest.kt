/*
 * Checks AppDatabase's migrations and DAOs on a Robolectric database file. The singleton's private
 * INSTANCE field is cleared through reflection before and after each test, and the database is
 * closed after each one. Each getInstance therefore opens the file anew, and a test can lay down a
 * version-1 file before the first open. The tests cover upgrading a hand-built version-1 schema to
 * version 6 and using every DAO on it, replacing the chat cache per chat key, and the order and
 * cleanup of the two pending queues.
 */
package com.example.riverpilot.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.riverinfo.data.PendingRiReport
import com.example.riverpilot.riverinfo.data.RiReportType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * INSTANCE is a static field, so it is set below with a null receiver.
     */
    private val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }

    @Before
    fun forgetSingleton() = instance.set(null, null)

    @After
    fun close() {
        // getInstance returns the open database if the test made one and opens it otherwise, so
        // close always has an instance to close.
        AppDatabase.getInstance(context).close()
        forgetSingleton()
    }

    /**
     * Only the id, chat key and creation time vary. The text is built from the id, and the flags
     * and reactions JSON are fixed.
     */
    private fun chat(id: String, chatKey: String, createdAt: String) = ChatMessageEntity(
        id, chatKey, "me", "you", "", "Kapetan", "poruka $id", "caskanje", 44.8, 20.4, createdAt,
        false, false, false, "{}")

    @Test
    fun version1DatabaseMigratesTo6AndEveryDaoWorks() = runBlocking {
        // The file is made at the path getInstance opens, named riverpilot_db, with only the
        // telemetry table, which is the schema version 1 is built with here.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("riverpilot_db").apply { parentFile?.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE telemetry_snapshots (timestamp INTEGER NOT NULL, voltage REAL NOT NULL, currentAmps REAL NOT NULL, soc REAL NOT NULL, sonarDepthM REAL NOT NULL, PRIMARY KEY(timestamp))")
            it.execSQL("INSERT INTO telemetry_snapshots VALUES (1000, 12.8, -3.5, 87.0, 2.4)")
            // Setting the version to 1 makes the later open run every migration from 1 up to 6.
            it.version = 1
        }
        val db = AppDatabase.getInstance(context)

        // The row written before the upgrade must survive it unchanged.
        assertEquals(TelemetrySnapshot(1000, 12.8, -3.5, 87.0, 2.4), db.telemetryDao().getLatest().first())
        // Each DAO call below uses tables the migrations had to create, so a missing or malformed
        // table fails here.
        db.pendingMessageDao().insert(PendingMessage("m1", "direct", "K2", "Ahoj", "caskanje", 44.8, 20.4, "K1"))
        assertEquals(listOf("m1"), db.pendingMessageDao().getPending().map { it.localId })
        db.pendingRiReportDao().insert(PendingRiReport("r1", "log", 44.8, 20.4))
        assertEquals(listOf("r1"), db.pendingRiReportDao().getPending().map { it.localId })
        // The inactive type is left out. The active ones come back by sortOrder ascending, ice (1)
        // before log (2), not in insertion order.
        db.riReportTypeDao().replaceAll(listOf(RiReportType("log", sortOrder = 2), RiReportType("ice", sortOrder = 1),
            RiReportType("old", active = false)))
        assertEquals(listOf("ice", "log"), db.riReportTypeDao().getActive().map { it.id })
        db.chatMessageDao().replaceConversation("direct:K2", listOf(chat("a", "direct:K2", "2026-01-01")))
        assertEquals(listOf("a"), db.chatMessageDao().messagesFlow("direct:K2").first().map { it.id })
        db.contactDao().replaceContacts("K1", listOf(ContactEntity("c1", "K1", "K2", "Marko", "Sava", "BG-1", "accepted", "sent")))
        assertEquals(listOf("Marko"), db.contactDao().contactsFlow("K1").first().map { it.captain })
        db.groupInfoDao().replaceGroups("K1", "mine", listOf(GroupInfoEntity("g1", "K1", "mine", "Dunav", "", "K1", "Marko", "open", 3, "owner")))
        assertEquals(listOf("Dunav"), db.groupInfoDao().groupsFlow("K1", "mine").first().map { it.name })
        // The schema version written after opening must be 6, the end of the migration chain.
        assertEquals(6, db.openHelper.writableDatabase.version)
    }

    @Test
    fun chatCacheKeepsOneConversationPerChatKey() = runBlocking {
        val dao = AppDatabase.getInstance(context).chatMessageDao()
        dao.replaceConversation("direct:K2", listOf(chat("b", "direct:K2", "2026-01-02"), chat("a", "direct:K2", "2026-01-01")))
        dao.replaceConversation("group:g1", listOf(chat("g", "group:g1", "2026-01-01")))

        // Replacing K2 with b and c drops a, which is absent from the new list. The group
        // conversation stays untouched.
        dao.replaceConversation("direct:K2", listOf(chat("b", "direct:K2", "2026-01-02"), chat("c", "direct:K2", "2026-01-03")))
        assertEquals(listOf("b", "c"), dao.messagesFlow("direct:K2").first().map { it.id })
        assertEquals(listOf("g"), dao.messagesFlow("group:g1").first().map { it.id })

        // Reactions are updated by message id alone, and the new JSON is read back on b, the first
        // K2 message.
        dao.updateReactions("b", """{"👍":["K2"]}""")
        assertEquals("""{"👍":["K2"]}""", dao.messagesFlow("direct:K2").first().first().reactionsJson)

        // An empty list clears K2 only; the group keeps its one message.
        dao.replaceConversation("direct:K2", emptyList())
        assertEquals(emptyList<ChatMessageEntity>(), dao.messagesFlow("direct:K2").first())
        assertEquals(1, dao.messagesFlow("group:g1").first().size)
    }

    @Test
    fun pendingQueuesGiveOldestUnsyncedFirstAndDropOnlySyncedRows() = runBlocking {
        val db = AppDatabase.getInstance(context)
        val messages = db.pendingMessageDao()
        messages.insert(PendingMessage("new", "group", "g1", "Drugo", "upozorenje", 0.0, 0.0, "K1", createdAt = 2))
        messages.insert(PendingMessage("old", "direct", "K2", "Prvo", "caskanje", 0.0, 0.0, "K1", createdAt = 1))
        // new was inserted first with createdAt 2, and old second with createdAt 1. getPending
        // returning old first shows the order comes from createdAt, not insertion.
        assertEquals(listOf("old", "new"), messages.getPending().map { it.localId })
        messages.markSynced("old")
        // deleteSynced removes only the row marked synced, and the unsynced one stays queued.
        messages.deleteSynced()
        assertEquals(listOf("new"), messages.getPending().map { it.localId })
        // A message queued again under its localId replaces the stored one.
        messages.insert(PendingMessage("new", "group", "g1", "Ispravljeno", "upozorenje", 0.0, 0.0, "K1", createdAt = 2))
        assertEquals(listOf("Ispravljeno"), messages.getPending().map { it.text })

        val reports = db.pendingRiReportDao()
        reports.insert(PendingRiReport("r2", "ice", 45.0, 19.0, "Led", createdAt = 2))
        reports.insert(PendingRiReport("r1", "log", 44.0, 20.0, createdAt = 1))
        // Whole rows are compared, so every field, defaults included, must survive the round trip,
        // with r1 (createdAt 1) before r2 (createdAt 2).
        assertEquals(listOf(PendingRiReport("r1", "log", 44.0, 20.0, createdAt = 1), PendingRiReport("r2", "ice", 45.0, 19.0, "Led", createdAt = 2)),
            reports.getPending())
        reports.markSynced("r1")
        reports.deleteSynced()
        // As with messages, only the synced report is deleted.
        assertEquals(listOf("r2"), reports.getPending().map { it.localId })
    }
}
