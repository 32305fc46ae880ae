/*
 * Opened by MainActivity.onArchiveNotFound when no archive is found; shows the extraction slide,
 * then the media slide, in the order they are added to the tutorial.
 */
package com.selbetix.lib.whatsappmigrator;

import android.os.Bundle;

import com.selbetix.whatsappmigrator.R;

/**
 * How to extract ChatStorage.sqlite and bring it to the phone; shown when none is found.
 */
public class HowToActivity extends TutorialActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(HowToFragment.newInstance(R.layout.slide_howto_extract));
        addSlide(HowToFragment.newInstance(R.layout.slide_howto_media));
    }
}
