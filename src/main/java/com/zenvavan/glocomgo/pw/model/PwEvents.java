/*
 * Groups value classes that carry requests and outcomes between parts of the app: chat, SMS,
 * voicemail, presence, call and conference actions, and server replies. Each nested class only
 * holds the data it is built with, through constructors, public fields or getters and setters. The
 * few that derive anything are the voicemail archive folder toggle, the AddToCallResponse setters
 * that force the success flag to false, and the builder-style with methods that set a fetched
 * marker. Many classes extend the empty PwEvent marker declared at the end, so code can treat
 * those as one type, while the rest stand alone. No constructor or setter here copies the list it
 * is given, so later changes made through the original reference show through the getters.
 */
package com.zenvavan.glocomgo.pw.model;

import com.zenvavan.glocomgo.roomdb.Chat;
import com.zenvavan.glocomgo.roomdb.ChatMessage;
import com.zenvavan.glocomgo.roomdb.MessageAttachment;
import com.zenvavan.glocomgo.roomdb.SmsConversation;
import com.zenvavan.glocomgo.roomdb.SmsMessage;
import com.zenvavan.glocomgo.roomdb.Voicemail;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves only as a namespace: it has no fields or methods of its own, and every nested class is
 * static so it can be created without a PwEvents instance.
 */
