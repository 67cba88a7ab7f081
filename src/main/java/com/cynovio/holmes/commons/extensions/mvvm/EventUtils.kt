package com.cynovio.holmes.commons.extensions.mvvm

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import com.cynovio.holmes.commons.util.Observable

/**
 * 发布事件.
 *
 * @param event 事件
 */
fun <T : Event> Observable<T>.post(event: T) {
    value = event
}

/**
 * 注册事件.
 *
 * @receiver [Observable] 可监听的中间变量
 * @param key 标识
 * @param handler 监听者
 * */
@Suppress("UNCHECKED_CAST")
fun <T : Event> Observable<T>.addHandler(key: Any,
                                         handler: (T) -> Unit) = addObserver(key) {
    // The handler runs only for a non-null event. The value is then cleared so the event is not
    // delivered again. The resulting null notification is skipped.
    it?.also(handler)?.run { value = null }
}

/**
 * 注销事件.
 *
 * @receiver [Observable] 可监听的中间变量
 * @param key 标识
 * */
fun <T : Event> Observable<T>.removeHandler(key: Any) = removeObserver(key)

/**
 * 注册事件.
 *
 * @receiver [MutableLiveData] 可监听的中间变量
 * @param owner [LifecycleOwner] 生命周期主控
 * @param handler 监听者
 * */
fun <T : Event> MutableLiveData<T>.addHandler(owner: LifecycleOwner,
                                              handler: (T) -> Unit) = observe(owner, Observer<T> {
    // Clearing uses setValue, so this runs on the main thread. A re-subscribing owner will not
    // replay a handled event.
    it?.also(handler)?.also { value = null }
})

/**
 * 注册事件.
 *
 * @receiver [MutableLiveData] 可监听的中间变量
 * @param handler 监听者
 * */
fun <T : Event> MutableLiveData<T>.addHandler(handler: (T) -> Unit) = HandlerKey(Observer<T> {
    // The clear is posted, so the handler always sees the event before the value becomes null.
    // Keep the returned key to unregister, because observeForever never removes itself.
    it?.also(handler)?.also { postValue(null) }
}.also { observeForever(it) })

/**
 * 注销事件.
 *
 * @receiver [MutableLiveData] 可监听的中间变量
 * @param handlerKey 标识
 * */
fun <T : Event> MutableLiveData<T>.removeHandler(handlerKey: HandlerKey<T>) = removeObserver(handlerKey.observer)
