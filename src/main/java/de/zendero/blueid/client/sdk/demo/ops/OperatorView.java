/*
 * Drives the operator screen of the demo app: it sets up the action bar, then shows either a form
 * for the API key and environment or a list of secured objects and their commands. The init button
 * stores the key and environment and calls sdkInitialize. The success callbacks rebuild the
 * command list and start a synchronization. Tapping a command either opens a parameter dialog
 * (card number, log level or toggle time) or runs it directly. afterSuccessConfirmation then picks
 * a result dialog by response type or command id. listItems and toggleTime are fields shared
 * across these callbacks and dialogs, so their values persist between screens.
 */
package de.zendero.blueid.client.sdk.demo.ops;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.zendero.blueid.client.sdk.demo.BuildConfig;
import de.zendero.blueid.client.sdk.demo.R;
import de.zendero.blueid.client.sdk.demo.SdkDemoActivity;
import de.zendero.blueid.client.sdk.demo.SdkDemoActivity.ENVIRONMENT;
import de.zendero.blueid.client.sdk.demo.response.CborDataParser;
import de.zendero.blueid.client.sdk.demo.util.Hex;
import de.zendero.blueid.client.sdk.demo.util.InterfaceMode;
import de.zendero.blueid.client.sdk.demo.util.Numbers;
import de.zendero.blueid.sdk.api.Command;
import de.zendero.blueid.sdk.api.CommandExecutionResponse;
import de.zendero.blueid.sdk.api.SecuredObject;
import de.zendero.blueid.sdk.api.exceptions.AuthorizationException;
import de.zendero.blueid.sdk.api.exceptions.ResponseDataParseException;
import de.zendero.blueid.sdk.api.response.CborData;
import de.zendero.blueid.sdk.api.response.LockServerBatteryState;
import de.zendero.blueid.sdk.api.response.LockServerLogLevel;
import de.zendero.blueid.sdk.api.response.LockServerTime;
import de.zendero.blueid.sdk.api.response.LockServerVersion;
import de.zendero.blueid.sdk.api.response.ResponseObject;
import de.zendero.blueid.sdk.api.response.StringResponse;
import de.zendero.blueid.sdk.api.response.UserAccessLog;
import de.zendero.blueid.sdk.api.response.UserSpecifiedData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * activity, sdk and the sdkInitialize, sdkSynchronize and sdkExecuteCommand helpers are used here
 * without being declared, so they come from InterfaceMode.
 */
public class OperatorView extends InterfaceMode {

	public OperatorView(final SdkDemoActivity activity) {
		super(activity);
	}

	/**
	 * Log tag for every Log call in this class.
	 */
	private static final String TAG = "OperatorView";
	
	// Command constants
	private static final String COMMAND_ADD_CARD = "adcd";
	/**
	 * These ids are compared with Command.getId(). A match decides whether a command first opens a
	 * parameter dialog, and whether its response gets a dedicated rendering.
	 */
	private static final String COMMAND_REMOVE_CARD = "rmcd";
	private static final String COMMAND_SET_LOG_LEVEL = "slol";
	private static final String COMMAND_GET_LOG_LEVEL = "glol";
	private static final String COMMAND_SET_TOGGLE_TIME = "stot";
	private static final String COMMAND_GET_TOGGLE_TIME = "gtot";
	private static final String COMMAND_GET_WHITELIST = "gcwl";

	/**
	 * Inclusive bounds for the toggle time. The seek bar runs from 0 to MAX - MIN, so 1..15 maps
	 * to progress 0..14.
	 */
	private final static int TOGGLE_TIME_MIN_VALUE = 1;
	private final static int TOGGLE_TIME_MAX_VALUE = 15;

	/**
	 * Last toggle time chosen in the slider dialog. It is kept across dialogs, so the slider
	 * reopens at that value; the initial 5 shows as progress 4.
	 */
	private int toggleTime = 5;
	/**
	 * Rows currently shown in the ListView, where the click position indexes this list. It is
	 * replaced in showCommands and compared with a freshly built list after each synchronization.
	 */
	private List<ListItem> listItems = new ArrayList<ListItem>();

