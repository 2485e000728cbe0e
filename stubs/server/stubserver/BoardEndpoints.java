/*
 * Part of the replacement attendance server (see AttendanceServer): notices and the Q&A board.
 * Notices (notifyList, notifyDetail) remember who has read them; the board (qnaList, qnaWrite,
 * qnaContents) keeps articles with threaded replies (qnaWriteReply, qnaModifyReply, qnaRemoveReply).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BoardEndpoints {

    public static final String BBS_TYPE = "qna";

    public static class Notice {
        public int no;
        public String type;
        public String title;
        public String date;
        public String contents;
        /** Attachments: file_id, file_no, file_name; their bytes are in server.files. */
        public final List<JSONObject> files = new ArrayList<>();
        /** Student numbers of those who opened it. */
        public final Set<String> readBy = new HashSet<>();
    }

    public static class Article {
        public int no;
        public String title;
        public String contents;
        public String userNo;
        public String userName;
        public String date;
        public boolean notice;
        public final List<Reply> replies = new ArrayList<>();
    }

    public static class Reply {
        public int no;
        /** 0 for a reply to the article itself. */
        public int parent;
        public int depth;
        public String userNo;
        public String userName;
        public String contents;
        public String date;
        public boolean deleted;
    }

    public final List<Notice> notices = new ArrayList<>();
    public final List<Article> articles = new ArrayList<>();
    private int mNextReplyNo = 1;

    BoardEndpoints(final AttendanceServer server) throws Exception {
        seed(server);

        server.register("sacApp2/notifyList", call -> {
            AttendanceServer.Student student = call.student();
            JSONArray list = new JSONArray();
            for (Notice notice : notices) {
                list.put(new JSONObject().put("notify_no", notice.no).put("notify_type", notice.type)
                        .put("notify_title", notice.title).put("notify_date", notice.date)
                        .put("file_yn", notice.files.isEmpty() ? "N" : "Y")
                        .put("read_yn", notice.readBy.contains(student.number)));
            }
            return list.length() == 0 ? new JSONObject().put("result", 2) : AttendanceServer.ok(list);
        });
        server.register("sacApp2/notifyDetail", call -> {
            AttendanceServer.Student student = call.student();
            Notice notice = notice(call.param("notify_no"));
            notice.readBy.add(student.number);
            return AttendanceServer.ok(new JSONObject().put("notify_no", notice.no).put("notify_type", notice.type)
                    .put("notify_title", notice.title).put("notify_date", notice.date)
                    .put("notify_contents", notice.contents).put("attach_file", AttendanceServer.array(notice.files)));
        });

        server.register("sacApp2/qnaList", call -> {
            call.student();
            board(call);
            JSONArray list = new JSONArray();
            for (Article article : articles) {
                int replies = 0;
                for (Reply reply : article.replies) {
                    replies += reply.deleted ? 0 : 1;
                }
                list.put(new JSONObject().put("bbs_no", article.no).put("bbs_title", article.title)
                        .put("write_user_nm", article.userName).put("write_date", article.date)
                        .put("notice_yn", article.notice ? "Y" : "N").put("reply_count", replies));
            }
            return list.length() == 0 ? new JSONObject().put("result", 2) : AttendanceServer.ok(list);
        });
        server.register("sacApp2/qnaWrite", call -> {
            AttendanceServer.Student student = call.student();
            board(call);
            if (call.param("bbs_title").trim().isEmpty() || call.param("bbs_contents").trim().isEmpty()) {
                throw new AttendanceServer.Refusal("error.api.data_not_found");
            }
            Article article = new Article();
            article.no = articles.isEmpty() ? 1 : articles.get(articles.size() - 1).no + 1;
            article.title = call.param("bbs_title");
            article.contents = call.param("bbs_contents");
            article.userNo = student.number;
            article.userName = student.name;
            article.date = AttendanceServer.now();
            articles.add(article);
            return AttendanceServer.ok(article.no);
        });
        server.register("sacApp2/qnaContents", call -> {
            call.student();
            Article article = article(call);
            JSONArray replies = new JSONArray();
            addThread(article, 0, replies);
            return AttendanceServer.ok(new JSONObject().put("bbs_no", article.no).put("bbs_title", article.title)
                    .put("bbs_contents", article.contents).put("write_user_nm", article.userName)
                    .put("write_date", article.date).put("notice_yn", article.notice ? "Y" : "N").put("reply", replies));
        });
        server.register("sacApp2/qnaWriteReply", call -> {
            AttendanceServer.Student student = call.student();
            Article article = article(call);
            if (call.param("reply_contents").trim().isEmpty()) {
                throw new AttendanceServer.Refusal("error.api.data_not_found");
            }
            Reply reply = new Reply();
            if (!call.param("parent_reply_no").isEmpty()) {
                Reply parent = reply(article, call.param("parent_reply_no"));
                if (parent.deleted) {
                    throw new AttendanceServer.Refusal("error.api.data_not_found");
                }
                reply.parent = parent.no;
                reply.depth = parent.depth + 1;
            }
            reply.no = mNextReplyNo++;
            reply.userNo = student.number;
            reply.userName = student.name;
            reply.contents = call.param("reply_contents");
            reply.date = AttendanceServer.now();
            article.replies.add(reply);
            return AttendanceServer.ok(reply.no);
        });
        server.register("sacApp2/qnaModifyReply", call -> {
            Reply reply = ownReply(call);
            if (call.param("reply_contents").trim().isEmpty()) {
                throw new AttendanceServer.Refusal("error.api.data_not_found");
            }
            reply.contents = call.param("reply_contents");
            return AttendanceServer.ok(reply.no);
        });
        server.register("sacApp2/qnaRemoveReply", call -> {
            Reply reply = ownReply(call);
            reply.deleted = true;
            return AttendanceServer.ok(reply.no);
        });
    }

    private void seed(AttendanceServer server) throws Exception {
        Notice guide = notice(1, "전체", "2026학년도 2학기 전자출결 이용 안내", "2026-09-01",
                "2학기 전자출결은 강의실 비콘, 인증번호, QR 코드, NFC 태그로 할 수 있습니다.\n자세한 내용은 첨부 파일을 참고해 주세요.");
        guide.files.add(new JSONObject().put("file_id", "NOTICE-1").put("file_no", "1").put("file_name", "전자출결_이용안내.txt"));
        server.files.put("NOTICE-1/1", "전자출결 이용 안내\n1. 강의실에 들어가면 앱을 켭니다.\n2. 출석 버튼을 누릅니다.\n".getBytes(StandardCharsets.UTF_8));
        notice(2, "전체", "출석 인정 기준 안내", "2026-09-14",
                "수업 시작 후 10분까지는 출석, 30분까지는 지각으로 처리됩니다.");
        notice(3, "모바일프로그래밍", "3주차 보강 일정 안내", "2026-09-14",
                "3주차 보강은 금요일 15시 공학관 301호에서 진행합니다.");

        Article rules = article(1, "질문 게시판 이용 안내", "출결 관련 질문을 남겨 주시면 담당자가 답변해 드립니다.",
                "admin", "관리자", "20260901090000");
        rules.notice = true;
        Article question = article(2, "지각 처리 기준이 궁금합니다", "수업 시작 후 몇 분까지 출석으로 인정되나요?",
                "20240002", "이학생", "20260915103000");
        Reply answer = new Reply();
        answer.no = mNextReplyNo++;
        answer.userNo = "T1001";
        answer.userName = "박교수";
        answer.contents = "수업 시작 후 10분까지 출석으로 인정됩니다.";
        answer.date = "20260915120000";
        question.replies.add(answer);
    }

    private Notice notice(int no, String type, String title, String date, String contents) {
        Notice notice = new Notice();
        notice.no = no;
        notice.type = type;
        notice.title = title;
        notice.date = date;
        notice.contents = contents;
        notices.add(notice);
        return notice;
    }

    private Article article(int no, String title, String contents, String userNo, String userName, String date) {
        Article article = new Article();
        article.no = no;
        article.title = title;
        article.contents = contents;
        article.userNo = userNo;
        article.userName = userName;
        article.date = date;
        articles.add(article);
        return article;
    }

    private Notice notice(String no) throws AttendanceServer.Refusal {
        for (Notice notice : notices) {
            if (String.valueOf(notice.no).equals(no)) {
                return notice;
            }
        }
        throw new AttendanceServer.Refusal("error.api.data_not_found");
    }

    private static void board(AttendanceServer.Call call) throws AttendanceServer.Refusal {
        if (!BBS_TYPE.equals(call.param("bbsType"))) {
            throw new AttendanceServer.Refusal("error.api.data_not_found");
        }
    }

    private Article article(AttendanceServer.Call call) throws AttendanceServer.Refusal {
        board(call);
        for (Article article : articles) {
            if (String.valueOf(article.no).equals(call.param("bbs_no"))) {
                return article;
            }
        }
        throw new AttendanceServer.Refusal("error.api.data_not_found");
    }

    private static Reply reply(Article article, String replyNo) throws AttendanceServer.Refusal {
        for (Reply reply : article.replies) {
            if (String.valueOf(reply.no).equals(replyNo)) {
                return reply;
            }
        }
        throw new AttendanceServer.Refusal("error.api.data_not_found");
    }

    /** The caller's own reply that is not deleted, named by bbs_no and reply_no. */
    private Reply ownReply(AttendanceServer.Call call) throws AttendanceServer.Refusal {
        AttendanceServer.Student student = call.student();
        Reply reply = reply(article(call), call.param("reply_no"));
        if (reply.deleted) {
            throw new AttendanceServer.Refusal("error.api.data_not_found");
        }
        if (!student.number.equals(reply.userNo)) {
            throw new AttendanceServer.Refusal("error.api.permission_denied");
        }
        return reply;
    }

    /** The replies under the parent, each followed by its own replies, oldest first. */
    private static void addThread(Article article, int parent, JSONArray out) throws Exception {
        for (Reply reply : article.replies) {
            if (reply.parent == parent) {
                out.put(new JSONObject().put("reply_no", reply.no).put("bbs_no", article.no).put("user_no", reply.userNo)
                        .put("parent_reply_no", reply.parent).put("reply_contents", reply.deleted ? "" : reply.contents)
                        .put("reply_write_date", reply.date).put("delete_yn", reply.deleted ? "Y" : "N")
                        .put("reply_write_user_nm", reply.userName).put("depth", reply.depth));
                addThread(article, reply.no, out);
            }
        }
    }
}
