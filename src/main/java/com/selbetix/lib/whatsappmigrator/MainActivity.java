/*
 * Drives the whole migration from one screen. onCreate fixes the storage folders, fills the status
 * list and starts an archive search; onClick turns each button into a background task, and those
 * tasks report back through the public setters, refreshState and the dialog helpers.
 * startMigration picks a migrator by the source's file name and hands it to MigrationTask, whose
 * result comes back through onMigrationFinished. While the migration runs, the migrator reports
 * its steps through ImportSettings, which moves each update onto the UI thread before it touches
 * statusItems and its adapter.
 */
package com.selbetix.lib.whatsappmigrator;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selbetix.lib.whatsappmigrator.adapters.ActionStatusAdapter;
import com.selbetix.lib.whatsappmigrator.model.ItemState;
import com.selbetix.lib.whatsappmigrator.task.ActivityTask;
import com.selbetix.lib.whatsappmigrator.task.DiagnosticsTask;
import com.selbetix.lib.whatsappmigrator.task.DriveBackupCheckTask;
import com.selbetix.lib.whatsappmigrator.task.GoogleDriveSearchTask;
import com.selbetix.lib.whatsappmigrator.task.IPhoneArchiveFinderTask;
import com.selbetix.lib.whatsappmigrator.task.MsgStoreFinderTask;
import com.selbetix.lib.whatsappmigrator.task.NoMediaGalleryTask;
import com.selbetix.lib.whatsappmigrator.utils.AccountUtils;
import com.selbetix.lib.whatsappmigrator.utils.AppConstants;
import com.selbetix.lib.whatsappmigrator.utils.ByteSizeFormatter;
import com.selbetix.lib.whatsappmigrator.utils.ChatMigrator;
import com.selbetix.lib.whatsappmigrator.utils.ChatStorageMigrator;
import com.selbetix.lib.whatsappmigrator.utils.IphoneChatImporter;
import com.selbetix.lib.whatsappmigrator.utils.SupportHelper;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the chosen iPhone and Android archives, a button for each action and the
 * list of migration steps.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Passed unchanged to whichever migrator startMigration builds, as its messages-per-chunk
     * count.
     */
    private static final int MESSAGES_PER_CHUNK = 1000;

    /**
     * The chosen iPhone archive, or null; startMigration reads its name without a null check, and
     * refreshState keeps the start button disabled while it is null.
     */
    public File sourceFile;
    /**
     * Null means no Android archive was chosen; MigrationTask then calls readSource instead of
     * readSourceWithTarget.
     */
    public File targetFile;
    public File downloadsFolder;
    public File appFolder;
    public File whatsAppFolder;
    public File databasesFolder;
    public File whatsAppMediaFolder;
    /**
     * Starts as Downloads/Media and follows the archive once setSourceArchive runs;
     * MediaZipExtractTask unzips into whatever it holds at that moment.
     */
    public File iPhoneMediaFolder;
    public FirebaseAnalytics analytics;
    public SupportHelper supportHelper;

    /**
     * Shared with statusAdapter, which shows it; it is changed only on the UI thread, and each
     * change is followed by notifyDataSetChanged.
     */
    private final List<ItemState> statusItems = new ArrayList<>();
    private ActionStatusAdapter statusAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        analytics = FirebaseAnalytics.getInstance(this);
        supportHelper = new SupportHelper(this);

        // None of these folders is created here; the tasks and migrators that use them are given
        // these File objects.
        downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        appFolder = AppConstants.appFolder();
        whatsAppFolder = new File(Environment.getExternalStorageDirectory(), "WhatsApp");
        databasesFolder = new File(whatsAppFolder, "Databases");
        whatsAppMediaFolder = new File(whatsAppFolder, "Media");
        iPhoneMediaFolder = new File(downloadsFolder, "Media");

        statusAdapter = new ActionStatusAdapter(this, R.layout.actionstatus_item, statusItems);
        ((ListView) findViewById(R.id.listActionStatus)).setAdapter(statusAdapter);
        // Runs before the start-up search so that the archive texts and the button state are right
        // at once, and so that a ChatStorage.sqlite already downloaded is adopted as the source.
        refreshState();
        // The start-up search passes true, unlike the search button, which uses the one-argument
        // constructor.
        new IPhoneArchiveFinderTask(this, true).execute();
    }

    /**
     * Starts one task per button id; an id not listed here does nothing.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnFindIphoneArchive) {
            new IPhoneArchiveFinderTask(this).execute();
        } else if (id == R.id.btnFindAndroidArchive) {
            MsgStoreFinderTask msgStoreFinder = new MsgStoreFinderTask(this);
            msgStoreFinder.setShowChooser(true);
            // The search starts in WhatsApp/Databases, with the chooser turned on.
            msgStoreFinder.execute(databasesFolder);
        } else if (id == R.id.btnDownloadChatStorage) {
            // Both downloads land in the Downloads folder; the ChatStorage download uses the same
            // name that refreshState looks for.
            new GoogleDriveSearchTask(this, new File(downloadsFolder, getString(R.string.sourceFile)), false).execute();
        } else if (id == R.id.btnDownloadMediaZip) {
            new GoogleDriveSearchTask(this, new File(downloadsFolder, "Media.zip"), false).execute();
        } else if (id == R.id.btnCheckDriveBackup) {
            new DriveBackupCheckTask(this, false).execute();
        } else if (id == R.id.btnStartMigration) {
            // Starting a migration first runs the same Drive backup check as its own button, with
            // the flag set to true.
            new DriveBackupCheckTask(this, true).execute();
        } else if (id == R.id.btnSendLogs) {
            new DiagnosticsTask(this, DiagnosticsTask.EmailMode.FULL).execute();
        } else if (id == R.id.btnContact) {
            new DiagnosticsTask(this, DiagnosticsTask.EmailMode.CONTACT).execute();
        } else if (id == R.id.btnHideMedia) {
            new NoMediaGalleryTask(this, NoMediaGalleryTask.Visibility.HIDE).execute();
        } else if (id == R.id.btnShowMedia) {
            new NoMediaGalleryTask(this, NoMediaGalleryTask.Visibility.SHOW).execute();
        }
    }

    /**
     * The iPhone media folder is the Media folder beside the archive.
     */
    public void setSourceArchive(File source) {
        sourceFile = source;
        // getParentFile is null for a bare file name, and File(null, "Media") then gives the
        // relative path Media.
        iPhoneMediaFolder = new File(source.getParentFile(), "Media");
        refreshState();
    }

    public void setTargetArchive(File target) {
        targetFile = target;
        refreshState();
    }

    /**
     * Shows the chosen archives. A ChatStorage.sqlite downloaded from Google Drive becomes the
     * source when none is chosen.
     */
    public void refreshState() {
        File downloaded = new File(downloadsFolder, getString(R.string.sourceFile));
        // length() is 0 for a missing file, so only a non-empty download counts, and it also
        // replaces a chosen source that no longer exists. setSourceArchive calls back into
        // refreshState, which now finds an existing source and falls through, so the recursion
        // stops after one level.
        if ((sourceFile == null || !sourceFile.exists()) && downloaded.length() > 0) {
            setSourceArchive(downloaded);
            return;
        }
        String none = getString(R.string.not_selected);
        ((TextView) findViewById(R.id.txtSourceArchive)).setText(getString(R.string.source_archive, sourceFile != null ? sourceFile.getAbsolutePath() : none));
        ((TextView) findViewById(R.id.txtTargetArchive)).setText(getString(R.string.target_archive, targetFile != null ? targetFile.getAbsolutePath() : none));
        // Only the source is needed to start; a missing target only changes how MigrationTask
        // reads the archives.
        findViewById(R.id.btnStartMigration).setEnabled(sourceFile != null);
    }

    public void onArchiveNotFound() {
        startActivity(new Intent(this, HowToActivity.class));
    }

    /**
     * Sizes go through ByteSizeFormatter, so 1536 and 1048576 bytes read as 1.5 KB and 1.0 MB; a
     * null onOk only closes the dialog.
     */
    public void showInsufficientSpace(long required, long available, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.not_enough_free_space, ByteSizeFormatter.format(required), ByteSizeFormatter.format(available)))
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /**
     * Migrates the source, into the target when one is chosen, off the UI thread.
     */
    public void startMigration() {
        boolean includeMedia = ((CompoundButton) findViewById(R.id.switchIncludeMedia)).isChecked();
        File converted = new File(appFolder, "converted");
        File images = new File(whatsAppMediaFolder, "WhatsApp Images");
        File video = new File(whatsAppMediaFolder, "WhatsApp Video");
        File audio = new File(whatsAppMediaFolder, "WhatsApp Audio");
        File documents = new File(whatsAppMediaFolder, "WhatsApp Documents");
        File gifs = new File(whatsAppMediaFolder, "WhatsApp Animated Gifs");
        ImportSettings settings = new ImportSettings();
        // The source's file name chooses the migrator: the Drive download name gets
        // ChatStorageMigrator and any other name gets IphoneChatImporter. Both get the same
        // arguments, including a null account name when the phone has no Google account.
        ChatMigrator migrator = getString(R.string.sourceFile).equals(sourceFile.getName())
                ? new ChatStorageMigrator(this, settings, getSelectedAccountName(), MESSAGES_PER_CHUNK, appFolder, converted, iPhoneMediaFolder, images, video, audio, documents, gifs, includeMedia)
                : new IphoneChatImporter(this, settings, getSelectedAccountName(), MESSAGES_PER_CHUNK, appFolder, converted, iPhoneMediaFolder, images, video, audio, documents, gifs, includeMedia);
        // Clearing the previous run's steps and result text before starting keeps them from mixing
        // with the new run's.
        statusItems.clear();
        statusAdapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.txtResults)).setText("");
        new MigrationTask(this, migrator, sourceFile, targetFile).execute();
    }

    /**
     * Receives MigrationTask's result; on failure it shows the error's message and does not open
     * the post-migration tutorial.
     */
    private void onMigrationFinished(ChatMigrator migrator, Exception error) {
        if (error != null) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(error.getMessage()).show();
            return;
        }
        ((TextView) findViewById(R.id.txtResults)).setText(migrator.getEncryptedDatabaseFile().getAbsolutePath() + "\n" + migrator.getMigrationStats());
        startActivity(new Intent(this, PostMigrationActivity.class));
    }

    /**
     * The Google account that WhatsApp backs up to: the first one on the phone.
     */
    public String getSelectedAccountName() {
        Account[] accounts = AccountUtils.getAccounts(this);
        // Null when the phone has no Google account.
        return accounts.length > 0 ? accounts[0].name : null;
    }

    public PackageInfo getWhatsAppPackageInfo() {
        return getPackageInfo("com.whatsapp");
    }

    public PackageInfo getAppShellPackageInfo() {
        return getPackageInfo(getPackageName());
    }

    /**
     * Returns null when the package is not installed, so callers of both getters must check for
     * it.
     */
    private PackageInfo getPackageInfo(String packageName) {
        try {
            return getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two fixed ids select the dialogs; any other id falls through to the default, which
        // returns null for ids it does not know.
        if (id == 3255) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle(R.string.collecting_logs);
            dialog.setMessage(getString(R.string.please_wait_minutes));
            // Not cancelable, so it stays until code dismisses it.
            dialog.setCancelable(false);
            return dialog;
        } else if (id == 35351) {
            return new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.error_opening_mail_app).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Puts each migration step in the status list as it starts, checked once it is done.
     */
    public class ImportSettings {
        /**
         * Called by the migrator from its background thread; the list and the adapter are changed
         * only inside the posted Runnable.
         */
        public void onItemUpdated(final ItemState item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // contains uses ItemState's equals, so a second update of the same step
                    // redraws its row instead of adding a new one.
                    if (!statusItems.contains(item)) {
                        statusItems.add(item);
                    }
                    statusAdapter.notifyDataSetChanged();
                }
            });
        }

        public void onItemCompleted(ItemState item) {
            item.setActive(true);
            onItemUpdated(item);
        }
    }

    /**
     * Static, so it reaches MainActivity only through the inherited activityRef rather than
     * through an implicit outer reference.
     */
    private static class MigrationTask extends ActivityTask<Void, Void, Exception> {
        private final ChatMigrator migrator;
        private final File source;
        private final File target;

        MigrationTask(MainActivity activity, ChatMigrator migrator, File source, File target) {
            super(activity);
            this.migrator = migrator;
            this.source = source;
            this.target = target;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                if (target == null) {
                    migrator.readSource(source);
                } else {
                    migrator.readSourceWithTarget(source, target);
                }
                migrator.startMigration();
                return null;
            } catch (Exception e) {
                return e;
            } finally {
                // cleanUp runs after success and failure alike, before the result reaches
                // onResult.
                migrator.cleanUp();
            }
        }

        @Override
        protected void onResult(Exception error) {
            activityRef.get().onMigrationFinished(migrator, error);
        }
    }
}
