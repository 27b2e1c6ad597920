/*
 * Backs up and restores Android device settings through PacketReader packets, using two formats.
 * dumpSettings and restoreSettings move the raw Settings.System table as a count followed by rows.
 * reportState and executeCommands instead use a compact command list: each entry is an action code
 * built by encodeAction, followed by one or two ints or a string. collectState calls the
 * per-setting getters and encodes what they report, and applyCommands decodes the same codes and
 * sends each value to the matching setter. Getters signal an unavailable setting with -1 or null,
 * and both directions treat that as "skip". Outcomes are reported by tagging the packet with a
 * ResultCode.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.ArrayList;

public class SystemSettingsController {

	private ActionLimits limits = null;

	private SystemSettingsController() {
		limits = new ActionLimits();
	}

	/**
	 * Every call builds a fresh controller, so instances share no state. Each one also gets its
	 * own ActionLimits through the private constructor.
	 */
	public static SystemSettingsController getInstance() {
		return new SystemSettingsController();
	}

	/**
	 * Encodes the index and subindex of the action (command) into single integer to be further used in communication.
	 * @param index		the index of the action (command)
	 * @param subindex	the subindex of the action (command)
	 * @return the encoded pair (index, subindex), or -1 if either is out of range
	 */
	private int encodeAction(int index, int subindex) {
		// Valid indices run from 1 to 34, the same range applyCommands has branches for. Any other
		// index yields -1 instead of a code.
		if (index < 1 || index > 34)
			return -1;
		// The subindex must fit in two bits, because each index owns exactly four consecutive code
		// slots.
		if (subindex < 0 || subindex > 3)
			return -1;
		// Example: index 15 with subindex 3 gives 15*4+3 = 63, and index 34 with subindex 2 gives
		// 138. applyCommands recovers the pair with code/4 and code%4, so 63/4 = 15 and 63%4 = 3.
		return index * 4 + subindex;
	}

	/**
	 * Dumps the users settings into array.
	 * @param ctx  application context
	 * @param result packed result of the operation
     */
	public static void dumpSettings(Context ctx, PacketReader result) {
		ContentResolver res = ctx.getContentResolver();
		// Queries every row and column of Settings.System, with no selection or sort order. A null
		// cursor means the query could not run.
		Cursor cursor = res.query(Settings.System.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			// moveToFirst returns false on an empty table, so the loop is skipped and only the
			// count item, 0, is sent.
			boolean moreItems = cursor.moveToFirst();
			ArrayList<byte[]> rawIO = new ArrayList<byte[]>();
			// The first item is the row count, which tells the receiver how many triples follow.
			// With 5 rows the list ends with 1 + 5*3 = 16 items.
			rawIO.add(ByteUtils.intToBytes(cursor.getCount()));

			while (moreItems) {
				// Column positions are looked up by name on every row. Each row adds three items
				// in a fixed order: id, name, value.
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String value = cursor.getString(cursor.getColumnIndex("value"));

				rawIO.add(ByteUtils.intToBytes(id));
				rawIO.add(ByteUtils.stringToBytes(name));
				rawIO.add(ByteUtils.stringToBytes(value));

				moreItems = cursor.moveToNext();
			}
			// The cursor is closed before the items are handed over. The result gets items and
			// SUCCESS only on this path; the null-cursor path sets just QUERY_FAILED.
			cursor.close();
			result.setItems(rawIO);
			result.setTag(ResultCode.SUCCESS);
		} else
			result.setTag(ResultCode.QUERY_FAILED);
	}

	/**
	 * Retrieves the commands from the request and executes them.
	 * @param request	 the request
	 * @param ctx	 application context
     */
	private void applyCommands(PacketReader request, Context ctx) {
		// The request must hold at least the leading count item before anything is read. Otherwise
		// it is tagged BAD_REQUEST and nothing is applied.
		if (request.getCount() < 1) {
			request.setTag(ResultCode.BAD_REQUEST);
			return;
		}
		int sz = request.readInt();
		// The packet must report at least a count item plus two items per command, a code and a
		// value. For sz = 3 that is at least 7 items.
		if (request.getCount() < ((sz*2)+1)) {
			request.setTag(ResultCode.BAD_REQUEST);
			return;
		}
		int code;
		int index, subindex;

		// Commands take effect one at a time as they are read. If a bad code appears midway, the
		// method returns BAD_REQUEST after the earlier commands have already been applied.
		for (int i = 0; i < sz; ++i) {
			code = request.readInt();
			// code = index * 4 + subindex
			index = code / 4;
			// Java's % keeps the sign of the dividend, so a negative code gives a negative
			// subindex. For example, code -1 yields index 0 and subindex -1, and the check below
			// rejects it.
			subindex = code % 4;

			if (subindex < 0 ||
					subindex > 3) {
				request.setTag(ResultCode.BAD_REQUEST);
				return;
			}
			// Each single-value branch reads one int. A negative value is still consumed but
			// leaves the setting unchanged, which keeps the reader aligned with the next code.
			if (index == 1) {
				/* The user wants to switch into offline mode. */
				int newVal = request.readInt();
				if (newVal > -1)
					setAirplaneMode(ctx, newVal);
			} else if (index == 2) {
				int newVal = request.readInt();
				if (newVal > -1)
					setWifiEnabled(ctx, newVal);
			} else if (index == 3) {
				// unsupported setting, its value is ignored
				request.skip();
			} else if (index == 4) {
				int newVal = request.readInt();
				if (newVal > -1)
					setRingerMode(ctx, newVal);
			} else if (index == 5) {
				int newVal = request.readInt();
				if (newVal > -1)
					setVibrateRing(ctx, newVal);
			} else if (index == 6) {
				int newVal = request.readInt();
				if (newVal > -1)
					setVibrateNotification(ctx, newVal);
			} else if (index == 7) {
				int newVal = request.readInt();
				if (newVal > -1)
					setNotificationsUseRingVolume(ctx, newVal);
			} else if (index == 8) {
				int newVal = request.readInt();
				if (newVal > -1)
					setStreamVolume(ctx, AudioManager.STREAM_VOICE_CALL, newVal);
			} else if (index == 9) {
				int newVal = request.readInt();
				if (newVal > -1)
					setStreamVolume(ctx, AudioManager.STREAM_SYSTEM, newVal);
			} else if (index == 10) {
				int newVal = request.readInt();
				if (newVal > -1)
					setStreamVolume(ctx, AudioManager.STREAM_RING, newVal);
			} else if (index == 11) {
				int newVal = request.readInt();
				if (newVal > -1)
					setStreamVolume(ctx, AudioManager.STREAM_MUSIC, newVal);
			} else if (index == 12) {
				int newVal = request.readInt();
				if (newVal > -1)
					setStreamVolume(ctx, AudioManager.STREAM_ALARM, newVal);
			} else if (index == 13) {
				int newVal = request.readInt();
				if (newVal > -1)
					setStreamVolume(ctx, AudioManager.STREAM_NOTIFICATION, newVal);
			} else if (index == 14) {
				// unsupported setting, its value is ignored
				request.skip();
			} else if (index == 15) {
				// Ringtone entries carry two ints: a media id, then a flag that picks external
				// storage (above 0) or internal storage. This matches the triple collectState
				// writes under subindex 3. Both ints are always read, even when the id is not
				// above 0 and nothing is set.
				int newId = request.readInt();
				int external = request.readInt();
				if (newId > 0) {
					// The tone URI is the chosen MediaStore audio content URI with the id appended
					// as its last path segment. For example, id 42 with flag 1 points at item 42
					// of the external audio collection.
					Uri toneUri = Uri.withAppendedPath(external > 0 ?
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							newId + "");
					RingtoneManager.setActualDefaultRingtoneUri(ctx,
							RingtoneManager.TYPE_RINGTONE, toneUri);
				}
			} else if (index == 16) {
				// Same two-int layout as the ringtone branch, applied to the default notification
				// sound.
				int newId = request.readInt();
				int external = request.readInt();
				if (newId > 0) {
					Uri toneUri = Uri.withAppendedPath(external > 0 ?
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							newId + "");
					RingtoneManager.setActualDefaultRingtoneUri(ctx,
							RingtoneManager.TYPE_NOTIFICATION, toneUri);
				}
			} else if (index == 17) {
				// Same two-int layout as the ringtone branch, applied to the default alarm sound.
				int newId = request.readInt();
				int external = request.readInt();
				if (newId > 0) {
					Uri toneUri = Uri.withAppendedPath(external > 0 ?
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
							MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							newId + "");
					RingtoneManager.setActualDefaultRingtoneUri(ctx,
						RingtoneManager.TYPE_ALARM, toneUri);
				}
			} else if (index == 18) {
				int newVal = request.readInt();
				if (newVal > -1)
					setDtmfTone(ctx, newVal);
			} else if (index == 19) {
				int newVal = request.readInt();
				if (newVal > -1)
					setSoundEffectsEnabled(ctx, newVal);
			} else if (index == 20) {
				int newVal = request.readInt();
				if (newVal > -1)
					setHapticFeedbackEnabled(ctx, newVal);
			} else if (index == 21) {
				int newVal = request.readInt();
				if (newVal > -1)
					setAccelerometerRotation(ctx, newVal);
			} else if (index == 22) {
			// The setter reduces any positive value to scale 1 and zero to scale 0, so only on or
			// off can be applied here.
			int newVal = request.readInt();
				if (newVal > -1)
					setWindowAnimationScale(ctx, newVal);
			} else if (index == 23) {
				int newVal = request.readInt();
				if (newVal > -1)
					setTransitionAnimationScale(ctx, newVal);
			} else if (index == 24) {
				int newVal = request.readInt();
				if (newVal > -1)
					setScreenBrightnessMode(ctx, newVal);
			} else if (index == 25) {
				int newVal = request.readInt();
				if (newVal > -1)
					setScreenBrightness(ctx, newVal);
			} else if (index == 26) {
				int newVal = request.readInt();
				if (newVal > -1)
					setScreenOffTimeout(ctx, newVal);
			} else if (index == 27) {
				int newVal = request.readInt();
				if (newVal > -1)
					setShowWebSuggestions(ctx, newVal);
			} else if (index == 28) {
				int newVal = request.readInt();
				if (newVal > -1)
					setAutoPunctuate(ctx, newVal);
			} else if (index == 29) {
				int newVal = request.readInt();
				if (newVal > -1)
					setAutoReplace(ctx, newVal);
			} else if (index == 30) {
				int newVal = request.readInt();
				if (newVal > -1)
					setAutoCaps(ctx, newVal);
			} else if (index == 31) {
				int newVal = request.readInt();
				if (newVal > -1)
					setShowPassword(ctx, newVal);
			} else if (index == 32) {
				int newVal = request.readInt();
				if (newVal > -1)
					setAutoTime(ctx, newVal);
			} else if (index == 33) {
				int newVal = request.readInt();
				if (newVal > -1)
					setTwelveHourTime(ctx, newVal);
			} else if (index == 34) {
				// This is the only string-valued action. A null string is consumed but not
				// written.
				String newDateFormat = request.readString();
				if (newDateFormat != null)
					setDateFormat(ctx, newDateFormat);
			} else if (subindex == 3) {
				// unknown action carrying two values: both are skipped
				request.skip();
				// An unknown index is skipped by its shape alone: subindex 3 marks two values to
				// discard, and any other subindex marks one. Later commands therefore still line
				// up.
				request.skip();
			} else
				request.skip();
		}
		// SUCCESS is set only after every command has been consumed. The tag goes on the request
		// packet itself, which acts as the reply.
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Restores the settings of the user on request.
	 * @param ctx  application context
	 * @param request received packet
     */
	public static void restoreSettings(Context ctx, PacketReader request) {
		// The request must hold at least the count item. An empty request is rejected before the
		// settings table is touched.
		if (request.getCount() < 1) {
			request.setTag(ResultCode.BAD_REQUEST);
			return;
		}
		ContentResolver res = ctx.getContentResolver();
		int sz = request.readInt();
		// Each entry needs a name and a value, so sz entries require at least sz*2+1 items. For
		// example, sz = 4 needs 9. Because the delete comes after this check, a short request
		// leaves the table as it was.
		if (request.getCount() < sz*2+1) {
			request.setTag(ResultCode.BAD_REQUEST);
			return;
		}
		// Every existing Settings.System row is deleted before inserting. If the inserts succeed,
		// the table afterwards holds only the packet's entries.
		res.delete(Settings.System.CONTENT_URI, null, null);
		// One ContentValues object is reused for every row. It is cleared after each insert, so
		// each row starts from an empty record.
		ContentValues record = new ContentValues();

		String name, value;
		// Each entry is read as a name string followed by a value string. Unlike the dumpSettings
		// layout, no id item is read per entry.
		for (int i = 0; i < sz; ++i) {
			name = request.readString();
			value = request.readString();
			record.put("name", name);
			record.put("value", value);
			res.insert(Settings.System.CONTENT_URI, record);
			record.clear();
		}
		request.setTag(ResultCode.SUCCESS);
	}

	/**
	 * Collects the state of the system (actions codes with parameters).
	 * @param ctx  application context.
	 * @return The list of raw data packets representing actions codes and parameters.
     */
	private ArrayList collectState(Context ctx) {
		// The list holds byte arrays. Slot 0 is reserved for the entry count, and the following
		// items are code/value groups.
		ArrayList rawIO = new ArrayList<byte[]>();
		int code;
		// placeholder for the number of entries, filled in at the end
		rawIO.add(ByteUtils.intToBytes(0));
		// count tallies entries, not items. A ringtone entry adds three items but increases count
		// by one.
		int count = 0;

		//*** Airplane mode ***
		int airplaneMode = this.getAirplaneMode(ctx);
		// Each block appends a code and its value only when the getter reports a value. An absent
		// setting leaves nothing in the list and does not change count.
		if (airplaneMode > -1) {
			code = encodeAction(1, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(airplaneMode));
			count++;
		}
		//*** WiFi Settings ***
		int isWifiEnabled = this.getWifiEnabled(ctx);
		if (isWifiEnabled > -1) {
			code = encodeAction(2, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(isWifiEnabled));
			count++;
		}
		//*** Ringer mode ***
		 int ringerMode = this.getRingerMode(ctx);
		 // getRingerMode returns the AudioManager mode unchanged, so any non-negative mode is
		 // reported.
		 if (ringerMode > -1) {
		 	code = encodeAction(4, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(ringerMode));
			count++;
		 }
		//*** Vibrate ringer ***
		int vibrateRing = this.getVibrateRing(ctx);
		if (vibrateRing > -1) {
			code = encodeAction(5, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(vibrateRing));
			count++;
		}
		//*** Vibrate for notifications ***
		int vibrateNotification = this.getVibrateNotification(ctx);
		if (vibrateNotification > -1) {
			code = encodeAction(6, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(vibrateNotification));
			count++;
		}
		//*** Use ring volume for notification tones ***
		int notificationsUseRingVolume = this.getNotificationsUseRingVolume(ctx);
		if (notificationsUseRingVolume > -1) {
			code = encodeAction(7, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(notificationsUseRingVolume));
			count++;
		}
		//*** Streams volumes ***
		int streamVoice = this.getStreamVolume(ctx, AudioManager.STREAM_VOICE_CALL);
		// Volumes use indices 8 to 13, one per stream. The order must match the stream each index
		// maps to in applyCommands, or a restore would set the wrong stream.
		if (streamVoice > -1) {
			code = encodeAction(8, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(streamVoice));
			count++;
		}
		int streamSystem = this.getStreamVolume(ctx, AudioManager.STREAM_SYSTEM);
		if (streamSystem > -1) {
			code = encodeAction(9, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(streamSystem));
			count++;
		}
		int streamRing = this.getStreamVolume(ctx, AudioManager.STREAM_RING);
		if (streamRing > -1) {
			code = encodeAction(10, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(streamRing));
			count++;
		}
		int streamMusic = this.getStreamVolume(ctx, AudioManager.STREAM_MUSIC);
		if (streamMusic > -1) {
			code = encodeAction(11, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(streamMusic));
			count++;
		}
		int streamAlarm = this.getStreamVolume(ctx, AudioManager.STREAM_ALARM);
		if (streamAlarm > -1) {
			code = encodeAction(12, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(streamAlarm));
			count++;
		}
		int streamNotification = this.getStreamVolume(ctx, AudioManager.STREAM_NOTIFICATION);
		if (streamNotification > -1) {
			code = encodeAction(13, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(streamNotification));
			count++;
		}
		//*** Default ringtones ***
		Uri defaultRingtoneVoiceCall = this.getDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
		// A null URI means no default tone is available, and the entry is omitted.
		if (defaultRingtoneVoiceCall != null) {
			int defaultRingtoneVoiceCallId = 0;
			try {
				// The media id is the URI's last path segment. A segment that is not a number
				// throws; the exception is caught, the id stays 0, and the entry is omitted.
				defaultRingtoneVoiceCallId = Integer.parseInt(defaultRingtoneVoiceCall.getLastPathSegment());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (defaultRingtoneVoiceCallId > 0) {
				// Subindex 3 marks a two-value entry: the id, then the external flag.
				// applyCommands reads both for index 15.
				code = encodeAction(15, 3);
				rawIO.add(ByteUtils.intToBytes(code));
				rawIO.add(ByteUtils.intToBytes(defaultRingtoneVoiceCallId));
				// The flag is 1 when the URI string contains "/external/" and 0 otherwise.
				// applyCommands uses it to choose between the external and internal audio
				// collections.
				if (defaultRingtoneVoiceCall.toString().contains("/external/")) {
					rawIO.add(ByteUtils.intToBytes(1));
				} else {
					rawIO.add(ByteUtils.intToBytes(0));
				}
				count++;
			}
		}
		Uri defaultRingtoneTextMessage = this.getDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION);
		// Same id-and-flag encoding as the ringtone block, under index 16 for the notification
		// tone.
		if (defaultRingtoneTextMessage != null) {
			int defaultRingtoneTextMessageId = 0;
			try {
				defaultRingtoneTextMessageId = Integer.parseInt(defaultRingtoneTextMessage.getLastPathSegment());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (defaultRingtoneTextMessageId > 0) {
				code = encodeAction(16, 3);
				rawIO.add(ByteUtils.intToBytes(code));
				rawIO.add(ByteUtils.intToBytes(defaultRingtoneTextMessageId));
				if (defaultRingtoneTextMessage.toString().contains("/external/")) {
					rawIO.add(ByteUtils.intToBytes(1));
				} else {
					rawIO.add(ByteUtils.intToBytes(0));
				}
				count++;
			}
		}
		Uri defaultRingtoneAlarm = this.getDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM);
		// Same id-and-flag encoding as the ringtone block, under index 17 for the alarm tone.
		if (defaultRingtoneAlarm != null) {
			int defaultRingtoneAlarmId = 0;
			try {
				defaultRingtoneAlarmId = Integer.parseInt(defaultRingtoneAlarm.getLastPathSegment());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (defaultRingtoneAlarmId > 0) {
				code = encodeAction(17, 3);
				rawIO.add(ByteUtils.intToBytes(code));
				rawIO.add(ByteUtils.intToBytes(defaultRingtoneAlarmId));
				if (defaultRingtoneAlarm.toString().contains("/external/")) {
					rawIO.add(ByteUtils.intToBytes(1));
				} else {
					rawIO.add(ByteUtils.intToBytes(0));
				}
				count++;
			}
		}
		/* Other sounds. */
		//*** DTMF tone ***
		int dtmfTone = this.getDtmfTone(ctx);
		if (dtmfTone > -1) {
			code = encodeAction(18, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(dtmfTone));
			count++;
		}
		//*** Sound effects on screen touch ***
		int soundEffectsEnabled = this.getSoundEffectsEnabled(ctx);
		if (soundEffectsEnabled > -1) {
			code = encodeAction(19, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(soundEffectsEnabled));
			count++;
		}
		/* Phone feedback. */
		//*** Haptic feedback ***
		int hapticFeedbackEnabled = this.getHapticFeedbackEnabled(ctx);
		if (hapticFeedbackEnabled > -1) {
			code = encodeAction(20, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(hapticFeedbackEnabled));
			count++;
		}
		//*** Accelerometer ***
		int accelerometer = this.getAccelerometerRotation(ctx);
		if (accelerometer > -1) {
			code = encodeAction(21, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(accelerometer));
			count++;
		}
		//*** Animation duration for opening/closing windows ***
		int windowAnimationScale = this.getWindowAnimationScale(ctx);
		// The getter truncates the float scale to an int, so 0.5 is reported as 0 and 1.5 as 1.
		if (windowAnimationScale > -1) {
			code = encodeAction(22, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(windowAnimationScale));
			count++;
		}
		//*** Animation duration for transitions between activities ***
		int transitionAnimationScale = this.getTransitionAnimationScale(ctx);
		if (transitionAnimationScale > -1) {
			code = encodeAction(23, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(transitionAnimationScale));
			count++;
		}
		//*** Screen brightness mode ***
		int screenBrightnessMode = this.getScreenBrightnessMode(ctx);
		if (screenBrightnessMode > -1) {
			code = encodeAction(24, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(screenBrightnessMode));
			count++;
		}
		//*** Screen brightness ***
		int screenBrightness = this.getScreenBrightness(ctx);
		if (screenBrightness > -1) {
			code = encodeAction(25, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(screenBrightness));
			count++;
		}
		//*** Screen off timeout ***
		int screenOffTimeout = this.getScreenOffTimeout(ctx);
		// The getter defaults to 0 rather than -1, so this entry is always present, as 0 when the
		// setting is missing.
		if (screenOffTimeout > -1) {
			code = encodeAction(26, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(screenOffTimeout));
			count++;
		}
		/* Language. */
		//*** Show web suggestions ***
		int showWebSuggestions = this.getShowWebSuggestions(ctx);
		if (showWebSuggestions > -1) {
			code = encodeAction(27, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(showWebSuggestions));
			count++;
		}
		//*** Auto punctuate ***
		int autoPunctuate = this.getAutoPunctuate(ctx);
		if (autoPunctuate > -1) {
			code = encodeAction(28, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(autoPunctuate));
			count++;
		}
		//*** Auto replace ***
		int autoReplace = this.getAutoReplace(ctx);
		if (autoReplace > -1) {
			code = encodeAction(29, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(autoReplace));
			count++;
		}
		//*** Auto caps ***
		int autoCaps = this.getAutoCaps(ctx);
		if (autoCaps > -1) {
			code = encodeAction(30, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(autoCaps));
			count++;
		}
		//*** Show password ***
		int showPassword = this.getShowPassword(ctx);
		if (showPassword > -1) {
			code = encodeAction(31, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(showPassword));
			count++;
		}
		/* Time & Date. */
		//*** Auto time ***
		int autoTime = this.getAutoTime(ctx);
		if (autoTime > -1) {
			code = encodeAction(32, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(autoTime));
			count++;
		}
		//*** Twelve hour time ***
		int twelveHourTime = this.getTwelveHourTime(ctx);
		if (twelveHourTime > -1) {
			code = encodeAction(33, 0);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.intToBytes(twelveHourTime));
			count++;
		}
		//*** Date format ***
		String dateFormat = this.getDateFormat(ctx);
		if (dateFormat != null) {
			// Subindex 2 tags the only string entry. Its value is written with stringToBytes, not
			// intToBytes.
			code = encodeAction(34, 2);
			rawIO.add(ByteUtils.intToBytes(code));
			rawIO.add(ByteUtils.stringToBytes(dateFormat));
			count++;
		}
		// The real entry count replaces the placeholder. Example: if only wifi (on) and a date
		// format were available, the list would be [2, 8, 1, 138, format], which is five items
		// with a count of 2.
		rawIO.set(0, ByteUtils.intToBytes(count));
		return rawIO;
	}

	//*** Phone configuration ***
	public int getAirplaneMode(Context ctx) {
		// Returns -1 when the setting is missing, so collectState leaves airplane mode out.
		int res = -1;
		try {
			res = Settings.System.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}

	public void setAirplaneMode(Context ctx, int airplaneModeOn) {
		// Any positive input becomes 1, and anything else becomes 0.
		int newVal = 0;
		if (airplaneModeOn > 0) {
			newVal = 1;
		}
		Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, newVal);
		boolean active = newVal > 0;
		// After the value is stored, a broadcast tells listeners about the change. Its "state"
		// extra carries the new on/off value as a boolean.
		Intent intentAirplaneModeChange = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intentAirplaneModeChange.putExtra("state", active);
		ctx.sendBroadcast(intentAirplaneModeChange);
	}

	public void setStreamVolume(Context ctx, int stream, int newVal) {
		// Only these six streams are accepted. Any other stream returns without changing anything.
		if (!(stream == AudioManager.STREAM_VOICE_CALL ||
			stream == AudioManager.STREAM_SYSTEM ||
			stream == AudioManager.STREAM_RING ||
			stream == AudioManager.STREAM_MUSIC ||
			stream == AudioManager.STREAM_ALARM ||
			stream == AudioManager.STREAM_NOTIFICATION)) {
			return;
		}
		AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		// The flags argument is 0, so the volume is set without showing the volume panel.
		am.setStreamVolume(stream, newVal, 0);
	}

	public void setDateFormat(Context ctx, String newVal) {
		// A null format is ignored, leaving the current format in place.
		if (newVal == null) {
			return;
		}
		Settings.System.putString(ctx.getContentResolver(), Settings.System.DATE_FORMAT, newVal);
	}

	public int getWifiEnabled(Context ctx) {
		WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
	    // Returns 1 or 0 and never -1, so collectState always includes wifi.
	    return wifiMgr.isWifiEnabled() ? 1 : 0;
	}

	public void setWifiEnabled(Context ctx, int wifiOn) {
		// Any positive value turns wifi on, and zero or negative turns it off.
		boolean newVal = wifiOn > 0;
		WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		wifiMgr.setWifiEnabled(newVal);
	}

	public int getRingerMode(Context ctx) {
		AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		return am.getRingerMode();
	}

	public void setRingerMode(Context ctx, int ringerMode) {
		// Values outside the AudioManager range from silent to normal are ignored.
		if (ringerMode < AudioManager.RINGER_MODE_SILENT ||
			ringerMode > AudioManager.RINGER_MODE_NORMAL) {
			return;
		}
		AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(ringerMode);
	}

	public void reportState(Context ctx, PacketReader result) {
		// The list from collectState always begins with the entry count. With no entries
		// available, that count is 0.
		ArrayList rawIO = collectState(ctx);
		if (rawIO.size() == 0) {
			rawIO.add(ByteUtils.intToBytes(0));
		}
		// The result packet is tagged SUCCESS and carries the count followed by every encoded
		// entry.
		result.setTag(ResultCode.SUCCESS);
		result.setItems(rawIO);
	}

	public int getVibrateRing(Context ctx) {
		AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		// Returns the AudioManager vibrate setting for the ringer, which collectState reports
		// under index 5.
		return am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
	}

	public void setVibrateRing(Context ctx, int vibrateRing) {
		// Values outside the range from VIBRATE_SETTING_OFF to VIBRATE_SETTING_ONLY_SILENT are
		// ignored.
		if (vibrateRing < AudioManager.VIBRATE_SETTING_OFF ||
			vibrateRing > AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
			return;
		}
		AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateRing);
	}

	public void executeCommands(Context ctx, PacketReader request) {
		// Public entry point for applying a command list. The outcome is left in the request's
		// tag, not returned.
		applyCommands(request, ctx);
	}

	public int getVibrateNotification(Context ctx) {
		AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		// Same as getVibrateRing, but for the notification vibrate setting reported under index 6.
		return am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
	}

	public void setVibrateNotification(Context ctx, int vibrateNotification) {
		// Same range check as setVibrateRing, applied to notification vibration.
		if (vibrateNotification < AudioManager.VIBRATE_SETTING_OFF ||
			vibrateNotification > AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
			return;
		}
		AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrateNotification);
	}

	public int getNotificationsUseRingVolume(Context ctx) {
		int res = -1;
		try {
			// Reads the setting by its raw key. Any exception, including a missing setting, leaves
			// -1, so the entry is omitted.
			res = Settings.System.getInt(ctx.getContentResolver(), "notifications_use_ring_volume");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public void setNotificationsUseRingVolume(Context ctx, int newVal) {
		// The value is written as given, without being reduced to 0 or 1. applyCommands only
		// passes non-negative values.
		Settings.System.putInt(ctx.getContentResolver(), "notifications_use_ring_volume", newVal);
	}

	public int getDtmfTone(Context ctx) {
		int res = -1;
		try {
			// A missing setting or any other exception leaves -1, so the DTMF entry is omitted.
			res = Settings.System.getInt(ctx.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public int getStreamVolume(Context ctx, int stream) {
		// Any other stream gives -1, which collectState treats as "not available".
		if (!(stream == AudioManager.STREAM_VOICE_CALL ||
			stream == AudioManager.STREAM_SYSTEM ||
			stream == AudioManager.STREAM_RING ||
			stream == AudioManager.STREAM_MUSIC ||
			stream == AudioManager.STREAM_ALARM ||
			stream == AudioManager.STREAM_NOTIFICATION)) {
			return -1;
		}
		AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamVolume(stream);
	}

	public int getSoundEffectsEnabled(Context ctx) {
		// The -1 default turns a missing setting into an omitted entry. The same pattern holds for
		// the other getters that pass -1.
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, -1);
	}

	public Uri getDefaultRingtoneUri(Context ctx, int type) {
		// May return null when no default is set; collectState checks for null before parsing.
		return RingtoneManager.getActualDefaultRingtoneUri(ctx, type);
	}

	public int getHapticFeedbackEnabled(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, -1);
	}

	public void setDtmfTone(Context ctx, int newVal) {
		// Stored as 1 for any positive value and 0 otherwise.
		int newValInt = newVal > 0 ? 1 : 0;
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, newValInt);
	}

	public int getAccelerometerRotation(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
	}

	public void setSoundEffectsEnabled(Context ctx, int newVal) {
		int newValInt = newVal > 0 ? 1 : 0;
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, newValInt);
	}

	public int getWindowAnimationScale(Context ctx) {
		// The cast drops any fraction: 1.5 becomes 1, and the setter writes back 1.0. Only the
		// on/off distinction survives a report-then-apply round trip.
		return (int)Settings.System.getFloat(ctx.getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE, -1);
	}

	public void setHapticFeedbackEnabled(Context ctx, int newVal) {
		int newValInt = newVal > 0 ? 1 : 0;
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, newValInt);
	}

	public int getTransitionAnimationScale(Context ctx) {
		return (int)Settings.System.getFloat(ctx.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, -1);
	}

	public void setAccelerometerRotation(Context ctx, int newVal) {
		int newValInt = newVal > 0 ? 1 : 0;
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, newValInt);
	}

	public int getScreenBrightnessMode(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
	}

	public void setWindowAnimationScale(Context ctx, int newVal) {
		// Any positive value becomes scale 1.0, and zero becomes 0.0, written to Settings.Global.
		float scale = newVal > 0 ? 1 : 0;
		Settings.Global.putFloat(ctx.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE, scale);
	}

	public int getScreenBrightness(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	public void setTransitionAnimationScale(Context ctx, int newVal) {
		// Same on/off reduction as setWindowAnimationScale, for the transition animation scale.
		float scale = newVal > 0 ? 1 : 0;
		Settings.Global.putFloat(ctx.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, scale);
	}

	public int getScreenOffTimeout(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
	}

	public void setScreenBrightnessMode(Context ctx, int newVal) {
		// The mode is written exactly as received, with no range check.
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, newVal);
	}

	public int getShowWebSuggestions(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.SHOW_WEB_SUGGESTIONS, -1);
	}

	public void setScreenBrightness(Context ctx, int newVal) {
		// The brightness is written exactly as received. applyCommands only filters out negative
		// values.
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newVal);
	}

	public int getAutoPunctuate(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.TEXT_AUTO_PUNCTUATE, -1);
	}

	public void setScreenOffTimeout(Context ctx, int newVal) {
		// The timeout is written exactly as received, in the same units the getter reports.
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, newVal);
	}

	public int getAutoReplace(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.TEXT_AUTO_REPLACE, -1);
	}

	public void setShowWebSuggestions(Context ctx, int newVal) {
		int newValInt = newVal > 0 ? 1 : 0;
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.SHOW_WEB_SUGGESTIONS, newValInt);
	}

	public int getAutoCaps(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.TEXT_AUTO_CAPS, -1);
	}

	public void setAutoPunctuate(Context ctx, int newVal) {
		int newValInt = newVal > 0 ? 1 : 0;
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.TEXT_AUTO_PUNCTUATE, newValInt);
	}

	public int getShowPassword(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, -1);
	}

	public void setAutoReplace(Context ctx, int newVal) {
		int newValInt = newVal > 0 ? 1 : 0;
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.TEXT_AUTO_REPLACE, newValInt);
	}

	public void setAutoCaps(Context ctx, int newVal) {
		int newValInt = newVal > 0 ? 1 : 0;
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.TEXT_AUTO_CAPS, newValInt);
	}

	public int getAutoTime(Context ctx) {
		// Returns -1 when the setting is missing, so collectState omits index 32.
		return Settings.System.getInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, -1);
	}

	public void setShowPassword(Context ctx, int newVal) {
		int newValInt = newVal > 0 ? 1 : 0;
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, newValInt);
	}

	public int getTwelveHourTime(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.TIME_12_24, -1);
	}

	public void setAutoTime(Context ctx, int newVal) {
		int newValInt = newVal > 0 ? 1 : 0;
		// The value is reduced to 0 or 1 and written to Settings.Global.
		Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, newValInt);
	}

	public String getDateFormat(Context ctx) {
		// Returns null when no date format is stored; collectState then omits index 34.
		return Settings.System.getString(ctx.getContentResolver(), Settings.System.DATE_FORMAT);
	}

	public void setTwelveHourTime(Context ctx, int newVal) {
		// The value is written as received, without being reduced to 0 or 1.
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.TIME_12_24, newVal);
	}
}
