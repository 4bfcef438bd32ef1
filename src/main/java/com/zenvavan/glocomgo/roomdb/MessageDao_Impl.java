/*
 * Stores and reads chat messages in the message table of a Room database and builds paged chat
 * lists that pair each message with the Extension row whose user_id equals the message's
 * from_user. Writes go through two insertion adapters, one update adapter and a set of reusable
 * SharedSQLiteStatement objects built in the constructor. Each write binds its arguments, opens
 * its own transaction, commits, and in a finally block ends the transaction and hands any pooled
 * statement back. Reads acquire a RoomSQLiteQuery, map each column of a row into a new
 * ChatMessage, and always close the cursor and release the query. Several status writes carry SQL
 * guards that leave rows already in a later state, such as 'seen', untouched.
 */
package com.zenvavan.glocomgo.roomdb;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements the abstract ChatMessageDao2 on top of one RoomDatabase; insertMessages and
 * markSeen(String, String) defer to the base class inside a transaction, and every other method
 * issues its own SQL. The bind methods of the three adapters must keep parameter positions in step
 * with the column lists in their SQL, since Room binds by position only.
 */
public final class MessageDao_Impl extends ChatMessageDao2 {

	/**
	 * Database that runs every query, statement and transaction here; it is also handed to each
	 * LimitOffsetDataSource so paged lists are invalidated when the extensions or message tables
	 * change.
	 */
	private final RoomDatabase db;

	/**
	 * Inserts with INSERT OR IGNORE: a row that would break a uniqueness constraint is skipped,
	 * and insertIgnore then receives -1 instead of a row id.
	 */
	private final EntityInsertionAdapter<ChatMessage> insertIgnoreAdapter;

	/**
	 * Inserts with INSERT OR REPLACE: a conflicting stored row is deleted and the new one takes
	 * its place, which gives insert its upsert behaviour.
	 */
	private final EntityInsertionAdapter<ChatMessage> insertAdapter;

	/**
	 * Rewrites every column of the row whose _id equals the message's databaseId; the id is bound
	 * twice, once for SET and once for WHERE.
	 */
	private final EntityDeletionOrUpdateAdapter<ChatMessage> updateAdapter;

	/**
	 * Each SharedSQLiteStatement compiles its SQL once and hands the same compiled statement back
	 * on acquire while it is free; callers must release it, which every method here does in a
	 * finally block after endTransaction.
	 */
	private final SharedSQLiteStatement updateStatusStatement;

	private final SharedSQLiteStatement updateBodyStatement;

	private final SharedSQLiteStatement updateDeliveredStatement;

	private final SharedSQLiteStatement updateFailedStatement;

	private final SharedSQLiteStatement resetFileTransferStatement;

	private final SharedSQLiteStatement markDeletedStatement;

	private final SharedSQLiteStatement markDeletedAndClearStatement;

	private final SharedSQLiteStatement updateSentStatement;

	private final SharedSQLiteStatement updateSendingStatement;

	private final SharedSQLiteStatement updateSendingFileStatement;

	private final SharedSQLiteStatement updateScheduledStatement;

	private final SharedSQLiteStatement updateFieldStatement;

	private final SharedSQLiteStatement updateFieldAndFromUserStatement;

	private final SharedSQLiteStatement updateFileTransferStatement;

	private final SharedSQLiteStatement updateLocalPathStatement;

	private final SharedSQLiteStatement markSeenStatement;

	private final SharedSQLiteStatement deleteByChatStatement;

	private final SharedSQLiteStatement deleteByIdStatement;

	private final SharedSQLiteStatement clearStatement;

	private final SharedSQLiteStatement updateTimestampStatement;

