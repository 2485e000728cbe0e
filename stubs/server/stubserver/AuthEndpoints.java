/*
 * Part of the replacement attendance server (see AttendanceServer): the university list and the
 * student's registration, token, phone change and login auth code.
 */
package stubserver;

import org.json.JSONObject;

import java.util.Random;

final class AuthEndpoints {

    private static final long AUTH_CODE_LIFETIME = 3 * 60 * 1000;

    private AuthEndpoints() {
    }

    static void register(final AttendanceServer server) {
        // No universities to list: result 2 with the no-data code.
        server.register("ucheck/customer/list", call -> server.customers.isEmpty()
                ? new JSONObject().put("result", 2).put("value", "error.api.data_not_found")
                : AttendanceServer.ok(AttendanceServer.array(server.customers)));

        server.register("sacApp2/getToken", call -> {
            AttendanceServer.Student student = checkPassword(server, call);
            if (student.maddr != null && !student.maddr.equals(call.param("maddr"))) {
                // Registered on another phone: phoneInit moves the account first.
                throw new AttendanceServer.Refusal("error.api.incorrect_phone");
            }
            student.maddr = call.param("maddr");
            student.token = AttendanceServer.newToken();
            return AttendanceServer.ok(userValue(student));
        });

        server.register("sacApp2/refreshToken", call -> {
            AttendanceServer.Student student = call.student();
            student.token = AttendanceServer.newToken();
            return AttendanceServer.ok(userValue(student).put("user_id", student.number));
        });

        server.register("sacApp2/phoneInit", call -> {
            AttendanceServer.Student student = checkPassword(server, call);
            student.maddr = call.param("maddr");
            student.token = null;
            return AttendanceServer.ok("");
        });

        server.register("sacApp2/authCode", call -> {
            AttendanceServer.Student student;
            try {
                student = call.student();
                if (student.maddr != null && !student.maddr.equals(call.param("mobile_addr"))) {
                    throw new AttendanceServer.Refusal("error.api.incorrect_phone");
                }
            } catch (AttendanceServer.Refusal refusal) {
                return authCodeFailure(refusal.getMessage());
            }
            String code = call.param("authCode");
            if (code.isEmpty()) {
                // Issues a new code; the student gets it by text message.
                student.authCode = String.format("%06d", new Random().nextInt(1000000));
                student.authCodeTime = System.currentTimeMillis();
                server.texts.add(student.authCode);
                return AttendanceServer.ok("");
            }
            if (student.authCode == null) {
                return authCodeFailure("error.api.no_generated_auth_code");
            }
            if (System.currentTimeMillis() - student.authCodeTime > AUTH_CODE_LIFETIME) {
                return authCodeFailure("error.api.auth_code_timeout");
            }
            if (!student.authCode.equals(code)) {
                return authCodeFailure("error.api.auth_code_incorrect");
            }
            student.authCode = null;
            return AttendanceServer.ok("");
        });
    }

    /** The student whose encrypted id and password the request carries. */
    private static AttendanceServer.Student checkPassword(AttendanceServer server, AttendanceServer.Call call) throws Exception {
        AttendanceServer.Student student;
        String password;
        try {
            student = server.students.get(server.decryptHashed(call.param("id")));
            password = server.decryptHashed(call.param("pwd"));
        } catch (Exception e) {
            throw new AttendanceServer.Refusal("error.api.login_failed");
        }
        if (student == null || !student.password.equals(password)) {
            throw new AttendanceServer.Refusal("error.api.login_failed");
        }
        return student;
    }

    private static JSONObject userValue(AttendanceServer.Student student) throws Exception {
        return new JSONObject().put("user_no", student.number).put("user_nm", student.name)
                .put("token", student.token).put("role", "S").put("carrier_check", "N");
    }

    private static JSONObject authCodeFailure(String code) throws Exception {
        return new JSONObject().put("result", 0).put("resultCd", code);
    }
}
