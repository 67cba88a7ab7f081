package com.cynovio.holmes.commons.extensions.mvvm

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.arch.lifecycle.MutableLiveData

/**
 * 附加布局.
 *
 * @receiver 父控件
 * @param layoutRes 布局资源文件
 * @param T 指定 [T] 类型
 * @return [T] 类型 [ViewDataBinding]
 * */
fun <T : ViewDataBinding> ViewGroup.inflate(@LayoutRes layoutRes: Int,
                                            attachToRoot: Boolean = false): T = DataBindingUtil.inflate(LayoutInflater.from(context),
																																																																																								layoutRes, this, attachToRoot)

/**
 * 设置内容视图.
 *
 * @receiver [AppCompatActivity] 界面逻辑控制
 * @param layoutRes 布局资源文件
 * @param T 绑定布局类型
 * @return [T] 类型 [ViewDataBinding]
 * */
fun <T : ViewDataBinding> AppCompatActivity.setContentView(@LayoutRes layoutRes: Int): T = DataBindingUtil.setContentView<T>(this, layoutRes).also { it.lifecycleOwner = this }

/**
 * + VM.
 *
 * @receiver [AppCompatActivity] 界面逻辑控制
 * @param modelClass 类型
 * @return L 类型
 * */
fun <L : ViewModel> AppCompatActivity.getViewModel(modelClass: Class<L>,
																																																															factory: ViewModelProvider.Factory? = null): L = factory?.let { ViewModelProviders.of(this, it).get(modelClass) }
																																																																																												?: ViewModelProviders.of(this).get(modelClass)

/**
 * With no factory, the default provider is used. The instance is tied to the activity and reused
 * while the activity's ViewModelStore lives.
 */
inline fun <reified L : ViewModel> AppCompatActivity.getViewModel(factory: ViewModelProvider.Factory? = null): L = factory?.run { ViewModelProviders.of(this@getViewModel, this).get(L::class.java) }
																																																																				?: ViewModelProviders.of(this).get(L::class.java)

/**
 * + VM.
 *
 * @receiver [Fragment] 界面逻辑控制
 * @param modelClass 类型
 * @return L 类型
 * */
fun <L : ViewModel> Fragment.getViewModel(modelClass: Class<L>,
																																																							factory: ViewModelProvider.Factory? = null): L = factory?.run { ViewModelProviders.of(this@getViewModel.activity!!,this  ).get(modelClass) }
																																																																																											?: ViewModelProviders.of(this@getViewModel.activity!!).get(modelClass)


/**
 * Scoped to the host activity, not the fragment, so the instance is shared with the activity and
 * sibling fragments. activity!! throws if the fragment is not attached.
 */
inline fun <reified L : ViewModel> Fragment.getViewModel(factory: ViewModelProvider.Factory? = null): L = factory?.run { ViewModelProviders.of(this@getViewModel.activity!!, this).get(L::class.java) }
																																																																				?: ViewModelProviders.of(this@getViewModel.activity!!).get(L::class.java)

/**
 * 初始化 [Fragment] 的布局和其他.
 *
 * @receiver [Fragment] 界面逻辑控制
 * @param inflater 加载器
 * @param layoutRes 布局资源文件
 * @param container 父布局
 * @param A 布局绑定类型
 * @param attachToRoot 是否附加到父布局
 * @return [A] 类型 [ViewDataBinding]
 * */
fun <A : ViewDataBinding> Fragment.inflate(inflater: LayoutInflater,
                                           @LayoutRes layoutRes: Int,
                                           container: ViewGroup?,
                                           attachToRoot: Boolean = false): A = DataBindingUtil.inflate<A>(inflater, layoutRes, container, attachToRoot).also { it.setLifecycleOwner(this) }

/**
 * 构建一个带有数据的 [MutableLiveData].
 *
 * @param data 欲传值的数据
 * @return [MutableLiveData]<T>
 * */
fun <T> mutableLiveDataOf(data: T? = null) = MutableLiveData<T>().also { if (data != null) it.value = data }
