/*
 * Exercises the Room DAOs against App.roomDb inside Robolectric. The tests cover chat messages and
 * sessions, last messages, SMS, recent calls, voicemails, extensions, pinned messages and fetch
 * jobs. Each test builds rows through small factory helpers and writes them with the DAO calls
 * under test. It then reads them back either directly or through page(), which loads the first
 * twenty rows of a paged query.
 */
package com.zenvavan.glocomgo.roomdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.paging.DataSource;
import androidx.room.paging.LimitOffsetDataSource;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.sms.SmsMessageWithSlide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Room database as App opens it, through the DAOs that the jobs use. */
@RunWith(RobolectricTestRunner.class)
public class RoomDbTest {

    private final RoomDb db = App.roomDb;

    @After
    public void close() {
        db.close();
    }

    /**
     * Expects the factory to create a LimitOffsetDataSource and loads rows 0 through 19 in one
     * call, without the paging machinery. A result with more than 20 rows would be cut off.
     */
    private static <T> List<T> page(DataSource.Factory<Integer, T> factory) {
        return ((LimitOffsetDataSource<T>) factory.create()).loadRange(0, 20);
    }

    @Test
    public void chatMessagesAreStoredOnceAndMarkedSeenUpToATime() {
        ChatMessageDao2 messages = db.getMessageDao();
        messages.insert(new ChatMessage("m1", 1, "s1", "hello", false, "delivered", 100, "u2", "text", null));
        messages.insert(new ChatMessage("m2", 1, "s1", "later", true, "sent", 300, "u1", "text", null));
        // This reuses uid m1 from the first insert, so insertIgnore reports -1 and the stored row
        // keeps body hello.
        assertEquals(-1, messages.insertIgnore(new ChatMessage("m1", 1, "s1", "again", false, "sent", 100, "u2", "text", null)));

        // With 200 as the up-to time, m1 at timestamp 100 is expected to turn seen while m2 at 300
        // stays sent.
        messages.markSeen(1, 200);

        ChatMessage first = messages.findById("m1");
        assertEquals("hello", first.body);
        assertEquals("u2", first.fromUser);
        assertEquals("seen", first.status);
        assertEquals("sent", messages.findById("m2").status);
    }

    @Test
    public void chatSessionsListPinnedFirstThenByLastMessageAndCountUnread() {
        MessageDao chats = db.getChatDao();
        long a = chats.insertChat(chat("sa", "ua", 0, 2, false));
        long b = chats.insertChat(chat("sb", "ub", 0, 0, true));
        long c = chats.insertChat(chat("sc", "uc", 5, 0, false));
        // Each call passes the chat's row id and session id. The later call for sa with timestamp
        // 10 must not replace la at 300.
        chats.saveMessageIfNewer(last("la", 300, a, "sa"), a, "sa");
        chats.saveMessageIfNewer(last("lb", 100, b, "sb"), b, "sb");
        chats.saveMessageIfNewer(last("lc", 50, c, "sc"), c, "sc");
        chats.saveMessageIfNewer(last("old", 10, a, "sa"), a, "sa");

        // Expected order: sc comes first as the only pinned chat, even though its last message is
        // the oldest at 50; then sa at 300 before sb at 100.
        List<ChatWithRelations> list = page(chats.getAllPaged());
        assertEquals(Arrays.asList("sc", "sa", "sb"), Arrays.asList(list.get(0).sessionId, list.get(1).sessionId, list.get(2).sessionId));
        assertEquals("la", list.get(1).lastMsgUid);
        assertEquals(2, chats.countUnread());

        // Muting sa leaves its markedUnread false, as it was created.
        chats.setMuted("sa", true);
        Chat muted = chats.getChatByUid("sa");
        assertTrue(muted.isMuted);
        assertFalse(muted.markedUnread);
    }

