/*
 * Part of the replacement attendance server (see AttendanceServer): notices and the Q&A board.
 */
package stubserver;

public final class BoardEndpoints {

    BoardEndpoints(final AttendanceServer server) {
    }
}
