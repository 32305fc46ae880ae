/*
 * Opened by MainActivity after a successful migration; shows the warning, update and install
 * slides in the order they are added to the tutorial.
 */
package com.selbetix.lib.whatsappmigrator;

import android.os.Bundle;

import com.selbetix.whatsappmigrator.R;

/**
 * The steps after a migration: update or install WhatsApp and restore the result.
 */
public class PostMigrationActivity extends TutorialActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(HowToFragment.newInstance(R.layout.slide_post_warning));
        addSlide(HowToFragment.newInstance(R.layout.slide_post_update));
        addSlide(HowToFragment.newInstance(R.layout.slide_post_install));
    }
}
