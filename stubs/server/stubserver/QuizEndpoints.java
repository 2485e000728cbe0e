/*
 * Part of the replacement attendance server (see AttendanceServer): pop quizzes and the clicker.
 */
package stubserver;

public final class QuizEndpoints {

    QuizEndpoints(final AttendanceServer server) {
    }
}