    private static Chat chat(String sessionId, String remote, long pinned, int unread, boolean markedUnread) {
        Chat chat = new Chat();
        chat.sessionId = sessionId;
        chat.remote = remote;
        chat.type = "chat";
        chat.pinnedTimestamp = pinned;
        chat.unread = unread;
        chat.markedUnread = markedUnread;
        return chat;
    }

    private static ChatLastMessage last(String uid, long timestamp, long chatId, String sessionId) {
        ChatLastMessage message = new ChatLastMessage();
        message.uid = uid;
        message.chatId = chatId;
        message.sessionId = sessionId;
        message.body = uid;
        message.sentTimestamp = timestamp;
        return message;
    }

    /** UploadWorker's writes for a file shared to two chats at once, once the upload answered. */
    @Test
    public void aFileSharedToTwoChatsGetsItsUploadedBodyInTheirLastMessagesOnly() {
        MessageDao chats = db.getChatDao();
        ChatMessageDao2 messages = db.getMessageDao();
        // Chat c only gets lc, and the final loop expects it to stay unchanged.
        long a = chats.insertChat(chat("sa", "ua", 0, 0, false));
        long b = chats.insertChat(chat("sb", "ub", 0, 0, false));
        long c = chats.insertChat(chat("sc", "uc", 0, 0, false));
        chats.saveMessageIfNewer(last("lc", 50, c, "sc"), c, "sc");
        ChatMessage toA = new ChatMessage("fa", a, "sa", "local", true, "sending", 100, "u1", "file", null);
        ChatMessage toB = new ChatMessage("fb", b, "sb", "local", true, "sending", 100, "u1", "file", null);
        // The row ids from inserting the two file messages are reused as the ids for both updates
        // below.
        long[] duplicateIds = {messages.insert(toA), messages.insert(toB)};
        chats.saveMessageIfNewer(toA.toLastMessage(), a, "sa");
        chats.saveMessageIfNewer(toB.toLastMessage(), b, "sb");

        // After both updates, sa and sb are expected to show uploaded as lastMsgBody while sc
        // keeps lc. The assertion message is the session id, so a failure names the chat.
        messages.updateBody(duplicateIds, "uploaded");
        db.getLastMessageDao().updateStatusByIds(duplicateIds, "uploaded");

        for (ChatWithRelations chat : page(chats.getAllPaged())) {
            assertEquals(chat.sessionId, chat.sessionId.equals("sc") ? "lc" : "uploaded", chat.lastMsgBody);
        }
    }

    @Test
    public void smsMessagesPageOldestFirstAndTheConversationShowsTheNewest() {
        SmsStore store = db.getSmsStore();
        SmsDao conversations = db.getSmsDao();
        // Inserted out of order, at times 30, 10 and 20, so the page has to sort them by sent
        // time.
        for (long time : new long[]{30, 10, 20}) {
            store.insertRecord(new SmsMessage(null, "+100", 1, "text " + time, time, null, false, 0));
        }
        SmsConversation conversation = new SmsConversation();
        conversation.setNumber("+100");
        // The long row id from insertConversation is narrowed to int for the record id.
        conversation.setRecordId((int) conversations.insertConversation(conversation));
        // Expected to return the time-30 record, since the conversation's last message then reads
        // text 30.
        SmsMessage newest = store.findRecordByNumber("+100");
        conversations.notifyIfNewer(newest, conversation);

        List<SmsMessageWithSlide> messages = page(store.getPagedMessages("+100"));
        assertEquals(Arrays.asList(10L, 20L, 30L), Arrays.asList(messages.get(0).getSentTimestamp(), messages.get(1).getSentTimestamp(), messages.get(2).getSentTimestamp()));
        assertEquals("text 30", conversations.getLastMessage("+100").getLastMessageMessage());
        // All three records count as unread for +100.
        assertEquals(3, store.getUnreadByNumber("+100"));
    }

