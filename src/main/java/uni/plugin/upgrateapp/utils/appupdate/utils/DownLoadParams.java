/*
 * String constants for the update plugin, followed by five int codes, 1000 to 1004. Several values
 * differ from their field names, for example apkUrl holds "downUrl" and newVerName holds
 * "verCode", so any lookup must use the value and not the field name.
 */
package uni.plugin.upgrateapp.utils.appupdate.utils;

public interface DownLoadParams {

    public static final String updateForce = "updateForce";
    /**
     * The value is "downUrl", not "apkUrl"; match on this string.
     */
    public static final String apkUrl = "downUrl";
    public static final String newVerName = "verCode";
    public static final String updateContent = "con";

    /**
     * Flags are held as the text "true" or "false", so compare them with equals rather than as
     * booleans.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";

    //背景图片文件路径
    public static final String topResId = "topImgBg"; //顶部图片背景文件的路径
    public static final String confirmBgResource = "confirmBgResource"; //更新按钮的背景图片
    public static final String progressDrawable = "progressDrawable";   //下载进度条的背景图片
    public static final String cancelBgResource = "cancelBgResource";   //退出按钮的背景图片

    //图片背景颜色
    public static final String confirmBgColor = "btnBgColor";       //更新按钮背景颜色
    public static final String cancelBgColor = "cancelBgColor";     //退出按钮背景颜色

    //按钮文字
    public static final String confirmText = "updateBtnText";       //更新按钮文字
    public static final String cancelText = "cancelText";           //退出按钮文字

    //下载过程提示文字
    public static final String downloadBackgroud = "downloadBackgroud";
    public static final String TITLE = "title";

    //更新的提示文字和是否显示
    public static final String downMsgTip = "downMsgTip"; //更新文字内容
    public static final String hidCancelbtn = "hidCancelbtn"; //是否显示取消按钮

    /**
     * The five codes are consecutive and distinct, from 1000 to 1004; a new code must not reuse
     * any of them.
     */
    public static final int getTopResIdMessage = 1000;
    public static final int getconfirmBgResourceMessage = 1001;
    public static final int getcancelBgResourceMessage = 1002;
    public static final int getprogressDrawableMessage = 1003;
    public static final int getBitmapFinished = 1004;

}
