package com.jaltevia.signage

/**
 * The brightness listeners: the set_brightness command reaches them through ProgressNotifier.
 * The DI graph hands this object to MainActivity, which registers its window-brightness
 * listener here while it is shown.
 */
object BrightnessDispatcher {
    @Suppress("UNCHECKED_CAST")
    private val listeners get() = ProgressNotifier.listeners as MutableSet<Any>

    fun addListener(listener: MainActivityDispatch) {
        listeners.add(listener)
    }

    fun removeListener(listener: MainActivityDispatch) {
        listeners.remove(listener)
    }
}
