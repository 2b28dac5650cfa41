/*
 * Base class for the demo's UI modes. It runs the SDK's initialize, synchronize and
 * command-execution calls as background tasks, and subclass hooks supply the dialog content and
 * follow-up actions. The constructor takes the SDK from the activity and deletes old log files
 * from a folder in the public Downloads directory; after a failure the SDK logs can be written
 * there and offered by e-mail. Two atomic flags stop a second sync or a second command from
 * starting while one is in progress. A command whose channel is unsupported, disabled or lacks
 * permissions is stored as a pending execution, and sdkExecutePendingCommand replays it when
 * called.
 */
package de.zendero.blueid.client.sdk.demo.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import de.zendero.blueid.client.sdk.demo.R;
import de.zendero.blueid.client.sdk.demo.SdkDemoActivity;
import de.zendero.blueid.client.sdk.demo.SdkDemoActivity.ENVIRONMENT;
import de.zendero.blueid.sdk.api.BlueIDMobileDevice;
import de.zendero.blueid.sdk.api.Channel;
import de.zendero.blueid.sdk.api.Command;
import de.zendero.blueid.sdk.api.CommandExecutionResponse;
import de.zendero.blueid.sdk.api.SecuredObject;
import de.zendero.blueid.sdk.api.exceptions.LicenseException;
import de.zendero.blueid.sdk.api.exceptions.RemoteException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public abstract class InterfaceMode {
	/**
	 * Folder name under the public Downloads directory; the constructor empties it and submitEmail
	 * writes log files into it.
	 */
	private static final String logDirectory = "BlueIDLogData";

	private static final String TAG = "InterfaceMode";

	protected SdkDemoActivity activity;
	protected BlueIDMobileDevice sdk;

	public static final int REQUEST_CODE_LOCATION = 1000;

	/**
	 * Claimed when a command task starts and cleared only in the task's confirmation callbacks,
	 * not when the task itself finishes.
	 */
	private AtomicBoolean executeCommand = new AtomicBoolean(false);
	/**
	 * Both sync methods claim this flag, so only one sync runs at a time; getSdkSynchronizing
	 * exposes it.
	 */
	private AtomicBoolean executingSync = new AtomicBoolean(false);
	/**
	 * The command most recently blocked by a channel requirement; the private sdkExecuteCommand
	 * clears it on entry, so only the newest attempt is kept.
	 */
	private PendingCommandExecution pendingCommandExecution;

	public InterfaceMode(SdkDemoActivity activity) {
		this.activity = activity;
		this.sdk = activity.getSdk();
		// Boolean.getBoolean reads a JVM system property, so SDK logging starts only when that
		// property equals "true".
		if (Boolean.getBoolean("de.zendero.blueid.sdkclient.enableSdkLogs")) {
			sdk.initLogs();
		}
		/*
		 * First delete all the old Logs
		 */
		File directory = getDirectory();
		// Only the files directly inside the folder are deleted and the folder itself stays;
		// list() can return null on an I/O error, hence the null check.
		if (directory.exists()) {
			String[] children = directory.list();
			if (children != null) {
				for (String childName : children) {
					File child = new File(directory, childName);
					child.delete();
				}
			}

		}
	}

	public abstract void activate();

	public abstract void showInitializationForm();

	/**
	 * Initializes the SDK off the UI thread with the given key and trust center. The task is built
	 * with disableSdkLogs(), and failures are turned into dialog text by
	 * getInitializationErrorMessage.
	 */
	public void sdkInitialize(final String apiKey, final ENVIRONMENT selectedEnvironment) {
		Log.i(TAG, "using env " + selectedEnvironment);
		new InBackgroundTask(activity, activity.getUiHandler(), R.string.init_running) {

			String myDeviceId = null;
			Exception myInitException = null;

			@Override
			public void doInBackground() throws Exception {
				BlueIDMobileDevice.InitParametersBuilder initParametersBuilder =
						sdk.initialize()
								.withApiKey(apiKey);

				// initForEnvironment picks the trust center, and now() runs the initialization;
				// its result becomes the device id.
				myDeviceId = initForEnvironment(selectedEnvironment, initParametersBuilder).now();

				// These activity updates run only if now() returned without throwing, so a failed
				// initialization leaves the previously stored id, key and environment untouched.
				activity.setDeviceId(myDeviceId);

				activity.setApiKey(apiKey);
				activity.setSelectedEnvironment(selectedEnvironment);
				onSdkInitializationSucceeded();
			}

			@Override
			public String getExceptionMessage(Exception e) {
				myInitException = e;
				return getInitializationErrorMessage(e);
			}

			@Override
			public Object getSuccessContent() {
				return getInitializationSuccessContent();
			}

			@Override
			public void doOnSuccessConfirmation() {
				onInitializationSuccessConfirmed();
			}

			@Override
			public String getSuccessDialogTitle() {
				String successTitle = getInitializationSuccessTitle();
				// getInitializationSuccessTitle returns null, which means the task's default title
				// is used.
				if (successTitle == null)
					return super.getSuccessDialogTitle();
				else
					return successTitle;
			}

			@Override
			public void doOnErrorConfirmation() {
			}

			@Override
			public void doOnSubmitLogRequest() {
				submitEmail();
			}
		}.disableSdkLogs().execute();
	}

	/**
	 * Example: manufacturer "Foo Inc" and model "Bar 2" give "FOO-INC_BAR-2"; the underscore is
	 * added only when a manufacturer is present.
	 */
	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.replaceAll(" ", "-").toUpperCase() + "_";
		String model = Build.MODEL == null ? "" : Build.MODEL.replaceAll(" ", "-").toUpperCase();

		return manufacturer + model;
	}

	private File getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + logDirectory);
	}

	/**
	 * SneakyThrows lets checked exceptions escape without a throws clause. Writes the SDK logs to
	 * a .json file named after the device plus a timestamp to the minute, then opens an e-mail
	 * chooser with the file attached; if getLogs returns null, nothing happens.
	 */
	@SneakyThrows
	private void submitEmail() {
		String logs = sdk.getLogs();
		if (logs != null) {
			String filename = getDeviceName();
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMdd_HHmm");

			filename = filename + sdf.format(cal.getTime()) + ".json";

			// Creates the folder if it is missing; the result isn't checked, so a failure to
			// create it shows up as the IOException handled below.
			getDirectory().mkdirs();
			File file = new File(getDirectory(), filename);
			// The mail is offered only after the write succeeds. An IOException skips the mail and
			// says why.
			try (FileWriter writer = new FileWriter(file)) {
				writer.write(logs);
				Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
				email.setType("message/rfc822");
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@sdk-vendor.example"});
				email.putExtra(Intent.EXTRA_SUBJECT, "BlueID SDK App result");
				email.putExtra(Intent.EXTRA_TEXT, "Failure log in attachment.");
				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				activity.startActivity(Intent.createChooser(email, "E-mail"));
			} catch (IOException e) {
				Toast.makeText(activity, "Log cannot be written: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * A LicenseException gets its own fixed text; any other exception fills the generic text with
	 * its class simple name and message, e.g. "IOException" and "timeout".
	 */
	private String getInitializationErrorMessage(Exception e) {
		if (e instanceof LicenseException) {
			/* this is a special case */
			return activity.getResources().getString(R.string.init_license_error);
		}
		else {
			return activity.getResources().getString(
					R.string.init_generic_error,
					e.getClass().getSimpleName(),
					e.getMessage()
			);
		}
	}

	private String getInitializationSuccessTitle() {
		return null; // null means default title
	}

	public boolean getSdkSynchronizing() {
		return executingSync.get();
	}

	/**
	 * Sync without dialogs on a plain thread. The menu state is refreshed through the UI handler
	 * before and after, success calls onSynchronizationSuccessConfirmed on the UI thread, and a
	 * RemoteException is only logged.
	 */
	public void sdkSynchronizeInBackground() {
		if (sdk != null && sdk.isInitialized()) {

			// compareAndSet claims the flag atomically, so a call made while either sync method is
			// running is turned away with a log message.
			if (executingSync.compareAndSet(false, true)) {
				activity.getUiHandler().post(new Runnable() {
					public void run() {
						activity.updateSyncItemState();
					}
				});

				new Thread() {
					public void run() {
						try {
							sdk.synchronize();

							activity.getUiHandler().post(new Runnable() {
								public void run() {
									onSynchronizationSuccessConfirmed();
								}
							});

						} catch (RemoteException e) {
							Log.i(TAG,"BlueID SDK synchronization failed.");
						}	finally {
							// Cleared in finally so that any outcome, including an unchecked
							// exception, releases the flag before the UI refresh is posted.
							executingSync.set(false);
							activity.getUiHandler().post(new Runnable() {
								public void run() {
									activity.updateSyncItemState();
								}
							});
						}
					}
				}.start();
			} else {
				Log.d(TAG, "sdk is already syncing");
			}
		}
		else {
			Log.d(TAG, "sdk is not initialized yet");
		}
	}

	/**
	 * Sync with a progress dialog shown for at least 2000 ms. Unlike the background variant, it
	 * doesn't check isInitialized(), and it returns silently when a sync is already running.
	 */
	public void sdkSynchronize() {
		if (executingSync.compareAndSet(false, true)) {

			activity.updateSyncItemState();

			new InBackgroundTask(activity, activity.getUiHandler(), R.string.sync_running) {
				@Override
				public void doInBackground() throws Exception {
					sdk.synchronize();
				}

				@Override
				protected void onPostExecute(Exception e) {
					// The flag is cleared once the task posts its result, before any dialog is
					// confirmed.
					super.onPostExecute(e);
					executingSync.set(false);
					activity.updateSyncItemState();
				}

				@Override
				public String getExceptionMessage(Exception e) {
					return getSynchronizationErrorMessage(e);
				}

				@Override
				public Object getSuccessContent() {
					return getSynchronizationSuccessContent();
				}

				@Override
				public String getSuccessDialogTitle() {
					// If no secured objects exist after the sync, the success dialog uses the
					// guide header as its title instead of the default one.
					if (sdk.getSecuredObjects().size() == 0) {
						return activity.getResources().getString(R.string.guide_tickets_created_header);
					} else {
						return super.getSuccessDialogTitle();
					}

				}

				@Override
				public void doOnSuccessConfirmation() {
					onSynchronizationSuccessConfirmed();
				}

				@Override
				public void doOnSubmitLogRequest() {
					submitEmail();
				}
			}.withMinimumDuration(2000).execute();
		}
	}

	private String getSynchronizationErrorMessage(Exception e) {
		return activity.getResources().getString(
				R.string.sync_generic_error,
				e.getClass().getSimpleName(),
				e.getMessage()
		);
	}

	public abstract void onInitializationSuccessConfirmed();

	public abstract void onSynchronizationSuccessConfirmed();

	private void onSdkInitializationSucceeded() throws Exception {
		// the basic implementation does nothing here
	}

	/**
	 * Sends the stored call through the same requirement checks, so if the requirement is still
	 * unmet the command is stored again.
	 */
	public void sdkExecutePendingCommand() {
		if (pendingCommandExecution != null) {
			sdkExecuteCommand(pendingCommandExecution.getSecuredObject(),
					pendingCommandExecution.getChannel(), pendingCommandExecution.getCommand(), pendingCommandExecution.getPayload(),
					pendingCommandExecution.isShowDialog());
		}
	}

	/**
	 * Runs a command on one given channel. If a channel requirement is unmet, it shows a prompt
	 * and stores the call; otherwise the executeCommand flag lets only one command run, and a call
	 * made while another is running is logged and dropped.
	 */
	private void sdkExecuteCommand(final SecuredObject securedObject, final Channel channel,
			final Command command, final byte[] payload,
			final boolean showDialog) {
		pendingCommandExecution = null;
		if (!checkRequirementsForChannel(channel)) {
			Log.w(TAG, "permission request");
			pendingCommandExecution = new PendingCommandExecution(securedObject, channel, command, payload, showDialog);
		} else {
			if (executeCommand.compareAndSet(false, true)) {
				// When showDialog is false, the task receives 0 in place of the running-text
				// resource id.
				int titleId = showDialog ? R.string.exec_running : 0;
				new InBackgroundTask(activity, activity.getUiHandler(), titleId) {
					CommandExecutionResponse commandExecutionResponse = null;
					Exception exception = null;

					@Override
					public void doInBackground() throws Exception {
						commandExecutionResponse = sdk.executeCommand(securedObject, channel, command, payload);
					}

					@Override
					public String getExceptionMessage(Exception e) {
						// The exception is stored here because the error confirmation callbacks
						// receive no argument but need it for afterErrorConfirmation.
						exception = e;
						return getCommandExecutionErrorMessage(command.getId(), e);
					}

					@Override
					public Object getSuccessContent() {
						return getCommandExecutionSuccessContent(command.getId(), commandExecutionResponse);
					}

					@Override
					public void doOnSuccessConfirmation() {
						executeCommand.set(false);
						afterSuccessConfirmation(command.getId(), commandExecutionResponse);
					}

					@Override
					public void doOnErrorConfirmation() {
						executeCommand.set(false);
						afterErrorConfirmation(command.getId(), exception);
					}

					@Override
					public void doOnSubmitLogRequest() {
						// Submitting the log ends the execution the same way as an error
						// confirmation, so the flag is also cleared on this path.
						submitEmail();
						executeCommand.set(false);
						afterErrorConfirmation(command.getId(), exception);
					}
				}.execute();
			} else {
				Log.w(TAG, "already executing a command");
			}
		}
	}

	public void sdkExecuteCommand(SecuredObject securedObject, Command command) {
		sdkExecuteCommand(securedObject, command, null);
	}

	/**
	 * Channels are keyed by id, so channels with the same id collapse into one. Ids are listed in
	 * sorted order, e.g. "b","a" shows "a","b", and the clicked index is mapped back through the
	 * same sorted array; -1 preselects nothing.
	 */
	private void channelSelection(Set<Channel> channels, final SecuredObject securedObject, final Command command,
			final byte[] payload) {

		final Map<String, Channel> channelMap = new HashMap<>();

		for (Channel channel : channels) {
			channelMap.put(channel.getId(), channel);
		}

		final String[] channelNames = channelMap.keySet().toArray(new String[channelMap.size()]);

		Arrays.sort(channelNames);
		final AlertDialog dialog =
				new AlertDialog.Builder(activity)
						.setTitle("Select a channel")
						.setSingleChoiceItems(channelNames, -1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sdkExecuteCommand(securedObject, channelMap.get(channelNames[which]), command, payload, true);
								dialog.dismiss();
							}
						}).create();

		dialog.show();
	}

	/**
	 * Public entry point: drops NOT_SUPPORTED channels, then shows a failure dialog if none
	 * remain, runs the command directly on a single remaining channel, or lets the user choose
	 * when there are several.
	 */
	public void sdkExecuteCommand(final SecuredObject securedObject, final Command command, final byte[] payload) {
		if (securedObject == null) {
			Log.d(TAG, "no secured object given");
			return;
		}

		if (command == null) {
			Log.d(TAG, "no command given");
			return;
		}

		Set<Channel> channelsForCommand = securedObject.getChannelsForCommand(command);
		Iterator<Channel> iterator = channelsForCommand.iterator();
		while (iterator.hasNext()) {
			Channel channel = iterator.next();
			if (channel.getChannelStatus().equals(Channel.ChannelStatus.NOT_SUPPORTED)) {
				Log.d(TAG, "removed channel " + channel.getId() + " because it's not supported");
				// Iterator.remove edits the set returned above; the error branch calls
				// getChannelsForCommand again to build the list of ids for its message.
				iterator.remove();
			}
		}

		// Reached when every channel was unsupported or the command has no channels at all.
		if (channelsForCommand.size() == 0) {
			Log.d(TAG, "no channels for command " + command.getId() + " found");

			StringBuilder sb = new StringBuilder();
			List<Channel> channelList = new ArrayList<>(securedObject.getChannelsForCommand(command));
			for (int i = 0; i < channelList.size(); i++) {
				sb.append(channelList.get(i).getId());
				if (i < channelList.size() - 1) {
					sb.append(", ");
				}
			}

			new AlertDialog.Builder(activity)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
						}
					})
					.setCancelable(false)
					.setTitle(R.string.failure)
					.setMessage(activity.getResources().getString(R.string.exec_error_nosupportedchannels,
							sb.toString()))
					.create().show();

		} else if (channelsForCommand.size() == 1) {
			sdkExecuteCommand(securedObject, channelsForCommand.iterator().next(), command, payload, true);
		} else {
			channelSelection(channelsForCommand, securedObject, command, payload);
		}

	}

	public void onPostCreate(Bundle savedInstanceState) {
		// do nothing
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// do nothing
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public abstract void itemClicked(View v);

	protected String getShortenedApiKey() {
		// Shows the first three characters, e.g. key "abcdef" becomes "abc…".
		return activity.getApiKey().substring(0, 3) + "…";
	}

	/**
	 * A non-empty custom hostname takes priority; otherwise the enum name is capitalized, e.g.
	 * PRODUCTION becomes "Production".
	 */
	protected String getEnvironmentString() {
		String custom = activity.getCustomHostname();
		if (custom != null && !"".equals(custom))
			return custom;

		String selectedEnvironmentString = activity.getSelectedEnvironment().toString();
		return selectedEnvironmentString.substring(0, 1) +
				selectedEnvironmentString.substring(1).toLowerCase();
	}

	/**
	 * Maps the environment to a trust-center setting on the builder; a null environment or an
	 * unlisted value gives null.
	 */
	private BlueIDMobileDevice.InitParametersBuilder initForEnvironment(ENVIRONMENT selectedEnvironment, BlueIDMobileDevice.InitParametersBuilder initParametersBuilder) {
		if (selectedEnvironment == null)
			return null;

		switch (selectedEnvironment) {
			case INTEGRATION:
				return initParametersBuilder.onDefaultIntegrationTrustCenter();

			case PRODUCTION:
				return initParametersBuilder.onDefaultProductionTrustCenter();

			case OTHER:
				if (activity.getCustomServer().startsWith("http://")) {
					System.setProperty("de.zendero.blueid.sdk.allowHttp", "true");
				}
				return initParametersBuilder.onTrustCenter(activity.getCustomServer());

			default:
				return null;
		}
	}

	public void afterSuccessConfirmation(String commandId, CommandExecutionResponse response) {
		// do nothing here by default
	}

	private void afterErrorConfirmation(String commandId, Exception exception) {
		// do nothing here by default
	}

	public abstract String getCommandExecutionErrorMessage(String commandId, Exception exception);

	public abstract Object getInitializationSuccessContent();

	public abstract Object getSynchronizationSuccessContent();

	public abstract Object getCommandExecutionSuccessContent(String commandId, CommandExecutionResponse response);

	/**
	 * Returns true only for channel states not handled here. Each handled state shows a prompt and
	 * returns false, which makes the caller store the command. TargetApi covers the permission
	 * calls, which need API level M.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkRequirementsForChannel(Channel channel) {
		switch (channel.getChannelStatus()) {
			case NOT_SUPPORTED:
				showDialog("Command Execution", "Your device does not support Bluetooth Low Energy!", null);
				return false;
			case NOT_ENABLED:
				// If the channel provides an enable action, tapping OK launches it as an Intent;
				// otherwise OK only closes the dialog.
				final String action = channel.getActionToEnableChannel();
				if (action != null) {
					showDialog("Command Execution", "Channel is deactivated! When you click 'OK', you will be prompted to activate it.", new Runnable() {
						@Override
						public void run() {
							Intent starter = new Intent(action);
							activity.startActivity(starter);
						}
					});
				} else {
					showDialog("Command Execution", "Channel is deactivated. Please try to activate it", new Runnable() {
						@Override
						public void run() {
							// do nothing
						}
					});
				}
				return false;
			case NOT_AUTHORIZED:
				// An empty list of user-deactivated permissions leads to a message that lists the
				// required permissions for the manifest.
				if (channel.getUserDeactivatedPermissions().isEmpty()) {
					showDialog("Command Execution", "This permissions must be set in the MANIFEST: " + channel.getRequiredPermissions(), null);
					return false;
				}
				// Only the first deactivated permission is requested, tagged with
				// REQUEST_CODE_LOCATION; when a rationale should be shown, the request waits until
				// the user taps OK.
				final String firstUserDeactivatedPermission = channel.getUserDeactivatedPermissions().get(0);
				if (activity.shouldShowRequestPermissionRationale(firstUserDeactivatedPermission)) {
					showDialog("Command Execution", "In order to connect to Bluetooth devices, this app needs the permission to access your location.\n\nYou will now be prompted to grant this permission.",
							new Runnable() {
								@Override
								public void run() {
									activity.requestPermissions(new String[] {firstUserDeactivatedPermission}, REQUEST_CODE_LOCATION);
								}
							});
				} else {
					activity.requestPermissions(new String[] {firstUserDeactivatedPermission}, REQUEST_CODE_LOCATION);
				}
				return false;
		}
		return true;
	}

	/**
	 * If the runnable is null, OK only closes the dialog.
	 */
	private void showDialog(String title, String message, final Runnable onNeutralButton) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onNeutralButton != null)
							onNeutralButton.run();
					}
				}).create().show();
	}
}
