package com.jaltevia.signage

/** Told by an item's "done" action (androidx.activity.c_2 kind 8) that the item shown has finished. */
fun interface ItemDone {
    fun itemDone()
}
