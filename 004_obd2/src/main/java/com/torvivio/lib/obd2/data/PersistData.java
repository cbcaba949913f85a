/*
 * Saves and restores engine data in the private SharedPreferences file "obd-engine", committing
 * every change through ProfileStore.commit. Three kinds of entry live there: a PID profile name
 * with its 96-slot mask, one supported-PID string per car id under SUPPORTED_PIDS_<carId>, and a
 * snapshot of counters and trip values under LAST_DATA. Each load parses the stored text back into
 * objects the caller owns (PidList entries or an ObdData). It returns false when the text is
 * missing, has another format version or is malformed, and deletes a rejected supported-PID string
 * or an unparsable snapshot.
 */
package com.torvivio.lib.obd2.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.torvivio.lib.obd2.defs.KEY;
import com.torvivio.lib.obd2.engine.PidList;
import com.torvivio.lib.obd2.io.ObdLog;
import com.torvivio.lib.obd2.io.ProfileStore;

import java.util.Arrays;

/**
 * Persistent data.
 *
 */
public class PersistData {
    private static final String TAG = "obd-persist";

    public static final class SupportedPidProfile {
        private static final String PROFILE_NAME = "PROFILE_SUPPORTED_PID_NAME";
        private static final String PROFILE_MASK = "PROFILE_SUPPORTED_PID_MASK";

        /**
         * The raw name is committed first and the mask in a second edit, so if parsing throws
         * part-way, for example on a non-hex entry such as "01ZZ", the name is already saved
         * without a new mask. Example: "010C,0110,0902" marks slots 0x0C (12) and 0x10 (16) with
         * "O", while "0902" does not start with "01" and is skipped.
         */
        public static void saveProfile(Context context, String name) {
            SharedPreferences sp = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            editor.putString(PROFILE_NAME, name);
            ProfileStore.commit(editor);

            // One slot per PID from 0x00 to 0x5F. "O" marks a PID in the list and "X" marks the
            // rest; a PID above 0x5F has no slot and is left out.
            String[] mask = new String[96];
            for(int i=0; i<96; i++)
                mask[i] = "X";

            String[] list = name.split(",");
            boolean valid_len = false;
            boolean valid_header = false;

            for(int i=0; i<list.length; i++) {
                valid_len = (list[i].length() == 4);
                valid_header = list[i].startsWith("01");

                if (valid_len && valid_header) {
                    // Two hex digits can reach 0xFF (255), which is why the index is checked
                    // against the 96 slots before a slot is marked.
                    int index = Integer.parseInt(list[i].substring(2),16);
                    if (index < mask.length)
                        mask[index] = "O";
                }
            }

            // Stored in Arrays.toString form, for example "[X, X, ..., O, ...]", with 96
            // comma-separated marks.
            String profileMask = Arrays.toString(mask);
            editor = sp.edit();
            editor.putString(PROFILE_MASK, profileMask);
            ProfileStore.commit(editor);
        }
    }

    /**
     * An empty or null car id is ignored, so no key is derived from it; otherwise only that car's
     * entry is removed.
     */
    public static void clearSupportedPids(Context context, String carId) {
        if (TextUtils.isEmpty(carId)) {
            ObdLog.debug(TAG, "@clearSupportedPids(): Car ID is not specified");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE);
        String key = supportedPidsKey(carId);
        Editor editor = sp.edit();
        editor.remove(key);
        ProfileStore.commit(editor);
        ObdLog.debug(TAG, "Supported PIDs of " + carId + " cleared!");
    }

    /**
     * Writes format version 3, then one "1" or "0" per entry of the three lists in order, each
     * followed by ';'. Example: lists of 2, 1 and 1 entries with only the first and third entries
     * active give "3;1;0;1;0;".
     */
    public static void saveSupportedPids(Context context, String carId, PidList pidList0,
                                         PidList pidList1, PidList pidList2) {
        if (TextUtils.isEmpty(carId)) {
            ObdLog.debug(TAG, "@saveSupportedPids(): Car ID is not specified");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE);
        String key = supportedPidsKey(carId);
        StringBuilder sb = new StringBuilder();
        sb.append("3;"); // format version
        for (PidList.PidEntry p : pidList0) {
            sb.append((p.active ? "1" : "0") + ";");
        }
        for (PidList.PidEntry p : pidList1) {
            sb.append((p.active ? "1" : "0") + ";");
        }
        for (PidList.PidEntry p : pidList2) {
            sb.append((p.active ? "1" : "0") + ";");
        }
        String pref = sb.toString();
        ObdLog.debug(TAG, "@saveSupportedPids(): key=" + key + "\npref=" + pref);

        Editor editor = sp.edit();
        editor.putString(key, pref);
        ProfileStore.commit(editor);
    }

