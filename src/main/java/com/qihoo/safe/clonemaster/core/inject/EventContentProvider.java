package com.qihoo.safe.clonemaster.core.inject;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves two key/value tables, replay settings and event records. Each is backed by a
 * SharedPreferences file of the same name and mirrored in a map. The selection argument is a key
 * name, not SQL. Binder threads call in at once, so the calls that use the maps are synchronized.
 */
public class EventContentProvider extends ContentProvider {
	private static final String TAG = EventContentProvider.class.getSimpleName();
	private static final String authority = "com.qihoo.safe.clonemaster.core.service.CoreServiceProvider.EventProvider";
	private static final int MATCH_SETTINGS_URI = 1;
	private static final int MATCH_RECORDS_URI = 2;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	public static final Uri replaySettingsUri;
	public static final Uri eventRecordsUri;

	static {
		uriMatcher.addURI(authority, "replay_settings", MATCH_SETTINGS_URI);
		uriMatcher.addURI(authority, "event_records", MATCH_RECORDS_URI);

		replaySettingsUri = Uri.parse("content://" + authority + "/replay_settings");
		eventRecordsUri = Uri.parse("content://" + authority + "/event_records");
	}

	/** save shared preferences to memory, easily store and retrieve */
	private Map<String, String> settingsMap;
	private Map<String, String> recordsMap;
	private SharedPreferences settingsPrefs;
	private SharedPreferences recordsPrefs;

	@Override
	public boolean onCreate() {
		Context context = getContext();
		settingsPrefs = context.getSharedPreferences("replay_settings", Context.MODE_PRIVATE);
		recordsPrefs = context.getSharedPreferences("event_records", Context.MODE_PRIVATE);
		// The maps are copies, so every write below updates both the map and the prefs. The cast
		// assumes every stored value is a String.
		settingsMap = new HashMap<>((Map<String, String>) settingsPrefs.getAll());
		recordsMap = new HashMap<>((Map<String, String>) recordsPrefs.getAll());
		return true;
	}

	@Nullable
	@Override
	public synchronized Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		switch (uriMatcher.match(uri)){
			case MATCH_SETTINGS_URI:
				MatrixCursor cursor = new MatrixCursor(new String[]{"name", "setting"});
				// A selection that is a stored key yields that one row. Otherwise a null selection
				// lists every row, and an unknown key returns null instead of an empty cursor.
				if (settingsMap.containsKey(selection)){
					cursor.addRow(new Object[]{selection, settingsMap.get(selection)});
				} else if (selection == null){
					for (Map.Entry<String, String> entry: settingsMap.entrySet()){
						cursor.addRow(new Object[] {entry.getKey(), entry.getValue()});
					}
				} else {
					return null;
				}
				return cursor;

			case MATCH_RECORDS_URI:
				cursor = new MatrixCursor(new String[]{"name", "record"});
				if (recordsMap.containsKey(selection)){
					cursor.addRow(new Object[]{selection, recordsMap.get(selection)});
				} else if (selection == null){
					for (Map.Entry<String, String> entry: recordsMap.entrySet()){
						cursor.addRow(new Object[] {entry.getKey(), entry.getValue()});
					}
				} else {
					return null;
				}
				return cursor;
			default:
				break;
		}
		return null;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		switch (uriMatcher.match(uri)){
			case MATCH_SETTINGS_URI:
				// Both types are directory types, even when a query returns a single key.
				return "vnd.android.cursor.dir/replay_settings";
			case MATCH_RECORDS_URI:
				return "vnd.android.cursor.dir/event_records";
			default:
				break;
		}
		return null;
	}

	@Nullable
	@Override
	public synchronized Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		// The returned uri ends in "/1" when the value was stored. It ends in "/0" when name or
		// value is missing or the uri is not matched. An existing key is overwritten.
		int newRow = 1;
		switch (uriMatcher.match(uri)){
			case MATCH_SETTINGS_URI:
				if (values.containsKey("name") && values.containsKey("setting")){
					String name = values.getAsString("name");
					String setting = values.getAsString("setting");
					settingsMap.put(name, setting);
					// commit writes synchronously, so the file is current when this returns.
					settingsPrefs.edit().putString(name, setting).commit();
				} else {
					newRow = 0;
				}
				break;
			case MATCH_RECORDS_URI:
				if (values.containsKey("name") && values.containsKey("record")){
					String name = values.getAsString("name");
					String record = values.getAsString("record");
					recordsMap.put(name, record);
					recordsPrefs.edit().putString(name, record).commit();
				} else {
					newRow = 0;
				}
				break;
			default:
				newRow = 0;
				break;
		}

		return Uri.parse(uri.toString() + "/" + newRow);
	}

	@Override
	public synchronized int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		switch (uriMatcher.match(uri)){
			case MATCH_SETTINGS_URI:
				// Returns 1 only when the key existed and was removed; selectionArgs is ignored.
				if (settingsMap.containsKey(selection)){
					settingsMap.remove(selection);
					settingsPrefs.edit().remove(selection).commit();
				} else {
					return 0;
				}
				break;
			case MATCH_RECORDS_URI:
				if (recordsMap.containsKey(selection)){
					recordsMap.remove(selection);
					recordsPrefs.edit().remove(selection).commit();
				} else {
					return 0;
				}
				break;
			default:
				return 0;
		}

		return 1;
	}

	@Override
	public synchronized int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		// Selection is ignored: the key comes from the "name" value, so this behaves like insert
		// apart from the return value.
		switch (uriMatcher.match(uri)){
			case MATCH_SETTINGS_URI:
				if (values.containsKey("name") && values.containsKey("setting")){
					String name = values.getAsString("name");
					String setting = values.getAsString("setting");
					settingsMap.put(name, setting);
					settingsPrefs.edit().putString(name, setting).commit();
				} else {
					return 0;
				}
				break;
			case MATCH_RECORDS_URI:
				if (values.containsKey("name") && values.containsKey("record")){
					String name = values.getAsString("name");
					String record = values.getAsString("record");
					recordsMap.put(name, record);
					recordsPrefs.edit().putString(name, record).commit();
				} else {
					return 0;
				}
				break;
			default:
				return 0;
		}

		return 1;
	}

	@Override
	public void shutdown() {
		super.shutdown();
	}
}
