/*
 * Declares the data operations for group chat icons and their participant lists, plus avatar and
 * chat lookups that read other tables. The nested helper holds the two-step bodies that an
 * implementation wraps in one outer transaction, so an icon and its participants, or a
 * participant-list replacement, are written together or not at all.
 */
package com.zenvavan.glocomgo.roomdb;

import com.zenvavan.glocomgo.utils.GroupChatIconParticipantWithAvatar;

import java.util.List;

public interface GroupChatIconDao {
    void insertChatIcon(GroupChatIcon icon);

    void insertParticipants(List<GroupChatIconParticipant> participants);

    void deleteAll();

    void deleteBySessionId(String sessionId);

    List<GroupChatIconParticipantWithAvatar> getAvatarsByUserIds(List<String> userIds);

    List<GroupChatIcon> getDirtyChatIcons();

    void updateChatIcon(GroupChatIcon chatIcon);

    List<GroupChatIconParticipantWithAvatar> getParticipantAvatars(String sessionId);

    GroupChatIcon getBySessionId(String sessionId);

    void deleteParticipantsBySessionId(String sessionId);

    /**
     * Returns the number of icon rows changed, so 0 means no icon exists for that session.
     */
    int updateDirtyFlags(boolean isDirty, String sessionID, boolean reloadParticipants);

    void updateWithParticipants(GroupChatIcon groupChatIcon, List<GroupChatIconParticipant> participants);

    void replaceParticipants(String sessionId, List<GroupChatIconParticipant> participants);

    void markDirtyByUserId(String userID);

    Chat getChatById(long chatId);


    // Bodies of the transactional methods, run by the implementation inside a transaction.
    final class ChatIconDaoDefaults {
        /**
         * Writes the icon first, then the participants; the implementation inserts with OR ABORT,
         * so an icon whose id already exists throws before any participant is written.
         */
        public static void updateIconAndParticipants(GroupChatIconDao dao,
                                                     GroupChatIcon groupChatIcon,
                                                     List<GroupChatIconParticipant> participants) {
            dao.insertChatIcon(groupChatIcon);
            dao.insertParticipants(participants);
        }

        public static void replaceParticipantsBySession(GroupChatIconDao dao,
                                                        String sessionId,
                                                        List<GroupChatIconParticipant> participants) {
            // The delete has to come before the insert; in the other order it would also remove
            // the participants just added.
            dao.deleteParticipantsBySessionId(sessionId);
            dao.insertParticipants(participants);
        }
    }
}
