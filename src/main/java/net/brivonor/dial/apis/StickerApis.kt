/*
 * Fetches sticker packs and their stickers from the server, stores them in the local database and
 * pushes them into an optional view model. Each sync function returns a copy of what the database
 * holds when it runs, while the server reply inserts fresh rows and updates the view model. A
 * successful pack sync starts one sticker sync per received pack. Every reply is passed on to the
 * caller's own callbacks, whatever its status code.
 */
package net.brivonor.dial.apis

import android.content.Context

import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.db.DatabaseManager
import com.jalrilin.ducommcore.model.Sticker
import com.jalrilin.ducommcore.model.StickerPack
import com.jalrilin.ducommcore.utils.C
import com.jalrilin.ducommcore.utils.P
import com.jalrilin.ducommcore.utils.U

import kotlin.jvm.JvmStatic

import net.brivonor.dial.viewmodel.NavigationViewModel
import net.brivonor.dial.viewmodel.StickerViewModel

object StickerApis
{
    @JvmStatic
    @JvmOverloads
    fun syncPacks(context: Context, resterPack: Rester.ResterPack, vm: StickerViewModel? = null):
        ArrayList<StickerPack>
    {
        val dbManager = DatabaseManager.getInstance(context)
        // Wraps the caller's pack so the results are stored and shown before the caller's apiCb
        // runs; that callback is invoked for non-200 codes too.
        val rp = Rester.ResterPack(resterPack.context, { c, j, h ->
            if(c == 200)
            {
                val packs = StickerPack.parseList(U.getJSONArrayJ(U.getJSONObjectJ(j, "data"),
                    "stickerPacks"))
                dbManager.insertStickerPacks(packs)
                vm?.setPackList(packs)
                packs.forEach {
                    // Each pack gets a new pack built from the context only, and reuses this
                    // database manager; the pack id is also recorded in preferences.
                    syncStickers(context, it.id, Rester.ResterPack(resterPack.context), vm, dbManager)
                    P.addStickerPack(resterPack.context, it.id)
                }
            }
            resterPack.apiCb?.invoke(c, j, h)
        }, {
            resterPack.netConnCb?.invoke(it)
        })
        Rester.execute(context, Rester.API.GET_STICKER_PACKS, null, rp)
        // A copy of the packs the database holds at this point, also pushed to the view model.
        val packList = ArrayList(dbManager.stickerPackList)
        vm?.setPackList(packList)
        return packList
    }

    @JvmStatic
    @JvmOverloads
    fun syncStickers(context: Context, packId:String, resterPack: Rester.ResterPack,
                     vm: StickerViewModel? = null, dbManager: DatabaseManager? = null): ArrayList<Sticker>
    {
        // Reuses the manager passed from syncPacks, otherwise fetches the shared instance.
        val db = dbManager ?: DatabaseManager.getInstance(context)
        val rp = Rester.ResterPack(resterPack.context, { c, j, h ->
            if(c == 200)
            {
                val stickers = Sticker.parseList(U.getJSONArrayJ(U.getJSONObjectJ(j, "data"),
                    "stickerPack"))
                db.insertStickers(stickers)
                val ls = vm?.stickerListLive?.value
                // The stickers already shown and not in this result are appended, so syncing several
                // packs adds to the list instead of replacing it. Sticker ids repeat across packs,
                // so a sticker is the same only when pack id and id both match.
                val shown = ArrayList(stickers)
                if(ls != null) shown.addAll(ls.filter { old -> stickers.none { it.id == old.id && it.packId == old.packId } })
                vm?.setStickerList(shown)
                stickers.forEach {
                    // Prefers the small URL and falls back to the large one. A non-empty value
                    // that is not a valid URL is prefixed with C.DEF_BUCKET_HEAD, and if it is
                    // still invalid the URL already cached for this pack and sticker is used. Only
                    // a valid result is stored, so a missing URL never overwrites a cached one.
                    var url = (if(U.isEmpty(it.smallUrl)) it.largeUrl else it.smallUrl) ?: ""
                    if(!U.isValidUrl(url) && U.notEmpty(url)) url = U.concatForUrl(C.DEF_BUCKET_HEAD, url)
                    if(!U.isValidUrl(url)) url = NavigationViewModel.getStickerUrl(packId, it.id)
                    if(U.isValidUrl(url)) NavigationViewModel.putStickerUrl(packId, it.id, url)
                }
            }
            resterPack.apiCb?.invoke(c, j, h)
        }, {
            resterPack.netConnCb?.invoke(it)
        })
        Rester.execute(context, Rester.API.GET_STICKERS, arrayOf(packId), rp)
        // Returns a copy of the stickers the database holds for this pack at call time.
        return ArrayList(db.getStickers(packId))
    }
}
