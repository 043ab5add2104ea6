package imageloading

import kotlinx.coroutines.flow.MutableStateFlow

class StateStore {

    @JvmField
    val values: Any

    @JvmField
    val observers: Any

    @JvmField
    val cancelledKeys: Any

    @JvmField
    val keyedObservers: Any

    @JvmField
    val callback: Any

    /**
     * values is a mutable copy, so putValue never writes into the caller's initialState map.
     */
    constructor(initialState: Map<String, Any?>) {
        values = initialState.toMutableMap()
        observers = LinkedHashMap<String, Any>()
        cancelledKeys = LinkedHashMap<String, MutableStateFlow<Any?>>()
        keyedObservers = LinkedHashMap<String, MutableStateFlow<Any?>>()
        callback = androidx.activity.d_2(1, this)
    }

    // Starts from mutable copies of the registry's five lists.
    constructor(registry: j1.c_2) {
        values = registry.a.toMutableList()
        observers = registry.b.toMutableList()
        cancelledKeys = registry.c.toMutableList()
        keyedObservers = registry.d.toMutableList()
        callback = registry.e.toMutableList()
    }

    /**
     * Expects keyedObservers to hold the ArrayList that the registry constructor builds. Duplicate
     * pairs are kept.
     */
    @Suppress("UNCHECKED_CAST")
    fun addObserver(observer: n1.f_2, key: Class<*>) {
        (keyedObservers as ArrayList<Any>).add(Pair(observer, key))
    }

    @Suppress("UNCHECKED_CAST")
    fun addListener(listener: q1.a_2, key: Class<*>) {
        (observers as ArrayList<Any>).add(Pair(listener, key))
    }

    /**
     * Every key is stored. Only keys that have a flow in cancelledKeys or keyedObservers also push
     * the new value to that flow.
     */
    @Suppress("UNCHECKED_CAST")
    fun putValue(value: Any?, key: String) {
        (values as LinkedHashMap<String, Any?>)[key] = value
        (cancelledKeys as LinkedHashMap<String, MutableStateFlow<Any?>>)[key]?.value = value
        (keyedObservers as LinkedHashMap<String, MutableStateFlow<Any?>>)[key]?.value = value
    }
}
