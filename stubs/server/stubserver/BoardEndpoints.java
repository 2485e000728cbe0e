/*
 * Part of the replacement attendance server (see AttendanceServer): notices and the Q\&A board.
 */
package stubserver;

final class BoardEndpoints {

    private BoardEndpoints() {
    }

    static void register(final AttendanceServer server) {
    }
}
