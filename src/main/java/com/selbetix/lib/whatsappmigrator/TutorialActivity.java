/*
 * Base AppIntro activity for the tutorial screens. It sets the shared done and skip labels and the
 * bar colour, and logs begin, complete and skip analytics events tagged with the concrete subclass
 * name. Both done and skip finish the activity. No slides are added here.
 */
package com.selbetix.lib.whatsappmigrator;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selbetix.whatsappmigrator.R;

public abstract class TutorialActivity extends AppIntro {

    private FirebaseAnalytics analytics;


    @Override
    public void applyOverrideConfiguration(Configuration configuration) {
        // Take the base configuration but keep the requested UI mode
        if (configuration != null) {
            int uiMode = configuration.uiMode;
            // Overwrites every field with the base resources' configuration, so only the saved
            // uiMode survives from the incoming one; null passes straight to the superclass.
            configuration.setTo(getBaseContext().getResources().getConfiguration());
            configuration.uiMode = uiMode;
        }

        super.applyOverrideConfiguration(configuration);
    }

    /**
     * Uses the runtime class, so each subclass reports its own fully qualified name as the item
     * id.
     */
    protected Bundle createItemBundle() {
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.ITEM_ID, this.getClass().getName());
        return b;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.analytics = FirebaseAnalytics.getInstance(this);


        setDoneText(getString(R.string.done));
        setSkipText(getString(R.string.skip));
        setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // Logged after the analytics field is set, so the same item bundle shape is used for
        // begin, complete and skip.
        this.analytics.logEvent("tutorial_begin", this.createItemBundle());
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        this.analytics.logEvent("tutorial_complete", this.createItemBundle());
        finish();
    }



    @Override
    public void onSkipPressed(Fragment currentFragment) {
        this.analytics.logEvent("tutorial_skip", this.createItemBundle());
        finish();
    }

}
