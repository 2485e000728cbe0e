/*
 * Part of the replacement attendance server (see AttendanceServer): attendance history, objections, QR check-in and exam-only lectures.
 */
package stubserver;

public final class HistoryEndpoints {

    HistoryEndpoints(final AttendanceServer server) {
    }
}