	/**
	 * Builds all adapters and shared statements up front; Room asks createQuery for the SQL only
	 * when a statement is first acquired, so construction itself runs no SQL.
	 */
	public MessageDao_Impl(RoomDatabase db) {
		this.db = db;
		insertIgnoreAdapter = new EntityInsertionAdapter<ChatMessage>(db) {
			@Override
			public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatMessage messages) {
				// Positions 1 to 15 follow the column list in createQuery; ChatMessage.fileUrl is
				// stored in the localf_path column and the three booleans are stored as 1 or 0.
				supportSQLiteStatement.bindLong(1, messages.databaseId);
				String uid = messages.uid;
				// Nullable strings are bound with bindNull explicitly because the framework's
				// bindString rejects a null value.
				if (uid == null) {
					supportSQLiteStatement.bindNull(2);
				} else {
					supportSQLiteStatement.bindString(2, uid);
				}
				supportSQLiteStatement.bindLong(3, messages.chatId);
				String sessionId = messages.sessionId;
				if (sessionId == null) {
					supportSQLiteStatement.bindNull(4);
				} else {
					supportSQLiteStatement.bindString(4, sessionId);
				}
				String body = messages.body;
				if (body == null) {
					supportSQLiteStatement.bindNull(5);
				} else {
					supportSQLiteStatement.bindString(5, body);
				}
				supportSQLiteStatement.bindLong(6, messages.outgoing ? 1 : 0);
				String status = messages.status;
				if (status == null) {
					supportSQLiteStatement.bindNull(7);
				} else {
					supportSQLiteStatement.bindString(7, status);
				}
				supportSQLiteStatement.bindLong(8, messages.deleted ? 1 : 0);
				supportSQLiteStatement.bindLong(9, messages.sentTimestamp);
				String fromUser = messages.fromUser;
				if (fromUser == null) {
					supportSQLiteStatement.bindNull(10);
				} else {
					supportSQLiteStatement.bindString(10, fromUser);
				}
				String type = messages.type;
				if (type == null) {
					supportSQLiteStatement.bindNull(11);
				} else {
					supportSQLiteStatement.bindString(11, type);
				}
				String messageInfo = messages.messageInfo;
				if (messageInfo == null) {
					supportSQLiteStatement.bindNull(12);
				} else {
					supportSQLiteStatement.bindString(12, messageInfo);
				}
				String fileUrl = messages.fileUrl;
				if (fileUrl == null) {
					supportSQLiteStatement.bindNull(13);
				} else {
					supportSQLiteStatement.bindString(13, fileUrl);
				}
				supportSQLiteStatement.bindLong(14, messages.fileTransferStatus);
				supportSQLiteStatement.bindLong(15, messages.dirty ? 1 : 0);
			}

			@Override
			public String createQuery() {
				// nullif(?, 0) turns a databaseId of 0 into NULL, so a message that has not been
				// stored yet writes NULL into _id rather than the literal 0.
				return "INSERT OR IGNORE INTO `message` (`_id`,`uid`,`chat_id`,`session_id`,`body`,`is_outgoing`,`status`,`deleted`,`timestamp`,`from_user`,`type`,`message_info`,`localf_path`,`file_transfer`,`is_dirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}
		};
		insertAdapter = new EntityInsertionAdapter<ChatMessage>(db) {
			@Override
			public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatMessage messages) {
				// Binds the same fifteen values in the same order as insertIgnoreAdapter; only the
				// conflict clause of the SQL differs, so a change to one bind method has to be
				// mirrored in the others.
				supportSQLiteStatement.bindLong(1, messages.databaseId);
				String uid = messages.uid;
				if (uid == null) {
					supportSQLiteStatement.bindNull(2);
				} else {
					supportSQLiteStatement.bindString(2, uid);
				}
				supportSQLiteStatement.bindLong(3, messages.chatId);
				String sessionId = messages.sessionId;
				if (sessionId == null) {
					supportSQLiteStatement.bindNull(4);
				} else {
					supportSQLiteStatement.bindString(4, sessionId);
				}
				String body = messages.body;
				if (body == null) {
					supportSQLiteStatement.bindNull(5);
				} else {
					supportSQLiteStatement.bindString(5, body);
				}
				supportSQLiteStatement.bindLong(6, messages.outgoing ? 1 : 0);
				String status = messages.status;
				if (status == null) {
					supportSQLiteStatement.bindNull(7);
				} else {
					supportSQLiteStatement.bindString(7, status);
				}
				supportSQLiteStatement.bindLong(8, messages.deleted ? 1 : 0);
				supportSQLiteStatement.bindLong(9, messages.sentTimestamp);
				String fromUser = messages.fromUser;
				if (fromUser == null) {
					supportSQLiteStatement.bindNull(10);
				} else {
					supportSQLiteStatement.bindString(10, fromUser);
				}
				String type = messages.type;
				if (type == null) {
					supportSQLiteStatement.bindNull(11);
				} else {
					supportSQLiteStatement.bindString(11, type);
				}
				String messageInfo = messages.messageInfo;
				if (messageInfo == null) {
					supportSQLiteStatement.bindNull(12);
				} else {
					supportSQLiteStatement.bindString(12, messageInfo);
				}
				String fileUrl = messages.fileUrl;
				if (fileUrl == null) {
					supportSQLiteStatement.bindNull(13);
				} else {
					supportSQLiteStatement.bindString(13, fileUrl);
				}
				supportSQLiteStatement.bindLong(14, messages.fileTransferStatus);
				supportSQLiteStatement.bindLong(15, messages.dirty ? 1 : 0);
			}

			@Override
			public String createQuery() {
				// With OR REPLACE, a message whose databaseId matches an existing row overwrites
				// that row completely, including columns the caller left at their defaults.
				return "INSERT OR REPLACE INTO `message` (`_id`,`uid`,`chat_id`,`session_id`,`body`,`is_outgoing`,`status`,`deleted`,`timestamp`,`from_user`,`type`,`message_info`,`localf_path`,`file_transfer`,`is_dirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}
		};
		updateAdapter = new EntityDeletionOrUpdateAdapter<ChatMessage>(db) {
			@Override
			public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatMessage messages) {
				// Positions 1 to 15 match the SET list of the UPDATE; the _id is written back to
				// itself, so the row keeps its id.
				supportSQLiteStatement.bindLong(1, messages.databaseId);
				String uid = messages.uid;
				if (uid == null) {
					supportSQLiteStatement.bindNull(2);
				} else {
					supportSQLiteStatement.bindString(2, uid);
				}
				supportSQLiteStatement.bindLong(3, messages.chatId);
				String sessionId = messages.sessionId;
				if (sessionId == null) {
					supportSQLiteStatement.bindNull(4);
				} else {
					supportSQLiteStatement.bindString(4, sessionId);
				}
				String body = messages.body;
				if (body == null) {
					supportSQLiteStatement.bindNull(5);
				} else {
					supportSQLiteStatement.bindString(5, body);
				}
				supportSQLiteStatement.bindLong(6, messages.outgoing ? 1 : 0);
				String status = messages.status;
				if (status == null) {
					supportSQLiteStatement.bindNull(7);
				} else {
					supportSQLiteStatement.bindString(7, status);
				}
				supportSQLiteStatement.bindLong(8, messages.deleted ? 1 : 0);
				supportSQLiteStatement.bindLong(9, messages.sentTimestamp);
				String fromUser = messages.fromUser;
				if (fromUser == null) {
					supportSQLiteStatement.bindNull(10);
				} else {
					supportSQLiteStatement.bindString(10, fromUser);
				}
				String type = messages.type;
				if (type == null) {
					supportSQLiteStatement.bindNull(11);
				} else {
					supportSQLiteStatement.bindString(11, type);
				}
				String messageInfo = messages.messageInfo;
				if (messageInfo == null) {
					supportSQLiteStatement.bindNull(12);
				} else {
					supportSQLiteStatement.bindString(12, messageInfo);
				}
				String fileUrl = messages.fileUrl;
				if (fileUrl == null) {
					supportSQLiteStatement.bindNull(13);
				} else {
					supportSQLiteStatement.bindString(13, fileUrl);
				}
				supportSQLiteStatement.bindLong(14, messages.fileTransferStatus);
				supportSQLiteStatement.bindLong(15, messages.dirty ? 1 : 0);
				// Position 16 feeds the WHERE clause; when no row has this _id nothing changes and
				// handle returns 0.
				supportSQLiteStatement.bindLong(16, messages.databaseId);
			}

			@Override
			public String createQuery() {
				// OR ABORT makes a constraint violation fail the statement with an exception
				// instead of skipping or replacing; update's transaction then ends without being
				// marked successful, so nothing is kept.
				return "UPDATE OR ABORT `message` SET `_id` = ?,`uid` = ?,`chat_id` = ?,`session_id` = ?,`body` = ?,`is_outgoing` = ?,`status` = ?,`deleted` = ?,`timestamp` = ?,`from_user` = ?,`type` = ?,`message_info` = ?,`localf_path` = ?,`file_transfer` = ?,`is_dirty` = ? WHERE `_id` = ?";
			}
		};
		updateStatusStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Unconditional status write, unlike the guarded statements below; it overwrites
				// any state, 'seen' included, and stores NULL when given null.
				return "UPDATE message SET status = ? WHERE uid = ?";
			}
		};
		updateBodyStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Replacing the body also resets file_transfer to 0 in the same write.
				return "UPDATE message SET body = ?, file_transfer = 0 WHERE uid = ?";
			}
		};
		updateDeliveredStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Rows already 'seen' are left alone, so a late delivery receipt cannot move them
				// back; a NULL status never satisfies != and is left alone too.
				return "UPDATE message SET status = 'delivered' WHERE status != 'seen' AND uid = ?";
			}
		};
		updateFailedStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Marks the row 'failed' and sets file_transfer to 2 in one statement, whatever
				// status the row had before.
				return "UPDATE message SET status = 'failed', file_transfer = 2 WHERE uid = ?";
			}
		};
		resetFileTransferStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Sets file_transfer to 2 and clears localf_path without touching status.
				return "UPDATE message SET file_transfer = 2, localf_path = NULL WHERE uid = ?";
			}
		};
		markDeletedStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Soft delete: the row stays in the table with its body; compare
				// markDeletedAndClearStatement.
				return "UPDATE message SET deleted = 1 WHERE uid = ?";
			}
		};
		markDeletedAndClearStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Soft delete that also drops body and message_info; findAll and findAllUnsent
				// require a non-null body, so cleared rows no longer appear there.
				return "UPDATE message SET deleted = 1, body = NULL, message_info = NULL WHERE uid = ?";
			}
		};
		updateSentStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Only rows not yet 'delivered' or 'seen' become 'sent', so a receipt that arrived
				// before the send confirmation keeps its state; timestamp and is_dirty are written
				// only when the status changes.
				return "UPDATE message SET status = 'sent', timestamp = ?, is_dirty = ?  WHERE status NOT IN ('delivered', 'seen') AND uid = ?";
			}
		};
		updateSendingStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Rows already 'sent', 'delivered' or 'seen' keep their status; 'failed',
				// 'scheduled' and other states become 'sending', while a NULL status is not
				// matched because NOT IN with NULL is never true.
				return "UPDATE message SET status = 'sending' WHERE status NOT IN ('sent', 'delivered', 'seen') AND uid = ?";
			}
		};
		updateSendingFileStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Same guard as updateSendingStatement, and also sets file_transfer to 1 in the
				// same write.
				return "UPDATE message SET status = 'sending', file_transfer = 1 WHERE status NOT IN ('sent', 'delivered', 'seen') AND uid = ?";
			}
		};
		updateScheduledStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Same guard again; moving to 'scheduled' resets file_transfer to 0.
				return "UPDATE message SET status = 'scheduled', file_transfer = 0 WHERE status NOT IN ('sent', 'delivered', 'seen') AND uid = ?";
			}
		};
		updateFieldStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				return "UPDATE message SET message_info = ? WHERE uid = ?";
			}
		};
		updateFieldAndFromUserStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Writes message_info and from_user together; parameter order is info, user, then
				// uid.
				return "UPDATE message SET message_info = ? ,from_user = ? WHERE uid = ?";
			}
		};
		updateFileTransferStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Stores the caller's file_transfer value with no status guard.
				return "UPDATE message SET file_transfer = ? WHERE uid = ?";
			}
		};
		updateLocalPathStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Storing a local path resets file_transfer to 0 in the same write.
				return "UPDATE message SET localf_path = ?, file_transfer = 0 WHERE uid = ?";
			}
		};
		markSeenStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Moves every 'sent' or 'delivered' row of the chat whose timestamp is at or
				// before the cutoff to 'seen'; there is no is_outgoing filter, so incoming and
				// outgoing rows alike are affected.
				return "UPDATE message SET status = 'seen' WHERE chat_id = ? AND status IN ('delivered', 'sent') AND timestamp <= ?";
			}
		};
		deleteByChatStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Hard delete of every row of one chat.
				return "DELETE FROM message WHERE chat_id = ?";
			}
		};
		deleteByIdStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Hard delete of the rows with one uid, unlike the soft deletes above.
				return "DELETE FROM message WHERE uid = ?";
			}
		};
		clearStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				// Removes every row of the table.
				return "DELETE FROM message";
			}
		};
		updateTimestampStatement = new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				return "UPDATE message SET timestamp = ? WHERE uid = ?";
			}
		};
	}

	/**
	 * Fills the map's values with Extension rows whose user_id equals a key; the caller first puts
	 * the wanted user ids in as keys with null values, as convertRows does, and keys with no
	 * matching row keep their null value.
	 */
	private void loadExtensions(final ArrayMap<String, Extension> map) {
		Set<String> keySet = map.keySet();
		// An empty map needs no lookup, so the method returns before any SQL is built.
		if (keySet.isEmpty()) {
			return;
		}
		// Large key sets are loaded in batches of 999 keys
		if (map.size() > 999) {
			// 999 keeps each IN list within SQLite's long-standing default cap on bound parameters
			// per statement; for 2500 keys the loop sends batches of 999, 999 and 502, each loaded
			// by the recursive call.
			ArrayMap<String, Extension> batch = new ArrayMap<>(999);
			int size = map.size();
			int index = 0;
			int count = 0;
			while (index < size) {
				// Only the key goes into the batch; the recursive call fills in its value.
				batch.put(map.keyAt(index), null);
				index++;
				count++;
				if (count == 999) {
					loadExtensions(batch);
					// putAll copies the batch's loaded values, including nulls for ids with no
					// row, back into the caller's map under the same keys.
					map.putAll((java.util.Map<String, Extension>) batch);
					// A fresh map starts the next batch; reusing the old one would carry its 999
					// keys into the next query.
					batch = new ArrayMap<>(999);
					count = 0;
				}
			}
			// Loads the remainder that did not fill a whole batch, for example the last 502 of
			// 2500 keys.
			if (count > 0) {
				loadExtensions(batch);
				map.putAll((java.util.Map<String, Extension>) batch);
			}
			// The single-query path below is only for maps of 999 keys or fewer.
			return;
		}
		StringBuilder builder = StringUtil.newStringBuilder();
		builder.append("SELECT `user_id`,`extension`,`name`,`email`,`protocol`,`description`,`voicemail`,`avatar`,`dnd`,`departments`,`mobile_phones`,`show_in_app`,`archived`,`sms_did` FROM `extensions` WHERE `user_id` IN (");
		int keyCount = keySet.size();
		StringUtil.appendPlaceholders(builder, keyCount);
		builder.append(")");
		// The argument count equals the number of keys because the SQL has no other parameters.
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), keyCount + 0);
		int argIndex = 1;
		for (String key : keySet) {
			// A null key binds NULL, and user_id IN (NULL) never matches, so such a key simply
			// keeps its null value.
			if (key == null) {
				query.bindNull(argIndex);
			} else {
				query.bindString(argIndex, key);
			}
			argIndex++;
		}
		// Runs the query without copying the cursor and without a cancellation signal.
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			// When the result has no user_id column the cursor is skipped entirely and every value
			// in the map stays null.
			int keyColumn = CursorUtil.getColumnIndex(cursor, "user_id");
			if (keyColumn != -1) {
				// Each index is -1 when the column is absent, and the matching setter is then
				// skipped, leaving that Extension field at its default.
				int userIdColumn = CursorUtil.getColumnIndex(cursor, "user_id");
				int extensionColumn = CursorUtil.getColumnIndex(cursor, "extension");
				int nameColumn = CursorUtil.getColumnIndex(cursor, "name");
				int emailColumn = CursorUtil.getColumnIndex(cursor, "email");
				int protocolColumn = CursorUtil.getColumnIndex(cursor, "protocol");
				int descriptionColumn = CursorUtil.getColumnIndex(cursor, "description");
				int voicemailColumn = CursorUtil.getColumnIndex(cursor, "voicemail");
				int avatarColumn = CursorUtil.getColumnIndex(cursor, "avatar");
				int dndColumn = CursorUtil.getColumnIndex(cursor, "dnd");
				int departmentsColumn = CursorUtil.getColumnIndex(cursor, "departments");
				int mobilePhonesColumn = CursorUtil.getColumnIndex(cursor, "mobile_phones");
				int showInAppColumn = CursorUtil.getColumnIndex(cursor, "show_in_app");
				int archivedColumn = CursorUtil.getColumnIndex(cursor, "archived");
				int smsDidColumn = CursorUtil.getColumnIndex(cursor, "sms_did");
				while (cursor.moveToNext()) {
					// Rows with a NULL user_id cannot be matched to any key.
					if (!cursor.isNull(keyColumn)) {
						String string = cursor.getString(keyColumn);
						// Skips rows for ids the caller did not ask for; when two rows share a
						// user_id, the later one replaces the earlier at map.put.
						if (map.containsKey(string)) {
							Extension extensions = new Extension();
							if (userIdColumn != -1) {
								extensions.setUserId(cursor.getString(userIdColumn));
							}
							if (extensionColumn != -1) {
								extensions.setExtension(cursor.getString(extensionColumn));
							}
							if (nameColumn != -1) {
								extensions.setName(cursor.getString(nameColumn));
							}
							if (emailColumn != -1) {
								extensions.setEmail(cursor.getString(emailColumn));
							}
							if (protocolColumn != -1) {
								extensions.setProtocol(cursor.getString(protocolColumn));
							}
							if (descriptionColumn != -1) {
								extensions.setDescription(cursor.getString(descriptionColumn));
							}
							if (voicemailColumn != -1) {
								extensions.setVoicemail(cursor.getString(voicemailColumn));
							}
							if (avatarColumn != -1) {
								extensions.setAvatar(cursor.getString(avatarColumn));
							}
							if (dndColumn != -1) {
								extensions.setDnd(cursor.getInt(dndColumn));
							}
							if (departmentsColumn != -1) {
								// The departments and mobile_phones columns hold strings that
								// Converters turns into the list values the setters take.
								extensions.setDepartments(Converters.toStringList(cursor.getString(departmentsColumn)));
							}
							if (mobilePhonesColumn != -1) {
								extensions.setPhoneNumbers(Converters.toPhoneNumbers(cursor.getString(mobilePhonesColumn)));
							}
							if (showInAppColumn != -1) {
								extensions.setShowInApp(cursor.getInt(showInAppColumn));
							}
							if (archivedColumn != -1) {
								// archived is stored as an integer and read back as true for any
								// non-zero value.
								extensions.setArchived(cursor.getInt(archivedColumn) != 0);
							}
							if (smsDidColumn != -1) {
								extensions.setSmsDid(cursor.getString(smsDidColumn));
							}
							// Replaces the null placeholder for this user id with the loaded
							// Extension.
							map.put(string, extensions);
						}
					}
				}
			}
		} finally {
			// The cursor is closed even when mapping a row throws.
			cursor.close();
		}
	}

	/**
	 * Counts the chat's rows older than its earliest incoming unseen message, which is that
	 * message's index in the timestamp-ascending order getPagedByChat uses. Example: timestamps
	 * 10, 20, 30, 40 with the first unseen incoming row at 30 give 2. With no unseen incoming row
	 * MIN yields NULL, the comparison is never true and the result is 0; chatId is bound for both
	 * the outer query and the subquery.
	 */
	@Override
	public int getFirstUnreadIndex(long chatId) {
		return (int) DaoQueries.number(db, "SELECT COUNT(*) FROM message WHERE chat_id = ? AND timestamp < (SELECT MIN(timestamp) FROM message WHERE chat_id = ? AND is_outgoing = 0 AND status != 'seen')", chatId, chatId);
	}

	/**
	 * Index of the message with this uid among its chat's rows, counting only rows with a strictly
	 * smaller timestamp. Example: a chat with timestamps 5, 8, 8, 12 and the uid at 12 gives 3,
	 * while either row at 8 gives 1. An unknown uid makes both subqueries NULL, so the count is 0.
	 */
	@Override
	public int getPosition(String uid) {
		return (int) DaoQueries.number(db, "SELECT COUNT(*) FROM message WHERE chat_id = (SELECT chat_id FROM message WHERE uid = ?) AND timestamp < (SELECT timestamp FROM message WHERE uid = ?)", uid, uid);
	}

	/**
	 * Counts incoming rows of the session that are not 'seen' and have a timestamp strictly after
	 * the given one; rows with a NULL status are not counted because != with NULL is never true.
	 */
	@Override
	public int countUnseenAfter(String sessionId, long timestamp) {
		return (int) DaoQueries.number(db, "SELECT COUNT(*) FROM message WHERE session_id = ? AND is_outgoing = 0 AND status != 'seen' AND timestamp > ?", sessionId, timestamp);
	}

	/**
	 * Returns 1 when the session has at least one row with a timestamp after the given one and 0
	 * otherwise, since the query selects the constant 1 and stops at the first row.
	 */
	@Override
	public int countAfter(String sessionId, long timestamp) {
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT 1  FROM message WHERE session_id = ? AND timestamp > ? ORDER BY timestamp DESC LIMIT 1", 2);
		if (sessionId == null) {
			query.bindNull(1);
		} else {
			query.bindString(1, sessionId);
		}
		query.bindLong(2, timestamp);
		// Room's check that throws when this blocking call is made from a coroutine context
		// belonging to a suspending transaction without being on that transaction's thread.
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			// An empty result gives 0.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
			// Returns the RoomSQLiteQuery to Room's shared pool; it must not be touched after
			// this.
			query.release();
		}
	}

	/**
	 * Runs the base class's batch insert inside one transaction, so its inserts commit together;
	 * if it throws, setTransactionSuccessful is skipped and endTransaction discards every insert
	 * it made.
	 */
	@Override
	public int insertMessages(List<ChatMessage> messages) {
		db.beginTransaction();
		int result;
		try {
			result = super.insertMessages(messages);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Returns the new row id, or -1 when the OR IGNORE clause skipped the row because of a
	 * conflict.
	 */
	@Override
	public long insertIgnore(ChatMessage messages) {
		db.assertNotSuspendingTransaction();
		db.beginTransaction();
		try {
			long id = insertIgnoreAdapter.insertAndReturnId(messages);
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the row id of the stored row; with OR REPLACE this is the id of the new row even
	 * when an older conflicting row was removed.
	 */
	@Override
	public long insert(ChatMessage messages) {
		db.assertNotSuspendingTransaction();
		db.beginTransaction();
		try {
			long id = insertAdapter.insertAndReturnId(messages);
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Binds chat id then cutoff before opening the transaction; the affected row count is
	 * discarded, and the statement goes back to its pool after endTransaction whether or not the
	 * update threw.
	 */
	@Override
	protected void markSeen(long chatId, long timestamp) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = markSeenStatement.acquire();
		statement.bindLong(1, chatId);
		statement.bindLong(2, timestamp);
		db.beginTransaction();
		try {
			statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			markSeenStatement.release(statement);
		}
	}

	/**
	 * Returns how many rows were marked deleted; a uid that matches nothing gives 0, and so does a
	 * null uid, because uid = NULL is never true in SQL.
	 */
	@Override
	public int markDeleted(String uid) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = markDeletedStatement.acquire();
		if (uid == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			markDeletedStatement.release(statement);
		}
		return result;
	}

	/**
	 * Returns the number of rows changed; the body and message_info are gone afterwards and cannot
	 * be read back from this table.
	 */
	@Override
	public int markDeletedAndClear(String uid) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = markDeletedAndClearStatement.acquire();
		if (uid == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			markDeletedAndClearStatement.release(statement);
		}
		return result;
	}

	/**
	 * Parameter order follows the SQL: timestamp first, uid second; returns the number of rows
	 * changed.
	 */
	@Override
	public int updateTimestamp(String uid, long timestamp) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateTimestampStatement.acquire();
		statement.bindLong(1, timestamp);
		if (uid == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateTimestampStatement.release(statement);
		}
		return result;
	}

	/**
	 * Returns 0 both for an unknown uid and for a row already 'seen', so a 0 does not tell the
	 * caller which case occurred.
	 */
	@Override
	public int updateDelivered(String uid) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateDeliveredStatement.acquire();
		if (uid == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateDeliveredStatement.release(statement);
		}
		return result;
	}

	/**
	 * Applies to the row whatever its current status, so even a 'seen' row becomes 'failed';
	 * returns the number of rows changed.
	 */
	@Override
	public int updateFailed(String uid) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateFailedStatement.acquire();
		if (uid == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateFailedStatement.release(statement);
		}
		return result;
	}

	/**
	 * Returns 0 when the row has already been sent, delivered or seen, or when no row has the uid.
	 */
	@Override
	public int updateScheduled(String uid) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateScheduledStatement.acquire();
		if (uid == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateScheduledStatement.release(statement);
		}
		return result;
	}

	/**
	 * Returns 0 when the row has already been sent, delivered or seen, or when no row has the uid;
	 * a 'failed' row does move back to 'sending'.
	 */
	@Override
	public int updateSending(String uid) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateSendingStatement.acquire();
		if (uid == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateSendingStatement.release(statement);
		}
		return result;
	}

	/**
	 * Like updateSending, but the same guarded write also sets file_transfer to 1.
	 */
	@Override
	public int updateSendingFile(String uid) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateSendingFileStatement.acquire();
		if (uid == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateSendingFileStatement.release(statement);
		}
		return result;
	}

	/**
	 * Returns 0 when the message was already delivered or seen, in which case the timestamp and
	 * dirty flag are not written either; dirty true binds 1 and false binds 0.
	 */
	@Override
	public int updateSent(String uid, long timestamp, boolean dirty) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateSentStatement.acquire();
		statement.bindLong(1, timestamp);
		statement.bindLong(2, dirty ? 1 : 0);
		if (uid == null) {
			statement.bindNull(3);
		} else {
			statement.bindString(3, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateSentStatement.release(statement);
		}
		return result;
	}

	/**
	 * A null path is stored as NULL and still resets file_transfer to 0.
	 */
	@Override
	public int updateLocalPath(String uid, String path) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateLocalPathStatement.acquire();
		if (path == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, path);
		}
		if (uid == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateLocalPathStatement.release(statement);
		}
		return result;
	}

	/**
	 * Returns the number of rows changed; status stays as it was.
	 */
	@Override
	public int resetFileTransfer(String uid) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = resetFileTransferStatement.acquire();
		if (uid == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			resetFileTransferStatement.release(statement);
		}
		return result;
	}

	/**
	 * Any int is stored as given; no range check happens here.
	 */
	@Override
	public int updateFileTransfer(String uid, int fileTransfer) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateFileTransferStatement.acquire();
		statement.bindLong(1, fileTransfer);
		if (uid == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateFileTransferStatement.release(statement);
		}
		return result;
	}

	/**
	 * Builds one IN list with a placeholder per uid, so three uids give uid IN (?,?,?), and
	 * applies the same 'seen' guard as the single-uid version; null entries bind NULL and match
	 * nothing. Returns the total number of rows changed.
	 */
	@Override
	public int updateDelivered(List<String> uids) {
		db.assertNotSuspendingTransaction();
		StringBuilder builder = StringUtil.newStringBuilder();
		builder.append("UPDATE message SET status = 'delivered' WHERE status != 'seen' AND uid IN (");
		StringUtil.appendPlaceholders(builder, uids.size());
		builder.append(")");
		// Compiled anew on each call because the SQL text depends on the list's size, so no pooled
		// SharedSQLiteStatement fits here.
		SupportSQLiteStatement statement = db.compileStatement(builder.toString());
		int argIndex = 1;
		for (String uid : uids) {
			if (uid == null) {
				statement.bindNull(argIndex);
			} else {
				statement.bindString(argIndex, uid);
			}
			argIndex++;
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	@Override
	public int updateBody(String uid, String body) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateBodyStatement.acquire();
		if (body == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, body);
		}
		if (uid == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateBodyStatement.release(statement);
		}
		return result;
	}

	/**
	 * Parameter 1 is the body and the ids follow from position 2; for ids {5, 9} the SQL ends in
	 * _id IN (?,?) and is bound as body, 5, 9. Every matched row also gets file_transfer reset to
	 * 0.
	 */
	@Override
	public int updateBody(long[] ids, String body) {
		db.assertNotSuspendingTransaction();
		StringBuilder builder = StringUtil.newStringBuilder();
		builder.append("UPDATE message SET body = ");
		builder.append("?");
		builder.append(", file_transfer = 0 WHERE _id IN (");
		StringUtil.appendPlaceholders(builder, ids.length);
		builder.append(")");
		SupportSQLiteStatement statement = db.compileStatement(builder.toString());
		if (body == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, body);
		}
		int argIndex = 2;
		for (long id : ids) {
			statement.bindLong(argIndex, id);
			argIndex++;
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Returns the number of rows changed, 0 when no row has the message's databaseId; a constraint
	 * conflict throws and the transaction keeps nothing.
	 */
	@Override
	public int update(ChatMessage messages) {
		db.assertNotSuspendingTransaction();
		db.beginTransaction();
		int result;
		try {
			result = updateAdapter.handle(messages);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Wraps the base class's implementation in one transaction so every read and write it performs
	 * commits together or, if it throws, not at all.
	 */
	@Override
	public void markSeen(String first, String second) {
		db.beginTransaction();
		try {
			super.markSeen(first, second);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Overwrites message_info only; a null value stores NULL.
	 */
	@Override
	public int updateField(String uid, String messageInfo) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateFieldStatement.acquire();
		if (messageInfo == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, messageInfo);
		}
		if (uid == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateFieldStatement.release(statement);
		}
		return result;
	}

	/**
	 * Overwrites message_info and from_user in one statement, so a reader never sees one changed
	 * without the other.
	 */
	@Override
	public int updateField(String uid, String messageInfo, String fromUser) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateFieldAndFromUserStatement.acquire();
		if (messageInfo == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, messageInfo);
		}
		if (fromUser == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, fromUser);
		}
		if (uid == null) {
			statement.bindNull(3);
		} else {
			statement.bindString(3, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateFieldAndFromUserStatement.release(statement);
		}
		return result;
	}

	/**
	 * Writes status with no guard, so it can overwrite any state, 'seen' included, and a null
	 * status is stored as NULL.
	 */
	@Override
	public int updateStatus(String uid, String status) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = updateStatusStatement.acquire();
		if (status == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, status);
		}
		if (uid == null) {
			statement.bindNull(2);
		} else {
			statement.bindString(2, uid);
		}
		db.beginTransaction();
		int result;
		try {
			result = statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			updateStatusStatement.release(statement);
		}
		return result;
	}

	/**
	 * Removes every row of the table; the deleted row count is discarded.
	 */
	@Override
	public void clear() {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = clearStatement.acquire();
		db.beginTransaction();
		try {
			statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			clearStatement.release(statement);
		}
	}

	/**
	 * Hard delete, unlike markDeleted; an unknown or null uid changes nothing and raises no error.
	 */
	@Override
	public void deleteById(String uid) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = deleteByIdStatement.acquire();
		if (uid == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, uid);
		}
		db.beginTransaction();
		try {
			statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			deleteByIdStatement.release(statement);
		}
	}

	/**
	 * Hard delete of the whole chat; the deleted row count is discarded.
	 */
	@Override
	public void deleteByChat(long chatId) {
		db.assertNotSuspendingTransaction();
		SupportSQLiteStatement statement = deleteByChatStatement.acquire();
		statement.bindLong(1, chatId);
		db.beginTransaction();
		try {
			statement.executeUpdateDelete();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			deleteByChatStatement.release(statement);
		}
	}

	/**
	 * Returns a factory for paged lists of the chat's rows in timestamp order, ties broken by _id,
	 * each paired with the Extension whose user_id equals the message's from_user. The query is
	 * bound once here and shared by every data source the factory creates.
	 */
	@Override
	public DataSource.Factory<Integer, ChatListItem> getPagedByChat(long chatId) {
		final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT *FROM message WHERE chat_id = ? ORDER BY timestamp ASC, _id ASC", 1);
		query.bindLong(1, chatId);
		return new DataSource.Factory<Integer, ChatListItem>() {
			@Override
			public LimitOffsetDataSource<ChatListItem> create() {
				// Each data source reads its page inside a transaction (the true argument) and is
				// invalidated when the extensions or message table changes, so edits to either
				// table refresh the list.
				return new LimitOffsetDataSource<ChatListItem>(MessageDao_Impl.this.db, query, true, "extensions", "message") {
					@Override
					protected List<ChatListItem> convertRows(Cursor cursor) {
						ChatMessage messages;
						// getColumnIndexOrThrow fails the page load at once if the message table
						// lacks any mapped column.
						int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
						int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
						int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
						int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
						int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
						int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
						int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
						int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
						int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
						int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
						int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
						int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
						int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
						int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
						int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
						ArrayMap<String, Extension> extensions = new ArrayMap<>();
						while (cursor.moveToNext()) {
							if (!cursor.isNull(fromUserColumn)) {
								String string = cursor.getString(fromUserColumn);
								// At this stage every value is still null, so this check only
								// stops the same user id from being put twice.
								if (extensions.get(string) == null) {
									extensions.put(string, null);
								}
							}
						}
						// Rewinds to before the first row so the second pass starts from the top;
						// without it the second loop would see no rows.
						cursor.moveToPosition(-1);
						loadExtensions(extensions);
						// Sized to the number of rows in this page.
						List<ChatListItem> list = new ArrayList<>(cursor.getCount());
						while (cursor.moveToNext()) {
							String fromUser = null;
							// The message is null only when every column of the row is NULL; any
							// non-null column yields a full ChatMessage.
							if (!cursor.isNull(idColumn) || !cursor.isNull(uidColumn) || !cursor.isNull(chatIdColumn) || !cursor.isNull(sessionIdColumn) || !cursor.isNull(bodyColumn) || !cursor.isNull(outgoingColumn) || !cursor.isNull(statusColumn) || !cursor.isNull(deletedColumn) || !cursor.isNull(timestampColumn) || !cursor.isNull(fromUserColumn) || !cursor.isNull(typeColumn) || !cursor.isNull(messageInfoColumn) || !cursor.isNull(localPathColumn) || !cursor.isNull(fileTransferColumn) || !cursor.isNull(dirtyColumn)) {
								messages = new ChatMessage();
								messages.databaseId = cursor.getLong(idColumn);
								messages.uid = cursor.getString(uidColumn);
								messages.chatId = cursor.getLong(chatIdColumn);
								messages.sessionId = cursor.getString(sessionIdColumn);
								messages.body = cursor.getString(bodyColumn);
								messages.outgoing = cursor.getInt(outgoingColumn) != 0;
								messages.status = cursor.getString(statusColumn);
								messages.deleted = cursor.getInt(deletedColumn) != 0;
								messages.sentTimestamp = cursor.getLong(timestampColumn);
								messages.fromUser = cursor.getString(fromUserColumn);
								messages.type = cursor.getString(typeColumn);
								messages.messageInfo = cursor.getString(messageInfoColumn);
								messages.fileUrl = cursor.getString(localPathColumn);
								messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
								messages.dirty = cursor.getInt(dirtyColumn) != 0;
							} else {
								messages = null;
							}
							if (!cursor.isNull(fromUserColumn)) {
								fromUser = cursor.getString(fromUserColumn);
							}
							ChatListItem chatListItem = new ChatListItem();
							chatListItem.message = messages;
							// No from_user, or no Extension row loaded for it, leaves the contact
							// null.
							chatListItem.contact = fromUser != null ? extensions.get(fromUser) : null;
							list.add(chatListItem);
						}
						return list;
					}
				};
			}
		};
	}

	/**
	 * Returns the first row with this uid, or null when there is none; a null uid binds NULL and
	 * therefore always returns null.
	 */
	@Override
	public ChatMessage findById(String uid) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE uid = ?", 1);
		if (uid == null) {
			query.bindNull(1);
		} else {
			query.bindString(1, uid);
		}
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			// Each lookup throws when the column is missing, so a schema change surfaces at the
			// first read rather than as silently wrong values.
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			// Only the first row is mapped; further rows with the same uid are ignored.
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Returns the rows whose _id is in the array, in no guaranteed order since the SQL has no
	 * ORDER BY; ids with no row are simply absent, and an id repeated in the array still yields
	 * its row once.
	 */
	@Override
	public List<ChatMessage> findAllByIds(long[] ids) {
		StringBuilder builder = StringUtil.newStringBuilder();
		builder.append("SELECT ");
		builder.append("*");
		builder.append(" FROM message WHERE _id IN (");
		int length = ids.length;
		StringUtil.appendPlaceholders(builder, length);
		builder.append(")");
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), length + 0);
		int argIndex = 1;
		for (long id : ids) {
			query.bindLong(argIndex, id);
			argIndex++;
		}
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			List<ChatMessage> list = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				ChatMessage messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
				list.add(messages);
			}
			return list;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Collects 'sending' rows older than sendingBefore together with 'scheduled' rows older than
	 * scheduledBefore; both cutoffs are exclusive. Example: sendingBefore 100 and scheduledBefore
	 * 50 pick a 'sending' row at 80 but not a 'scheduled' row at 80.
	 */
	@Override
	public List<ChatMessage> findRange(long sendingBefore, long scheduledBefore) {
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT *FROM message WHERE (status = 'sending' AND timestamp < ?) OR (status = 'scheduled' AND timestamp < ?)", 2);
		query.bindLong(1, sendingBefore);
		query.bindLong(2, scheduledBefore);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			List<ChatMessage> list = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				ChatMessage messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
				list.add(messages);
			}
			return list;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Counts rows of type 'file' whose status is 'sending' or 'scheduled'; COUNT(*) without GROUP
	 * BY always yields one row, so the 0 fallback is only a default.
	 */
	@Override
	public int count() {
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM message WHERE (status = 'sending' OR status = 'scheduled' ) AND type = 'file'", 0);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Newest row of the session at or before timestamp that is neither dirty nor deleted, or null.
	 * Example: rows at 10, 20 and 30 with a cutoff of 25 return the row at 20; a cutoff of 5
	 * returns null.
	 */
	@Override
	public ChatMessage findByIdAndTime(String sessionId, long timestamp) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE session_id = ? AND is_dirty = 0  AND deleted = 0  AND timestamp <= ? ORDER BY timestamp DESC LIMIT 1", 2);
		if (sessionId == null) {
			query.bindNull(1);
		} else {
			query.bindString(1, sessionId);
		}
		query.bindLong(2, timestamp);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Earliest row of the chat whose is_dirty flag is 1, or null when there is none.
	 */
	@Override
	public ChatMessage findByChatId(long chatId) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE chat_id = ? AND is_dirty = 1 ORDER BY timestamp ASC LIMIT 1", 1);
		query.bindLong(1, chatId);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Earliest row of the chat whose is_dirty flag is 0, or null when there is none.
	 */
	@Override
	public ChatMessage findFirst(long chatId) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE chat_id = ? AND is_dirty = 0 ORDER BY timestamp ASC LIMIT 1", 1);
		query.bindLong(1, chatId);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * With ascending order and LIMIT 1 this returns the chat's earliest incoming row that is not
	 * 'seen', or null; rows with a NULL status are not matched.
	 */
	@Override
	public ChatMessage findLatest(long chatId) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE chat_id = ? AND is_outgoing = 0 AND status != 'seen' ORDER BY timestamp ASC LIMIT 1", 1);
		query.bindLong(1, chatId);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Reads the _id of the chat's earliest incoming row that is not 'seen', as an int, and gives 0
	 * when there is no such row.
	 */
	@Override
	public int countByChatId(long chatId) {
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT _id FROM message WHERE chat_id = ? AND is_outgoing = 0 AND status != 'seen' ORDER BY timestamp ASC LIMIT 1", 1);
		query.bindLong(1, chatId);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Newest incoming 'seen' row of the chat whose timestamp is strictly after the given one, or
	 * null.
	 */
	@Override
	public ChatMessage findByChatAndTime(long chatId, long timestamp) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE chat_id = ? AND is_outgoing = 0 AND status = 'seen' AND timestamp > ? ORDER BY timestamp DESC LIMIT 1", 2);
		query.bindLong(1, chatId);
		query.bindLong(2, timestamp);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * With descending order and LIMIT 1 this returns the chat's most recent incoming row that is
	 * not deleted, or null.
	 */
	@Override
	public ChatMessage findOldest(long chatId) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE chat_id = ? AND is_outgoing = 0  AND deleted = 0 ORDER BY timestamp DESC LIMIT 1", 1);
		query.bindLong(1, chatId);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Most recent incoming, non-deleted row of the session, or null; a null sessionId binds NULL
	 * and always returns null.
	 */
	@Override
	public ChatMessage findByNumber(String sessionId) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE session_id = ? AND is_outgoing = 0 AND deleted = 0 ORDER BY timestamp DESC LIMIT 1", 1);
		if (sessionId == null) {
			query.bindNull(1);
		} else {
			query.bindString(1, sessionId);
		}
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Reads the _id of the chat's most recent row as an int, and gives 0 for an empty chat.
	 */
	@Override
	public int countByTime(long chatId) {
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT _id FROM message WHERE chat_id = ? ORDER BY timestamp DESC LIMIT 1", 1);
		query.bindLong(1, chatId);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Most recent non-deleted row of the chat, whatever its status or direction, or null.
	 */
	@Override
	public ChatMessage findPending(long chatId) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE chat_id = ? AND deleted = 0 ORDER BY timestamp DESC LIMIT 1", 1);
		query.bindLong(1, chatId);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Most recent row of the chat that reached 'sent', 'delivered' or 'seen' and is neither dirty
	 * nor deleted; the tab and extra spaces in the SQL are only whitespace.
	 */
	@Override
	public ChatMessage findSent(long chatId) {
		ChatMessage messages;
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM message WHERE chat_id = ? \tAND status IN('sent', 'delivered', 'seen')    AND is_dirty = 0    AND deleted = 0  ORDER BY timestamp DESC LIMIT 1", 1);
		query.bindLong(1, chatId);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			if (cursor.moveToFirst()) {
				messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
			} else {
				messages = null;
			}
			return messages;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Like findAllByIds but drops rows whose status is 'failed'; rows with a NULL status are
	 * dropped too, since <> with NULL is never true.
	 */
	@Override
	public List<ChatMessage> findAllIn(long[] ids) {
		StringBuilder builder = StringUtil.newStringBuilder();
		builder.append("SELECT ");
		builder.append("*");
		builder.append(" FROM message WHERE status <> 'failed'  AND _id IN (");
		int length = ids.length;
		StringUtil.appendPlaceholders(builder, length);
		builder.append(")");
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), length + 0);
		int argIndex = 1;
		for (long id : ids) {
			query.bindLong(argIndex, id);
			argIndex++;
		}
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			List<ChatMessage> list = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				ChatMessage messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
				list.add(messages);
			}
			return list;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Every 'scheduled' row that still has a body, oldest first; rows emptied by
	 * markDeletedAndClear are left out.
	 */
	@Override
	public List<ChatMessage> findAll() {
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT *FROM message WHERE status = 'scheduled' AND body IS NOT NULL ORDER BY timestamp ASC", 0);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			List<ChatMessage> list = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				ChatMessage messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
				list.add(messages);
			}
			return list;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * 'sending' rows whose file_transfer is 0 and that still have a body, oldest first;
	 * updateSendingFile sets file_transfer to 1, so rows it touched are left out.
	 */
	@Override
	public List<ChatMessage> findAllUnsent() {
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT *FROM message WHERE status = 'sending' AND file_transfer = 0 AND body IS NOT NULL ORDER BY timestamp ASC", 0);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
			int uidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			int chatIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "chat_id");
			int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "session_id");
			int bodyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "body");
			int outgoingColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_outgoing");
			int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			int deletedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "deleted");
			int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
			int fromUserColumn = CursorUtil.getColumnIndexOrThrow(cursor, "from_user");
			int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
			int messageInfoColumn = CursorUtil.getColumnIndexOrThrow(cursor, "message_info");
			int localPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "localf_path");
			int fileTransferColumn = CursorUtil.getColumnIndexOrThrow(cursor, "file_transfer");
			int dirtyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_dirty");
			List<ChatMessage> list = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				ChatMessage messages = new ChatMessage();
				messages.databaseId = cursor.getLong(idColumn);
				messages.uid = cursor.getString(uidColumn);
				messages.chatId = cursor.getLong(chatIdColumn);
				messages.sessionId = cursor.getString(sessionIdColumn);
				messages.body = cursor.getString(bodyColumn);
				messages.outgoing = cursor.getInt(outgoingColumn) != 0;
				messages.status = cursor.getString(statusColumn);
				messages.deleted = cursor.getInt(deletedColumn) != 0;
				messages.sentTimestamp = cursor.getLong(timestampColumn);
				messages.fromUser = cursor.getString(fromUserColumn);
				messages.type = cursor.getString(typeColumn);
				messages.messageInfo = cursor.getString(messageInfoColumn);
				messages.fileUrl = cursor.getString(localPathColumn);
				messages.fileTransferStatus = cursor.getInt(fileTransferColumn);
				messages.dirty = cursor.getInt(dirtyColumn) != 0;
				list.add(messages);
			}
			return list;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Number of the chat's rows strictly older than timestamp, that is, the index a message with
	 * that timestamp takes in timestamp order. Example: rows at 10, 20 and 30 with timestamp 25
	 * give 2.
	 */
	@Override
	public int countByChatAndTime(long chatId, long timestamp) {
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM message WHERE chat_id = ? AND timestamp < ? ", 2);
		query.bindLong(1, chatId);
		query.bindLong(2, timestamp);
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Counts how many of the given _id values have a row whose status is not 'failed'; ids with no
	 * row, and rows with a NULL status, add nothing.
	 */
	@Override
	public int countByJobIds(long[] ids) {
		StringBuilder builder = StringUtil.newStringBuilder();
		builder.append("SELECT COUNT(*) FROM message WHERE status <> 'failed'  AND _id IN (");
		int length = ids.length;
		StringUtil.appendPlaceholders(builder, length);
		builder.append(")");
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), length + 0);
		int argIndex = 1;
		for (long id : ids) {
			query.bindLong(argIndex, id);
			argIndex++;
		}
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
			query.release();
		}
	}

	/**
	 * Returns how many of the given _id values have a row whose status is 'sending'; ids with no
	 * row add nothing to the count.
	 */
	@Override
	public int deleteAllIds(long[] ids) {
		StringBuilder builder = StringUtil.newStringBuilder();
		builder.append("SELECT COUNT(*) FROM message WHERE status = 'sending'  AND _id IN (");
		int length = ids.length;
		StringUtil.appendPlaceholders(builder, length);
		builder.append(")");
		RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), length + 0);
		int argIndex = 1;
		for (long id : ids) {
			query.bindLong(argIndex, id);
			argIndex++;
		}
		db.assertNotSuspendingTransaction();
		Cursor cursor = DBUtil.query(db, query, false, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
			query.release();
		}
	}
}
