/*
 * Part of the replacement attendance server (see AttendanceServer): the home screen's data
 * (getInfo, terms), check-ins by beacon, auth code and NFC (attendCheck, nfcAttend), and the
 * check server's time (date/get).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

final class HomeEndpoints {

    static final int CURRENT_WEEK = 3;
    static final int TOTAL_WEEK = 15;

    private HomeEndpoints() {
    }

    /**
     * Today: 모바일프로그래밍 in progress now (beacon P_E301 / 00:11:22:33:44:55, auth code 246810,
     * NFC tag E301-NFC) and 데이터베이스 at a time far from now; 운영체제 tomorrow.
     */
    static void seedLectures(AttendanceServer server) throws Exception {
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.DAY_OF_WEEK);
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int otherStart = minute >= 12 * 60 ? 0 : 22 * 60;
        server.lectures.add(lecture(101, "모바일프로그래밍", "박교수", "공학관 301", "E301", today,
                Math.max(0, minute - 5), Math.min(24 * 60 - 1, minute + 70), "P_E301", "00:11:22:33:44:55")
                .put("auth_code", "246810").put("nfc_tag", "E301-NFC").put("qr_code", "QR-101-E301"));
        server.lectures.add(lecture(102, "데이터베이스", "최교수", "공학관 205", "E205", today,
                otherStart, otherStart + 60, "P_E205", "00:11:22:33:44:66").put("seq", 2));
        server.lectures.add(lecture(103, "운영체제", "정교수", "공학관 410", "E410", today % 7 + 1,
                9 * 60, 10 * 60 + 15, "P_E410", "00:11:22:33:44:77"));
    }

    private static JSONObject lecture(int no, String name, String teacher, String room, String roomCd, int dayWeek,
                                      int start, int end, String localName, String mac) {
        try {
            return new JSONObject().put("lecture_no", no).put("class_no", 1).put("seq", 1).put("lecture_type", 1)
                    .put("cur_week", CURRENT_WEEK).put("total_week", TOTAL_WEEK).put("curriculum_nm", name)
                    .put("teacher_nm", teacher).put("room_nm", room).put("room_cd", roomCd)
                    .put("day_week", String.valueOf(dayWeek)).put("start_time", hhmm(start)).put("end_time", hhmm(end))
                    .put("start_gyosi", "1").put("end_gyosi", "2").put("ap_type", "B").put("battery_date", "")
                    .put("battery_life", "100").put("attend_use_yn", "Y").put("auto_attend_yn", "N").put("out_check_yn", "Y")
                    .put("attend_smin", "10").put("attend_emin", "10").put("out_smin", "10").put("out_emin", "10")
                    .put("later_min", "20").put("local_name", new JSONArray(Arrays.asList(localName)))
                    .put("b_maddr", new JSONArray(Arrays.asList(mac)))
                    .put("lecture_year", 2026).put("lecture_term", 2);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hhmm(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    static void register(final AttendanceServer server) {
        server.register("sacApp2/getInfo", call -> {
            AttendanceServer.Student student = call.student();
            if (student.maddr != null && !student.maddr.equals(call.param("device_id"))) {
                throw new AttendanceServer.Refusal("error.api.incorrect_phone");
            }
            String year = call.param("lecture_year").isEmpty() ? "2026" : call.param("lecture_year");
            String term = call.param("lecture_term").isEmpty() ? "2" : call.param("lecture_term");
            String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            JSONArray week = new JSONArray();
            JSONArray day = new JSONArray();
            for (JSONObject lecture : server.lectures) {
                if (String.valueOf(lecture.optInt("lecture_year")).equals(year) && String.valueOf(lecture.optInt("lecture_term")).equals(term)) {
                    JSONObject row = withStates(server, student, lecture);
                    week.put(row);
                    if (today.equals(lecture.optString("day_week"))) {
                        day.put(row);
                    }
                }
            }
            String lastUpdate = call.param("last_update_date");
            boolean changed = lastUpdate.isEmpty() || lastUpdate.compareTo(server.lectureDataChanged) < 0;
            JSONObject beacon = new JSONObject().put("ap_type", "B").put("local_address", "P_TEST").put("mac_address", "00:11:22:33:44:AA");
            JSONObject version = new JSONObject().put("key", server.versionKey)
                    .put("essential", new JSONObject().put("version", String.valueOf(server.essentialVersion)))
                    .put("latest", new JSONObject().put("version", String.valueOf(server.latestVersion)))
                    .put("m_beacon", new JSONArray().put(beacon));
            return new JSONObject().put("result", 1).put("version", version).put("weekdata", week)
                    .put("weekdownyn", new JSONArray().put(new JSONObject().put("cur_week", CURRENT_WEEK)
                            .put("total_week", TOTAL_WEEK).put("download", changed ? 1 : 0)))
                    .put("daydownyn", new JSONArray().put(new JSONObject().put("day_download_yn", changed ? "Y" : "N")
                            .put("curr_time", AttendanceServer.now())))
                    .put("daydata", day)
                    .put("extendsData", new JSONObject().put("global_notify_value", new JSONArray()));
        });

        server.register("sacApp2/selectYearTerm", call -> {
            call.student();
            return AttendanceServer.ok(new JSONArray()
                    .put(new JSONObject().put("seq", 1).put("lecture_year", 2026).put("lecture_term", 2)
                            .put("lecture_year_nm", "2026년 2학기").put("current_yn", "Y"))
                    .put(new JSONObject().put("seq", 2).put("lecture_year", 2026).put("lecture_term", 1)
                            .put("lecture_year_nm", "2026년 1학기").put("current_yn", "N")));
        });

        server.register("sacApp2/attendCheck", call -> {
            AttendanceServer.Student student = call.student();
            JSONObject lecture = server.lecture(call.param("lno"));
            if (!call.param("auth_code").isEmpty()) {
                if (!call.param("auth_code").equals(lecture.optString("auth_code"))) {
                    throw new AttendanceServer.Refusal("error.api.auth_code_incorrect");
                }
            } else {
                checkBeacon(lecture, call);
                checkMemo(server, student, lecture, call.param("memo"));
            }
            String time = call.param("err_date").isEmpty() ? AttendanceServer.now() : call.param("err_date");
            // Type 4, the auth code check without a chosen kind, is the attendance check itself.
            int requestType = Integer.parseInt(call.param("attend_request_type"));
            return record(server, student, lecture, requestType == 4 ? 1 : requestType, time);
        });

        server.register("sacApp2/nfcAttend", call -> {
            AttendanceServer.Student student = call.student();
            for (JSONObject lecture : server.lectures) {
                if (!call.param("nfc_tag").isEmpty() && call.param("nfc_tag").equals(lecture.optString("nfc_tag"))) {
                    return record(server, student, lecture, 1, AttendanceServer.now())
                            .put("curriculum_nm", lecture.optString("curriculum_nm"));
                }
            }
            throw new AttendanceServer.Refusal("error.api.nfc_incorrect");
        });

        server.register("ucheck/date/get", call -> AttendanceServer.ok(AttendanceServer.now()));
    }

    /** The lecture row with this student's states for the current week. */
    private static JSONObject withStates(AttendanceServer server, AttendanceServer.Student student, JSONObject lecture) throws Exception {
        JSONObject row = new JSONObject(lecture.toString());
        row.remove("auth_code");
        row.remove("nfc_tag");
        row.remove("qr_code");
        String[] states = {"state_cd_attend", "state_cd_middle", "state_cd_leave"};
        for (int type = 1; type <= 3; type++) {
            JSONObject record = find(server, student, lecture, type);
            row.put(states[type - 1], record == null ? "" : String.valueOf(record.optInt("attend_type")));
        }
        return row;
    }

    static JSONObject find(AttendanceServer server, AttendanceServer.Student student, JSONObject lecture, int requestType) {
        for (JSONObject record : server.attendance) {
            if (record.optString("student_no").equals(student.number) && record.optInt("lecture_no") == lecture.optInt("lecture_no")
                    && record.optInt("lecture_week") == CURRENT_WEEK && record.optInt("attend_request_type") == requestType) {
                return record;
            }
        }
        return null;
    }

    /** A beacon of the lecture's room must have been seen: its MAC address or its local name. */
    private static void checkBeacon(JSONObject lecture, AttendanceServer.Call call) throws Exception {
        String macs = lecture.optJSONArray("b_maddr").toString();
        // Names are compared by their letters and digits, the form in which the app files a found device.
        String names = lecture.optJSONArray("local_name").toString().replaceAll("[^\\p{L}\\p{N}\",]", "");
        for (String mac : new String[]{call.param("bc_maddr40"), call.param("bc_maddr30")}) {
            if (!mac.isEmpty() && macs.contains("\"" + mac + "\"")) {
                return;
            }
        }
        String name = call.param("local_name").replaceAll("[^\\p{L}\\p{N}]", "");
        if (!name.isEmpty() && names.contains("\"" + name + "\"")) {
            return;
        }
        throw new AttendanceServer.Refusal("error.api.beacon_not_matched");
    }

    /** The memo is the student's id, device id, lecture and class, encrypted with the version key. */
    private static void checkMemo(AttendanceServer server, AttendanceServer.Student student, JSONObject lecture, String memo) throws Exception {
        String expected = student.number + student.maddr + lecture.optInt("lecture_no") + lecture.optInt("class_no");
        String actual;
        try {
            actual = server.decryptWithVersionKey(memo);
        } catch (Exception e) {
            actual = null;
        }
        if (!expected.equals(actual)) {
            throw new AttendanceServer.Refusal("error.api.mac_dup_check");
        }
    }

    /**
     * Records a check-in of the type at the time (yyyyMMddHHmmss) when it lies in the lecture's
     * window: on time up to attend_emin after the start, late up to later_min, absent after that.
     */
    static JSONObject record(AttendanceServer server, AttendanceServer.Student student, JSONObject lecture, int requestType, String time) throws Exception {
        Date at = new SimpleDateFormat("yyyyMMddHHmmss").parse(time);
        Calendar cal = Calendar.getInstance();
        cal.setTime(at);
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int start = minutes(lecture.optString("start_time"));
        int end = minutes(lecture.optString("end_time"));
        boolean today = String.valueOf(cal.get(Calendar.DAY_OF_WEEK)).equals(lecture.optString("day_week"));
        boolean inWindow;
        int attendType = 1;
        if (requestType == 3) {
            inWindow = minute >= end - lecture.optInt("out_smin") && minute <= end + lecture.optInt("out_emin");
        } else if (requestType == 2) {
            inWindow = minute >= start - lecture.optInt("attend_smin") && minute <= end + lecture.optInt("attend_emin");
        } else {
            inWindow = minute >= start - lecture.optInt("attend_smin") && minute <= end + lecture.optInt("out_emin");
            attendType = minute <= start + lecture.optInt("attend_emin") ? 1 : minute <= start + lecture.optInt("later_min") ? 2 : 3;
        }
        if (!today || !inWindow) {
            throw new AttendanceServer.Refusal("error.api.attendance_not_time");
        }
        if (find(server, student, lecture, requestType) != null) {
            throw new AttendanceServer.Refusal("error.api.already_processed");
        }
        server.attendance.add(new JSONObject().put("student_no", student.number).put("lecture_no", lecture.optInt("lecture_no"))
                .put("class_no", lecture.optInt("class_no")).put("lecture_week", CURRENT_WEEK)
                .put("attend_request_type", requestType).put("attend_type", attendType).put("attend_time", time));
        return new JSONObject().put("result", 1).put("value", "success.api.attend").put("attend_type", attendType)
                .put("attend_time", time).put("attend_result_list", new JSONArray());
    }

    private static int minutes(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
