/*
 * Mutable property reference to ChatActivity.stickerViewModel, bound to one activity instance. get
 * and set read and write that field through the receiver.
 */
package net.brivonor.dial.activity

import kotlin.jvm.internal.MutablePropertyReference0Impl

import net.brivonor.dial.viewmodel.StickerViewModel

internal class StickerViewModelProperty(activity: ChatActivity) :
    MutablePropertyReference0Impl(
        activity,
        ChatActivity::class.java,
        "stickerViewModel",
        "getStickerViewModel()Lnet/brivonor/dial/viewmodel/StickerViewModel;",
        0
    ) {

    public override fun get(): Any? = (receiver as ChatActivity).stickerViewModel

    /**
     * value must be a non-null StickerViewModel, or the cast throws.
     */
    public override fun set(value: Any?) {
        (receiver as ChatActivity).stickerViewModel = (value as StickerViewModel)
    }
}
