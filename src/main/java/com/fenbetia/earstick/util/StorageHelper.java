/*
 * Moves the app's folder from the shared external storage root into the app-specific external
 * files directory. The static init stores a soft reference to a context, and getInstance then
 * lazily builds one instance that works out both paths. isNeedMoveFiles checks, on Android 10 and
 * later, whether the old folder holds anything. moveDirectory checks its arguments on the caller's
 * thread, then runs a worker on a five-thread pool. The worker posts start, finish and error
 * events to the main thread. destroy shuts the pool down and clears the reference, so init must
 * run again before getInstance.
 */
package com.fenbetia.earstick.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.fenbetia.earstick.ui.MainApplication;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class StorageHelper {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile StorageHelper instance;

    /**
     * The referent can be cleared by the garbage collector; getInstance then throws until init is
     * called again.
     */
    private static SoftReference<Context> mContextReference;

    /**
     * Becomes null after destroy, so later moves report ERR_CREATE_THREAD.
     */
    private ExecutorService mExecutors;

    private String mOriginalPath;
    /**
     * Equals mOriginalPath when getExternalFilesDir returns null; moveDirectory(listener) then
     * reports ERR_PATH_NO_CHANGE.
     */
    private String mTargetPath;


    public static void init(Context context){
        // Replaces any earlier reference but does not reset an existing instance, whose paths stay
        // as first computed.
        mContextReference = new SoftReference<>(context);
    }

    public static boolean isInit(){
        return mContextReference != null && mContextReference.get() != null;
    }

    public static StorageHelper getInstance(){
        if (mContextReference == null || mContextReference.get() == null){
            throw new RuntimeException("You must call init method at first.");
        }
        // Checked once without the lock and again inside it, so concurrent first calls create only
        // one instance.
        if (instance == null){
            synchronized (StorageHelper.class){
                if (instance == null){
                    instance = new StorageHelper(mContextReference.get());
                }
            }
        }
        return instance;
    }

    private StorageHelper(Context context) {
        if (context == null){
            throw new RuntimeException("StorageHelp create failed.Because context is null.");
        }
        // For example, a storage root "<root>" and app name "<name>" give "<root>/<name>".
        mOriginalPath = Environment.getExternalStorageDirectory().getPath() + File.separator
                + MainApplication.getApplication().getAppName();
        mTargetPath = mOriginalPath;
        // getExternalFilesDir(null) returns null when shared storage is unavailable, and the
        // target then keeps the original path.
        if (context.getExternalFilesDir(null) != null){
            mTargetPath = context.getExternalFilesDir(null).getPath() + File.separator
                    + MainApplication.getApplication().getAppName();
        }
        Dbug.d("abc_Storage", "mOriginalPath : " + mOriginalPath + ",\n" +
                ",mTargetPath : " + mTargetPath);
        mExecutors = Executors.newFixedThreadPool(5);
    }

    private Context getContext(){
        if (mContextReference != null){
            return mContextReference.get();
        }

        return null;
    }


    public void destroy(){
        if (mExecutors != null){
            if (!mExecutors.isShutdown()){
                // shutdown lets submitted moves finish but rejects new ones.
                mExecutors.shutdown();
            }
            mExecutors = null;
        }

        if (mContextReference != null){
            mContextReference.clear();
            mContextReference = null;
        }
        // Clearing the static reference makes getInstance throw until init is called again.
        instance = null;
    }

    public boolean isNeedMoveFiles(){
        boolean hasFiles = false;
        // Below Android 10 this always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File file = new File(mOriginalPath);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                hasFiles = files != null && files.length > 0;
                // An empty folder is deleted as a side effect. A listFiles failure returns null,
                // which counts as empty. A missing path or a plain file also gives false.
                if (!hasFiles) {
                    Dbug.d("abc_Storage","delete empty dir : " + file.delete());
                }
            }
        }
        return hasFiles;
    }

    public void moveDirectory(OnMoveFileListener listener){
        moveDirectory(mOriginalPath, mTargetPath, listener);
    }

    /**
     * Errors found by these checks reach the listener directly on the caller's thread. Start,
     * finish and IO errors arrive later on the main thread. The listener may be null.
     */
    public void moveDirectory(String originalPath, String targetPath, OnMoveFileListener listener){
        String errorMsg = null;
        if (originalPath == null || targetPath == null){
            errorMsg = "invalid args.";
            if (listener != null){
                listener.onMoveError(OnMoveFileListener.ERR_INVALID_ARGS, errorMsg);
            }
            return;
        }

        // Plain string comparison, so two spellings of the same folder pass this check.
        if (originalPath.equals(targetPath)){
            errorMsg = "The target path is the same as the src path.";
            if (listener != null){
                listener.onMoveError(OnMoveFileListener.ERR_PATH_NO_CHANGE, errorMsg);
            }
            return;
        }

        File originalFile = new File(originalPath);
        if (!originalFile.exists()){
            errorMsg = "src file is not exist.";
            if (listener != null){
                listener.onMoveError(OnMoveFileListener.ERR_SRC_PATH_NOT_EXIST, errorMsg);
            }
            return;
        }

        if (mExecutors != null && !mExecutors.isShutdown()){
            // A Thread subclass used only as a Runnable: its run executes on a pool thread and the
            // Thread itself is never started.
            MoveDirectoryThread thread = new MoveDirectoryThread(originalPath, targetPath,
                    listener);
            mExecutors.submit(thread);
        }else {
            if (listener != null){
                listener.onMoveError(OnMoveFileListener.ERR_CREATE_THREAD, "create thread failed.");
            }
        }
    }



    private static class MoveDirectoryThread extends Thread {
        private String mOriginalPath;
        private String mTargetPath;
        private OnMoveFileListener mOnMoveFileListener;

        private final Handler mHandler;

        private MoveDirectoryThread(String originalPath, String targetPath,
                                    OnMoveFileListener onMoveFileListener) {
            // Bound to the main looper, so callbacks run on the main thread whatever thread built
            // the worker.
            mHandler = new Handler(Looper.getMainLooper());
            mOriginalPath = originalPath;
            mTargetPath = targetPath;
            mOnMoveFileListener = onMoveFileListener;
        }

        @Override
        public void run() {
            // Repeated here because run can also be called on its own, outside moveDirectory.
            if (mOriginalPath == null || mTargetPath == null){
                onError(OnMoveFileListener.ERR_INVALID_ARGS, "invalid args.");
                return;
            }

            onStart(mOriginalPath, mTargetPath);
            boolean success = FileUtil.moveDirectory(mOriginalPath, mTargetPath);
            if (!success){
                try {
                    File targetFile = new File(mTargetPath);
                    // Commons IO moveDirectory fails when the destination already exists, so any
                    // target is removed before the second attempt.
                    if (targetFile.exists()){
                        FileUtil.deleteFile(targetFile);
                    }
                    FileUtils.moveDirectory(new File(mOriginalPath), targetFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    onError(OnMoveFileListener.ERR_IO_EXCEPTION, "There are an exception : " + e.getMessage());
                    return;
                }
            }
            // Reached when either the first move or the fallback succeeded.
            onFinish(mTargetPath);
        }


        private void onStart(String originalPath, String targetPath){
            callEvent(1, 0, originalPath, targetPath);
        }

        private void onFinish(String targetPath){
            callEvent(2, 0, targetPath);
        }

        private void onError(int code, String error){
            callEvent(3, code, error);
        }

        /**
         * Types 1, 2 and 3 mean start, finish and error. Start needs two strings in message;
         * finish and error use message[0]. Nothing is posted when there is no listener.
         */
        private void callEvent(final int type, final int code, final String... message){
            if (mOnMoveFileListener == null){
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnMoveFileListener == null){
                        return;
                    }
                    // Any other type is ignored.
                    switch (type){
                        case 1:
                            mOnMoveFileListener.onMoveStart(message[0], message[1]);
                            break;
                        case 2:
                            mOnMoveFileListener.onMoveFinish(message[0]);
                            break;
                        case 3:
                            mOnMoveFileListener.onMoveError(code, message[0]);
                            break;
                    }
                }
            });
        }
    }


    /**
     * Codes 1 to 4 come from the checks in moveDirectory, with 1 also raised by the worker; code 5
     * comes from an IOException during the fallback move.
     */
    public interface OnMoveFileListener {

        int ERR_INVALID_ARGS = 1;
        int ERR_PATH_NO_CHANGE = 2;
        int ERR_SRC_PATH_NOT_EXIST = 3;
        int ERR_CREATE_THREAD = 4;
        int ERR_IO_EXCEPTION = 5;

        void onMoveStart(String originalPath, String targetPath);

        void onMoveFinish(String targetPath);

        void onMoveError(int code, String error);
    }

}
