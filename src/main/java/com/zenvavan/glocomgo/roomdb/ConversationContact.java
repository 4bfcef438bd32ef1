/*
 * Pairs one ChatParticipant with its Extension for ConversationDao chat-id lookups.
 */
package com.zenvavan.glocomgo.roomdb;

public class ConversationContact {

    public ChatParticipant participant;

    public Extension extension;

}
