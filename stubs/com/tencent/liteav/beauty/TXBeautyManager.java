// Stand-in for the TRTC SDK's TXBeautyManager (the native beauty filter): it keeps the levels it is given.
package com.tencent.liteav.beauty;

public class TXBeautyManager {
    public int beautyLevel, whitenessLevel, ruddyLevel;

    /**
     * The style is ignored, and levels are only stored.
     */
    public void setBeautyStyle(int style) {}
    public void setBeautyLevel(int level) { beautyLevel = level; }
    public void setWhitenessLevel(int level) { whitenessLevel = level; }
    public void setRuddyLevel(int level) { ruddyLevel = level; }
}
