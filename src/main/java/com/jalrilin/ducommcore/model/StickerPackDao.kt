/*
 * Room queries over the sticker_pack table: list all packs, look one up by id, insert, and clear.
 */
package com.jalrilin.ducommcore.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StickerPackDao {

    @Query("SELECT * FROM sticker_pack")
    fun getAll(): List<StickerPack?>

    /**
     * Returns null when no pack has that id; LIMIT 1 keeps the result to at most one row.
     */
    @Query("SELECT * FROM sticker_pack WHERE id = :packId LIMIT 1")
    fun get(packId: String): StickerPack?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(stickerPack: StickerPack)

    /**
     * Clears every pack row.
     */
    @Query("DELETE FROM sticker_pack")
    fun deleteAll()
}
