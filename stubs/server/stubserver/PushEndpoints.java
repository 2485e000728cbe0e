/*
 * Part of the replacement attendance server (see AttendanceServer): push settings, push tokens and push receipts.
 */
package stubserver;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PushEndpoints {

    /** The ten switches of the settings screen, each "Y" or "N". */
    public static final String[] KEYS = {"push_attend_yn", "push_middle_yn", "push_leave_yn", "push_auth_yn",
            "push_notify_yn", "push_supplement_yn", "push_objection_yn", "push_change_plan_yn", "push_caution_yn",
            "push_etc_yn"};

    /** Each student's saved settings by student number; a student without an entry has none stored. */
    public final Map<String, JSONObject> prefs = new LinkedHashMap<>();
    /** The push token (gcm_id) that each student's phone sent, by student number. */
    public final Map<String, String> gcmIds = new HashMap<>();
    /** For each notice number, the students whose phones confirmed receiving it. */
    public final Map<String, Set<String>> received = new HashMap<>();

    PushEndpoints(final AttendanceServer server) throws Exception {
        for (String number : server.students.keySet()) {
            JSONObject all = new JSONObject();
            for (String key : KEYS) {
                all.put(key, "Y");
            }
            prefs.put(number, all);
        }

        server.register("sacApp2/viewUserPref", call -> {
            JSONObject saved = prefs.get(call.student().number);
            if (saved == null) {
                return new JSONObject().put("result", 2);
            }
            return AttendanceServer.ok(new JSONObject(saved.toString()));
        });

        server.register("sacApp2/saveUserPref", call -> {
            AttendanceServer.Student student = call.student();
            JSONObject saved = prefs.containsKey(student.number) ? prefs.get(student.number) : new JSONObject();
            for (String key : KEYS) {
                if (call.params.containsKey(key)) {
                    saved.put(key, "Y".equalsIgnoreCase(call.param(key)) ? "Y" : "N");
                }
            }
            prefs.put(student.number, saved);
            return AttendanceServer.ok("");
        });

        server.register("sacApp2/setGcmId", call -> {
            AttendanceServer.Student student = call.student();
            if (call.param("gcm_id").isEmpty()) {
                throw new AttendanceServer.Refusal("error.api.data_not_found");
            }
            gcmIds.put(student.number, call.param("gcm_id"));
            return AttendanceServer.ok("");
        });

        // The receipt carries no login token: the phone is known by its push token.
        server.register("sacApp2/ackPush", call -> {
            String number = null;
            for (Map.Entry<String, String> entry : gcmIds.entrySet()) {
                if (entry.getValue().equals(call.param("gcm_id"))) {
                    number = entry.getKey();
                }
            }
            if (number == null || call.param("notify_no").isEmpty()) {
                throw new AttendanceServer.Refusal("error.api.data_not_found");
            }
            received.computeIfAbsent(call.param("notify_no"), no -> new HashSet<>()).add(number);
            return AttendanceServer.ok("");
        });
    }
}
