/*
 * Holds metadata for one media item: size, codec IDs and names, bitrates, duration, file size,
 * audio parameters, a cover bitmap and lists of switchable bitrates and resolutions. Values enter
 * through one of the constructors, which fill different subsets, or through the few setters, and
 * are read back through getters. Several fields have getters but no setters, so they keep whatever
 * the constructor gave them.
 */
package com.baidu.cyberplayer.core;

import android.graphics.Bitmap;

class CBMetaData {
    // 音频编码 ID
    private int mAudioCodecID;
    // 视频编码 ID
    private int mVideoCodecID;
    // 文件扩展名
    private String mExtension;

    // 音频编码器名称
    private String mACodecName;
    // 视频编码器名称
    private String mVCodecName;
    // 宽(像素)
    private int mWidth;
    // 高(像素)
    private int mHeight;
    // 总码率(Kb)
    private int mTotBitRateKb;
    // 总时长(微秒)
    private int mDurationUs;
    // 文件大小(Kb)
    private int mFileSizeKb;

    // 视频码率(Kb)
    private int mVBitRateKb;
    // 帧率(帧/s)
    private float mfFrameRate;
    // 音频码率(Kb)
    private int mABitRateKb;
    // 音频采样率
    private int mSampleRate;
    // 音频通道数
    private int mCchannels;

    // 封面图
    private Bitmap mBitmap;
    // 可切换码率
    private int[] mSupportedBitrateKb = null;
    // 可切换分辨率
    private String[] mSupportedResolution = null;

    // 视频标题
    private String mTitle;
    private String mLongName;

    /**
     * Every numeric field starts at 0 and every reference at null until a setter assigns it.
     */
    public CBMetaData() {
    }

    /**
     * Fills only size, codec IDs and extension, so getters such as getDurationUs or
     * getTotBitRateKb return 0 and the codec names return null.
     */
    public CBMetaData(int w, int h, int audioID, int videoID, String ext) {
        mWidth = w;
        mHeight = h;
        mAudioCodecID = audioID;
        mVideoCodecID = videoID;
        mExtension = ext;
    }

    /**
     * Units follow the field comments: bitrates and file size in Kb, duration in microseconds. The
     * audio codec name comes before the video codec name. The supported-bitrate and resolution
     * lists stay null.
     */
    public CBMetaData(int w, int h, int audioID, int videoID, int totBitRate, int fileSize,
            int duration, int vBitRate, float fFrameRate, int sampleRate, int channels,
            int aBitRate, String ext, String aCodeName, String vCodeName) {
        mWidth = w;
        mHeight = h;
        mAudioCodecID = audioID;
        mVideoCodecID = videoID;
        mExtension = ext;
        mVCodecName = vCodeName;
        mACodecName = aCodeName;

        mTotBitRateKb = totBitRate;
        mFileSizeKb = fileSize;
        // An int holds at most 2147483647 microseconds, about 2147 seconds.
        mDurationUs = duration;

        mVBitRateKb = vBitRate;
        mfFrameRate = fFrameRate;
        mSampleRate = sampleRate;
        mCchannels = channels;
        mABitRateKb = aBitRate;
        
    }

    public CBMetaData(int w, int h, int audioID, int videoID, int totBitRate, int fileSize,
            int duration, int vBitRate, float fFrameRate, int sampleRate, int channels,
            int aBitRate, String ext, String aCodeName, String vCodeName, int[] supportedBitrates, String[] suppertedResolutions) {
        // Delegating keeps the base fields set exactly as in the shorter constructor. The two
        // arrays are then stored by reference, not copied.
        this(w, h, audioID, videoID, totBitRate, fileSize, duration, vBitRate, fFrameRate, sampleRate, channels, aBitRate, ext, aCodeName, vCodeName);
        mSupportedBitrateKb = supportedBitrates;
        mSupportedResolution = suppertedResolutions;
    }
    
    public void setWidth(int w) {
        this.mWidth = w;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setHeight(int h) {
        this.mHeight = h;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setAudioCodecID(int id) {
        this.mAudioCodecID = id;
    }

    public int getAudioCodecID() {
        return mAudioCodecID;
    }

    public void setVideoCodecID(int id) {
        this.mVideoCodecID = id;
    }

    public int getVideoCodecID() {
        return mVideoCodecID;
    }

    public void setExtension(String ext) {
        this.mExtension = ext;
    }

    public String getExtension() {
        return mExtension;
    }
    public String getLongName(){
    	return mLongName;
    }
    
    public String getAcodecName(){
    	return mACodecName;
    }
    
    public String getVcodecName(){
    	return mVCodecName;
    }
    
    public int getTotBitRateKb(){
    	return mTotBitRateKb;
    }
    
    public int getFileSizeKb(){
    	return mFileSizeKb;
    }
    
    public int getDurationUs(){
    	return mDurationUs;
    }
    
    public String getTitle(){
    	return mTitle;
    }
    
    public int getVBitRateKb(){
    	return mVBitRateKb;
    }
    
    /**
     * Frames per second as a float, so fractional rates are kept as given.
     */
    public float getFrameRate(){
    	return mfFrameRate;
    }
    
    public int getSampleRate(){
    	return mSampleRate;
    }
    
    public int getChannels(){
    	return mCchannels;
    }
    
    public int getABitRateKb(){
    	return mABitRateKb;
    }

    /**
     * Stores the reference as passed, and null is accepted.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Keeps the caller's array itself, so later changes to its elements show through
     * getSupportedBitrateKb, which returns that same array.
     */
    public void setSupportedBitrateKb(int[] mSupportedBitrateKb) {
        this.mSupportedBitrateKb = mSupportedBitrateKb;
    }

    public int[] getSupportedBitrateKb() {
        return mSupportedBitrateKb;
    }

    /**
     * Like the bitrate list, this array is shared rather than copied, and it is null unless the
     * longest constructor or this setter assigned it.
     */
    public void setSupportedResolution(String[] mSupportedResolution)
    {
    	this.mSupportedResolution = mSupportedResolution;
    }
    
    public String[] getSupportedResolution()
    {
    	return mSupportedResolution;
    }

}
