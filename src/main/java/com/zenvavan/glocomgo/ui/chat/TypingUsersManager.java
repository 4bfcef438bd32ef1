package com.zenvavan.glocomgo.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Basically we are getting a typing indication invocations, and we need to display it.
 * We have all the parameters like (who is typing and when) but the notification is coming only
 * once. It means, until we get an update (stop typing) we will show that all users are typing in
 * our chat. Using this manager, will handle that problem, and every few seconds check if this
 * specific user typing text should be still shown in the chat screen. If yes, will make a
 * calculation for next few seconds, and invalidate the whole typing text in the UI.
 * <p>
 * Things we are tracking
 * - who is typing - that will change the typing text in the chat
 * - when the typing indication of that user expires
 */
public class TypingUsersManager {

    public static final String TAG = TypingUsersManager.class.getSimpleName();

    /**
     * Duration in seconds that represents time interval to cancel the typing indicator
     */
    private static final long TYPING_TIMEOUT_INTERVAL = 7L;
    /**
     * Milliseconds representation of one minute
     */
    private static final long MILLISECONDS_IN_MINUTE = 60_000L;

    /**
     * Bundle key used to identify the user ID of a typing user
     */
    private static final String USER_ID_KEY = "user_id";

    /**
     * Bundle key used to identify expire time of a typing user
     */
    private static final String EXPIRE_TIME_KEY = "expire_time";

    /**
     * What key used with handler timeout messages
     */
    private static final int TIMEOUT_MESSAGE_WHAT = 1;

    /**
     * Handler used to run timeout events
     */
    private TypingHandler handler;
    /**
     * Map of collections of typing users. The collections are separated by chat sessions and we
     * point them through chat session ID. The collection of typing users is represented as a list
     * to maintain the order in which users ask for typing signal.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<TypingUser>> typingUsers;

    /**
     * Create the typing users manager that helps us to organize currently typing users in the chat
     */
    public TypingUsersManager() {
        // Timeout messages are delivered on the main thread, and handleTimeoutMessage moves the
        // actual list work to a background executor.
        handler = new TypingHandler(Looper.getMainLooper());
        typingUsers = new ConcurrentHashMap<>();
        reset();
    }

    /**
     * Cancel all the messages that are currently in th handler
     */
    private void cancelMessages() {
        if (handler != null) {
            // Removes every pending timeout, whatever chat session it was scheduled for.
            handler.removeMessages(TIMEOUT_MESSAGE_WHAT);
        }
    }

    /**
     * Calculate when should we expire the typing user after
     *
     * @return Long number that represent time in milliseconds when we should expire the user
     */
    private long calculateExpireTime() {
        // Example: a notification at 10_000 ms gets expire time 17_000 ms, seven seconds later.
        return System.currentTimeMillis() + (TYPING_TIMEOUT_INTERVAL * 1000);
    }

    /**
     * Method used to react when we get timeout message, and schedule runnable that will remove the
     * first user in the collection for a specified chat session.
     *
     * @param message Message to react to
     */
    private void handleTimeoutMessage(Message message) {
        final Bundle bundle = message.getData();
        // obj carries the chat session ID and the bundle carries the user the timeout was
        // scheduled for; anything else is ignored.
        if (message.obj instanceof String && bundle != null) {
            final String chatTag = (String) message.obj;
            // Runs off the main thread because onUserExpired ends with a database write.
            App.getInstance().getExecutors().getDiskIoExecutor().execute(() -> onUserExpired(chatTag, bundle));
        }
    }

    /**
     * Method will check the first user of every chat session and expire it if its expire time
     * passed more than a minute ago. This is a watchdog logic to remove users from collections
     * that for some reasons left in the list. After checking, it will reinitialize timeout timer
     * for other users and send update signal to the UI.
     */
    private synchronized void expireStaleUsers() {
        // Removing entries while iterating is allowed here, because ConcurrentHashMap iterators
        // never throw ConcurrentModificationException.
        for (Map.Entry<String, CopyOnWriteArrayList<TypingUser>> entry : typingUsers.entrySet()) {
            final String chatSessionId = entry.getKey();
            final CopyOnWriteArrayList<TypingUser> users = entry.getValue();
            if (users != null && !users.isEmpty()) {
                final TypingUsersManager.TypingUser first = users.get(0);
                // Only the first user is checked, since it holds the earliest expire time.
                // Example: expire time 17_000 and now 78_000 gives 61_000, which is more than a
                // minute, so the user is dropped. At most one user per session is removed per
                // call.
                if (System.currentTimeMillis() - first.expireTime > MILLISECONDS_IN_MINUTE) {
                    users.remove(first);
                    if (users.isEmpty()) {
                        typingUsers.remove(chatSessionId);
                    } else {
                        typingUsers.put(chatSessionId, users);
                        // The next user becomes first, so its timeout must be scheduled.
                        scheduleTimeout(chatSessionId, users);
                    }
                    updateSessionTimestamp(chatSessionId);
                }
            }
        }
    }