public class
        PwEvents {

    /**
     * Marker request with no data; the type alone says what is asked, as with the other empty
     * classes below.
     */
    public static class GetEditions {}

    public static class RetryLogin {}

    /**
     * Keeps the token string exactly as passed, and getToken hands back that same reference.
     */
    public static class TokenUpdated {
        private String token;

        public TokenUpdated(String action, String tokenString) {
            this.token = tokenString;
        }

        public String getToken() {
            return token;
        }
    }

    public static class SendUsageReport {}

    public static class StartStopPwEvents {}

    public static class DownloadAvatars {}

    public static class AvatarsDownloaded {}

    /**
     * Carries the new avatar location as a URI string; nothing here parses or checks its form, so
     * a malformed value reaches whoever reads getAvatarUri unchanged.
     */
    public static class ChangeAvatar extends PwEvent {
        private String avatarUri;

        public ChangeAvatar(String avatarUriStr) {
            this.avatarUri = avatarUriStr;
        }

        public String getAvatarUri() {
            return this.avatarUri;
        }

        @Override
        public String toString() {
            return "ChangeAvatar{" +
                    "avatarUriStr=" + avatarUri +
                    '}';
        }
    }

    /**
     * Bundles a presence code, a free-text note and an expiry value as given; the meaning of the
     * two ints is decided by the code that reads them, not here.
     */
    public static class ChangePresence extends PwEvent {
        private int presence;
        private String note;
        private int expiry;

        public ChangePresence(int presence, String note, int expiry) {
            this.presence = presence;
            this.note = note;
            this.expiry = expiry;
        }

        public int getPresence() {
            return this.presence;
        }

        public int getExpiry() {
            return this.expiry;
        }
        public String getNote() {
            return this.note;
        }
    }

    public static class GetVoicemailList {}

    /**
     * Asks for voicemails to be deleted, naming them both by file name and by id, together with
     * the folder they were in.
     */
    public static class DeleteVoicemail {

        /**
         * These empty-list initializers run before the constructor body, which then replaces them
         * with its arguments, so passing null leaves the getters returning null rather than an
         * empty list.
         */
        List<String> fileNames = new ArrayList<>();
        List<Long> voicemailIds = new ArrayList<>();
        String originalFolder;

        public DeleteVoicemail(List<String> fileNames, String originalFolder, List<Long> voicemailIds) {
            this.fileNames = fileNames;
            this.originalFolder = originalFolder;
            this.voicemailIds = voicemailIds;
        }

        public List<String> getFileNames() {
            return this.fileNames;
        }

        public String getOriginalFolder() {
            return this.originalFolder;
        }

        public List<Long> getVoicemailIds() {
            return this.voicemailIds;
        }

        @Override
        public String toString() {
            return "DeleteVoicemail{" +
                    "fileNames=" + fileNames +
                    ", originalFolder='" + originalFolder + '\'' +
                    ", voicemailIdsToDelete=" + voicemailIds +
                    '}';
        }
    }

    /**
     * Same shape and list handling as DeleteVoicemail, plus a destination folder that is derived
     * from the original folder rather than stored.
     */
    public static class ArchiveVoicemail {
        List<String> fileNames = new ArrayList<>();
        List<Long> voicemailIds = new ArrayList<>();
        String originalFolder;

        public ArchiveVoicemail(List<String> fileNames, String originalFolder, List<Long> voicemailIds) {
            this.fileNames = fileNames;
            this.originalFolder = originalFolder;
            this.voicemailIds = voicemailIds;
        }

        /**
         * Returns the folder that the voicemail is to be archived to. This is assuming that there
         * are only two folders - old and new.
         */
        public String getDestinationFolder() {
            // Example: originalFolder "new" gives "old", while "old" or any other value, such as
            // "New" with a capital, gives "new" because equals is case-sensitive; a null folder
            // throws NullPointerException since equals is called on it.
            return this.originalFolder.equals("new")? "old" : "new";
        }

        public List<String> getFileNames() {
            return fileNames;
        }

        public String getOriginalFolder() {
            return originalFolder;
        }

        public List<Long> getVoicemailIds() {
            return voicemailIds;
        }

        @Override
        public String toString() {
            return "ArchiveVoicemail{" +
                    "fileNames=" + fileNames +
                    ", originalFolder='" + originalFolder + '\'' +
                    ", voicemailsToBeArchived=" + voicemailIds +
                    '}';
        }
    }

    public static class GetMobilePhones {}

    /**
     * Empty marker that, unlike GetEditions, extends PwEvent and so shares that base type.
     */
    public static class Reload extends PwEvent {}


    public static class PhoneNumbersChanged extends PwEvent {}



    public static class CallbackPhonesChangedEvent {}

    /**
     * Built empty; the participant uid stays null until setParticipantUid is called.
     */
    public static class StartSession extends PwEvent {
        String participantUid;

        public StartSession(){}

        public String getParticipantUid() {
            return participantUid;
        }

        public void setParticipantUid(String participantUid) {
            this.participantUid = participantUid;
        }
    }

    /**
     * The no-argument constructor leaves participantUids null rather than empty, so readers of
     * getParticipantUids must allow for null.
     */
    public static class StartGroupSession extends PwEvent {
        List<String> participantUids;

        public StartGroupSession(List<String> participantUids) {
            this.participantUids = participantUids;
        }

        public StartGroupSession() {
        }

        public List<String> getParticipantUids() {
            return participantUids;
        }
    }

    /**
     * The no-argument constructor leaves both the session uid and the new name null.
     */
    public static class RenameGroupSession extends PwEvent {
        String sessionUid;
        String newName;

        public RenameGroupSession(String sessionUid, String newName) {
            this.sessionUid = sessionUid;
            this.newName = newName;
        }

        public RenameGroupSession() {
        }

        public String getNewName() {
            return newName;
        }

        public String getSessionUid() {
            return sessionUid;
        }
    }

    public static class LeaveChatSession extends PwEvent {
        String sessionUid;

        public LeaveChatSession(String sessionUid) {
            this.sessionUid = sessionUid;
        }

        public LeaveChatSession() {
        }

        public String getSessionUid() {
            return sessionUid;
        }
    }

    /**
     * Constructor order is participant uid first, then session uid.
     */
    public static class KickChatParticipant extends PwEvent {
        String participantUid;
        String sessionUid;

        public KickChatParticipant(String participantUid, String sessionUid) {
            this.participantUid = participantUid;
            this.sessionUid = sessionUid;
        }

        public String getSessionUid() {
            return sessionUid;
        }

        public String getParticipantUid() {
            return participantUid;
        }
    }

    /**
     * Constructor order is session uid then participant uid, the reverse of KickChatParticipant,
     * so swapped strings still compile without any error.
     */
    public static class ChatParticipantKicked extends PwEvent {
        String sessionUid;
        String participantUid;

        public ChatParticipantKicked(String sessionUid, String participantUid) {
            this.sessionUid = sessionUid;
            this.participantUid = participantUid;
        }

        public String getSessionUid() {
            return sessionUid;
        }

        public String getParticipantUid() {
            return participantUid;
        }
    }

    /**
     * Uses the same session-then-participant order as ChatParticipantKicked; the no-argument form
     * leaves both null.
     */
    public static class ChatParticipantLeft extends PwEvent {
        String sessionUid;
        String participantUid;

        public ChatParticipantLeft(String sessionUid, String participantUid) {
            this.sessionUid = sessionUid;
            this.participantUid = participantUid;
        }

        public ChatParticipantLeft() {
        }

        public String getSessionUid() {
            return sessionUid;
        }

        public String getParticipantUid() {
            return participantUid;
        }
    }

    /**
     * Names one chat session by uid; the no-argument constructor leaves it null.
     */
    public static class DeleteChatSession extends PwEvent {
        String sessionUid;

        public DeleteChatSession(String sessionUid) {
            this.sessionUid = sessionUid;
        }

        public DeleteChatSession() {
        }

        public String getSessionUid() {
            return sessionUid;
        }
    }

    /**
     * Carries several session uids at once, in contrast to the single uid of DeleteChatSession.
     */
    public static class ChatSessionsDeleted extends PwEvent {
        List<String> sessionUids;

        public ChatSessionsDeleted(List<String> sessionUids) {
            this.sessionUids = sessionUids;
        }

        public ChatSessionsDeleted() {}

        public List<String> getSessionUids() {
            return sessionUids;
        }
    }

    /**
     * Wraps one ChatMessage entity from the Room-backed model, passed by reference.
     */
    public static class SendMessage extends PwEvent {
        private ChatMessage chatMessage;

        public SendMessage(ChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        public ChatMessage getChatMessage() {
            return chatMessage;
        }
    }

    /**
     * Carries one SmsMessage together with a list of MessageAttachment objects held in recipients.
     */
    public static class SendSms extends PwEvent {
        /**
         * Starts as an empty list so the one-argument constructor yields a non-null, empty list;
         * the two-argument constructor replaces it with whatever is passed, null included.
         */
        private List<MessageAttachment> recipients = new ArrayList<>();

        public SendSms(SmsMessage smsMessage) {
            this.smsMessage = smsMessage;
        }

        public SmsMessage getSmsMessage() {
            return smsMessage;
        }

        private SmsMessage smsMessage;

        public List<MessageAttachment> getRecipients() {
            return recipients;
        }

        public SendSms(SmsMessage smsMessage, List<MessageAttachment> recipients) {
            this.smsMessage = smsMessage;
            this.recipients = recipients;
        }
    }

    /**
     * Holds a numeric session id as a public long, unlike the string session uids most chat events
     * here carry.
     */
    public static class MyGroupChatCreated extends PwEvent {
        public long sessionId;

        public MyGroupChatCreated(long sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static class SendDelivered extends PwEvent {
        String sessionUid;
        String messageUid;
        long timestamp;
        /**
         * Not set by the constructor, so it reads false until setDelivered(true) is called on the
         * instance.
         */
        boolean delivered;

        public SendDelivered(String sessionUid, String messageUid, long timestamp) {
            this.sessionUid = sessionUid;
            this.messageUid = messageUid;
            this.timestamp = timestamp;
        }

        public String getMessageUid() {
            return messageUid;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getSessionUid() {
            return sessionUid;
        }

        public boolean isDelivered() {
            return delivered;
        }

        public void setDelivered(boolean delivered) {
            this.delivered = delivered;
        }
    }

    /**
     * Reports delivery for several message uids of one session, all sharing one timestamp.
     */
    public static class SendListDelivered extends PwEvent {
        String sessionUid;

        public SendListDelivered(String sessionUid, List<String> messageUids, long timestamp) {
            this.sessionUid = sessionUid;
            this.messageUids = messageUids;
            this.timestamp = timestamp;
        }

        List<String> messageUids;
        long timestamp;

        public long getTimestamp() {
            return timestamp;
        }

        public List<String> getMessageUids() {
            return messageUids;
        }

        public String getSessionUid() {
            return sessionUid;
        }
    }

    /**
     * Unlike SendDelivered, the seen flag is fixed at construction and has no setter.
     */
    public static class SendSeen extends PwEvent {
        String sessionUid;
        String messageUid;
        long timestamp;
        boolean seen;

        public SendSeen(String sessionUid, String messageUid, long timestamp, boolean isSeen) {
            this.sessionUid = sessionUid;
            this.messageUid = messageUid;
            this.timestamp = timestamp;
            this.seen = isSeen;
        }

        public String getMessageUid() {
            return messageUid;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getSessionUid() {
            return sessionUid;
        }

        public boolean isSeen() {
            return seen;
        }
    }

    /**
     * Has no constructor arguments; the session uid stays null until setSessionUid is called.
     */
    public static class FetchSingleSession extends PwEvent {
        String sessionUid;

        public String getSessionUid() {
            return sessionUid;
        }

        public void setSessionUid(String sessionUid) {
            this.sessionUid = sessionUid;
        }
    }

    /**
     * Carries both the numeric session id and the string session uid, so a handler can use
     * whichever key it needs.
     */
    public static class FetchParticipants extends PwEvent {

        private long sessionId;
        private String sessionUid;

        public FetchParticipants(long sessionId, String sessionUid) {
            this.sessionId = sessionId;
            this.sessionUid = sessionUid;
        }

        public long getSessionId() {
            return sessionId;
        }

        public String getSessionUid() {
            return sessionUid;
        }
    }

    /**
     * Both the session uid and the participant list stay null until their setters are called.
     */
    public static class AddParticipants extends PwEvents {
        private String sessionUid;
        private List<String> participants;

        public List<String> getParticipants() {
            return participants;
        }

        public String getSessionUid() {
            return sessionUid;
        }

        public void setParticipants(List<String> participants) {
            this.participants = participants;
        }

        public void setSessionUid(String sessionUid) {
            this.sessionUid = sessionUid;
        }
    }

    /**
     * The session uid stays null until setSessionUid is called.
     */
    public static class SendTyping extends PwEvent {
        String sessionUid;

        public String getSessionUid() {
            return sessionUid;
        }

        public void setSessionUid(String sessionUid) {
            this.sessionUid = sessionUid;
        }
    }

    /**
     * muted is a boxed Boolean, so the no-argument constructor leaves it null, which is neither
     * true nor false; unboxing it in an if then throws NullPointerException.
     */
    public static class MuteChatSession extends PwEvent {
        public String sessionUid;
        public Boolean muted;

        public MuteChatSession() {
        }

        public MuteChatSession(String sessionUid, Boolean muted) {
            this.sessionUid = sessionUid;
            this.muted = muted;
        }
    }

    /**
     * forEveryone is a boxed Boolean for the same reason as in MuteChatSession: the no-argument
     * constructor leaves every field null.
     */
    public static class DeleteChatMessage extends PwEvent {
        public String messageUid;
        public String sessionUid;
        public Boolean forEveryone;

        public DeleteChatMessage(){}

        public DeleteChatMessage(String messageUid, String sessionUid, Boolean forEveryone) {
            this.messageUid = messageUid;
            this.sessionUid = sessionUid;
            this.forEveryone = forEveryone;
        }
    }

    public static class PinChatSession extends PwEvent {
        /**
         * Starts null and has no constructor argument; a caller wanting a specific slot assigns
         * this public field after construction.
         */
        public Long position = null;
        public String sessionUid;

        public PinChatSession(String sessionUid){
            this.sessionUid = sessionUid;
        }
    }

    public static class UnpinChatSession extends PwEvent {
        public String sessionUid;

        public UnpinChatSession(String sessionUid) {
            this.sessionUid = sessionUid;
        }
    }

    /**
     * position is a boxed Long supplied at construction, so null can be passed as well as a
     * number.
     */
    public static class PinReorderChatSession extends PwEvent {
        public String sessionUid;
        public Long position;

        public PinReorderChatSession(String sessionUid, Long position) {
            this.sessionUid = sessionUid;
            this.position = position;
        }
    }

    public static class PinnedChatEvent extends PwEvent {
    }


    /**
     * Identifies the message by both session and message uid, while UnpinChatMessage below carries
     * only the message uid.
     */
    public static class PinChatMessage extends PwEvent {
        public String sessionUid;
        public String messageUid;

        public PinChatMessage(String sessionUid, String messageUid) {
            this.sessionUid = sessionUid;
            this.messageUid = messageUid;
        }
    }


    public static class UnpinChatMessage extends PwEvent {
        public String messageUid;

        public UnpinChatMessage(String messageUid) {
            this.messageUid = messageUid;
        }
    }

    /**
     * Pairs a stored Chat with the ChatMessage that arrived in it; like the other notify classes
     * it does not extend PwEvent.
     */
    public static class NewChatMessageNotify {
        private Chat chatSession;
        private ChatMessage chatMessage;

        public NewChatMessageNotify(Chat chatSession, ChatMessage chatMessage) {
            this.chatSession = chatSession;
            this.chatMessage = chatMessage;
        }

        public Chat getChatSession() {
            return chatSession;
        }

        public ChatMessage getChatMessage() {
            return chatMessage;
        }
    }

    /**
     * Exposes the conversation and message as public fields rather than through getters.
     */
    public static class NewSmsMessageNotify {
        public SmsConversation smsSession;
        public SmsMessage smsMessage;

        public NewSmsMessageNotify(SmsConversation smsSession, SmsMessage smsMessage) {
            this.smsSession = smsSession;
            this.smsMessage = smsMessage;
        }
    }

    /**
     * The chat stays null until setChatSession is called.
     */
    public static class NewGroupChatMessagesNotify {
        private Chat chatSession;

        public Chat getChatSession() {
            return chatSession;
        }

        public void setChatSession(Chat chatSession) {
            this.chatSession = chatSession;
        }
    }

    public static class NewGroupChatEventNotify {
        /**
         * Starts false; because it lives on the event object, a change made through setHandled is
         * seen by every holder of that same instance.
         */
        private boolean handled = false;
        private Chat chatSession;
        private String sender;
        private long timestamp;

        public NewGroupChatEventNotify(Chat chatSession, String sender, long timestamp) {
            this.chatSession = chatSession;
            this.sender = sender;
            this.timestamp = timestamp;
        }

        public Chat getChatSession() {
            return chatSession;
        }
        public String getSender() {
            return sender;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setHandled(boolean handled) {
            this.handled = handled;
        }

        public boolean isHandled() {
            return handled;
        }
    }

    /**
     * Wraps the chat message whose send failed, passed by reference.
     */
    public static class FailedChatMessageNotify {
        private ChatMessage chatMessage;

        public FailedChatMessageNotify(ChatMessage chatMessage) {
            this.chatMessage = chatMessage;
        }

        public ChatMessage getChatMessage() {
            return chatMessage;
        }
    }

    public static class FailedSmsMessageNotify {
        private SmsMessage smsMessage;

        public FailedSmsMessageNotify(SmsMessage smsMessage) {
            this.smsMessage = smsMessage;
        }

        public SmsMessage getSmsMessage() {
            return smsMessage;
        }
    }

    public static class CallbackSuccessful {}

    public static class ChatFileSyncFailed extends PwEvent {}

    public static class LoginSuccessful {}

    public static class LoginFailed {
        public LoginFailed(String s) {}
    }

    /**
     * message is a public field with no constructor, so it stays null until assigned and toString
     * then prints message='null'.
     */
    public static class PwDisconnected extends PwEvent {
        public String message;

        @Override
        public String toString() {
            return "PwDisconnected{" +
                    "message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Both numbers are public fields left null until assigned directly.
     */
    public static class LogoutRequest extends PwEvent {
        public String fromNumber;
        public String toNumber;

        @Override
        public String toString() {
            return "LogoutRequest [" +
                    "from=" + fromNumber +
                    ", to=" + toNumber +
                    ']';
        }
    }

    public static class MaxConnectionsReached {
        public String message;
    }

    public static class CheckVoiceMail {}

    /**
     * Holds the number to call back as a public field set by the constructor.
     */
    public static class InitiateCallback {
        public String number;

        public InitiateCallback(String number) {
            this.number = number;
        }
    }

    public static class ResolveDnsEvent {
        /**
         * The empty default is always replaced by the constructor argument, null included.
         */
        public String hostname = "";

        public ResolveDnsEvent(String hostname) {
            this.hostname = hostname;
        }
    }

    public static class DnsResolutionDone {
        public String message = "";
        /**
         * Defaults to true, so an instance nobody updates reports success; a failure has to set
         * this field to false explicitly.
         */
        public boolean success = true;

        @Override
        public String toString() {
            return "DnsResolutionDone{" +
                    "message='" + message + '\'' +
                    ", success=" + success +
                    '}';
        }
    }

    public static class ExtensionsLoaded {}

    public static class CallbackFailed extends PwEvent {
        public String message;
    }

    /**
     * Holds the mailbox name and counts of new and old messages as public fields, all unset until
     * assigned.
     */
    public static class VoicemailWaiting extends PwEvent {
        public String mailbox;
        public int newMessages;
        public int oldMessages;

        @Override
        public String toString() {
            return "VoicemailWaiting [" +
                    "mailbox=" + mailbox +
                    ", newMessages=" + newMessages +
                    ", oldMessages=" + oldMessages +
                    ']';
        }
    }

    /**
     * Wraps the fetched list of Voicemail entities as given.
     */
    public static class VoicemailListFetched {
        public List<Voicemail> voicemails;

        public VoicemailListFetched(List<Voicemail> voicemails) {
            this.voicemails = voicemails;
        }

        @Override
        public String toString() {
            return "VoicemailListFetched{" +
                    "newVoicemailList=" + voicemails +
                    '}';
        }
    }

    /**
     * Names one voicemail file and the folder it should be fetched from.
     */
    public static class FetchVoicemailFile {
        String fileName;
        String folder;

        public FetchVoicemailFile(String fileName, String folder) {
            this.fileName = fileName;
            this.folder = folder;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFolder() {
            return folder;
        }

        @Override
        public String toString() {
            return "FetchVoicemailFileEvent [" +
                    "fileName=" + fileName +
                    ", folder=" + folder +
                    ']';
        }
    }

    public static class VoicemailFile {
        String fileName;
        String error;

        /**
         * Only the file name is set at construction.
         */
        public VoicemailFile(String fileName) {
            this.fileName = fileName;
        }

        public String getError() {
            return error;
        }

        public String getFileName() {
            return fileName;
        }

        @Override
        public String toString() {
            return "VoicemailFileEvent [" +
                    "fileName=" + fileName +
                    ", error=" + error +
                    ']';
        }
    }

    /**
     * The one-argument constructor leaves persist false, so only BlockCallerId(b, true) sets it.
     */
    public static class BlockCallerId {
        public boolean blocked;
        public boolean persist;

        public BlockCallerId(boolean blocked) {
            this.blocked = blocked;
        }

        public BlockCallerId(boolean blocked, boolean persist) {
            this.blocked = blocked;
            this.persist = persist;
        }
    }

    /**
     * Both strings are public fields left null until assigned.
     */
    public static class BlockCallerIdEvent extends PwEvent {
        public String callerNumber;
        public String status;
    }

    public static class SetCallForwardingEnabled {
        public String forwardingNumber;
        public boolean enabled;

        /**
         * Only the enabled flag is set here; forwardingNumber stays null until assigned directly.
         */
        public SetCallForwardingEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class CallForwardingEvent extends PwEvent {
        public String forwardingNumber;
        public String forwardingMode;
    }

    /**
     * Built one of two ways: with a list, leaving errorMessage null, or with an error text,
     * leaving phoneNumbers null; so just one field is non-null unless a null argument was passed.
     */
    public static class GotMobilePhones extends PwEvent {

        public List<PhoneNumber> phoneNumbers;
        public String errorMessage;

        public GotMobilePhones(List<PhoneNumber> mobilePhones) {
            this.phoneNumbers = mobilePhones;
        }

        @Override
        public String toString() {
            return "GotMobilePhones{" +
                    "phoneNumbers=" + phoneNumbers +
                    ", errorMessage='" + errorMessage + '\'' +
                    '}';
        }

        public GotMobilePhones(String errMsg) {
            this.errorMessage = errMsg;
        }
    }

    /**
     * The String constructor leaves successful false, and the boolean one leaves errorMessage
     * null; for example new SetPhoneNumbersResponse(true) has successful true and no message.
     */
    public static class SetPhoneNumbersResponse extends PwEvent {
        public boolean successful;
        public String errorMessage;

        public SetPhoneNumbersResponse(String s) {
            this.errorMessage = s;
        }

        public SetPhoneNumbersResponse(boolean b) {
            successful = b;
        }
    }
    /**
     * Carries the callback numbers to store, by reference.
     */
    public static class SetPhoneNumbers {
        public List<CallbackNumber> phoneNumbers;

        public SetPhoneNumbers(List<CallbackNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
        }
    }

    /**
     * The one-argument constructor leaves errorMessage null; the two-argument one sets both.
     */
    public static class AvatarChangeResponse extends PwEvent {
        public boolean successful;
        public String errorMessage;

        public AvatarChangeResponse(boolean b) {
            successful = b;
        }

        public AvatarChangeResponse(boolean b, String err) {
            successful = b;
            errorMessage = err;
        }
    }

    public static class VoicemailDelete {
        public boolean successful;
        public List<Long> voicemailIds = new ArrayList<>();
        /**
         * Defaults to "Unknown error" and only the String constructor replaces it, so a success
         * built with the other constructor still carries this text; successful must be checked
         * before trusting it.
         */
        public String errorMessage = "Unknown error";

        public VoicemailDelete(boolean successful, List<Long> voicemailIdsToDelete) {
            this.successful = successful;
            this.voicemailIds = voicemailIdsToDelete;
        }

        /**
         * Leaves successful false and voicemailIds as the empty default list, so a failure names
         * no ids.
         */
        public VoicemailDelete(String errMsg) {
            this.errorMessage = errMsg;
        }
    }

    /**
     * Follows the same rules as VoicemailDelete: the list constructor sets the flag and ids, the
     * String constructor only the error text.
     */
    public static class VoicemailArchive {
        public boolean successful;
        public List<Long> voicemailIds = new ArrayList<>();
        public String errorMessage = "Unknown error";

        public VoicemailArchive(boolean successful, List<Long> voicemailsToBeArchived) {
            this.successful = successful;
            this.voicemailIds = voicemailsToBeArchived;
        }

        public VoicemailArchive(String errMsg) {
            this.errorMessage = errMsg;
        }
    }

    public static class SmsEnabled{
    }

    public static class ChatDisabled{
    }

    public static class ChatSessionsPinChanged{
        public String sessionId = null;
        public long timestamp = 0;

        /**
         * The null and 0 defaults are always overwritten, since this is the only constructor.
         */
        public ChatSessionsPinChanged(String sessionId, long timestampCreated) {
            this.sessionId = sessionId;
            this.timestamp = timestampCreated;
        }
        public long getTimestamp() {
            return timestamp;
        }
        public String getSessionId() {
            return sessionId;
        }
    }

    public static class ClearFeedbackFields{
    }


    public static class
    RenderMissedCallCount{

        public RenderMissedCallCount(int missedCalls) {
        }
    }

    public static class MarkMissedCallSeen {
    }

    /**
     * Same public fields as CallRecordingState below, but does not extend PwEvent.
     */
    public static class CallRecordingStateUpdatedEvent{
        public String callUid;
        public int state;
    }
    public static class CallRecordingState extends PwEvent{
        public String callUid;
        public int state;
    }

    /**
     * The session uid is a public field left null until assigned.
     */
    public static class MarkSessionAsUnread extends PwEvent{
        public String sessionUid;
    }

    public static class DeleteCallHistory extends PwEvent{

    }

    public static class FetchJobCompleted{
        private long jobId;

        /**
         * Whatever long is passed, named timestamp here, becomes the job id returned by getJobId.
         */
        public FetchJobCompleted(long timestamp){
            this.jobId = timestamp;
        }

        public long getJobId() {
            return jobId;
        }
    }

    public static class FetchChatMessagesFromPendingJob {
    }

    public static class StopNotifications {
    }

    public static class DeleteToken {
    }

    public static class InitDone {
    }

    public static class JoinConference {
        private String callUid;
        /**
         * Stays null unless setDynamicConferenceId is called.
         */
        private String dynamicConferenceId = null;
        private ArrayList<String> participantNumbers = new ArrayList<>();

        public JoinConference(String callUid) {
            this.callUid = callUid;
        }

        public String getCallUid() {
            return callUid;
        }

        public String getDynamicConferenceId() {
            return dynamicConferenceId;
        }

        /**
         * Returns the live list, not a copy, so adding to it changes this event's participants.
         */
        public ArrayList<String> getParticipantNumbers() {
            return participantNumbers;
        }

        public void setDynamicConferenceId(String dynamicConferenceId) {
            this.dynamicConferenceId = dynamicConferenceId;
        }

        public void setParticipantNumbers(ArrayList<String> participantNumbers) {
            this.participantNumbers = participantNumbers;
        }

        @Override
        public String toString() {
            return "JoinConference{" +
                    "callUid='" + callUid + '\'' +
                    "dynamicConferenceId='" + dynamicConferenceId + '\'' +
                    ", participantNumbers=" + participantNumbers +
                    '}';
        }
    }

    /**
     * Shares JoinConference's list handling: an empty list by default, replaced wholesale by the
     * setter.
     */
    public static class AddToCall {
        private String callUid;
        private ArrayList<String> participantNumbers = new ArrayList<>();

        public AddToCall(String callUid) {
            this.callUid = callUid;
        }

        public String getCallUid() {
            return callUid;
        }

        public ArrayList<String> getParticipantNumbers() {
            return participantNumbers;
        }

        public void setParticipantNumbers(ArrayList<String> participantNumbers) {
            this.participantNumbers = participantNumbers;
        }

        @Override
        public String toString() {
            return "AddToCall{" +
                    "callUid='" + callUid + '\'' +
                    ", participantNumbers=" + participantNumbers +
                    '}';
        }
    }

    /**
     * Carries one error text, set at construction and read through getMessage.
     */
    public static class ErrorAddingIntoCall{
        String message;

        public ErrorAddingIntoCall(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "ErrorAddingIntoCall{" +
                    "message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * A new instance has errorCode 0, a null message and successful false until a setter runs.
     */
    public static class AddToCallResponse {
        private int errorCode;
        private String errorMessage;
        private boolean successful;
        private String conferenceNumber;

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public void setConferenceNumber(String conferenceNumber) {
            this.conferenceNumber = conferenceNumber;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            // Any error code, even 0, marks the response failed; the last call wins, so
            // setSuccessful(true) then setErrorCode(404) ends false, while the reverse order ends
            // true.
            this.successful = false;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            // Setting any message, including null, also clears successful, with the same
            // last-call-wins ordering as setErrorCode.
            this.successful = false;
        }

        public void setSuccessful(boolean successful) {
            this.successful = successful;
        }

        @Override
        public String toString() {
            return "AddToCallResponse{" +
                    "errorCode=" + errorCode +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", successful=" + successful +
                    ", conferenceNumber='" + conferenceNumber + '\'' +
                    '}';
        }
    }

    /**
     * Targets a call participant by number and call uid, unlike KickChatParticipant, which works
     * on chat uids.
     */
    public static class KickParticipant {
        private String participantNumber;
        private String callUid;

        public String getCallUid() {
            return callUid;
        }

        public String getParticipantNumber() {
            return participantNumber;
        }

        public void setCallUid(String callUid) {
            this.callUid = callUid;
        }

        public void setParticipantNumber(String participantNumber) {
            this.participantNumber = participantNumber;
        }
    }

    /**
     * All three fields start unset, so muted reads false until setMuted is called.
     */
    public static class MuteParticipant {
        private String participantNumber;
        private String callUid;
        private boolean muted;

        public String getCallUid() {
            return callUid;
        }

        public String getParticipantNumber() {
            return participantNumber;
        }

        public boolean isMuted() {
            return muted;
        }

        public void setCallUid(String callUid) {
            this.callUid = callUid;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        public void setParticipantNumber(String participantNumber) {
            this.participantNumber = participantNumber;
        }
    }

    public static class SwitchDevice {
        /**
         * A boxed Integer, so null is allowed when only a device name, or neither, is given.
         */
        public Integer deviceId = null;
        public String deviceName = null;
        private String callUid;

        public SwitchDevice(String callUid, Integer deviceId, String deviceName) {
            this.callUid = callUid;
            this.deviceId = deviceId;
            this.deviceName = deviceName;
        }

        public String getCallUid() {
            return callUid;
        }
    }

    /**
     * The call uid stays null until setCallUid is called.
     */
    public static class HangupCall {
        private String callUid;

        public String getCallUid() {
            return callUid;
        }

        public void setCallUid(String callUid) {
            this.callUid = callUid;
        }
    }

    public static class StartConference {
        /**
         * Defaults to false, so a conference is without video unless setVideoEnabled(true) is
         * called.
         */
        private boolean videoEnabled;
        private String conferenceNumber;
        private List<String> participantNumbers = new ArrayList<>();

        public String getConferenceNumber() {
            return conferenceNumber;
        }

        public List<String> getParticipantNumbers() {
            return participantNumbers;
        }

        public boolean isVideoEnabled() {
            return videoEnabled;
        }

        public void setVideoEnabled(boolean videoEnabled) {
            this.videoEnabled = videoEnabled;
        }

        public void setConferenceNumber(String conferenceNumber) {
            this.conferenceNumber = conferenceNumber;
        }

        public void setParticipantNumbers(List<String> participantNumbers) {
            this.participantNumbers = participantNumbers;
        }

        @Override
        public String toString() {
            // Prints only the participant numbers; the video flag and conference number are left
            // out of this text.
            return "StartConference{" +
                    "participantNumbers=" + participantNumbers +
                    '}';
        }
    }

    public static class ConferenceUpdatedByNumber {
        private String conferenceNumber;

        /**
         * Holds only the conference number that was updated.
         */
        public ConferenceUpdatedByNumber(String conferenceNumber) {
            this.conferenceNumber = conferenceNumber;
        }

        public String getConferenceNumber() {
            return conferenceNumber;
        }
    }

    public static class FetchDashboardData {
    }


    /**
     * Base for fetch results; inside PwEvents this nested name shadows the top-level PwResponse in
     * the same package, so the subclasses below extend this one.
     */
    public static class PwResponse {
        /**
         * Starts false and is set to true only by the subclasses' with methods.
         */
        protected boolean fetched;

        public PwResponse() {
        }

        /**
         * Does nothing here; a subclass can override it to react to an error code.
         */
        public void onErrorCode(int errorCode){

        }

        /**
         * Also empty here, with the same override role for a message.
         */
        public void onMessage(String message){

        }
    }
    public static class DashboardDataFetched extends PwResponse {
        private DashboardResponse dashboardResponse;

        public DashboardDataFetched() {
        }

        public DashboardResponse getDashboardResponse() {
            return dashboardResponse;
        }

        public boolean isFetched(){
            return fetched;
        }

        /**
         * Stores the response, marks fetched and returns this, so new
         * DashboardDataFetched().withDashboardResponse(r).isFetched() is true, while a bare
         * instance reports false with a null response.
         */
        public DashboardDataFetched withDashboardResponse(
                DashboardResponse dashboardResponse) {
            this.dashboardResponse =dashboardResponse;
            fetched = true;
            return this;
        }

        @Override
        public String toString() {
            return "DashboardDataFetched{" +
                    "dashboardResponse=" + dashboardResponse +
                    '}';
        }
    }

    public static class EnhancedServicesUpdated{
    }

    public static class CheckEnhancedServices {
    }

    public static class ActiveCallsFetched extends PwResponse {
        public ActiveCallsFetched() {
        }

        /**
         * Marks the result fetched and returns the same instance so the call can be chained.
         */
        public ActiveCallsFetched withCallsResponse(CallsResponse body) {
            this.fetched = true;
            return this;
        }
    }

    public static class FetchCalls {
    }

    /**
     * Names the extension whose presence changed.
     */
    public static class ExtensionPresenceUpdated {
        private String extension;

        public ExtensionPresenceUpdated(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    public static class MyExtensionPresenceUpdated {
    }

    public static class ExtensionsPresenceRefreshed {
    }

    public static class CallerIdSettingsUpdated {
        /**
         * Returns the same instance so the call can be chained after construction.
         */
        public CallerIdSettingsUpdated withNumber(String customCliNumber) {
            return this;
        }
    }

    public static class CallForwardingSettingsUpdated {
        public CallForwardingSettingsUpdated withNumber(String person) {
            return this;
        }

        /**
         * Returns this as well, so withNumber(...).acknowledge() chains on one object.
         */
        public CallForwardingSettingsUpdated acknowledge() {
            return this;
        }
    }

    public static class DndSettingsUpdated {
    }

    public static class CheckForUpdates {
    }

    /**
     * Empty marker base; subclasses share this type but inherit no state or behavior, and Java
     * lets it be declared after the classes that extend it.
     */
    public static class
    PwEvent {
    }
}
