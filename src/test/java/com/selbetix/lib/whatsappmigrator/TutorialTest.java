/*
 * Tests the three AppIntro tutorial activities: their links start ACTION_VIEW intents with URLs
 * taken from string resources, their buttons move the pager, and they log begin, complete and skip
 * events. The events are read back from the log tag FA through ShadowLog. The class does not
 * extend AppTestBase, so it builds each activity with Robolectric itself and idles the main looper
 * after each step that posts work. The last test turns on activity resolution so that links no app
 * can handle fall back to a toast or to a web page.
 */
package com.selbetix.lib.whatsappmigrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntro;
import com.selbetix.lib.whatsappmigrator.utils.StorageUtils;
import com.selbetix.whatsappmigrator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * setup runs the activity through create, start and resume; idling the main looper runs posted
     * work so the begin event is logged before it is checked.
     */
    private static <T extends AppIntro> T open(Class<T> tutorial) {
        T activity = Robolectric.buildActivity(tutorial).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tutorial_begin item_id=" + tutorial.getName(), lastEvent());
        return activity;
    }

    private static String lastEvent() {
        // Message of the most recent FA log entry; if nothing was logged, get(-1) throws
        // IndexOutOfBoundsException.
        return ShadowLog.getLogsForTag("FA").get(ShadowLog.getLogsForTag("FA").size() - 1).msg;
    }

    /** Clicks the view and checks that it opened the URL string with ACTION_VIEW. */
    private static void assertOpens(Activity activity, int viewId, int urlId) {
        // getNextStartedActivity removes the intent it returns, so repeated calls check each
        // click's intent in turn.
        activity.findViewById(viewId).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(urlId), intent.getDataString());
    }

    /**
     * Idles so the pager finishes moving before its current item is read; slides count from zero.
     */
    private static void next(AppIntro activity, int buttonId, int expectedSlide) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expectedSlide, activity.getPager().getCurrentItem());
    }

    @Test
    public void googleDriveTutorialShowsHowToTurnOffTheBackup() {
        GoogleDriveActivity activity = open(GoogleDriveActivity.class);
        assertOpens(activity, R.id.imgDisableWhatsappGoogleDriveBackup, R.string.howToDisableGoogleDriveBackup);
        // The same image click also logs this event.
        assertEquals("howto_googledrive", lastEvent());
        next(activity, R.id.btnShowNextGdrive, 1);
        assertOpens(activity, R.id.btnOpenPermissionLink, R.string.googlePermissionsUrl);
        // Finishing through Done logs the complete event and closes the tutorial.
        activity.onDonePressed(null);
        assertEquals("tutorial_complete item_id=" + GoogleDriveActivity.class.getName(), lastEvent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void howToTutorialLinksToEachHelpPage() {
        HowToActivity activity = open(HowToActivity.class);
        assertOpens(activity, R.id.btnShowHowToExtractChatStorage, R.string.howToExtractChatStorageWindowsUrl);
        assertOpens(activity, R.id.btnShowHowToCopyToAndroid, R.string.howToTransferChatStorageToAndroid);
        assertOpens(activity, R.id.btnShowHelpLocalBackupNotFound, R.string.howtoLocalBackupNotFound);
        assertOpens(activity, R.id.itemShowMediaPage, R.string.howToImportMediaUrl);
        assertOpens(activity, R.id.imageMedia, R.string.mediaScreenUrl);
        assertOpens(activity, R.id.itemShowPrivacyPolicy, R.string.privacyUrl);

        // Skipping logs the skip event and closes the tutorial, even though not every slide was
        // shown.
        activity.onSkipPressed(null);
        assertEquals("tutorial_skip item_id=" + HowToActivity.class.getName(), lastEvent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void postMigrationTutorialWarnsAndLeadsToWhatsApp() {
        PostMigrationActivity activity = open(PostMigrationActivity.class);
        String warning = ((TextView) activity.findViewById(R.id.txtWarningPostMigration)).getText().toString();
        // The warning starts with a banner holding StorageUtils.getLastUpdate() and then the
        // string resource, with no space between them.
        assertEquals("*** Update " + StorageUtils.getLastUpdate() + " ***" + activity.getString(R.string.warning_post_migration), warning);
        next(activity, R.id.btnShowPostMigrationNextStep, 1);
        assertOpens(activity, R.id.btnShowHelpUpdateWhatsApp, R.string.howtoUpdateWhatsapp);
        next(activity, R.id.btnShowNextHowToDownloadWa, 2);
        assertOpens(activity, R.id.btnShowHowToDownloadWa, R.string.howtoInstallWhatsapp);

        // Installing opens the app's store entry through the market scheme.
        activity.findViewById(R.id.btnShowInstallWhatsApp).performClick();
        assertEquals("market://details?id=com.whatsapp", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void linksFallBackWhenNothingHandlesThem() {
        // Makes startActivity fail for intents that no installed activity resolves, which is how a
        // phone without a browser or store behaves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PostMigrationActivity activity = open(PostMigrationActivity.class);
        next(activity, R.id.btnShowPostMigrationNextStep, 1);
        // No browser: a toast asks for one.
        activity.findViewById(R.id.btnShowHelpUpdateWhatsApp).performClick();
        assertEquals(activity.getString(R.string.please_install_browser), ShadowToast.getTextOfLatestToast());

        // No store app: install opens the store's web page in the browser.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
        // Registered only for this exact web intent, so the market intent still does not resolve
        // and the fallback to the web page is what gets tested.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        next(activity, R.id.btnShowNextHowToDownloadWa, 2);
        activity.findViewById(R.id.btnShowInstallWhatsApp).performClick();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