	/**
	 * Mapping of radio button IDs to environments.
	 */
	private final SparseArray<ENVIRONMENT> envMapping = new SparseArray<ENVIRONMENT>() {
		{
			// Keys are radio button ids. The initialization form uses the mapping both ways: value
			// to key when checking a button, and key to value when reading the choice.
			put(R.id.otherEnv, ENVIRONMENT.OTHER);
			put(R.id.intEnv, ENVIRONMENT.INTEGRATION);
			put(R.id.prodEnv, ENVIRONMENT.PRODUCTION);
		}
	};

	@Override
	public void activate() {
		// The action bar changes are posted to the activity's UI handler, so they run on that
		// handler's thread rather than the caller's.
		activity.getUiHandler().post(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				ActionBar ab = activity.getActionBar();
				ab.setDisplayShowCustomEnabled(false);
				ab.setDisplayShowTitleEnabled(true);
				// Resources.getDrawable(int) is the deprecated overload, which is why the
				// annotation above suppresses the warning.
				ab.setBackgroundDrawable(activity.getResources().getDrawable(R.color.blueidBlack));
				ab.setTitle(activity.getResources().getString(R.string.title_operator));
			}
		});

		// An initialized SDK goes straight to the command list; otherwise the user must first
		// enter an API key.
		if (activity.isSdkInitialized()) {
			showCommands();
		} else {
			showInitializationForm();
		}

	}

	/**
	 * A configured custom server is what enables the extra OTHER environment option in the form.
	 */
	private boolean showExtraTCOption() {
		return null != activity.getCustomServer();
	}

	/**
	 * Show form to enter API key and choose environment.
	 */
	@Override
	public void showInitializationForm() {
		// The status line at the top shows only the version and build number, because there is no
		// key or sync date yet.
		final View initFormView = activity.getLayoutInflater().inflate(R.layout.init_form_operator, null);
		
		((TextView)initFormView.findViewById(R.id.statusView)).setText(getAppStatusBasicInfoText());

		// With a custom server, the selected environment is forced to OTHER. The hidden radio
		// button is revealed and labelled with the custom hostname. This runs before the
		// environment is read below, so that button ends up checked.
		if (showExtraTCOption()) {
			activity.setSelectedEnvironment(ENVIRONMENT.OTHER);
			View otherEnv = initFormView.findViewById(R.id.otherEnv);
			if (null != otherEnv) {
				otherEnv.setVisibility(View.VISIBLE);
				((TextView) otherEnv).setText(activity.getCustomHostname());
			}
		}

		activity.setContentView(initFormView);
		activity.getActionBar().setSubtitle(null);

		final EditText apiKeyText = (EditText) initFormView.findViewById(R.id.apiKey);

		String apiKey = activity.getApiKey();
		final ENVIRONMENT env = activity.getSelectedEnvironment();

		// With a persisted key the field is prefilled, the keyboard is hidden and focus moves to
		// the init button. Without one, focus goes to the key field for typing.
		if (null != apiKey) {
			// persisted apiKey present
			apiKeyText.setText(apiKey);
			activity.hideKeyboard(initFormView);

			focusIfExists(initFormView, R.id.buttonInit);
		} else {
			focusIfExists(initFormView, R.id.apiKey);
		}

		// select correct radio button of shared environment
		final RadioGroup radioGroup = (RadioGroup) initFormView.findViewById(R.id.selectEnv);
		// indexOfValue finds the slot holding the selected enum value, and keyAt turns that slot
		// back into the radio button id to check.
		radioGroup.check(envMapping.keyAt(envMapping.indexOfValue(env)));

		// initializer button
		final Button buttonInit = (Button) initFormView.findViewById(R.id.buttonInit);
		buttonInit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The key and environment are read when the button is clicked, not when the form
				// was built, so edits made in the form are used.
				String apiKey = apiKeyText.getText().toString();

				activity.hideKeyboard(v);

				activity.setApiKey(apiKey);

				// The checked radio id is mapped back to an environment. SparseArray.get returns
				// null for an id that is not in the mapping.
				ENVIRONMENT env = envMapping.get(radioGroup.getCheckedRadioButtonId());
				activity.setSelectedEnvironment(env);

				// The key is passed as re-read through getApiKey, after setApiKey stored it.
				sdkInitialize(activity.getApiKey(), env);
			}

		});

	}

	/**
	 * Focuses the view with the given id only if the inflated layout contains it.
	 */
	private void focusIfExists(final View initFormView, int id) {
		View viewById = initFormView.findViewById(id);
		if (null != viewById) {
			viewById.requestFocus();
		}
	}

	@Override
	public Object getInitializationSuccessContent() {
		// The subtitle update is posted to the UI handler, while the returned message is built
		// immediately with the device id.
		updateDeviceIdInActionBar();
		return activity.threePartMessageToView(R.string.guide_operator_init_successful,
				activity.getSdkDeviceId());
	}

	@Override
	public void onInitializationSuccessConfirmed() {
		// Runs after the user confirms the init message. It shows the command list, which may
		// still be empty, and then starts the first synchronization.
		activity.updateSyncItemState();

		// show commands
		showCommands();

		sdkSynchronize();
	}

	@Override
	public Object getSynchronizationSuccessContent() {
		// An empty secured-object list after sync yields a guidance message. Returning null means
		// no extra message is shown.
		if (sdk.getSecuredObjects().size() == 0) {
			return activity.threePartMessageToView(R.string.guide_operator_notickets,
					activity.getSdkDeviceId());
		}

		return null;
	}

	@Override
	public void onSynchronizationSuccessConfirmed() {
		try {

			// rebuild the command list only if it changed
			List<ListItem> list = createListItems();
			// List.equals compares the rows element by element using ListItem.equals, so the
			// ListView is rebuilt only when rows were added, removed, reordered or changed.
			if (listItems == null || !listItems.equals(list)) {
				showCommands();
			}
			// The status text is refreshed even when the list is kept, so the last sync time stays
			// current.
			refreshAppInfos();

		} catch (Exception e) {

			// Any failure while comparing or redrawing is only logged; the screen stays as it was.
			Log.d(TAG, "failed to update view", e);

		}
	}

	@Override
	public String getCommandExecutionErrorMessage(String commandId, Exception e) {
		Resources resources = activity.getResources();
		// Authorization failures show their own message. Any other exception is shown through the
		// generic template, with its simple class name and message.
		if (e instanceof AuthorizationException) {
			return e.getMessage();
		} else {
			return resources.getString(R.string.exec_generic_error, e.getClass().getSimpleName(),
					e.getMessage());
		}
	}

	@Override
	public Object getCommandExecutionSuccessContent(String commandId, CommandExecutionResponse commandResponse) {
		// no basic message if a response object will be displayed later.
		try {
			ResponseObject resobj = commandResponse.getResponseObject();

			// The plain "done" text is suppressed when a response object exists or for the
			// whitelist command, because afterSuccessConfirmation shows a dedicated dialog for
			// those. A parse failure is logged and falls through to the generic text with the
			// command id and response code.
			if (resobj != null || COMMAND_GET_WHITELIST.equals(commandId)) {
				return null;
			}
		} catch (ResponseDataParseException e) {
			Log.w(TAG, "there's a response object, but we were unable to parse it", e);
		}

		return activity.getResources().getString(R.string.exec_done, commandId, commandResponse.getResponseCode());
	}

	/**
	 * A null zone means the device's default zone. The result is the default-locale date-time text
	 * followed by the zone's short name, with daylight time chosen for that specific date.
	 */
	private String formatDateInTimeZone(Date date, TimeZone timeZone) {
		if (timeZone == null) {
			timeZone = Calendar.getInstance().getTimeZone();
		}
		DateFormat df = DateFormat.getDateTimeInstance();
		df.setTimeZone(timeZone);

		return df.format(date) + " " + timeZone.getDisplayName(timeZone.inDaylightTime(date), TimeZone.SHORT);
	}

	@Override
	public void afterSuccessConfirmation(String commandId, CommandExecutionResponse commandResponse) {
		try {
			// Branch order matters. Typed responses are checked first, then the toggle-time and
			// whitelist command ids, and last the generic UserSpecifiedData hex dump. That order
			// lets those two commands decode their data instead of dumping it. A response matching
			// no branch shows nothing.
			ResponseObject resobj = commandResponse.getResponseObject();

			if (resobj instanceof LockServerVersion) {
				LockServerVersion version = (LockServerVersion) resobj;
				final View versionView = activity.getLayoutInflater().inflate(R.layout.viewversion, null);
				((TextView) versionView.findViewById(R.id.versionText)).setText(version.getVersion());

				showAlert(R.string.exec_result_title_version, versionView);
			} else if (resobj instanceof CborData) {
				CborData cbordata = (CborData) resobj;

				Properties dict = new Properties();

				// If the dictionary resource fails to load, the error is logged and parsing
				// continues with an empty Properties.
				try (InputStream dictStream = activity.getResources().openRawResource(R.raw.cbor_type_dict)) {
					dict.load(dictStream);
				} catch (IOException e) {
					Log.e(TAG, "Error loading dictionary from resources", e);
				}

				CborDataParser parser = new CborDataParser(dict);
				String cbordataAsString = parser.parseResponseData(cbordata.getData());

				final View stringView = activity.getLayoutInflater().inflate(R.layout.viewstring, null);
				((TextView) stringView.findViewById(R.id.stringTitleText)).setText(activity.getResources()
						.getString(R.string.exec_result_string_heading, commandId));
				((TextView) stringView.findViewById(R.id.stringText)).setText(cbordataAsString);

				showAlert(R.string.exec_result_title_string, stringView);
			} else if (resobj instanceof StringResponse) {
				StringResponse strres = (StringResponse) resobj;

				final View stringView = activity.getLayoutInflater().inflate(R.layout.viewstring, null);
				((TextView) stringView.findViewById(R.id.stringTitleText)).setText(activity.getResources()
						.getString(R.string.exec_result_string_heading, commandId));
				((TextView) stringView.findViewById(R.id.stringText)).setText(strres.getText());

				showAlert(R.string.exec_result_title_string, stringView);
			} else if (resobj instanceof LockServerBatteryState) {
				LockServerBatteryState batteryState = (LockServerBatteryState) resobj;
				final View batteryView = activity.getLayoutInflater().inflate(R.layout.viewbattery, null);
				((TextView) batteryView.findViewById(R.id.batteryText)).setText(
						batteryLevelToDisplayValue(activity, batteryState));

				showAlert(R.string.exec_result_title_battery, batteryView);
			} else if (resobj instanceof LockServerTime) {
				// Four views are filled: the lock time in UTC, the lock time in the local zone,
				// the Unix time in seconds, and the lock time minus the phone time in seconds. For
				// example, a lock 90 s ahead of the phone shows 90, and one 90 s behind shows -90.
				LockServerTime time = (LockServerTime) resobj;
				final View timeView = activity.getLayoutInflater().inflate(R.layout.viewtime, null);
				((TextView) timeView.findViewById(R.id.dateTimeHumanReadableUTC)).setText(formatDateInTimeZone(
						time.getTime(),
						TimeZone.getTimeZone("UTC")));
				((TextView) timeView.findViewById(R.id.dateTimeHumanReadableLocal)).setText(formatDateInTimeZone(
						time.getTime(),
						null));
				((TextView) timeView.findViewById(R.id.dateTimeTimestamp)).setText(String.format(
						"%d",
						time.getTime().getTime() / 1000));
				((TextView) timeView.findViewById(R.id.dateTimeDiff)).setText(String.format(
						"%d",
						(time.getTime().getTime() - System.currentTimeMillis()) / 1000));

				showAlert(R.string.exec_result_title_time, timeView);
			} else if (resobj instanceof LockServerLogLevel) {
				LockServerLogLevel data = (LockServerLogLevel) resobj;
				final View logLevelView = activity.getLayoutInflater().inflate(R.layout.scrollable_view, null);
				((TextView) logLevelView.findViewById(R.id.textView)).setText(String.format(
						activity.getResources().getString(R.string.exec_result_text_LogLevelData,
						data.toString())));

				showAlert(R.string.exec_result_title_LogLevelData, logLevelView);
			} else if (resobj instanceof UserAccessLog) {
				// One block per entry: the formatted time, who triggered which command, and the
				// authorization status, separated by blank lines.
				List<UserAccessLog.Entry> entries = ((UserAccessLog) resobj).getEntries();
				final View logView = activity.getLayoutInflater().inflate(R.layout.scrollable_view, null);
				TextView textView = (TextView) logView.findViewById(R.id.textView);

				StringBuffer textBuffer = new StringBuffer();
				for (UserAccessLog.Entry entry : entries) {
					// Entry timestamps are in seconds and Date expects milliseconds. The long
					// literal keeps the multiplication in long arithmetic.
					textBuffer.append(formatDateInTimeZone(new Date(entry.getTimestamp() * 1000L), null));
					textBuffer.append(":\n");
					textBuffer.append(String.format(
							"'%1$s' triggered '%2$s'",
							entry.getMobileDeviceId(),
							entry.getCommandId()));
					textBuffer.append("\nstatus: ");
					textBuffer.append(entry.getAuthorizationStatus());
					textBuffer.append("\n\n");
				}

				textView.setText(textBuffer);

				showAlert(R.string.exec_result_title_userAccessLog, logView);
			} else if (COMMAND_GET_TOGGLE_TIME.equals(commandId)) {
				final View responseView = activity.getLayoutInflater().inflate(R.layout.scrollable_view, null);
				TextView textView = (TextView) responseView.findViewById(R.id.textView);

				String dataAsString = "";

				if (null != resobj && resobj instanceof UserSpecifiedData) {
					ByteBuffer data = ((UserSpecifiedData) resobj).getData();
					// Only the first byte is read. The & 0xFF mask makes it unsigned, so a byte of
					// -1 reads as 255 instead of -1.
					int toggleTime = data.get() & 0xFF;

					dataAsString = activity.getResources().getString(R.string.exec_result_text_toggleTime,
							toggleTime);

				} else {
					// A response without user data shows the no-data text instead.
					dataAsString = activity.getResources().getString(R.string.exec_result_text_noData);
				}

				textView.setText(dataAsString);

				showAlert(R.string.exec_result_title_toggleTime, responseView);
			} else if (COMMAND_GET_WHITELIST.equals(commandId)) {
				final View responseView = activity.getLayoutInflater().inflate(R.layout.scrollable_view, null);
				TextView textView = (TextView) responseView.findViewById(R.id.textView);

				if (null != resobj && resobj instanceof UserSpecifiedData) {
					ByteBuffer data = ((UserSpecifiedData) resobj).getData();
					StringBuffer text = new StringBuffer();

					List<Integer> cards = new ArrayList<Integer>();

					// The payload holds a count followed by that many values, each read with
					// Numbers.readUnsignedInt until no bytes remain. The count is checked against
					// how many values were actually read.
					int numberOfCards = Numbers.readUnsignedInt(data);
					while (data.remaining() > 0) {
						cards.add(Numbers.readUnsignedInt(data));
					}

					// For example, a count of 2 followed by 7 and 3 gives "entries found: 2" and
					// then 3 and 7 after sorting. A count of 3 with only two values gives the
					// size-mismatch text. A count of 0 gives the empty-whitelist text.
					if (numberOfCards != cards.size()) {
						// data error
						text.append(String.format(
								"data size mismatch: expected %1$d but received %2$d entries",
								numberOfCards,
								cards.size()));
					} else if (numberOfCards == 0) {
						// nothing found
						text.append(activity.getResources().getString(R.string.exec_result_text_noCardWhitelist));
					} else {
						// found card ids

						text.append("entries found: ");
						text.append(cards.size());
						text.append("\n\n");

						// sort for human readability
						Collections.sort(cards);

						for (Integer i : cards) {
							text.append(i);
							text.append("\n\n");
						}
					}

					textView.setText(text);
				} else {
					// no found card ids

					textView.setText(activity.getResources().getString(R.string.exec_result_text_noCardWhitelist));
				}

				showAlert(R.string.exec_result_title_cardWhitelist, responseView);
			} else if (resobj instanceof UserSpecifiedData) {
				// user specified data as HEX
				ByteBuffer buffer = ((UserSpecifiedData) resobj).getData();
				// Copies every byte from the buffer's current position to its limit, which also
				// advances that position.
				byte[] array = new byte[buffer.remaining()];
				buffer.get(array);

				// The hex text is both logged and shown in a monospaced view, so its columns stay
				// aligned.
				String dataAsHex = Hex.toHex(array, 4, 2);
				Log.i(TAG, "received data:\n" + dataAsHex);

				final View hexView = activity.getLayoutInflater().inflate(R.layout.scrollable_view_monospaced, null);
				((TextView) hexView.findViewById(R.id.textView)).setText(dataAsHex);

				showAlert(R.string.exec_result_title_userData, hexView);
			}
		} catch (Exception e) {
			// Any exception while decoding or rendering a response is logged and reported in a
			// failure dialog instead of the result.
			Log.e(TAG, "failed to parse response data", e);

			new AlertDialog.Builder(activity) //
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}) //
					.setCancelable(false) //
					.setTitle(activity.getResources().getString(R.string.failure)) //
					.setMessage(activity.getResources().getString(R.string.exec_generic_error,
							e.getClass().getSimpleName(), e.getMessage())) //
					.create() //
					.show();

		}
	}

	/**
	 * Shows mainView under the given title in a dialog that can't be cancelled by back or outside
	 * taps. Only the OK button closes it.
	 */
	private void showAlert(int titleResId, final View mainView) {
		new AlertDialog.Builder(activity) //
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}) //
				.setCancelable(false) //
				.setTitle(activity.getResources().getString(titleResId)) //
				.setView(mainView) //
				.create() //
				.show();
	}

	/**
	 * Left empty because list clicks are handled by the OnItemClickListener set in showCommands.
	 */
	@Override
	public void itemClicked(View itemView) {
	}

	private void updateDeviceIdInActionBar() {
		activity.getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				// The subtitle shows the device id with each '0' replaced by the character U+00D8.
				activity.getActionBar().setSubtitle(
						activity.getResources().getString(R.string.subtitle_operator,
								activity.getSdkDeviceId().replace('0', '\u00D8')));
			}
		});
	}

	/**
	 * Status text for the uninitialized form: version name and build number only.
	 */
	private String getAppStatusBasicInfoText() {
		String version = BuildConfig.VERSION_NAME;
		String buildNumber = Integer.toString(BuildConfig.BUILD_NUMBER);
		return activity.getResources().getString(R.string.version_basic, version, buildNumber);
	}

	/**
	 * Status text for the command list. It adds a shortened API key, the environment and the last
	 * sync time (empty if there is none).
	 */
	private String getAppStatusInfoText() {
		String version = BuildConfig.VERSION_NAME;
		String buildNumber = Integer.toString(BuildConfig.BUILD_NUMBER);
		String apiKey = getShortenedApiKey();
		String environment = getEnvironmentString();
		String lastSync = getLastSyncDateAsString();
		return activity.getResources().getString(R.string.version_initialized, version, buildNumber, apiKey, environment, lastSync);
	}

	/**
	 * Replaces the whole content view, rebuilds listItems from the SDK and binds an array copy of
	 * it to a new adapter. The field and the adapter are always set together here, so click
	 * positions match the rows shown.
	 */
	private void showCommands() {
		View view = activity.getLayoutInflater().inflate(R.layout.list, null);
		
		((TextView)view.findViewById(R.id.statusView)).setText(getAppStatusInfoText());

		activity.setContentView(view);
		updateDeviceIdInActionBar();

		listItems = createListItems();
		ListView listView = (ListView) activity.findViewById(R.id.listView);
		listView.setAdapter(new SecuredObjectArrayAdapter(activity, listItems.toArray(new ListItem[listItems.size()])));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				try {
					// Header rows ignore clicks. For a command, each helper returns true only when
					// it opened its own dialog, so the && short-circuits. A command needing no
					// parameter is executed at once, with no parameter bytes.
					if (listItems.get(position) instanceof CommandItem) {
						CommandItem ci = (CommandItem) listItems.get(position);
						if (!showInputField(ci) && !showToggleTimeSlider(ci)) {
							sdkExecuteCommand(ci.getSecuredObject(), ci.getCommand());
						}
					}
				} catch (Exception e) {
					// Exceptions thrown while handling the click are only logged.
					Log.e(TAG, "failed to execute command", e);
				}
			}
		});
	}

	/**
	 * Only the status text view is updated; the list itself is left untouched.
	 */
	private void refreshAppInfos() {
		activity.getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				((TextView) activity.findViewById(R.id.statusView)).setText(getAppStatusInfoText());
			}
		});
	}

	private String getLastSyncDateAsString() {
		Date lastSyncDate = sdk.getLastSynchronizationDate();

		if (lastSyncDate != null) {
			// Uses a fixed day-first pattern in the default zone; for example, 5 March at 14:07:09
			// prints as 05.03.yyyy 14:07:09.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			return sdf.format(lastSyncDate);
		} else {
			// An empty string stands for "never synchronized" in the status text.
			return "";
		}
	}

	/**
	 * TYPE_CLASS_NUMBER without the signed flag gives a digits-only keyboard. The text is still
	 * parsed and validated when OK is pressed.
	 */
	private EditText getEditText() {
		EditText editText = new EditText(activity);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		return editText;
	}

	private Spinner getLogLevelSpinner() {
		Spinner spinner = new Spinner(activity);

		// The level names come from a string-array resource; the selected row's position becomes
		// the value sent.
		String[] levels = activity.getApplicationContext().getResources().getStringArray(R.array.loglevel_levels);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity.getApplicationContext(),
				android.R.layout.simple_spinner_dropdown_item, levels);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) (parent.getChildAt(0))).setTextColor(Color.BLACK);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		return spinner;
	}

	/**
	 * Ask for toggle time
	 * 
	 * @param commandItem
	 * @return true if any activity was started
	 */
	private boolean showToggleTimeSlider(final CommandItem commandItem) {
		String commandId = commandItem.getCommand().getId();

		// Only the set-toggle-time command uses the slider; any other command returns false so the
		// caller can try something else.
		if (!COMMAND_SET_TOGGLE_TIME.equals(commandId)) {
			return false;
		}

		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(R.string.exec_param_title_settoggletime);

		final View sliderView = activity.getLayoutInflater().inflate(R.layout.select_toggle_time, null);

		final TextView textView = (TextView) sliderView.findViewById(R.id.textView);
		textView.setText(activity.getResources().getString(R.string.exec_param_text_settoggletime, toggleTime));

		final SeekBar seekBar = (SeekBar) sliderView.findViewById(R.id.seekBar);
		// Example: toggleTime 5 gives progress 4, and dragging to the end gives progress 14, which
		// the listener maps back to 15.
		seekBar.setMax(TOGGLE_TIME_MAX_VALUE - TOGGLE_TIME_MIN_VALUE);
		seekBar.setProgress(toggleTime - TOGGLE_TIME_MIN_VALUE);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Updates the shared field live, so cancelling the dialog still keeps the last
				// slider value for next time.
				toggleTime = progress + TOGGLE_TIME_MIN_VALUE;
				String text = activity.getResources().getString(R.string.exec_param_text_settoggletime, toggleTime);
				textView.setText(text);
			}
		});

		alert.setView(sliderView);

		// positive
		alert.setPositiveButton(R.string.exec_param_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Sent as a single byte. All values from 1 to 15 fit in the low four bits, so the
				// mask leaves them unchanged; 15 becomes 0x0F.
				byte[] parameter = new byte[] { (byte) (toggleTime & 0x0f) };
				sdkExecuteCommand(commandItem.getSecuredObject(), commandItem.getCommand(), parameter);
			}
		});

		// negative
		alert.setNegativeButton(R.string.exec_param_noparam, new DialogInterface.OnClickListener() {
			// Cancel closes the dialog without executing the command.
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert.create().show();

		return true;
	}

	/**
	 * Ask for Parameter
	 * 
	 * @param commandItem
	 * @return true if any activity was started
	 */
	private boolean showInputField(final CommandItem commandItem) {
		// Both input widgets are built, but only the one matching the command id is placed in the
		// dialog.
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		final EditText numEditText = getEditText();
		final Spinner logLevelSpinner = getLogLevelSpinner();

		String commandId = commandItem.getCommand().getId();

		if (COMMAND_ADD_CARD.equals(commandId)) {
			alert.setTitle(R.string.exec_param_title_addcard);
			alert.setView(numEditText);
		} else if (COMMAND_REMOVE_CARD.equals(commandId)) {
			alert.setTitle(R.string.exec_param_title_removecard);
			alert.setView(numEditText);
		} else if (COMMAND_SET_LOG_LEVEL.equals(commandId)) {
			alert.setTitle(R.string.exec_param_title_setloglevel);
			alert.setView(logLevelSpinner);
		} else {
			// Commands other than add card, remove card and set log level need no dialog, so false
			// lets the caller continue.
			return false;
		}

		// positive
		alert.setPositiveButton(R.string.exec_param_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// -1 is a sentinel that fails the check below if no branch sets a value.
					int parameterValue = -1;
					byte[] parameter = null;

					if (COMMAND_REMOVE_CARD.equals(commandItem.getCommand().getId()) ||
							COMMAND_ADD_CARD.equals(commandItem.getCommand().getId())) {
						String inputText = numEditText.getText().toString();

						// Empty input and unparsable input, including values beyond the int range
						// such as 3000000000, both end up as NumberFormatException messages shown
						// in the invalid-parameter dialog.
						if (inputText.length() == 0) {
							throw new NumberFormatException("No number given");
						}

						try {
							parameterValue = Integer.parseInt(inputText);
							// Encodes the number as four bytes in ByteBuffer's default big-endian
							// order; for example, 258 becomes 00 00 01 02.
							parameter = ByteBuffer.allocate(4).putInt(parameterValue).array();
						} catch (NumberFormatException nfe) {
							throw new NumberFormatException("Failed to parse number: " + inputText);
						}
					} else if (COMMAND_SET_LOG_LEVEL.equals(commandItem.getCommand().getId())) {
						// With the ArrayAdapter used here, the selected item id equals the
						// selected position, so the first level sends byte 0.
						parameterValue = (int) logLevelSpinner.getSelectedItemId();
						parameter = ByteBuffer.allocate(1).put((byte) parameterValue).array();
					}

					// A parsed negative number such as -5 is rejected here, before anything is
					// executed.
					if (parameterValue < 0) {
						throw new NumberFormatException("Number must be positive: " + parameterValue);
					}

					sdkExecuteCommand(commandItem.getSecuredObject(), commandItem.getCommand(), parameter);
				} catch (Exception e) {
					// Failures are logged and shown in a small dialog with the exception message;
					// the parameter dialog itself has already closed.
					Log.e(TAG, "failed to execute command with parameter", e);
					new AlertDialog.Builder(activity) //
							.setTitle(R.string.exec_param_title_invalidparam) //
							.setMessage(e.getMessage()) //
							.setNeutralButton(R.string.exec_param_ok, null) //
							.create() //
							.show();
				}
			}
		});

		// negative
		alert.setNegativeButton(R.string.exec_param_noparam, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog ad = alert.create();
		// With ADJUST_RESIZE the dialog window resizes when the soft keyboard opens, so the number
		// field stays visible.
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// building a popup window
		ad.show();

		return true;
	}

	private List<ListItem> createListItems() {

		List<ListItem> list = new ArrayList<ListItem>();

		// Secured objects are ordered by id. For each one, a header row comes first, followed by
		// its commands sorted by id. For example, objects B and A yield the header for A, A's
		// commands, then the header for B and B's commands.
		List<SecuredObject> objects = sdk.getSecuredObjects();
		Collections.sort(objects, new Comparator<SecuredObject>() {
			@Override
			public int compare(SecuredObject lhs, SecuredObject rhs) {
				return lhs.getId().compareTo(rhs.getId());
			}
		});

		for (SecuredObject object : objects) {
			list.add(new HeaderItem(object));
			// The commands are copied into a new list before sorting, so the secured object's own
			// collection is never reordered.
			List<Command> commands = new ArrayList<Command>(object.getCommands());
			Collections.sort(commands, new Comparator<Command>() {
				@Override
				public int compare(Command lhs, Command rhs) {
					return lhs.getId().compareTo(rhs.getId());
				}
			});

			for (Command command : commands) {
				list.add(new CommandItem(object, command));
			}
		}

		return list;
	}


	/**
	 * Helping method to map technical battery values to human readable localized values.
	 * @param activity Activity to be able to get localized values.
	 * @param batteryState Battery state provided by the lock server
	 * @return A human readable battery state
	 */
	public static String batteryLevelToDisplayValue(Activity activity, LockServerBatteryState batteryState) {
        // This default text remains for any state that matches none of the cases below; each
        // listed state maps to its own localized string.
        String displayValue = "Unknow value";
        switch (batteryState){
            case OK:
                displayValue = activity.getResources().getString(R.string.exec_result_battery_value_OK);
                break;
            case GETTING_EMPTY:
                displayValue = activity.getResources().getString(R.string.exec_result_battery_value_GETTING_EMPTY);
                break;
            case EMPTY:
                displayValue = activity.getResources().getString(R.string.exec_result_battery_value_EMPTY);
                break;
            case CRITICAL:
                displayValue = activity.getResources().getString(R.string.exec_result_battery_value_CRITICAL);
                break;
            case PERMANENT_POWERED:
                displayValue = activity.getResources().getString(R.string.exec_result_battery_value_PERMANENT_POWERED);
                break;
        }
        return displayValue;
    }
}
