/*
 * Room queries over the sticker table: read all rows or one pack's rows, insert, and clear.
 */
package com.jalrilin.ducommcore.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StickerDao {

    @Query("SELECT * FROM sticker")
    fun getAll(): List<Sticker?>

    @Query("SELECT * FROM sticker WHERE packId = :packId")
    fun getAll(packId: String): List<Sticker?>

    /**
     * REPLACE makes inserting an existing id overwrite that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sticker: Sticker);

    @Query("DELETE FROM sticker")
    fun deleteAll();
}
