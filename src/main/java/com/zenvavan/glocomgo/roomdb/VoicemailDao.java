/*
 * Declares voicemail storage: paged listing per folder, inserts from a Voicemail object or from
 * raw fields, deletes by one id, several ids or all, read and seen marking, and LiveData lookups
 * and unseen counts.
 */
package com.zenvavan.glocomgo.roomdb;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import java.util.List;

public interface VoicemailDao {

	DataSource.Factory<Integer, Voicemail> getPagedVoicemails(int folder);

	void insertFromExtension(String fromExtension, long timestamp, int duration, long timeRead);

	void insertWithCaller(String callerId, long timestamp, int duration, String from, long timeRead);

	long insert(Voicemail vm);

	void deleteAll();

	void deleteById(long id);

	LiveData<Voicemail> getVoicemailById(long id);

	void markAsRead(long id);

    List<Voicemail> getVoicemailsByIds(List<Long> ids);

	void deleteByIds(List<Long> vms);

	LiveData<Integer> countUnseen();

	void markSeen(List<Long> voicemails);
}
