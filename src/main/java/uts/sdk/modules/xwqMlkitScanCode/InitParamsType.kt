/*
 * Describes the options and callbacks accepted by openCamera, where each non-null field overrides
 * the matching field of the shared defaultParams.
 */
package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Every option is nullable so that null means "keep the current default"; success and error have
 * non-null types and no default, so each construction must supply them, while cancel may be null.
 */
open class InitParamsType (
	//是否提示，提示框为taost提示
	open var showToast: Boolean? = null,
	//识别成功提示文字
	open var showToastText: String? = null,
	//摄像头类型，默认 BACK
	open var cameraType: String? = null,
	//是否连续扫码
	open var continuous: Boolean? = null,
	//是否开启屏下放大模式
	open var autoZoom: Boolean? = null,
	//是否显示相册按钮
	open var showPhotoAlbum: Boolean? = null,
	//是否显示打开闪光灯按钮
	open var showLamplight: Boolean? = null,
	//识别标题内容，默认为''
	open var markeTitle: String? = null,
	//开灯文字
	open var lightOnText: String? = null,
	//关灯文字
	open var lightOffText: String? = null,
	//相册文字
	open var photoText: String? = null,
	//扫描码的类型
	open var formatsVal: Number? = null,
	// 扫描框的样式是否跟随IOS样式
	open var styleFollowIos: Boolean? = null,
	//是否让扫描码在指定的框内
	open var scanBox: Boolean? = null,
	//提示文字，默认文字为：将码放入取景框，即可自动扫描
	open var scanBoxTitle: String? = null,
	//扫码提示语文字颜色
	open var scanBoxTitleColor: String? = null,
	//扫码提示语字体大小
	open var scanBoxTitleSize: Number? = null,
	//取景框的高度
	open var scanBoxHeight: Number? = null,
	//成功时回调函数返回结构体参考callbackValType
	@JsonNotNull
	open var success: (`param`: CallbackValType) -> Unit,
	//失败时回调函数返回结构体参考ErrorCallbackValType
	@JsonNotNull
	open var error: (`param`: ErrorCallbackValType) -> Unit,
	//取消时回调函数
	open var cancel: (() -> Unit)? = null,
) : UTSObject()
