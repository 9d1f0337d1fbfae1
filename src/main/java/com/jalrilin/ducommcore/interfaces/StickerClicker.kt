package com.jalrilin.ducommcore.interfaces

import com.jalrilin.ducommcore.model.Sticker

/**
 * Host of the sticker pad; a null sticker asks to switch back to the emoji pad.
 */
interface StickerClicker {
    fun onStickerClick(sticker: Sticker?, pos: Int)
}