    /**
     * Method used to handle actual event raised from the handler. It raises event that should be raised
     * when we want to remove typing user from the list for particular chat session.
     *
     * @param chatSessionID ID of the chat session that we should search for list of typing users
     * @param bundle        Bundle for a particular typing user
     */
    private synchronized void onUserExpired(String chatSessionID, Bundle bundle) {
        final CopyOnWriteArrayList<TypingUser> list = typingUsers.get(chatSessionID);

        // If we don't have typing users for a given session, simply return
        if (list == null || list.isEmpty()) {
            return;
        }
        final TypingUser first = list.get(0);

        // The message data identifies the user the timeout was scheduled for, so a newer typing
        // notification for a given user is not expired by an older timeout.
        final long messageExpireTime = bundle.getLong(EXPIRE_TIME_KEY, -1);
        final String messageUserId = bundle.getString(USER_ID_KEY, null);

        // Safe check to understand that current first user is expiring. It should be always first user
        if (first == null || first.expireTime != messageExpireTime || !Objects.equals(first.userId, messageUserId)) {
            return;
        }
        // remove matches by userId only, through TypingUser.equals.
        list.remove(first);

        if (list.isEmpty()) {
            typingUsers.remove(chatSessionID);
        } else {
            typingUsers.put(chatSessionID, list);
            // The new first user may already be past its expire time; scheduleTimeout then fires
            // it without delay.
            scheduleTimeout(chatSessionID, list);
        }
        updateSessionTimestamp(chatSessionID);
    }

