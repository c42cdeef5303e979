/*
 * Static relay that passes file lock and unlock events to the one listener registered for each.
 * Each setter replaces the previous listener, and FileLock or FileUnLock silently drops the bean
 * when no listener is set.
 */
package com.dorvodex.carkit.Listener;

import com.dorvodex.carkit.bean.FileBean;

public class FileListDataAction {

    /**
     * Held statically, so a registered listener stays reachable until it is replaced, including by
     * null.
     */
    private static FileLockListener mFileLockListener;
    private static FileUnLockListener mFileUnLockListener;

    public interface FileLockListener {
        void onFileData(FileBean bean);
    }

    public interface FileUnLockListener {
        void onFileData(FileBean bean);
    }

    public static void setFileLockListener(FileLockListener listener){
        mFileLockListener = listener;
    }

    public static void setFileUnLockListener(FileUnLockListener listener){
        mFileUnLockListener = listener;
    }

    public static void FileLock(FileBean bean) {
        if (mFileLockListener != null) {
            mFileLockListener.onFileData(bean);
        }
    }

    public static void FileUnLock(FileBean bean) {
        if (mFileUnLockListener != null) {
            mFileUnLockListener.onFileData(bean);
        }
    }

}
