/*
 * Opens a camera barcode-scanning page and feeds its results back through caller callbacks.
 * openCamera merges the caller's options into the module-wide defaultParams, checks that
 * MyMlkitScanActivity is registered, requests the camera permission through initPerssion and
 * getSystemPermission, then runs IntentRunable on the UI thread. defaultParams is one shared
 * mutable object, so options and callbacks from one call stay in effect for later calls unless
 * overwritten. closeCamera finishes whatever scan activity instance is current, and the ByJs
 * functions adapt a JSON-style options object to these calls.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.numberEquals
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console

/**
 * 全局记录默认参数
 */
var defaultParams = InitParamsType(
  showToast = false,
  showToastText = "识别成功",
  cameraType = "BACK",
  continuous = false,
  autoZoom = false,
  showPhotoAlbum = true,
  showLamplight = true,
  markeTitle = "",
  lightOnText = "",
  lightOffText = "",
  photoText = "",
  formatsVal = null,
  styleFollowIos = true,
  scanBox = false,
  scanBoxTitle = "将码放入取景框，即可自动扫描",
  scanBoxTitleColor = "#ffffffff",
  scanBoxTitleSize = 16,
  scanBoxHeight = 200,
  success = fun(_: CallbackValType) { },
  error = fun(_: ErrorCallbackValType) { },
  cancel = fun() { }
)

/**
 * 支持的扫码类型
 */
val barCodeFomat = Map<Number, Number>()
/**
 * Each key maps to itself, so the map acts as a set of accepted format values; FORMAT_ALL_FORMATS is
 * included and equals FormatTypeDefault.
 */
val runBlock1 = run {
  barCodeFomat.set(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_QR_CODE)
  barCodeFomat.set(Barcode.FORMAT_ITF, Barcode.FORMAT_ITF)
  barCodeFomat.set(Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_128)
  barCodeFomat.set(Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_39)
  barCodeFomat.set(Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODE_93)
  barCodeFomat.set(Barcode.FORMAT_CODABAR, Barcode.FORMAT_CODABAR)
  barCodeFomat.set(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_13)
  barCodeFomat.set(Barcode.FORMAT_EAN_8, Barcode.FORMAT_EAN_8)
  barCodeFomat.set(Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_A)
  barCodeFomat.set(Barcode.FORMAT_UPC_E, Barcode.FORMAT_UPC_E)
  barCodeFomat.set(Barcode.FORMAT_PDF417, Barcode.FORMAT_PDF417)
  barCodeFomat.set(Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX)
  barCodeFomat.set(Barcode.FORMAT_AZTEC, Barcode.FORMAT_AZTEC)
  barCodeFomat.set(Barcode.FORMAT_ALL_FORMATS, Barcode.FORMAT_ALL_FORMATS)
}

/**
 * 默认扫码类型
 */
var FormatTypeDefault: Number = Barcode.FORMAT_ALL_FORMATS

/**
 * 获取系统权限
 * 
 */
fun getSystemPermission(perssionList: UTSArray<String>, callback: (data: Perssion) -> Unit) {
  UTSAndroid.requestSystemPermission(UTSAndroid.uniActivity!!, perssionList, { allRight: Boolean, doNotAskAgain: UTSArray<String> ->
    if (allRight == true) {
      callback(Perssion(true, UTSArray(), perssionList));
    } else {
      // Denied entries are the requested permissions not blocked by "don't ask again"; e.g.
      // requesting CAMERA and RECORD_AUDIO with RECORD_AUDIO blocked gives denied [CAMERA] and the
      // blocked list [RECORD_AUDIO].
      val denied: UTSArray<String> = perssionList.filter(fun(item, _): Boolean {
				return !doNotAskAgain.includes(item);
      });
      callback(Perssion(false, denied, doNotAskAgain))
    }
  }, { doNotAskAgain: Boolean, denied: UTSArray<String> ->
    console.log("doNotAskAgain===", doNotAskAgain);
    /**
		 * doNotAskAgain
		 * 是否拒绝（注意是否是不在询问）
		 */
    if (doNotAskAgain == true) {
      callback(Perssion(false, denied, UTSArray()));
    } else {
      //权限全部拒绝的时候直接返回拒绝权限
      if (numberEquals(denied.length, perssionList.length)) {
        callback(Perssion(false, denied, UTSArray()));
      }
    }
  })
}

/**
 * 检查相关权限
 * 
 */
fun initPerssion(perssionList: UTSArray<String>): UTSPromise<Perssion> {
  // Wraps the callback API in a promise; reject is never called, so a refusal still resolves with
  // a Perssion that the caller must inspect.
  return UTSPromise<Perssion>(fun(resolve,reject){
    getSystemPermission(perssionList, fun(perssion: Perssion){
      resolve(perssion);
    });
  });
}

