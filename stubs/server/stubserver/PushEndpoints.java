/*
 * Part of the replacement attendance server (see AttendanceServer): push settings, push tokens and push receipts.
 */
package stubserver;

public final class PushEndpoints {

    PushEndpoints(final AttendanceServer server) {
    }
}
