/*
 * Part of the replacement attendance server (see AttendanceServer): push settings, push tokens and push receipts.
 */
package stubserver;

final class PushEndpoints {

    private PushEndpoints() {
    }

    static void register(final AttendanceServer server) {
    }
}