/**
 * 开启震动
 */
fun openVibrator() {
  val vibrator = UTSAndroid.getAppContext()?.getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
  // VibrationEffect exists from API 26; older devices use the millisecond overload, and both paths
  // give a 200 ms pulse.
  if (Build.VERSION.SDK_INT >= 26) {
    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
  } else {
    vibrator.vibrate(200)
  }
}


/**
 * 唤起与显示扫描码页面
 * @param paramas
 */
 fun openCamera(paramas: InitParamsType) {
  
  //将传入的参数覆盖
  var paramasObj = JSON.parse(JSON.stringify(paramas)) as UTSJSONObject
  // The JSON round trip only supplies the key list; values are read from paramas itself, and the
  // callbacks are assigned separately below.
  for (key in UTSJSONObject.keys(paramasObj)) {
    // Only non-null options overwrite defaults, so an omitted option keeps whatever the last call
    // set: passing continuous = true once and omitting it next time still scans continuously.
    if (paramas[key!!] != null) {
      defaultParams[key] = paramas[key!!];
    }
  }
  if(paramas.success != null){
    defaultParams.success = paramas.success
  }
  if(paramas.error != null){
    defaultParams.error = paramas.error
  }
  if(paramas.cancel != null){
    defaultParams.cancel = paramas.cancel
  }
  
  //检查扫码页面是否可用
  var hasActivity = true;
  try{
    // Resolving an explicit intent for the scan activity finds nothing when the running app does
    // not declare it; an empty result and any thrown error both count as unavailable.
    var act = UTSAndroid.uniActivity!!.packageManager.queryIntentActivities(Intent(UTSAndroid.uniActivity as Context,MyMlkitScanActivity().javaClass),0);
    if(act.size == 0){
      hasActivity = false
    }
  }catch(error: Throwable){
    hasActivity = false
  }
  
  // In that case only a toast is shown and none of the callbacks run.
  if(!hasActivity){
    Toast.makeText(UTSAndroid.getAppContext() as Context, "请打自定义基座后再运行", Toast.LENGTH_SHORT).show();
    return;
  }
  
  initPerssion(_uA("android.permission.CAMERA")).then(fun(perssion: Perssion){
    if(perssion.isPass){
      // Only a granted camera permission leads to IntentRunable, posted to the activity's UI
      // thread.
      UTSAndroid.uniActivity!!.runOnUiThread(IntentRunable());
    }else if(UTSAndroid.uniActivity!!.shouldShowRequestPermissionRationale("android.permission.CAMERA")){
		  // A rationale means the user refused without "don't ask again", so the whole flow
		  // restarts and asks again, re-merging the same options.
		  openCamera(paramas);
    }else{
      // Denied with "don't ask again": asking again shows no dialog, so the error callback ends the flow.
      defaultParams.error(ErrorCallbackValType("error", "未获得相机权限！"));
    }
  });
}


/**
 * 关闭扫描页面
 */
 fun closeCamera() {
   try { 
    //判断当前唤起的页面是否存在
    val instance = MyMlkitScanActivity.getInstance()
    if(instance != null){
      //关闭页面
      instance.finish();
    }
  } catch(e: Throwable){
  }
}

/**
 * 打开相机扫描的JS方法
 * @param paramas
 */
 fun openCameraByJs(paramas: InitParamsTypeJSONObject){
  // Each wrapper reads the JSON object's callback when a result arrives, not now, and a missing
  // cancel callback is skipped by the safe call.
  openCamera(InitParamsType(
    showToast = paramas.showToast,
    showToastText = paramas.showToastText,
    cameraType = paramas.cameraType,
    continuous = paramas.continuous,
    autoZoom = paramas.autoZoom,
    showPhotoAlbum = paramas.showPhotoAlbum,
    showLamplight = paramas.showLamplight,
    markeTitle = paramas.markeTitle,
    lightOnText = paramas.lightOnText,
    lightOffText = paramas.lightOffText,
    photoText = paramas.photoText,
    formatsVal = paramas.formatsVal,
    styleFollowIos = paramas.styleFollowIos,
    scanBox = paramas.scanBox,
    scanBoxTitle = paramas.scanBoxTitle,
    scanBoxTitleColor = paramas.scanBoxTitleColor,
    scanBoxTitleSize = paramas.scanBoxTitleSize,
    scanBoxHeight = paramas.scanBoxHeight,
    success = fun(res: CallbackValType) {
      paramas.success.invoke(res)
    },
    error = fun(res: ErrorCallbackValType) {
      paramas.error.invoke(res)
    },
    cancel = fun() {
      paramas.cancel?.invoke()
    }
  ));
}

/**
 * 关闭相机扫描的JS方法
 */
 fun closeCameraByJs(){
  closeCamera();
}
