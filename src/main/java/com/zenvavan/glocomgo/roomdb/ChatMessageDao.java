package com.zenvavan.glocomgo.roomdb;

import java.util.List;

public interface ChatMessageDao {
  long insertMessage(ChatLastMessage message);

  int updateMessage(ChatLastMessage message);

  int deleteByChatAndSession(String sessionId, String uid);

  int updateStatus(String sessionId, String uid, String status);

  int deleteByUidAndSession(String sessionId, String uids);

  int deleteByChatId(String chatId);

  int deleteBySession(String sessionId);

  int countByChat(String chatId);

  void deleteById(long id);

  void clearAll();

  ChatLastMessage findLatestBySession(String sessionId);

  ChatLastMessage findNextMessage(String sessionId, long timestamp, String status);

  /**
   * This overload targets rows by their messages' ids rather than by session and uid. It returns
   * an int like the other update and delete calls.
   */
  int updateStatusByIds(long[] ids, String status);

  int deleteByUids(List<String> uids);

  void deleteByUid(String uid);

  default void deleteByIds(List<String> uids) {
    for (String uid : uids) {
      deleteByUid(uid);
    }
  }

  ChatLastMessage findByUid(String uid);

  int updateStatusBefore(String sessionId, long before);

  int countBySession(String sessionId);
}
