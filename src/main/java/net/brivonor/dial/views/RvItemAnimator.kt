package net.brivonor.dial.views

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * The item animator of the contact strips and the message list.
 */
class RvItemAnimator : DefaultItemAnimator()
