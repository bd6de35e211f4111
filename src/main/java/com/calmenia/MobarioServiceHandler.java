package com.calmenia;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calmenia.common.AppUtils;
import com.calmenia.support.Config;
import com.calmenia.support.DownloadState;

/** Receives events from different download tasks and starts InAppService if all downloads have completed */
final class MobarioServiceHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        // 7001 retries a failed download; 7002 marks one task done.
        super.handleMessage(msg);

        switch (msg.what) {
            case 7001:
                // A download failed: start again if still in progress and the network is available
                if (MobarioService.allTasksDone() || Config.downloadState != DownloadState.IN_PROGRESS || MobarioService.appContext == null)
                {
                    break;
                }
                // Without a network nothing is retried; only a later failure message retries.
                if(!AppUtils.isNetworkAvailable(MobarioService.appContext)){
                    break;
                }
                MobarioService.startDownload(MobarioService.appContext);
                AppUtils.showMessage(MobarioService.appContext, "An error has occured. Downloading again.");
                break;
            case 7002:
                // A download task finished; arg1 is its index
                // arg1 must be a valid index into taskFlags or this throws; a repeated index just
                // leaves the flag true.
                MobarioService.taskFlags[msg.arg1] = true;
                if (MobarioService.allTasksDone()){
                    // The stored flag is written before anyone is told, so it is already set when
                    // the service starts.
                    AppUtils.putBoolean(MobarioService.appContext, "mobario_images_downloaded", true);
                    Config.downloadState = DownloadState.Ended;
                    Log.e(MobarioService.class.toString(), "Finished Downloading");
                    // A running service is told directly. Otherwise the service starts only if
                    // isEulaAgreed allows it; if not, waitingForImages stays unchanged.
                    if(InAppService.current != null) {
                        Config.waitingForImages = false;
                        InAppService.current.onImagesDownloaded();
                        return;
                    } else if(MobarioService.isEulaAgreed(MobarioService.appContext)) {
                        Config.waitingForImages = false;
                        MobarioService.startInAppService();
                    }
                }
                break;
        }
    }
}
