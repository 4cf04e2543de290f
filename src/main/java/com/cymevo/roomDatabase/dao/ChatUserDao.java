package com.cymevo.roomDatabase.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.cymevo.roomDatabase.models.ChatUser;

import java.util.List;

import io.reactivex.Single;

@Dao
public interface ChatUserDao extends BaseDao<ChatUser> {
    @Query("DELETE FROM ChatUser")
    void clear();

    @Query("SELECT * FROM ChatUser WHERE userId = :userId")
    Single<ChatUser> getById(int userId);

    @Query("SELECT * FROM ChatUser ORDER BY name")
    Single<List<ChatUser>> getAll();
}
