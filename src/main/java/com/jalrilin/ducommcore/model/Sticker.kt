/*
 * Room entity for one sticker in a pack, built from server JSON by parseItem, or in bulk by
 * parseList.
 */
package com.jalrilin.ducommcore.model

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import org.json.JSONArray
import org.json.JSONObject

@Entity(tableName = "sticker")
data class Sticker(
    @PrimaryKey
    val id: String,
    val packId: String,
    val smallUrl: String?,
    val largeUrl: String?,
) {

    /**
     * Compares all four properties, the same set that hashCode combines, so equal stickers hash
     * equally.
     */
    override fun equals(other: Any?): Boolean {
        return other is Sticker && other.id == id && other.packId == packId &&
                other.smallUrl == smallUrl && other.largeUrl == largeUrl
    }

    override fun toString(): String {
        return "Sticker(id='$id', packId='$packId', smallUrl=$smallUrl, largeUrl=$largeUrl)"
    }

    /**
     * Uses the usual 31-multiplier hash, and a null URL adds 0; with both URLs null the result is
     * 31*31*(31*id.hashCode()+packId.hashCode()).
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + packId.hashCode()
        result = 31 * result + (smallUrl?.hashCode() ?: 0)
        result = 31 * result + (largeUrl?.hashCode() ?: 0)
        return result
    }

    companion object {
        private const val TAG = "Sticker"

        /**
         * Parses each element on its own. An element that throws is logged and skipped, so the
         * result can be shorter than the array, and an empty array gives an empty list.
         */
        fun parseList(jaItems: JSONArray): ArrayList<Sticker> {
            val list = ArrayList<Sticker>()
            for (i in 0 until jaItems.length()) {
                try {
                    val jo = jaItems.getJSONObject(i)
                    list.add(parseItem(jo))

                } catch (e: Exception) {
                    Lg.e(TAG, "Sticker parsing error", e)
                }
            }
            return list
        }

        fun parseItem(jo: JSONObject): Sticker {
            return Sticker(
                U.getStringJ(jo, "stickerId"),
                U.getStringJ(jo, "packId"),
                U.getStringJ(jo, "smallFile"),
                U.getStringJ(jo, "largeFile")
            )
        }
    }
}
