/*
 * Declares, without bodies, the operations a subclass must supply over MessageAttachment records.
 * These are inserting one or many (the batch returns a List<Long>), setting or resetting transfer
 * state, updating content, marking deleted, clearing all, and reading slides and file slides by
 * chat or session. Identifiers are ints except the String sessionId taken by updateFileInfo and
 * getSlide.
 */
package com.zenvavan.glocomgo.roomdb;

import java.util.List;

public abstract class MessageDao2 {

    public abstract void updateFileInfo(int chatId, String sessionId, String message, String messageStatus, long timeSent);

    public abstract List<Long> insertAll(List<MessageAttachment> messages);

    public abstract void insert(MessageAttachment message);

    public abstract void setTransferFailed(int messageId);

    public abstract void resetTransfer(int chatId);

    public abstract void deleteAll();

    public abstract void updateContent(int messageId, String messageStatus);

    public abstract void markDeleted(int messageId);

    public abstract void setTransferring(int messageId);

    public abstract List<MessageAttachment> getFileSlides(int sessionId);

    public abstract List<MessageAttachment> getSlides(int chatId);

    public abstract int countFileSlides(int chatId);

    public abstract MessageAttachment getSlide(String sessionId);
}
