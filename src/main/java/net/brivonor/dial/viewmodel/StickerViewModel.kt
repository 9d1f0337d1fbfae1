/*
 * Keeps the sticker pack list and the sticker list in LiveData for the UI to observe, and filters
 * the stickers by pack id on request.
 */
package net.brivonor.dial.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalrilin.ducommcore.model.Sticker
import com.jalrilin.ducommcore.model.StickerPack

class StickerViewModel : ViewModel() {
    val packListLive = MutableLiveData<ArrayList<StickerPack>>()
    val stickerListLive = MutableLiveData<ArrayList<Sticker>>()

    /**
     * setValue must run on the main thread, and observers receive this same list object.
     */
    fun setPackList(packList: ArrayList<StickerPack>) {
        packListLive.value = packList
    }

    fun setStickerList(stickerList: ArrayList<Sticker>) {
        stickerListLive.value = stickerList
    }

    /**
     * Returns a new list of the stickers whose packId matches on each call; it is empty if no
     * sticker list has been set yet.
     */
    fun getStickers(packId: String): ArrayList<Sticker> {
        return ArrayList(stickerListLive.value?.filter {
            it.packId == packId
        } ?: emptyList())
    }
}
