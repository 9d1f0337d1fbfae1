/*
 * Lists the sticker packs offered in the store. The list returned by StickerApis.syncPacks seeds
 * the adapter, and the response callback adds the fetched packs to it. The connection callback and
 * the response callback together control the progress bar and the empty-state text.
 */
package net.brivonor.dial.activity

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.jalrilin.ducommcore.apis.Rester
import com.jalrilin.ducommcore.model.StickerPack
import com.jalrilin.ducommcore.utils.U

import kotlinx.android.synthetic.main.activity_sticker_store.*

import net.brivonor.dial.R
import net.brivonor.dial.adapter.StoreStickerAdapter
import net.brivonor.dial.apis.StickerApis

import okhttp3.Headers

import org.json.JSONObject

class StickerStoreActivity : BaseActivity() {

    private lateinit var stickerAdapter: StoreStickerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rvStickerStore.layoutManager = LinearLayoutManager(this)
        stickerAdapter = StoreStickerAdapter(this, syncStickers())
        rvStickerStore.adapter = stickerAdapter
    }

    private fun syncStickers(): ArrayList<StickerPack> {
        return StickerApis.syncPacks(this.applicationContext
                , Rester.ResterPack(this, { statusCode: Int, response: JSONObject?, _: Headers? ->
            pbStickerStore.visibility = View.GONE
            if (statusCode == 200) {
                val dataJ = U.getJSONObjectJ(response, "data")
                val packsJA = U.getJSONArrayJ(dataJ, "stickerPacks")
                val stickers: ArrayList<StickerPack> = StickerPack.parseList(packsJA)
                // Fetched packs go in through addUniquely, on top of the list the adapter was
                // created with.
                stickerAdapter.addUniquely(stickers)
            }
            // Runs for every status, so a failed request with nothing listed still shows the empty
            // text.
            tvNoStickerStore.visibility = if (stickerAdapter.itemCount <= 0) View.VISIBLE else View.GONE
        }, { connected: Boolean ->
            tvNoStickerStore.visibility = if (!connected && stickerAdapter.itemCount <= 0) View.VISIBLE else View.GONE
            // While connected, the spinner shows until the response hides it. Offline with no
            // items, the empty text shows instead.
            pbStickerStore.visibility = if (connected) View.VISIBLE else View.GONE
        }))
    }

    override fun getLayoutResId(): Int = R.layout.activity_sticker_store
    override fun getDisplayHomeAsUpEnabled(): Boolean = true
}
