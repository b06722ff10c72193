/*
 * Process-wide holder of MCU state: a bootloader-mode flag, an Otto event bus reference, and a
 * helper that copies a firmware asset into a file. getInstance returns the single instance, which
 * the nested holder class creates on first use. The flag starts false and the bus starts null
 * until their setters are called.
 */
package com.mirerio.touchoneframework.mcu;

import android.content.Context;

import com.squareup.otto.Bus;

import java.io.File;
import java.io.IOException;

import codec.AssetCopier;

public class McuManager {
    private boolean isBLMode = false;
    private Bus eventBus;
    public static McuManager getInstance() {
        return McuManager.InstanceHolder.instance;
    }
    public static final class InstanceHolder {
        public static final McuManager instance = new McuManager();
    }

    /**
     * Creates the target file when it is missing; a creation failure is only printed. The method
     * then returns whatever AssetCopier.copy reports.
     */
    public boolean copyFirmwareFromAssets(Context context, String fromPath, String toDir, String filename){
        File file = new File(toDir + File.separator + filename);
        if (!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return AssetCopier.copy(context, fromPath, file);
    }

    public boolean  getBootloaderMode() {
        return isBLMode;
    }

    public Bus getEventBus() {
        return this.eventBus;
    }

    public void setBootloaderMode(boolean isBLMode) {
        this.isBLMode = isBLMode;
    }

    public void setEventBus(Bus eventBus) {
        this.eventBus = eventBus;
    }
}
