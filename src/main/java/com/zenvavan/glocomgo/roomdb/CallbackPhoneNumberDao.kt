/*
 * Room DAO for the callbackphonenumber table. Suspend queries do the writes and plain ones read
 * lists or LiveData. The Async wrappers launch suspend calls in sequence on GlobalScope with
 * Dispatchers.IO and return the Job. With no @Transaction, readers may see the table between
 * steps.
 */
package com.zenvavan.glocomgo.roomdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackNumber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

@Dao
interface CallbackPhoneNumberDao {


    @Query("DELETE FROM callbackphonenumber")
    suspend fun deleteAll()

    fun deleteAllAsync() = GlobalScope.launch(Dispatchers.IO) {
        deleteAll()
    }


    @Query("UPDATE callbackphonenumber SET preferred = 0")
    suspend fun clearSelection()

    @Query("UPDATE callbackphonenumber SET preferred = 1 where id = :id")
    suspend fun setSelected(id: Int)

    /**
     * Clears every preferred flag, then sets it on the row with this id. An id with no row leaves
     * no row preferred.
     */
    fun changeAsync(id: Int) = GlobalScope.launch(Dispatchers.IO) {
        clearSelection()
        setSelected(id)
    }




    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(all: List<CallbackNumber>)


    /**
     * Empties the table before inserting, so rows absent from list are dropped and an empty list
     * leaves the table empty.
     */
    fun replaceAllAsync(list: List<CallbackNumber>) = GlobalScope.launch(Dispatchers.IO) {
        deleteAll()
        insertAll(list)
    }


    @get:Query("SELECT * FROM callbackphonenumber")
    val all: List<CallbackNumber>

    @Query("SELECT * FROM callbackphonenumber")
    fun observeAll(): LiveData<List<CallbackNumber>>

    @get:Query("select count(*) from callbackphonenumber")
    val count: LiveData<Int>


    @Query("SELECT * from callbackphonenumber where id=:id")
    fun findByNumber(id: String): CallbackNumber?



    fun updateAsync(callbackNumber: CallbackNumber, eventBus: EventBus) = GlobalScope.launch(Dispatchers.IO) {
        if (callbackNumber.number == App.getInstance().profile.phoneNumber)
            App.getInstance().profile.phoneNumber = ""
        // Removes the first entry whose id matches from the queried list and posts the rest. The
        // table itself is left unchanged.
        val arr = all as MutableList<CallbackNumber>
        for ((i, number) in arr.withIndex()) {
            if (number.id == callbackNumber.id) {
                arr.removeAt(i)
                break
            }
        }
        eventBus.post(PwEvents.SetPhoneNumbers(arr))
    }
}
