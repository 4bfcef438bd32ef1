package com.zenvavan.glocomgo.roomdb;

import java.util.List;

/**
 * Abstract contract for attachment rows, keyed by int ids. Each method is declared without a body,
 * so subclasses supply the queries behind it.
 */
public abstract class MessageDao2 {

    public abstract void saveMessage(int chatId, String sessionId, String message, String messageStatus, long timeSent);

    public abstract List<Long> insertAll(List<MessageAttachment> messages);

    public abstract void delete(MessageAttachment message);

    public abstract void deleteById(int messageId);

    public abstract void deleteByChatId(int chatId);

    public abstract void deleteAll();

    public abstract void updateStatusById(int messageId, String messageStatus);

    public abstract void markDeleted(int messageId);

    public abstract void markRead(int messageId);

    public abstract List<MessageAttachment> findBySessionId(int sessionId);

    public abstract List<MessageAttachment> findByChatId(int chatId);

    public abstract int countByChatId(int chatId);

    public abstract MessageAttachment findByUid(String sessionId);
}
