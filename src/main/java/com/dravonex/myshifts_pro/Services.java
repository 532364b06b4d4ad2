package com.dravonex.myshifts_pro;

import android.content.Context;

import com.cloudrail.si.interfaces.CloudStorage;

/**
 * The cloud storages that backup and restore use, by the index MainMenu maps BackupModeSelect's
 * buttons onto: 1 Dropbox, 2 Box, 3 Google Drive, 4 OneDrive.
 */
public class Services {
    private static Services instance;
    private final CloudStorage[] services = new CloudStorage[5];

    public static synchronized Services getInstance() {
        if (instance == null) instance = new Services();
        return instance;
    }

    public void prepare(Context context) {
        services[1] = new CloudStorage.Folder("Dropbox");
        services[2] = new CloudStorage.Folder("Box");
        services[3] = new CloudStorage.Folder("GoogleDrive");
        services[4] = new CloudStorage.Folder("OneDrive");
    }

    public CloudStorage getService(int index) {
        return services[index];
    }
}
