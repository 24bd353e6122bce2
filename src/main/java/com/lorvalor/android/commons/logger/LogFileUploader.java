package com.lorvalor.android.commons.logger;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.rainbow.RainbowApplication;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class LogFileUploader extends IntentService {

    Context context;

    public LogFileUploader() {
        super("LogFileUploader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || getAppContext() == null) {
            return;
        }
        // Without the extra the type defaults to 1, and only 0 lets the upload run.
        int paramNetworkType = intent.getIntExtra("paramNetworkType", 1);
        boolean fileUploadStatus;
        File logFilePath = new File(getAppContext().getFilesDir() + File.separator + "wp-remote-logger" + File.separator + "compressed");
        String[] logFiles = logFilePath.list();
        // A missing or unreadable directory gives null, mapped to -1 so it exits the same way as
        // an empty one.
        int count= (logFiles == null ? -1 : logFiles.length);
        if (count <= 0) {
            return;
        }
        List<File> uploadedFiles = new LinkedList<>();
        // Upload only if the app is in foreground, the network is connected and the requested
        // network type matches.
        if (RainbowApplication.getInstance().mIsAppForeground && ReachabilityUtil.isConnectedOrConnecting(getAppContext()) && paramNetworkType == 0) {
            //For each file in the directory...
            for (File file : logFilePath.listFiles()) {
                // Reset for every file so one file's result never carries over to the next.
                fileUploadStatus = false;
                if (RemoteLog.getInstance().config.isSumoLoggingActive) {
                    //...upload it as gzip...
                    fileUploadStatus = (new SumoHttpUploader(RemoteLog.getInstance().config.sumoHttpURL).upload_gZipCompressedFile(file)) != null;
                }
                //...do the above for Splunk too. If either Sumo or Splunk succeeded, the file counts as uploaded.
                if (RemoteLog.getInstance().config.isSplunkLoggingActive && RemoteLog.isSampledForSplunkLogging(getAppContext())
                        && (new SplunkHECUploader(RemoteLog.getInstance().config.splunkHttpURL, RemoteLog.getInstance().config.splunkToken)).upload_gZipCompressedFile(file)) {
                    // Splunk is still tried when Sumo already succeeded; either success marks the
                    // file uploaded.
                    fileUploadStatus = true;
                }
                //...add the file to the uploadedFiles list.
                if (fileUploadStatus) {
                    uploadedFiles.add(file);
                }
            }

        }
        //Delete uploaded files.
        purgeFiles(uploadedFiles);

    }


    /**
     * Delete all files in the list of files passed.
     *
     * @param fileList_
     */
    private static void purgeFiles(List<File> fileList_) {
        if (fileList_ != null && fileList_.size() > 0) {
            for (File eachFile : fileList_) {
                eachFile.delete();
            }
        }
    }

    private Context getAppContext() {
        // Prefers the assigned context field and otherwise falls back to the application context.
        return (context != null ? context : this.getApplicationContext());
    }

}
