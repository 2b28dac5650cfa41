/*
 * Runs subclass work off the UI thread and reports the outcome in dialogs. onPreExecute records
 * the start time and posts a progress dialog. The framework's doInBackground runs the subclass
 * work and pads it to the minimum duration. onPostExecute closes the progress dialog and shows a
 * success or failure dialog, or calls the matching hook directly when there is nothing to show.
 */
package de.zendero.blueid.client.sdk.demo.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import de.zendero.blueid.client.sdk.demo.R;

public abstract class InBackgroundTask extends AsyncTask<Void, Void, Exception> {
  private static final String TAG = "InBackgroundTask";
  private Context context;
  private Handler uiHandler;
  private ProgressDialog currentDialog;
  /**
   * Zero by default, so there is no padding unless withMinimumDuration is called before execute.
   */
  private long minimumDuration = 0l;
  private int dialogTextResource;
  private long progressStart;
  private boolean sdkLogsOnErrorEnabled = true;

  public InBackgroundTask(Context context, Handler uiHandler, int dialogTextResource) {
    this.context = context;
    this.uiHandler = uiHandler;
    this.dialogTextResource = dialogTextResource;
  }

  /**
   * Returns this, so it can be chained with withMinimumDuration before execute.
   */
  public InBackgroundTask disableSdkLogs() {
    sdkLogsOnErrorEnabled = false;
    return this;
  }

  protected void onPreExecute() {
    progressStart = System.currentTimeMillis();
    // A resource id of 0 means no progress dialog. The dialog is created inside a posted runnable,
    // so currentDialog is set only once that runnable has run.
    if (dialogTextResource != 0) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          currentDialog = ProgressDialog.show(context, "",
              context.getResources().getString(dialogTextResource), true, false);
        }
      });
    }
  }

  public abstract Object getSuccessContent();

  public String getSuccessDialogTitle() {
    return context.getResources().getString(R.string.info);
  }

  protected Exception doInBackground(Void... voids) {
    try {
      doInBackground();
      // Time is counted from onPreExecute. With a 1000 ms minimum and 300 ms of work, the task
      // sleeps 700 ms.
      long progressDuration = System.currentTimeMillis() - progressStart;
      if (progressDuration < minimumDuration) {
        Thread.sleep(minimumDuration - progressDuration);
      }
      return null;
    } catch (Exception e) {
      Log.e(TAG, "failed to execute task in background", e);
      return e;
    }
  }

  public abstract void doInBackground() throws Exception;

  public InBackgroundTask withMinimumDuration(long minimumDuration) {
    this.minimumDuration = minimumDuration;
    return this;
  }

  protected void onPostExecute(Exception exception) {
    if (currentDialog != null) {
      currentDialog.cancel();
    }
    if (exception == null) {
      // A String or other CharSequence becomes the dialog message and a View becomes its body;
      // other non-null objects give a title-and-OK dialog. Null content skips the dialog and calls
      // doOnSuccessConfirmation at once.
      final Object successContent = getSuccessContent();
      final String successDialogTitle = getSuccessDialogTitle();

      if (successContent != null) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                doOnSuccessConfirmation();
              }
            }).setCancelable(false).setTitle(successDialogTitle);
        if (successContent instanceof String) {
          alertDialogBuilder.setMessage((String) successContent);
        } else if (successContent instanceof CharSequence) {
          alertDialogBuilder.setMessage((CharSequence) successContent);
        } else if (successContent instanceof View) {
          alertDialogBuilder.setView((View) successContent);
        }
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
      } else {
        doOnSuccessConfirmation();
      }
    } else {
      // A null message skips the failure dialog and calls doOnErrorConfirmation directly.
      String exceptionMessage = getExceptionMessage(exception);
      if (exceptionMessage != null) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Log submission is offered only if disableSdkLogs() was not called and the system
        // property de.zendero.blueid.sdkclient.enableSdkLogs equals "true", ignoring case.
        if (sdkLogsOnErrorEnabled && Boolean.getBoolean("de.zendero.blueid.sdkclient.enableSdkLogs")) {
          alertDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              doOnErrorConfirmation();
            }
          }).setNegativeButton("Submit log", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              doOnSubmitLogRequest();
            }
          });
        } else {
          alertDialogBuilder
              .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  doOnErrorConfirmation();
                }
              });
        }

        AlertDialog dialog = alertDialogBuilder.setCancelable(false)
            .setTitle(context.getResources().getString(R.string.failure))
            .setMessage(exceptionMessage).create();
        dialog.show();
      } else {
        doOnErrorConfirmation();
      }
    }
  }

  /**
   * Empty hooks for subclasses, called after a dialog button is pressed or directly when no dialog
   * is shown.
   */
  public void doOnSuccessConfirmation() {
  }

  public void doOnErrorConfirmation() {
  }

  public void doOnSubmitLogRequest() {
  }

  public abstract String getExceptionMessage(Exception exception);
}
