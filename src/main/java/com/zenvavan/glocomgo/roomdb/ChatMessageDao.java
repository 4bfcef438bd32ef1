package com.zenvavan.glocomgo.roomdb;

import java.util.List;

public interface ChatMessageDao {
  long insert(ChatLastMessage message);

  int update(ChatLastMessage message);

  int delete(String sessionId, String uid);

  int updateStatus(String sessionId, String uid, String status);

  int deleteOthers(String sessionId, String uids);

  int deleteByChatId(String chatId);

  int deleteBySessionId(String sessionId);

  int markDeletedByChatId(String chatId);

  void markDeleted(long id);

  void deleteAll();

  ChatLastMessage getBySessionId(String sessionId);

  ChatLastMessage getNext(String sessionId, long timestamp, String status);

  /**
   * This overload targets rows by id rather than by session and uid. It returns an int like the
   * other update and delete calls.
   */
  int updateStatus(long[] ids, String status);

  int deleteByUids(List<String> uids);

  ChatLastMessage getByUid(String uid);

  int deleteBefore(String sessionId, long before);

  int deleteArchived(String sessionId);
}
