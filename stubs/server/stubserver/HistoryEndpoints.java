/*
 * Part of the replacement attendance server (see AttendanceServer): attendance history, objections, QR check-in and exam-only lectures.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

public final class HistoryEndpoints {

    /** The objection reasons the app offers (objection_cd_list): code and text. */
    public final List<JSONObject> reasons = new ArrayList<>();
    /**
     * Filed objections: student_no, lecture_no, class_no, lecture_week, attend_type, objection_cd,
     * objection_detail, objection_status (2 in process, 3 answered), objection_reply, file_id and
     * attach_file (file_no, file_id, file_name of each attachment, kept in server.files).
     */
    public final List<JSONObject> objections = new ArrayList<>();
    /** Weeks whose lecture was cancelled (휴강) and made up: lecture_no, class_no, lecture_week, start_time, end_time (yyyyMMddHHmmss), room_nm. */
    public final List<JSONObject> supplements = new ArrayList<>();
    /** How many weeks back from the current week an objection may still be filed. */
    public int objectionWeeks = 2;
    /** Exam-only lectures (lecture_type 4) as lectureReplace lists them; each is in server.lectures too, for the timetable. */
    public final List<JSONObject> examLectures = new ArrayList<>();
    /** Attendance taken at the exam-only lectures: student_no, lecture_no, attend_type, attend_time. */
    public final List<JSONObject> examAttendance = new ArrayList<>();

    private int mFileIds;

    HistoryEndpoints(final AttendanceServer server) throws Exception {
        reasons.add(new JSONObject().put("code", "01").put("string", "출석했으나 결석 처리됨"));
        reasons.add(new JSONObject().put("code", "02").put("string", "기기 오류로 출석하지 못함"));
        reasons.add(new JSONObject().put("code", "03").put("string", "공결 사유 (증빙 첨부)"));
        seed(server);

        server.register("sacApp2/qrAttendCheck", call -> {
            AttendanceServer.Student student = call.student();
            for (JSONObject lecture : server.lectures) {
                if (!call.param("qr_code").isEmpty() && call.param("qr_code").equals(lecture.optString("qr_code"))) {
                    return HomeEndpoints.record(server, student, lecture, 1, AttendanceServer.now())
                            .put("lecture_nm", lecture.optString("curriculum_nm"));
                }
            }
            throw new AttendanceServer.Refusal("error.api.qr_incorrect");
        });

        server.register("sacApp2/attendList", call -> {
            AttendanceServer.Student student = call.student();
            JSONObject lecture = server.lecture(call.param("lno"));
            JSONArray weeks = new JSONArray();
            for (int week = 1; week <= HomeEndpoints.CURRENT_WEEK; week++) {
                JSONObject row = weekRow(server, student, lecture, week);
                if (row != null) {
                    weeks.put(row);
                }
            }
            return weeks.length() == 0 ? new JSONObject().put("result", 2).put("value", "") : AttendanceServer.ok(weeks);
        });

        server.register("sacApp2/supplementList", call -> {
            call.student();
            JSONArray sessions = new JSONArray();
            for (JSONObject supplement : supplements) {
                if (same(supplement, call.param("lno"), call.param("cno"), call.param("lecture_week"))) {
                    sessions.put(new JSONObject().put("start_time", supplement.optString("start_time"))
                            .put("end_time", supplement.optString("end_time")).put("room_nm", supplement.optString("room_nm")));
                }
            }
            return AttendanceServer.ok(sessions);
        });

        server.register("sacApp2/objectionDetail", call -> {
            AttendanceServer.Student student = call.student();
            JSONObject objection = objection(student, call);
            JSONObject value = new JSONObject();
            JSONArray files = new JSONArray();
            if (objection != null) {
                value.put("objection_status", String.valueOf(objection.optInt("objection_status")))
                        .put("objection_cd", objection.optString("objection_cd"))
                        .put("objection_detail", objection.optString("objection_detail"))
                        .put("objection_reply", objection.opt("objection_reply"));
                files = objection.optJSONArray("attach_file");
            } else {
                value.put("objection_status", expired(call.param("lecture_week")) ? "-1" : "1");
            }
            return AttendanceServer.ok(value).put("attach_show_yn", "Y")
                    .put("objection_cd_list", AttendanceServer.array(reasons)).put("attach_file", files);
        });

        server.register("sacApp2/objection", call -> {
            AttendanceServer.Student student = call.student();
            server.lecture(call.param("lno"));
            if (objection(student, call) != null) {
                throw new AttendanceServer.Refusal("error.api.objection_already_requested");
            }
            if (expired(call.param("lecture_week"))) {
                throw new AttendanceServer.Refusal("error.api.objection_period_expired");
            }
            if (reason(call.param("objection_cd")) == null) {
                throw new AttendanceServer.Refusal("error.api.objection_cd_incorrect");
            }
            String fileId = "OBJ" + (++mFileIds);
            JSONArray attached = new JSONArray();
            JSONArray attach = call.param("objection_attach").isEmpty() ? new JSONArray() : new JSONArray(call.param("objection_attach"));
            for (int i = 0; i < attach.length(); i++) {
                // fileContent is "data:<type>\;base64,<base64 with line breaks>".
                String content = attach.getJSONObject(i).optString("fileContent");
                byte[] bytes = Base64.getMimeDecoder().decode(content.substring(content.indexOf("base64,") + 7));
                String fileNo = String.valueOf(i + 1);
                server.files.put(fileId + "/" + fileNo, bytes);
                attached.put(new JSONObject().put("file_id", fileId).put("file_no", fileNo)
                        .put("file_name", attach.getJSONObject(i).optString("fileName")));
            }
            objections.add(new JSONObject().put("student_no", student.number).put("lecture_no", Integer.parseInt(call.param("lno")))
                    .put("class_no", Integer.parseInt(call.param("cno"))).put("lecture_week", Integer.parseInt(call.param("lecture_week")))
                    .put("attend_type", call.param("attend_type")).put("objection_cd", call.param("objection_cd"))
                    .put("objection_detail", call.param("objection_detail")).put("objection_status", 2)
                    .put("objection_reply", JSONObject.NULL).put("file_id", fileId).put("attach_file", attached));
            return AttendanceServer.ok("");
        });

        server.register("sacApp2/objectionCancel", call -> {
            AttendanceServer.Student student = call.student();
            JSONObject objection = objection(student, call);
            if (objection == null) {
                throw new AttendanceServer.Refusal("error.api.data_not_found");
            }
            if (objection.optInt("objection_status") != 2) {
                throw new AttendanceServer.Refusal("error.api.objection_is_finished");
            }
            objections.remove(objection);
            server.files.keySet().removeIf(key -> key.startsWith(objection.optString("file_id") + "/"));
            return AttendanceServer.ok("");
        });

        server.register("sacApp2/lectureReplace", call -> {
            call.student();
            return examLectures.isEmpty() ? new JSONObject().put("result", 2).put("value", "")
                    : AttendanceServer.ok(AttendanceServer.array(examLectures));
        });

        server.register("sacApp2/attendList2", call -> {
            AttendanceServer.Student student = call.student();
            JSONArray records = new JSONArray();
            for (JSONObject record : examAttendance) {
                if (record.optString("student_no").equals(student.number) && call.param("lno").equals(record.optString("lecture_no"))) {
                    records.put(new JSONObject().put("attend_type", record.optString("attend_type"))
                            .put("attend_time", record.optString("attend_time")));
                }
            }
            return records.length() == 0 ? new JSONObject().put("result", 2).put("value", "") : AttendanceServer.ok(records);
        });
    }

    /**
     * 모바일프로그래밍 was cancelled in week 2 and made up five days ago; 컴퓨터개론 (lecture 201) is
     * exam-only, on tomorrow's weekday after 운영체제, and 김학생 sat its exam two weeks before tomorrow.
     */
    private void seed(AttendanceServer server) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -5);
        String madeUp = day.format(cal.getTime());
        supplements.add(new JSONObject().put("lecture_no", 101).put("class_no", 1).put("lecture_week", 2)
                .put("start_time", madeUp + "180000").put("end_time", madeUp + "191500").put("room_nm", "공학관 301"));

        cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        int examDay = cal.get(Calendar.DAY_OF_WEEK);
        cal.add(Calendar.DAY_OF_MONTH, -14);
        String examDate = day.format(cal.getTime());
        JSONObject exam = new JSONObject().put("lecture_no", 201).put("curriculum_nm", "컴퓨터개론").put("teacher_nm", "한교수")
                .put("room_nm", "본관 101").put("start_time", "13:00").put("end_time", "15:00");
        examLectures.add(new JSONObject(exam.toString()).put("lecture_date", examDate).put("s_lecture_type", "1"));
        examAttendance.add(new JSONObject().put("student_no", "20240001").put("lecture_no", 201).put("attend_type", "1")
                .put("attend_time", examDate + "125500"));
        server.lectures.add(exam.put("class_no", 1).put("seq", 1).put("lecture_type", 4)
                .put("cur_week", HomeEndpoints.CURRENT_WEEK).put("total_week", HomeEndpoints.TOTAL_WEEK)
                .put("room_cd", "M101").put("day_week", String.valueOf(examDay)).put("attend_use_yn", "N")
                .put("auto_attend_yn", "N").put("out_check_yn", "N").put("ap_type", "B")
                .put("local_name", new JSONArray()).put("b_maddr", new JSONArray())
                .put("lecture_year", 2026).put("lecture_term", 2));
    }

    /**
     * One week of the lecture for the student: attend_type 1 on time, 2 late, 4 absent, 5 cancelled
     * (with a supplement); the check-in's time, the leaving check's time and the objection status
     * (-1 period over, 1 none, 2 in process, 3 answered). The current week shows only once checked in.
     */
    private JSONObject weekRow(AttendanceServer server, AttendanceServer.Student student, JSONObject lecture, int week) throws Exception {
        JSONObject attend = null;
        JSONObject leave = null;
        for (JSONObject record : server.attendance) {
            if (record.optString("student_no").equals(student.number) && record.optInt("lecture_no") == lecture.optInt("lecture_no")
                    && record.optInt("lecture_week") == week) {
                if (record.optInt("attend_request_type") == 3) {
                    leave = record;
                } else if (record.optInt("attend_request_type") == 1 || attend == null) {
                    attend = record;
                }
            }
        }
        String lno = String.valueOf(lecture.optInt("lecture_no"));
        String cno = String.valueOf(lecture.optInt("class_no"));
        String type;
        boolean cancelled = false;
        for (JSONObject supplement : supplements) {
            cancelled |= same(supplement, lno, cno, String.valueOf(week));
        }
        if (cancelled) {
            type = "5";
        } else if (attend != null) {
            int checked = attend.optInt("attend_type");
            type = checked == 1 || checked == 2 ? String.valueOf(checked) : "4";
        } else if (week < HomeEndpoints.CURRENT_WEEK) {
            type = "4";
        } else {
            return null;
        }
        JSONObject objection = null;
        for (JSONObject filed : objections) {
            if (filed.optString("student_no").equals(student.number) && same(filed, lno, cno, String.valueOf(week))) {
                objection = filed;
            }
        }
        String status = objection != null ? String.valueOf(objection.optInt("objection_status")) : expired(String.valueOf(week)) ? "-1" : "1";
        return new JSONObject().put("lecture_week", week).put("class_no", cno).put("attend_type", type)
                .put("objection_status", status)
                .put("attend_time", attend == null ? "" : attend.optString("attend_time"))
                .put("leave_time", leave == null ? "" : leave.optString("attend_time"));
    }

    private boolean expired(String week) {
        return HomeEndpoints.CURRENT_WEEK - Integer.parseInt(week) > objectionWeeks;
    }

    private static boolean same(JSONObject item, String lno, String cno, String week) {
        return String.valueOf(item.optInt("lecture_no")).equals(lno) && String.valueOf(item.optInt("class_no")).equals(cno)
                && String.valueOf(item.optInt("lecture_week")).equals(week);
    }

    private JSONObject objection(AttendanceServer.Student student, AttendanceServer.Call call) {
        for (JSONObject filed : objections) {
            if (filed.optString("student_no").equals(student.number)
                    && same(filed, call.param("lno"), call.param("cno"), call.param("lecture_week"))) {
                return filed;
            }
        }
        return null;
    }

    private JSONObject reason(String code) {
        for (JSONObject reason : reasons) {
            if (reason.optString("code").equals(code)) {
                return reason;
            }
        }
        return null;
    }
}
