/*
 * Part of the replacement attendance server (see AttendanceServer): attendance history, objections, QR check-in and exam-only lectures.
 */
package stubserver;

final class HistoryEndpoints {

    private HistoryEndpoints() {
    }

    static void register(final AttendanceServer server) {
    }
}
