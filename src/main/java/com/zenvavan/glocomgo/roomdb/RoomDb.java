package com.zenvavan.glocomgo.roomdb;

import androidx.room.RoomDatabase;

import com.zenvavan.glocomgo.ui.settings.feedbackform.FeedbackDao;

/**
 * Room generates the implementation. Callers get each DAO through these accessors, and the return
 * type decides which DAO comes back: getMessageDao() yields ChatMessageDao2, and
 * getRemoteEventDao() yields MessageDao.
 */
public abstract class RoomDb extends RoomDatabase {
    public abstract SmsStore getExtensionDao();

    public abstract ExtensionDao getCallLogDao();

    public abstract VoicemailDao getChatParticipantDao();

    public abstract ChatMessageDao2 getMessageDao();

    public abstract SmsDao getGroupDao();

    public abstract ChatMessageDao getContactDao();

    public abstract ConversationDao getChatDao();

    public abstract MessageDao2 getSmsDao();

    public abstract RecentDao getSipAccountDao();

    public abstract FeedbackDao getFeedbackDao();

    public abstract CallbackPhoneNumberDao getLocalAccount();

    public abstract DuplicateMessageDao getVoicemailDao();

    public abstract MessageDao getRemoteEventDao();

    public abstract GroupChatIconDao getSettingsDao();

    public abstract RecordDao getNotificationRecordDao();

    public abstract ChatLastSeenDao getSyncStateDao();

    public abstract ChatPinnedMessageDao getFileDao();
}