    /**
     * Sets the active flags of the given lists in place. On false the stored string is removed, so
     * later loads also fail until saveSupportedPids writes a new one.
     */
    public static boolean loadSupportedPids(Context context, final String carId, PidList pidList0,
                                            PidList pidList1, PidList pidList2) {
        if (TextUtils.isEmpty(carId)) {
            ObdLog.debug(TAG, "@loadSupportedPids(): Car ID is not specified");
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE);
        String key = supportedPidsKey(carId);
        String pref = sp.getString(key, null);
        ObdLog.debug(TAG, "@loadSupportedPids(): key=" + key + "\npref=" + pref);

        boolean result = parseSupportedPids(pref, pidList0, pidList1, pidList2);
        if (!result) {
            Editor editor = sp.edit();
            editor.remove(key);
            ProfileStore.commit(editor);
        }

        return result;
    }

    private static String supportedPidsKey(String carId) {
        return new StringBuilder().append("SUPPORTED_PIDS_").append(carId).toString();
    }

    private static boolean parseSupportedPids(String pref, PidList pidList0, PidList pidList1,
                                              PidList pidList2) {
        if (TextUtils.isEmpty(pref))
            return false;

        // String.split drops trailing empty strings, so the final ';' left by saveSupportedPids
        // adds no extra value.
        String[] values = pref.split(";");
        int index = 0;
        try {
            int version = Integer.parseInt(values[index++]);
            if (version != 3) {
                ObdLog.warn(TAG, "@fromPrefString(): version is not matched!");
                return false;
            }
        } catch (NumberFormatException e) {
            ObdLog.errorWithCause(TAG, "@fromPrefString(): invalid format!", e);
            return false;
        }
        // The lists must have the same sizes and order as when they were saved. Fewer stored
        // values than entries ends in IndexOutOfBoundsException and false, and the entries visited
        // before that stay updated; surplus values are ignored.
        try {
            for (PidList.PidEntry p : pidList0) {
                p.active = "1".equals(values[index++]);
            }
            for (PidList.PidEntry p : pidList1) {
                p.active = "1".equals(values[index++]);
            }
            for (PidList.PidEntry p : pidList2) {
                p.active = "1".equals(values[index++]);
            }
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        return true;
    }

    public static void clearLastData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE);
        if (sp.contains("LAST_DATA")) {
            Editor editor = sp.edit();
            editor.remove("LAST_DATA");
            ProfileStore.commit(editor);
        }
    }

    /**
     * Each entry has the form key:typeCode:value;. The data count and the RPM sum are always
     * written, even when absent, as "<key>:0:null;", which restoreLastData skips because type 0
     * matches no branch. Trip keys from TRIP_FIRST to TRIP_LAST are written only when present.
     */
    public static void saveLastData(Context context, ObdData data) {
        StringBuilder sb = new StringBuilder();
        int key = KEY.CALC_DATA_COUNT;
        Object obj = data.get(key);
        int type = typeCodeOf(obj);
        sb.append(key).append(":").append(type).append(":").append(obj).append(";");

        key = KEY.CALC_RPM_SUM;
        obj = data.get(key);
        type = typeCodeOf(obj);
        sb.append(key).append(":").append(type).append(":").append(obj).append(";");

        for (key = KEY.TRIP_FIRST; key <= KEY.TRIP_LAST; key++) {
            obj = data.get(key);
            if (obj == null)
                continue;

            type = typeCodeOf(obj);
            sb.append(key).append(":").append(type).append(":").append(obj).append(";");
        }

        SharedPreferences sp = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("LAST_DATA", sb.toString());
        ProfileStore.commit(editor);
    }

    /**
     * Puts each decoded entry into data, overwriting the same keys and leaving all others. On any
     * parse error the stored snapshot is cleared and false is returned, though entries decoded
     * before the error stay in data. Example: "12:3:1500.5;" puts the Float 1500.5 under key 12.
     */
    public static boolean restoreLastData(Context context, ObdData data) {
        SharedPreferences sp = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE);
        String pref = sp.getString("LAST_DATA", null);
        if (TextUtils.isEmpty(pref)) {
            return false;
        }

        try {
            String[] entries = pref.split(";");
            for (int i = 0; i < entries.length; i++) {
                String[] token = entries[i].split(":");
                int key = Integer.parseInt(token[0]);
                int type = Integer.parseInt(token[1]);
                if (type == 1) {
                    data.put(key, Integer.valueOf(token[2]));
                } else if (type == 2) {
                    data.put(key, Long.valueOf(token[2]));
                } else if (type == 3) {
                    data.put(key, Float.valueOf(token[2]));
                } else if (type == 4) {
                    data.put(key, Double.valueOf(token[2]));
                } else if (type == 5) {
                    data.put(key, String.valueOf(token[2]));
                }
            }
        } catch (Exception e) {
            clearLastData(context);
            return false;
        }

        return true;
    }

    /**
     * The codes must match the branches in restoreLastData. Any other type, including null, gives
     * 0 and is skipped on restore.
     */
    private static int typeCodeOf(Object obj) {
        if (obj instanceof Integer)
            return 1;
        if (obj instanceof Long)
            return 2;
        if (obj instanceof Float)
            return 3;
        if (obj instanceof Double)
            return 4;
        if (obj instanceof String)
            return 5;

        return 0;
    }

}
