package com.talbetix.hr_monitor.model;

import java.io.File;

/**
 * A stored file and whether it is checked in the select files list.
 */
public class AHRMFile {

    private File file;
    private boolean checked;

    public AHRMFile(File aFile) {
        file = aFile;
    }

    public File getFile() {
        return file;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean aChecked) {
        checked = aChecked;
    }
}
