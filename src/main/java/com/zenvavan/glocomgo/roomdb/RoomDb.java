package com.zenvavan.glocomgo.roomdb;

import androidx.room.RoomDatabase;

import com.zenvavan.glocomgo.ui.settings.feedbackform.FeedbackDao;

/**
 * Room generates the implementation. Callers get each DAO through these accessors, and the return
 * type decides which DAO comes back: getMessageDao() yields ChatMessageDao2, and
 * getChatDao() yields MessageDao.
 */
public abstract class RoomDb extends RoomDatabase {
    public abstract SmsStore getSmsStore();

    public abstract ExtensionDao getExtensionDao();

    public abstract VoicemailDao getVoicemailDao();

    public abstract ChatMessageDao2 getMessageDao();

    public abstract SmsDao getSmsDao();

    public abstract ChatMessageDao getLastMessageDao();

    public abstract ConversationDao getParticipantDao();

    public abstract MessageDao2 getMmsSlideDao();

    public abstract RecentDao getRecentDao();

    public abstract FeedbackDao getFeedbackDao();

    public abstract CallbackPhoneNumberDao getCallbackPhoneNumberDao();

    public abstract DuplicateMessageDao getDuplicateMessageDao();

    public abstract MessageDao getChatDao();

    public abstract GroupChatIconDao getGroupChatIconDao();

    public abstract RecordDao getFetchJobDao();

    public abstract ChatLastSeenDao getChatLastSeenDao();

    public abstract ChatPinnedMessageDao getPinnedMessageDao();
}