    /**
     * Method responsible to add a new typing user to the proper list for a given chat session.
     * A user that is already in the list is moved to the end of the list with a new expire time.
     * If that user was the first one in the list, the timeout is scheduled again for the new
     * first user.
     *
     * @param chatSessionID Session ID for a typing user
     * @param userId        User ID of a typing user
     */
    private synchronized void recordTypingUser(String chatSessionID, String userId) {
        CopyOnWriteArrayList<TypingUser> list = typingUsers.get(chatSessionID);
        String userName = "";
        // Database lookup, so this method must run off the main thread. An unknown extension or a
        // null name leaves the name empty.
        Extension extension = App.getInstance().database.getExtensionDao().findByUserId(userId);

        if (extension != null && extension.getName() != null) {
            userName = extension.getName();
        }
        // Every new entry gets the latest expire time and is appended at the end. This keeps each
        // list sorted by ascending expire time, so one timeout per session, for the first user, is
        // enough.
        final TypingUser newUser = new TypingUser(userId, calculateExpireTime(), userName);

        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            list.add(newUser);
            // The only user is first, so its seven-second timeout is scheduled right away.
            scheduleTimeout(chatSessionID, list);
            Logger.log(TAG, "User started typing from empty list: " + newUser);
        } else {
            // Finds the earlier entry for the same userId, whatever its expire time or name.
            final int index = list.indexOf(newUser);
            if (index != -1) {
                if (index != 0) {
                    // A user who is not first is moved to the end. The first user is unchanged, so
                    // its pending timeout stays valid.
                    list.remove(index);
                    list.add(newUser);
                    Logger.log(TAG, "Subsequent continued typing: " + newUser);
                } else {
                    // The first user moves to the end. The pending timeout names its old expire
                    // time, so it is rescheduled for the new first user.
                    replaceFirstUser(chatSessionID, list, newUser);
                    Logger.log(TAG, "First user continued typing: " + newUser);
                }
            } else {
                list.add(newUser);
                Logger.log(TAG, "User started typing: " + newUser);
            }
        }
        // Also stores a list that was created above.
        typingUsers.put(chatSessionID, list);
        updateSessionTimestamp(chatSessionID);
    }

    /**
     * Method that will schedule typing timeout based on the first user in the list.
     *
     * @param chatSessionID Chat session ID for the specified list of typing users
     * @param list          The list of typing users
     */
    private void scheduleTimeout(String chatSessionID, CopyOnWriteArrayList<TypingUser> list) {
        // Precondition: the list is not empty.
        final TypingUser user = list.get(0);
        long remainingTime = user.getRemainingTime();
        // Clamped to zero, so an already expired user times out immediately instead of receiving a
        // negative delay.
        remainingTime = remainingTime < 0 ? 0 : remainingTime;
        // Cancels the earlier timeout for this session, so at most one is pending per session.
        cancelTimeout(chatSessionID);
        // The session ID is the message obj, both for cancelTimeout and for handleTimeoutMessage.
        final Message message = handler.obtainMessage(TIMEOUT_MESSAGE_WHAT, chatSessionID);
        final Bundle messageBundle = new Bundle();
        messageBundle.putString(USER_ID_KEY, user.userId);
        // Lets onUserExpired ignore a timeout that no longer matches the current first user.
        messageBundle.putLong(EXPIRE_TIME_KEY, user.expireTime);
        message.setData(messageBundle);
        handler.sendMessageDelayed(message, remainingTime);
        Logger.log(TAG, "Timeout interval set to " + (remainingTime) + "s for " + user);
    }

    /**
     * This method will remove scheduled timeout messages for the given chat session from the
     * message handler.
     *
     * @param chatSessionID Chat Session ID of a typing user
     */
    private void cancelTimeout(String chatSessionID) {
        if (handler == null || TextUtils.isEmpty(chatSessionID)) {
            return;
        }
        // Matches queued messages whose obj is this chatSessionID object.
        handler.removeMessages(TIMEOUT_MESSAGE_WHAT, chatSessionID);
    }

    /**
     * Replace the first user in the collection of typing users that is noted to be first by
     * cancelling old scheduled timeout and creating new one
     *
     * @param chatSessionID Session ID of the chat session where we are typing
     * @param list          List of typing users
     * @param newUser       The new instance of the user that is added to the end of the collection
     */
    private void replaceFirstUser(String chatSessionID, CopyOnWriteArrayList<TypingUser> list, final TypingUser newUser) {
        // Precondition: index 0 holds the same userId as newUser.
        list.remove(0);
        list.add(newUser);
        scheduleTimeout(chatSessionID, list);
    }

    /**
     * Method used to update the session's last operation milliseconds. It will be used to determine
     * if the UI should force re-layout of the elements.
     *
     * @param chatSessionID Chat session ID that represents the session where the event occurred
     */
    private void updateSessionTimestamp(String chatSessionID) {
        // The UI watches this timestamp to decide when to re-layout the typing text.
        App.getInstance().database.getChatDao().updateTypingTimestamp(chatSessionID, System.currentTimeMillis());
    }

    /**
     * Remove typing user from the list of typing users, that corresponds given attributes
     *
     * @param chatSessionID Chat session ID of a typing user
     * @param userId        User ID of a typing user
     */
    public void removeTypingUser(String chatSessionID, String userId) {
        App.getInstance().getExecutors().getDiskIoExecutor().execute(() -> detachTypingUser(chatSessionID, userId));
    }

    private synchronized void detachTypingUser(String chatSessionID, String userId) {
        final CopyOnWriteArrayList<TypingUser> list = typingUsers.get(chatSessionID);
        if (list == null) {
            return;
        }
        // equals compares userId only, so a placeholder expire time and name are enough to find
        // the user.
        final int index = list.indexOf(new TypingUser(userId, 0, ""));
        if (index == -1) {
            return;
        }
        list.remove(index);
        // A removed first user's timeout names that user, so it is cancelled. When the list is not
        // empty, scheduleTimeout then sets one for the new first user.
        if (index == 0) {
            cancelTimeout(chatSessionID);
        }
        if (list.isEmpty()) {
            typingUsers.remove(chatSessionID);
        } else {
            typingUsers.put(chatSessionID, list);
            scheduleTimeout(chatSessionID, list);
        }
        updateSessionTimestamp(chatSessionID);
    }

    /**
     * Use this method to perform deep check of expired typing users. This method will initialize
     * search for possible users whose expire time passed more than a minute ago, reset timeouts
     * accordingly and make the UI in consistent state.
     */
    public void checkExpiredUsers() {
        // Runs on a background thread because expiring users writes to the database.
        App.getInstance().getExecutors().getDiskIoExecutor().execute(this::expireStaleUsers);
    }

    /**
     * Method returns a typing text that should be used in the chat for a given session ID. The
     * format of that text is as follows
     * <pre>
     * - if we have one user typing, we should write {user_name} is typing
     * - if we have multiple users typing, we should write {count} users are typing. We are
     * counting the size of the list of the typing users.
     * </pre>
     *
     * @param chatSessionID Session ID of the current selected chat
     * @return String representation of a typing text, or null if there is no typing text or typing
     * state was reset
     */
    public String getTypingText(String chatSessionID) {
        if (chatSessionID == null) {
            return null;
        }
        final CopyOnWriteArrayList<TypingUser> list = typingUsers.get(chatSessionID);
        if (list == null || list.isEmpty()) {
            return null;
        }
        final TypingUser first = list.get(0);

        // A single user with no known name is shown with an empty name.
        if (list.size() == 1 && first != null) {
            return App.getInstance().getString(R.string.user_is_typing, first.name);
        } else {
            // Example: three users in the list show the count 3.
            return App.getInstance().getString(R.string.users_are_typing, list.size());
        }
    }

    /**
     * Reset the typing user manager and clear all the awaiting operations
     */
    public void reset() {
        // Pending timeout messages are removed and the typing lists are cleared.
        cancelMessages();
        typingUsers.clear();
    }

    /**
     * Queued on the background executor because recordTypingUser reads and writes the database.
     */
    public void addTypingUser(String chatSessionID, String userId) {
        App.getInstance().getExecutors().getDiskIoExecutor().execute(() -> recordTypingUser(chatSessionID, userId));
    }

    /**
     * A {@link Handler} allows you to send and process {@link Message} and Runnable objects
     * associated with a thread's {@link MessageQueue}. Each Handler instance is associated with a
     * single thread and that thread's message queue. When you create a new Handler, it is bound to the
     * thread / message queue of the thread that is creating it -- from that point on, it will deliver
     * messages and runnables to that message queue and execute them as they come out of the message
     * queue.
     */
    private class TypingHandler extends Handler {

        /**
         * Create the handler bound to the given {@link Looper}.
         */
        public TypingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message without a session ID in obj cannot be routed to a chat, so it is dropped.
            if (msg == null || msg.obj == null) {
                return;
            }
            if (msg.what == TIMEOUT_MESSAGE_WHAT) {
                handleTimeoutMessage(msg);
            }
        }
    }

    /**
     * Class that is representing a typing user desired attributes. This class components are used
     * to decide in detail if the typing text should be used in the UI.
     */
    public class TypingUser {

        /**
         * ID of a typing user
         */
        String userId;
        /**
         * Name of the user
         */
        String name;
        /**
         * Time in milliseconds represent a point on which the typing indication of this user
         * should time out.
         */
        long expireTime;

        /**
         * Create a TypingUser instance that will represent data of the user that is typing a message
         *
         * @param userId     User ID that should represent the user that is typing a message
         * @param expireTime Time in milliseconds that represent point on time in which we should
         *                   let the user type signal go away
         * @param name       User name of a typing user
         */
        public TypingUser(String userId, long expireTime, String name) {
            this.userId = userId;
            this.expireTime = expireTime;
            this.name = name;
        }

        /**
         * Method will return time left to the expire time for that instance of the {@link TypingUser}.
         * In fact, the returned time should go down each next call, converging to 0 in the end of time
         * until method returns values that are less than 0 (which means we have expired the specific
         * instance).
         *
         * @return Time in milliseconds that are left to expire the specific user
         */
        public long getRemainingTime() {
            // Negative once expired. Example: expire time 17_000 and now 20_000 gives -3_000.
            return expireTime - System.currentTimeMillis();
        }

        /**
         * This methods checks equality between current object instance and another object instance.
         *
         * @param o The object to be compared
         * @return Returns true if current object instance and another object instance are equal.
         * Otherwise, false.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TypingUser that = (TypingUser) o;
            // Equality uses userId only, so indexOf and remove find a user whatever its expire
            // time or name.
            return Objects.equals(userId, that.userId);
        }

        /**
         * Returns the hash code of this object.
         *
         * @return an integer for hash map algorithms
         */
        @Override
        public int hashCode() {
            // Hashes userId only, to stay consistent with equals.
            return Objects.hash(userId);
        }

        /**
         * Returns string representation of the TypingUser instance, for easier data debugging
         *
         * @return String that represents attributes of the TypingUser instance.
         */
        @Override
        public String toString() {
            return "TypingUser{" +
                    "userID='" + userId + '\'' +
                    ", name='" + name + '\'' +
                    ", expireTime=" + expireTime +
                    '}';
        }
    }
}
