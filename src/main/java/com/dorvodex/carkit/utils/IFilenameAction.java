/*
 * Relays video and snapshot file paths to one static listener; setting a new listener replaces the
 * old one, and paths reported while none is set are dropped.
 */
package com.dorvodex.carkit.utils;

/**
 * 关于录音,图片截图 动作回调
 */
public class IFilenameAction {

    public interface FilenameCallbackListener {

        void videoFilenameCallback(String path);

        void snapFilenameCallback(String path);
    }

    /**
     * Static, so one listener serves the whole process until it is replaced or set to null.
     */
    public static FilenameCallbackListener mFilenameCallbackListener;

    public static void setFilenameCallbackListener(FilenameCallbackListener filenameCallbackListener) {
        IFilenameAction.mFilenameCallbackListener = filenameCallbackListener;
    }

    public static void videoFilenameCallback(String path) {
        if (mFilenameCallbackListener != null)
            mFilenameCallbackListener.videoFilenameCallback(path);
    }

    public static void snapFilenameCallback(String path) {
        if (mFilenameCallbackListener != null)
            mFilenameCallbackListener.snapFilenameCallback(path);
    }

}
