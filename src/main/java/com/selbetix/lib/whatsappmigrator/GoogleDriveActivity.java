/*
 * Shows a two-slide tutorial on turning off WhatsApp's Google Drive backup: the backup slide, then
 * the permissions slide, in the order they are added.
 */
package com.selbetix.lib.whatsappmigrator;

import android.os.Bundle;

import com.selbetix.whatsappmigrator.R;

/**
 * How to turn off WhatsApp's Google Drive backup.
 */
public class GoogleDriveActivity extends TutorialActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(HowToFragment.newInstance(R.layout.slide_gdrive_backup));
        addSlide(HowToFragment.newInstance(R.layout.slide_gdrive_permissions));
    }
}
