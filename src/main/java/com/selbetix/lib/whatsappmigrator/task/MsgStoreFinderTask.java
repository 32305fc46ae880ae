/*
 * Searches a given directory tree for Android message store databases and sets one as the
 * activity's target archive. The background step walks from the root passed to execute, collecting
 * each readable, non-empty file that DatabaseFileFilter admits. A single match is selected
 * automatically. Several matches are offered in a chooser only if setShowChooser(true) was called
 * before the result arrives; otherwise no target is set. An empty search or an exception shows a
 * not-found toast.
 */
package com.selbetix.lib.whatsappmigrator.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selbetix.lib.whatsappmigrator.MainActivity;
import com.selbetix.lib.whatsappmigrator.ProgressDialogs;
import com.selbetix.lib.whatsappmigrator.utils.AppLog;
import com.selbetix.lib.whatsappmigrator.utils.ArchiveSelector;
import com.selbetix.lib.whatsappmigrator.utils.ByteSizeFormatter;
import com.selbetix.lib.whatsappmigrator.utils.filter.DatabaseFileFilter;
import com.selbetix.whatsappmigrator.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class MsgStoreFinderTask extends ActivityTask<File, Void, Boolean> {
    /**
     * listFiles applies this filter to directories as well, so it also decides which folders are
     * descended into.
     */
    private FileFilter fileFilter;
    private List<File> foundFiles;
    /**
     * False by default. It must be set to true before the task finishes for several matches to
     * open a dialog.
     */
    private boolean showChooser;

    public MsgStoreFinderTask(MainActivity mainActivity) {
        super(mainActivity);
        this.foundFiles = new ArrayList<>();
        this.fileFilter = new DatabaseFileFilter();
        this.showChooser = false;
    }

    /**
     * Records readable, non-empty non-directories and recurses into readable directories. A null
     * listing ends that branch.
     */
    private void searchDirectory(File parent) {
        if (parent.isDirectory() && parent.canRead()) {
            AppLog.info("WazzapMigrator", "Searching msgstore.db in " + parent.getAbsolutePath());
            File[] children = parent.listFiles(this.fileFilter);
            if (children != null) {
                for (File file : children) {
                    this.searchDirectory(file);
                }
            }
        } else if (parent.canRead() && parent.length() != 0) {
            AppLog.info("WazzapMigrator", "Found msgstore.db @ " + parent.getAbsolutePath());
            this.foundFiles.add(parent);
        }
    }

    @Override
    protected Boolean doInBackground(File... roots) {
        try {
            // Only the first root is searched, so execute needs at least one File.
            this.searchDirectory(roots[0]);
            return !this.foundFiles.isEmpty();
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
            AppLog.error("WazzapMigrator", exception.getMessage());
            return false;
        }
    }

    @Override
    protected void onResult(Boolean found) {
        ProgressDialogs.dismiss(this.activityRef.get().getSupportFragmentManager());
        if (found) {
            if (this.foundFiles.size() == 1) {
                AppLog.info("WazzapMigrator", "A single msgstore.db.crypt was found. Auto-selecting it as target Android archive");
                ArchiveSelector.select(this.foundFiles.get(0));
                this.activityRef.get().setTargetArchive(this.foundFiles.get(0));
            } else if (this.showChooser) {
                AppLog.info("WazzapMigrator", "Multiple msgstore.db.crypt were found");
                int index = 0;
                CharSequence[] labels = new CharSequence[this.foundFiles.size()];
                for (File file : this.foundFiles) {
                    // Labels hold the file name and formatted size in foundFiles order, so which
                    // maps straight back onto the list.
                    labels[index++] = file.getName() + " (" + ByteSizeFormatter.format(file.length()) + ")";
                }
                new AlertDialog.Builder(this.activityRef.get()).setTitle(R.string.select_android_archive).setItems(labels, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AppLog.info("WazzapMigrator", "Selected index " + which + ", file " + MsgStoreFinderTask.this.foundFiles.get(which).getAbsolutePath());
                        ArchiveSelector.select(MsgStoreFinderTask.this.foundFiles.get(which));
                        MsgStoreFinderTask.this.activityRef.get().setTargetArchive(MsgStoreFinderTask.this.foundFiles.get(which));
                    }
                }).create().show();
            }
        } else {
            Toast.makeText(this.activityRef.get(), R.string.msgstore_not_found, Toast.LENGTH_LONG).show();
        }
    }

    public void setShowChooser(boolean showChooser) {
        this.showChooser = showChooser;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ProgressDialogs.show(this.activityRef.get().getSupportFragmentManager(), this.activityRef.get().getString(R.string.please_wait_minutes), this.activityRef.get().getString(R.string.searching_msgstore));
    }
}