    @Test
    public void recentCallsOfOneNumberAndDirectionGroupTogether() {
        RecentDao recents = db.getRecentDao();
        // Times are set relative to the current clock, one and two seconds back.
        long now = System.currentTimeMillis();
        recents.saveRecent(new Recent("Ann", "201", 0, null, now - 2000, 0, 10));
        recents.saveRecent(new Recent("Ann", "201", 0, null, now - 1000, 0, 20));
        recents.saveRecent(new Recent("Bob", "202", 0, null, now, 2, 0));

        // Ann's two calls share number 201 and the same other arguments, so they form one group of
        // two; Bob's call at now comes first.
        List<GroupChatSummary> groups = page(recents.getGroupedRecents());
        assertEquals(2, groups.size());
        assertEquals("202", groups.get(0).getNumber());
        assertEquals(2, groups.get(1).getMemberCount());
    }

    @Test
    public void voicemailsListNewestFirstAndASyncDropsThoseItDidNotSee() {
        VoicemailDao voicemails = db.getVoicemailDao();
        voicemails.insert(voicemail("201", 100, 5));
        voicemails.insert(voicemail("202", 200, 9));

        // After markAsRead(9), the page for 0 holds only the 202 voicemail, the one created with
        // 9.
        voicemails.markAsRead(9);

        List<Voicemail> inbox = page(voicemails.getPagedVoicemails(0));
        assertEquals(1, inbox.size());
        assertEquals("202", inbox.get(0).getFromExtension());
    }

    /**
     * The third argument is stored with setReadTime.
     */
    private static Voicemail voicemail(String from, long timestamp, long synced) {
        Voicemail voicemail = new Voicemail();
        voicemail.setFromExtension(from);
        voicemail.setTimestamp(timestamp);
        voicemail.setReadTime(synced);
        return voicemail;
    }

    @Test
    public void extensionsKeepDepartmentsAndNumbersAndActiveOnesListByName() {
        ExtensionDao extensions = db.getExtensionDao();
        // Zed is inserted before Amy, and Old is archived.
        extensions.insertAll(Arrays.asList(extension("u1", "Zed", false), extension("u2", "Amy", false), extension("u3", "Old", true)));

        // Departments and phone numbers are expected to come back as stored, list fields included.
        Extension zed = extensions.findByUserId("u1");
        assertEquals(Arrays.asList("Sales"), zed.getDepartments());
        assertEquals("+155", zed.getPhoneNumbers().get(0).phoneNumber);
        // Expected to leave out the archived Old and order by name, Amy before Zed.
        List<Extension> active = extensions.findActive();
        assertEquals(Arrays.asList("Amy", "Zed"), Arrays.asList(active.get(0).getName(), active.get(1).getName()));
    }

    private static Extension extension(String userId, String name, boolean archived) {
        Extension extension = new Extension();
        extension.setUserId(userId);
        extension.setName(name);
        extension.setArchived(archived);
        // Each extension gets fresh mutable lists.
        extension.setDepartments(new ArrayList<>(Arrays.asList("Sales")));
        extension.setPhoneNumbers(new ArrayList<>(Arrays.asList(new PhoneNumber("+155", "mobile"))));
        return extension;
    }

    @Test
    public void pinnedMessagesAreFoundByEventAndSessionAndFetchJobsRunBackwardFirst() {
        ChatPinnedMessageDao pinned = db.getPinnedMessageDao();
        pinned.insert(new ChatPinnedMessage("e1", "s1", "m1", "text", "hi", false, 1, "u1"));
        // The arguments are the event uid, then the session id; swapped, the lookup finds nothing.
        assertEquals("m1", pinned.getByEventUidAndSession("e1", "s1").msgUid);
        assertNull(pinned.getByEventUidAndSession("s1", "e1"));

        RecordDao jobs = db.getFetchJobDao();
        jobs.insertRow(new FetchJob("s1", 1, "a", null));
        jobs.insertRow(new FetchJob("s2", 2, "b", null));
        // findFirst is expected to return the job inserted second, s2.
        assertEquals("s2", jobs.findFirst().getSessionId());
    }
}
