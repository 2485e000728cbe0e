/*
 * Part of the replacement attendance server (see AttendanceServer): pop quizzes and the clicker.
 */
package stubserver;

final class QuizEndpoints {

    private QuizEndpoints() {
    }

    static void register(final AttendanceServer server) {
    }
}
