/*
 * Part of the replacement attendance server (see AttendanceServer): pop quizzes and the clicker.
 * A pop quiz is posed for a lecture and class; the students' answers are recorded and listed with
 * it (popquizList, popquizSave). A clicker choice is recorded by turn (clickerSave).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class QuizEndpoints {

    /** Pop quizzes posed: lecture_no, class_no, lecture_time (HH:mm:ss) and question. */
    public final List<JSONObject> quizzes = new ArrayList<>();
    /** Pop quiz answers: student_no, lecture_no, class_no, lecture_time (HH:mm:ss) and memo. */
    public final List<JSONObject> answers = new ArrayList<>();
    /** Clicker choices, the latest for each turn: student_no, lecture_no, class_no, order and number. */
    public final List<JSONObject> clicks = new ArrayList<>();

    QuizEndpoints(final AttendanceServer server) throws Exception {
        quizzes.add(new JSONObject().put("lecture_no", 101).put("class_no", 1).put("lecture_time", time())
                .put("question", "Activity 생명주기에서 화면이 보이기 직전에 불리는 메서드는?"));

        // The quiz of the lecture and the student's answers to it; result 2 when there is neither. A
        // lecture that the server doesn't hold is refused.
        server.register("sacApp2/popquizList", call -> {
            AttendanceServer.Student student = call.student();
            server.lecture(call.param("lno"));
            JSONArray entries = new JSONArray();
            for (JSONObject quiz : quizzes) {
                if (matches(quiz, call)) {
                    entries.put(new JSONObject().put("lecture_time", quiz.optString("lecture_time"))
                            .put("lecture_memo", quiz.optString("question")));
                }
            }
            for (JSONObject answer : answers) {
                if (matches(answer, call) && answer.optString("student_no").equals(student.number)) {
                    entries.put(new JSONObject().put("lecture_time", answer.optString("lecture_time"))
                            .put("lecture_memo", answer.optString("memo")));
                }
            }
            if (entries.length() == 0) {
                return new JSONObject().put("result", 2).put("value", "");
            }
            return AttendanceServer.ok(entries);
        });

        // An answer is taken only for a lecture that has a quiz posed.
        server.register("sacApp2/popquizSave", call -> {
            AttendanceServer.Student student = call.student();
            server.lecture(call.param("lno"));
            boolean posed = false;
            for (JSONObject quiz : quizzes) {
                posed |= matches(quiz, call);
            }
            if (!posed) {
                throw new AttendanceServer.Refusal("error.api.data_not_found");
            }
            answers.add(new JSONObject().put("student_no", student.number).put("lecture_no", Integer.parseInt(call.param("lno")))
                    .put("class_no", Integer.parseInt(call.param("cno"))).put("lecture_time", time())
                    .put("memo", call.param("memo")));
            return AttendanceServer.ok("");
        });

        // A new choice for the same turn replaces the earlier one.
        server.register("sacApp2/clickerSave", call -> {
            AttendanceServer.Student student = call.student();
            server.lecture(call.param("lno"));
            int order = Integer.parseInt(call.param("order"));
            int number = Integer.parseInt(call.param("number"));
            for (int i = clicks.size() - 1; i >= 0; i--) {
                JSONObject click = clicks.get(i);
                if (matches(click, call) && click.optString("student_no").equals(student.number) && click.optInt("order") == order) {
                    clicks.remove(i);
                }
            }
            clicks.add(new JSONObject().put("student_no", student.number).put("lecture_no", Integer.parseInt(call.param("lno")))
                    .put("class_no", Integer.parseInt(call.param("cno"))).put("order", order).put("number", number));
            return AttendanceServer.ok("");
        });
    }

    private static boolean matches(JSONObject item, AttendanceServer.Call call) {
        return String.valueOf(item.optInt("lecture_no")).equals(call.param("lno"))
                && String.valueOf(item.optInt("class_no")).equals(call.param("cno"));
    }

    private static String time() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }
}
