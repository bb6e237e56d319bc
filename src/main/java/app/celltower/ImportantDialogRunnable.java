/*
 * Shows a dialog asking the user to go online once, and on "Ok" downloads a tower database file
 * named from two tower numbers, then records a preference flag and reports the result. run builds
 * the first dialog on the UI thread. Its button handler shows a progress dialog that cannot be
 * cancelled and creates a TimeUtils.BackgroundTask. That task's runInBackground does the download
 * and returns to the UI thread through runOnUiThread for every view change. The progress dialog is
 * dismissed on both the success path and the failure path, and those dismiss calls are what close
 * it.
 */
package app.celltower;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.solrodex.train.R;

public class ImportantDialogRunnable implements Runnable {
    public final Activity activity;
    /**
     * With towerSecond this forms the names and the key: 12 and 34 give the local file "12-34.db",
     * the remote "12_34.db" and the preference key "tower12-34".
     */
    public final int towerFirst;
    public final int towerSecond;

    public ImportantDialogRunnable(Activity activity, int towerFirst, int towerSecond) {
        this.activity = activity;
        this.towerFirst = towerFirst;
        this.towerSecond = towerSecond;
    }

    @Override
    public void run() {
        // create() returns the dialog itself, so the title, message and button below are set on
        // the AlertDialog rather than on a builder.
        AlertDialog builder = new MaterialAlertDialogBuilder(activity).create();
        // It is inflated with no parent, so the layout's root params are not applied; the view
        // serves only as the custom title.
        View alert = activity.getLayoutInflater().inflate(R.layout.alert, null);
        MaterialTextView titleView = alert.findViewById(R.id.alert);
        titleView.setText("Important!");
        titleView.setTextColor(activity.getResources().getColor(android.R.color.white));
        alert.setBackgroundColor(activity.getResources().getColor(R.color.newblue));

        builder.setCustomTitle(alert);
        String message = "For Using Cell tower mode in Offline mode, Spot My Train needs to Download a small file .\n Please Turn on Internet once to download file and \n After this, Cell tower mode will work completely Offline!...";

        builder.setMessage(message);

        // The download starts only from this button; closing the dialog any other way starts
        // nothing.
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Because setCancelable(false) follows, only the dismiss calls in the background
                // callbacks close this dialog.
                final ProgressDialog progress = new ProgressDialog(activity, R.style.alert);
                View alert = activity.getLayoutInflater().inflate(R.layout.alert, null);
                // It is final so the background code can set "Processing...." on it through
                // runOnUiThread.
                final MaterialTextView titleView = alert.findViewById(R.id.alert);
                titleView.setTextColor(activity.getResources().getColor(android.R.color.white));
                alert.setBackgroundColor(activity.getResources().getColor(R.color.green));
                progress.setCustomTitle(alert);
                progress.setCancelable(false);
                progress.show();
                // The task is an inner class of a new TimeUtils instance, and nothing is called on
                // it after construction.
                new TimeUtils().new BackgroundTask() {

                    @Override
                    public void runInBackground() {
                        // The saved name uses a hyphen, while the remote name built below uses an
                        // underscore.
                        final String file = towerFirst + "-" + towerSecond + ".db";
                        try {
                            // Views are changed on the UI thread only.
                            activity.runOnUiThread(() -> titleView.setText("Processing...."));
                            String file2 = towerFirst + "_" + towerSecond + ".db";
                            // If downloadFile throws, control jumps to the catch, so the flag
                            // below is written only after a download that did not throw.
                            TimeUtils.downloadFile(activity, file,
                                    "https://github.com/example-org/example-repo/blob/main/tower/" + file2 + "?raw=true");
                            // This key lets other code check whether the file for this tower pair
                            // was already fetched.
                            TimeUtils.setPreference(activity, "tower" + towerFirst + "-" + towerSecond, "true");

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            activity);

                                    builder.setMessage("Done! \n Now click on refresh button and you can use cell tower mode Totally Offline..");
                                    builder.setPositiveButton("Ok", null);
                                    builder.show();
                                    // The progress dialog is closed once the "Done!" dialog has
                                    // been shown.
                                    progress.dismiss();
                                }
                            });

                        } catch (final Exception e) {

                            // On any failure the user gets a long toast and the progress dialog is
                            // closed.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast tost = Toast.makeText(activity,
                                            "Error! Connect to internet and  Try Again.....",
                                            Toast.LENGTH_LONG);
                                    tost.show();
                                    progress.dismiss();
                                }
                            });

                            e.printStackTrace();
                        }
                    }

                };

            }
        });
        builder.show();
    }
};
