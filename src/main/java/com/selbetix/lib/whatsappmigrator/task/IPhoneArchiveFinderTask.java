/*
 * Searches the whole external storage tree for iPhone chat archives and sets one as the activity's
 * source. The background step walks directories recursively, keeping in foundArchives each
 * readable, non-empty file that the filter lets through. The result step selects a single archive
 * automatically or, when there are several, asks the user to choose in a dialog. In snackbar mode
 * it instead shows a snackbar whose action reruns the search in dialog mode. When nothing is found
 * it shows a toast and calls onArchiveNotFound on the activity.
 */
package com.selbetix.lib.whatsappmigrator.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.ProgressDialogs;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.lib.whatsappmigrator.utils.ArchiveSelector;
import com.selbetix.lib.whatsappmigrator.utils.ByteSizeFormatter;
import com.selbetix.lib.whatsappmigrator.utils.StorageUtils;
import com.selbetix.lib.whatsappmigrator.utils.filter.FileFilterAll;
import com.selbetix.lib.whatsappmigrator.utils.filter.IPhoneArchiveFilter;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class IPhoneArchiveFinderTask extends ActivityTask<Void, Void, Boolean> {
    /**
     * Filled by searchDirectory in walk order. The dialog labels and the click indexes both depend
     * on that order.
     */
    private List<File> foundArchives;
    /**
     * Chosen once from StorageUtils.useIPhoneArchiveFilter(). Because listFiles applies the filter
     * to directories as well, a directory it rejects is never entered.
     */
    private final FileFilter archiveFilter;
    /**
     * When true, several matches produce a snackbar instead of a chooser dialog.
     */
    private final boolean snackbarMode;

    public IPhoneArchiveFinderTask(MainActivity mainActivity) {
        this(mainActivity, false);
    }

    public IPhoneArchiveFinderTask(MainActivity mainActivity, boolean snackbarMode) {
        super(mainActivity);
        this.foundArchives = new ArrayList<>();
        this.archiveFilter = StorageUtils.useIPhoneArchiveFilter() ? new IPhoneArchiveFilter() : new FileFilterAll();
        this.snackbarMode = snackbarMode;
    }

    /**
     * Recurses into readable directories. A readable non-directory of non-zero length is recorded,
     * while empty or unreadable entries are skipped. A null array from listFiles ends that branch.
     */
    private void searchDirectory(File parent) {
        if (parent.isDirectory() && parent.canRead()) {
            AppLog.info("WazzapMigrator", "Searching " + this.activityRef.get().getString(R.string.sourceFile) + " in " + parent.getAbsolutePath());
            File[] children = parent.listFiles(this.archiveFilter);
            if (children != null) {
                for (File file : children) {
                    this.searchDirectory(file);
                }
            }
        } else if (parent.canRead() && parent.length() != 0) {
            AppLog.info("WazzapMigrator", "Found " + this.activityRef.get().getString(R.string.sourceFile) + " @ " + parent.getAbsolutePath());
            this.foundArchives.add(parent);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Starts from the external storage root. The result is true exactly when at least one
            // archive was collected.
            this.searchDirectory(Environment.getExternalStorageDirectory());
            return !this.foundArchives.isEmpty();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("WazzapMigrator", e.getMessage());
            return false;
        }
    }

    @Override
    protected void onResult(Boolean found) {
        ProgressDialogs.dismiss(this.activityRef.get().getSupportFragmentManager());
        if (found) {
            AppLog.info("WazzapMigrator", "Found " + this.foundArchives.size() + " " + this.activityRef.get().getString(R.string.sourceFile));
            // Exactly one archive is marked with ArchiveSelector and set as the source without
            // asking.
            if (this.foundArchives.size() == 1) {
                this.activityRef.get().analytics.logEvent("archive_automatic", new Bundle());
                AppLog.info("WazzapMigrator", "A single " + this.activityRef.get().getString(R.string.sourceFile) + " was found. Auto-selecting it as source iPhone archive");
                ArchiveSelector.select(this.foundArchives.get(0));
                this.activityRef.get().setSourceArchive(this.foundArchives.get(0));
            } else {
                int index = 0;
                // Labels are built only in dialog mode, because snackbar mode leaves the choice to
                // a new search.
                if (!this.snackbarMode) {
                    AppLog.info("WazzapMigrator", "Multiple " + this.activityRef.get().getString(R.string.sourceFile) + " were found");
                    CharSequence[] labels = new CharSequence[this.foundArchives.size()];
                    for (File file : this.foundArchives) {
                        // Prefixes the parent folder name when it is longer than one character.
                        // For example, a file in /storage/emulated/0/Download shows as
                        // Download/ChatStorage.sqlite followed by its size.
                        labels[index++] = (file.getParentFile().getName().length() > 1 ? file.getParentFile().getName() + "/" : "") + file.getName() + " (" + ByteSizeFormatter.format(file.length()) + ")";
                    }
                    new AlertDialog.Builder(this.activityRef.get()).setTitle(this.activityRef.get().getString(R.string.select_iphone_archive)).setItems(labels, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            IPhoneArchiveFinderTask.this.activityRef.get().analytics.logEvent("archive_manual", new Bundle());
                            // which indexes foundArchives directly, because the labels were filled
                            // in the same order.
                            AppLog.info("WazzapMigrator", "Selected index " + which + ", file " + IPhoneArchiveFinderTask.this.foundArchives.get(which).getAbsolutePath());
                            ArchiveSelector.select(IPhoneArchiveFinderTask.this.foundArchives.get(which));
                            IPhoneArchiveFinderTask.this.activityRef.get().setSourceArchive(IPhoneArchiveFinderTask.this.foundArchives.get(which));
                        }
                    }).create().show();
                } else {
                    Snackbar snackbar = Snackbar.make(this.activityRef.get().findViewById(R.id.outerLayoutWrapper), R.string.multiple_archives_found, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.choose_file, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The action starts a fresh task in dialog mode, which repeats the
                            // full search and then shows the chooser.
                            new IPhoneArchiveFinderTask(IPhoneArchiveFinderTask.this.activityRef.get(), false).execute();
                        }
                    });
                    snackbar.show();
                }
            }
        } else {
            // Reached after an empty search and after any exception in the background step.
            Toast.makeText(this.activityRef.get(), R.string.no_chatstorage_sqlite_found, Toast.LENGTH_LONG).show();
            this.activityRef.get().onArchiveNotFound();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppLog.info("WazzapMigrator", "IPhoneArchiveFinder starting");
        ProgressDialogs.show(this.activityRef.get().getSupportFragmentManager(), this.activityRef.get().getString(R.string.please_wait_minutes), this.activityRef.get().getString(R.string.searching_chatstorage_sqlite));
    }

}
