/*
 * Pairs a message pop-up option's name with an image resource id.
 */
package com.jalrilin.ducommcore.model.message

data class MsgPopUpOption(
    val name: String,
    val imgResId: Int
)
