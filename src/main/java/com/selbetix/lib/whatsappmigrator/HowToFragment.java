/*
 * Serves one tutorial slide whose layout the caller picks, and wires up whichever help buttons and
 * images that layout contains. newInstance stores the layout id in the argument bundle. onCreate
 * reads it back and gets the analytics instance. onCreateView inflates the layout and checks for
 * each known view id, adding a click listener only when that view is present. Most listeners log a
 * named analytics event and then open a URL from a string resource through openUrlResource, while
 * the next-slide buttons move the host AppIntro pager forward instead. The click handlers read the
 * analytics field that onCreate sets.
 */
package com.selbetix.lib.whatsappmigrator;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.selbetix.lib.whatsappmigrator.utils.StorageUtils;
import com.selbetix.whatsappmigrator.R;

public class HowToFragment extends Fragment {
    /**
     * Bundle key shared by newInstance, which writes the layout id, and onCreate, which reads it.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    /**
     * Keeps the int default of 0 when the arguments lack the key, and is used as-is by
     * onCreateView.
     */
    private int layoutResId;
    private FirebaseAnalytics analytics;


    /**
     * Puts the layout id in the fragment arguments instead of a constructor parameter, because the
     * framework recreates fragments with the no-argument constructor and restores their arguments.
     */
    public static HowToFragment newInstance(int layoutResId) {
        HowToFragment frag = new HowToFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Shared by the drive-backup image listener. It logs with an empty bundle, so the event
     * carries only its name.
     */
    private void showDisableGoogleDriveHelp() {
        analytics.logEvent("howto_googledrive", new Bundle());
        openUrlResource(R.string.howToDisableGoogleDriveBackup);
    }

    /**
     * Only passes the result on to the superclass; no request codes are handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here before any view exists, so every click listener attached later in onCreateView
        // can use it.
        this.analytics = FirebaseAnalytics.getInstance(this.getContext());

        // Checks for both null and the key, so a fragment built without newInstance does not fail
        // here.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(layoutResId, container, false);

        // Each block below first checks that the id exists in this layout, so one class can serve
        // slides that contain any mix of these views; a slide without the warning text gets no
        // animation.
        if (view.findViewById(R.id.txtWarningPostMigration) != null) {
            TextView tv = view.findViewById(R.id.txtWarningPostMigration);
            // The update label is placed directly before the resource text, with no separator
            // added between them.
            tv.setText("*** Update " + StorageUtils.getLastUpdate() + " ***" + getString(R.string.warning_post_migration));

            // Scales from the current size to 110% and back, 1200 ms each way, repeating for as
            // long as the animator runs.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.1f);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.1f);
            ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(tv, pvhX, pvhY);
            oa.setDuration(1200);
            oa.setRepeatCount(ObjectAnimator.INFINITE);
            oa.setRepeatMode(ObjectAnimator.REVERSE);
            oa.start();
        }


        if (view.findViewById(R.id.btnShowHowToCopyToAndroid) != null) {
            Button btn = view.findViewById(R.id.btnShowHowToCopyToAndroid);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HowToFragment.this.analytics.logEvent("howto_move", new Bundle());
                            openUrlResource(R.string.howToTransferChatStorageToAndroid);
                        }
                    });
        }

        if (view.findViewById(R.id.btnShowHowToExtractChatStorage) != null) {
            Button btn = view.findViewById(R.id.btnShowHowToExtractChatStorage);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HowToFragment.this.analytics.logEvent("howto_extract", new Bundle());
                            openUrlResource(R.string.howToExtractChatStorageWindowsUrl);
                        }
                    });
        }

        // Unlike its neighbours, this button opens its URL without logging an analytics event.
        if (view.findViewById(R.id.btnShowHowToDownloadWa) != null) {
            Button btn = view.findViewById(R.id.btnShowHowToDownloadWa);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUrlResource(R.string.howtoInstallWhatsapp);
                        }
                    });
        }

        if (view.findViewById(R.id.btnShowHelpLocalBackupNotFound) != null) {
            Button btn = view.findViewById(R.id.btnShowHelpLocalBackupNotFound);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HowToFragment.this.analytics.logEvent("howto_backupnotfound", new Bundle());
                            openUrlResource(R.string.howtoLocalBackupNotFound);
                        }
                    });
        }

        if (view.findViewById(R.id.itemShowMediaPage) != null) {
            Button btn = view.findViewById(R.id.itemShowMediaPage);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HowToFragment.this.analytics.logEvent("howto_media", new Bundle());
                            openUrlResource(R.string.howToImportMediaUrl);
                        }
                    });
        }

        // This id is an ImageButton, not a Button, so the lookup is assigned to that type.
        if (view.findViewById(R.id.btnShowInstallWhatsApp) != null) {
            ImageButton btn = view.findViewById(R.id.btnShowInstallWhatsApp);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HowToFragment.this.analytics.logEvent("install_wa", new Bundle());
                            // The package id is placed in the store URI, first with the scheme
                            // that a store app handles and then in the web fallback.
                            final String appPackageName = "com.whatsapp";
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                // No store app: fall back to the web page
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });
        }


        if (view.findViewById(R.id.itemShowPrivacyPolicy) != null) {
            Button btn = view.findViewById(R.id.itemShowPrivacyPolicy);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HowToFragment.this.analytics.logEvent("privacy_policy", new Bundle());
                            openUrlResource(R.string.privacyUrl);
                        }
                    });
        }


        if (view.findViewById(R.id.imageMedia) != null) {
            ImageView imgv = view.findViewById(R.id.imageMedia);
            imgv.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HowToFragment.this.analytics.logEvent("media_image", new Bundle());
                            openUrlResource(R.string.mediaScreenUrl);
                        }
                    });
        }

        // Sends the click through showDisableGoogleDriveHelp, which does both the logging and the
        // URL opening.
        if (view.findViewById(R.id.imgDisableWhatsappGoogleDriveBackup) != null) {
            ImageView imgv = view.findViewById(R.id.imgDisableWhatsappGoogleDriveBackup);
            imgv.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HowToFragment.this.showDisableGoogleDriveHelp();
                        }
                    });
        }

        if (view.findViewById(R.id.btnShowHelpUpdateWhatsApp) != null) {
            Button btn = view.findViewById(R.id.btnShowHelpUpdateWhatsApp);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HowToFragment.this.analytics.logEvent("howto_updatewa", new Bundle());
                            openUrlResource(R.string.howtoUpdateWhatsapp);
                        }
                    });
        }

        // Casts the host activity to AppIntro to reach its pager; this works only when the
        // fragment sits inside an AppIntro activity.
        if(view.findViewById(R.id.btnShowNextHowToDownloadWa) != null) {
            Button btn = view.findViewById(R.id.btnShowNextHowToDownloadWa);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            analytics.logEvent("show_updatewa", new Bundle());
                            ((AppIntro) getActivity()).getPager().goToNextSlide();
                        }
                    });
        }

        // Same pager step as the previous button, but without an analytics event.
        if(view.findViewById(R.id.btnShowPostMigrationNextStep) != null) {
            Button btn = view.findViewById(R.id.btnShowPostMigrationNextStep);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((AppIntro) getActivity()).getPager().goToNextSlide();
                        }
                    });
        }

        // Opens its URL without logging an event.
        if(view.findViewById(R.id.btnOpenPermissionLink) != null) {
            Button btn = view.findViewById(R.id.btnOpenPermissionLink);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUrlResource(R.string.googlePermissionsUrl);
                        }
                    });
        }

        // Third next-slide button; it moves the pager on without logging, like the post-migration
        // one.
        if(view.findViewById(R.id.btnShowNextGdrive) != null) {
            Button btn = view.findViewById(R.id.btnShowNextGdrive);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((AppIntro) getActivity()).getPager().goToNextSlide();
                        }
                    });
        }
        return view;
    }

    /**
     * Turns the string resource into a URI and asks the system to view it; the user's handler app
     * decides how it opens.
     */
    protected void openUrlResource(int resId) {
        try {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(resId)));
            startActivity(browserIntent);
        }
        catch (ActivityNotFoundException ex) {
            // Without a handler app it shows a short toast instead. The toast is skipped when the
            // fragment has no activity, because it needs one as its context.
            if(getActivity()!=null) Toast.makeText(getActivity(), R.string.please_install_browser, Toast.LENGTH_SHORT).show();
        }
    }


}
