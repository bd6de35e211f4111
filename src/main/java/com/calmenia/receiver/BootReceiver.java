package com.calmenia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calmenia.MobarioService;
import com.calmenia.support.Config;
import com.calmenia.utils.FileUtils;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = FileUtils.readTextFile(new File(Config.baseDirectory + "mobarioPackage.txt"), context);
        // Only the app whose package name matches the one stored in the file starts the service; a
        // null or differing read leaves the broadcast ignored.
        if (context.getPackageName().equals(packageName)) {
            long activeApplicationId = FileUtils.readLongFromFile(context, new File(Config.baseDirectory + "active_app.txt"));
            File activeApp = new File(Config.baseDirectory + "active_app.txt");
            if (activeApp.exists()) {
                FileUtils.readLongFromFile(context, activeApp);
            }
            // The cast keeps only the low 32 bits of the stored id.
            MobarioService.start(context, (int) activeApplicationId, true);
        }
    }
}
