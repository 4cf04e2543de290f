/*
 * Room DAO for stored chat contacts: the shared upsert and delete by id, plus emptying the table.
 */
package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.ChatUser;

@Dao
public interface ChatUserDao extends BaseDao<ChatUser> {
    @Query("DELETE FROM ChatUser")
    void clear();
}
