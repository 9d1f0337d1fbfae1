/*
 * Room entity for a sticker pack, parsed from the JSON fields id, name, icon and banner.
 */
package com.jalrilin.ducommcore.model

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.jalrilin.ducommcore.utils.Lg
import com.jalrilin.ducommcore.utils.U

import org.json.JSONArray
import org.json.JSONObject

@Entity(tableName = "sticker_pack")
data class StickerPack(
    @PrimaryKey
    val id: String,
    val name: String,
    val iconUrl: String,
    val bannerUrl: String,
) {

    companion object {
        private const val TAG = "StickerPack"

        /**
         * Uses the same skip-and-log loop as Sticker.parseList: a failing element is dropped and
         * the rest are kept in order.
         */
        fun parseList(jaItems: JSONArray): ArrayList<StickerPack> {
            val list = ArrayList<StickerPack>()
            for (i in 0 until jaItems.length()) {
                try {
                    val jo = jaItems.getJSONObject(i)
                    list.add(parseItem(jo))

                } catch (e: Exception) {
                    Lg.e(TAG, "StickerPack parsing error", e)
                }
            }
            return list
        }

        /**
         * The JSON keys differ from the property names: icon fills iconUrl and banner fills
         * bannerUrl, so renaming either side means updating both.
         */
        fun parseItem(jo: JSONObject): StickerPack {
            return StickerPack(
                U.getStringJ(jo, "id"),
                U.getStringJ(jo, "name"),
                U.getStringJ(jo, "icon"),
                U.getStringJ(jo, "banner")
            )
        }
    }
}
