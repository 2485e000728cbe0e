/*
 * Exercises the question board screens under Robolectric against a stub attendance server that
 * each test starts in setUp and stops in tearDown. Each test builds or follows an activity, clicks
 * and types into its views, and wraps the step that should cause a request in answered with the
 * request path it expects. It then checks visible texts, toasts, dialogs and the server's own
 * board state and call log. viewOfQuestion gives the reply tests a loaded view of seeded question
 * 2, and replyRow lets them find one reply row by its text. The server field is the state shared
 * by the helpers and every test in the class.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.QnaBoardActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.QnaBoardViewActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.QnaBoardWriteActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard.QnaArticleRowItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppHost;
import stubserver.AttendanceServer;
import stubserver.BoardEndpoints;

import static com.elvinex.attendance.ucheckplusstud_eulji.BoardTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QnaBoardTest {

    /**
     * Stub server for the current test, reassigned in each setUp; tests read its board articles
     * and its call log directly.
     */
    private AttendanceServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // Puts the app in the registered state against this server before any board screen is
        // built; a test that needs a refused token changes the server's student afterwards.
        registered(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The view screen of the seeded question 2, loaded. */
    private QnaBoardViewActivity viewOfQuestion() {
        // The row carries what a list tap would hand over: type 0, bbs_no 2 and the title, so the
        // view screen asks for the contents of question 2.
        QnaArticleRowItem row = new QnaArticleRowItem();
        row.type = 0;
        row.bbs_no = 2;
        row.bbs_title = "지각 처리 기준이 궁금합니다";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QnaBoardViewActivity.class).putExtra("QNA_ARTICLE_ROW_ITEM", row);
        ActivityController<QnaBoardViewActivity> view = Robolectric.buildActivity(QnaBoardViewActivity.class, intent);
        // setup runs inside answered, so the qnaContents request that creating the screen starts
        // is answered before the activity is returned with its replies in place.
        answered(server, "sacApp2/qnaContents", view::setup);
        return view.get();
    }

    /** The reply row (a ReplyRowCustomView) that shows the text. */
    private static View replyRow(QnaBoardViewActivity view, String text) {
        ViewGroup replies = view.findViewById(R.id.qna_view_reply_container_ll);
        // Only the container's direct children are scanned, so a match anywhere inside a row
        // returns the whole row; the tests then use that row's own buttons and edit fields.
        for (int i = 0; i < replies.getChildCount(); i++) {
            if (AppHost.findText(replies.getChildAt(i), text) != null) {
                return replies.getChildAt(i);
            }
        }
        // Failing here names the text that is missing, instead of letting a null row fail later
        // with a less useful error.
        throw new AssertionError("no reply shows " + text);
    }

    @Test
    public void questionWrittenShowsInListAndView() {
        ActivityController<AttendanceCheckActivity> home = home(server);
        // Opens the board from the home screen's drawer, so the board activity comes from a real
        // start request and is followed with started.
        AppHost.openDrawerEntry(home.get(), "질문 게시판");
        ActivityController<QnaBoardActivity> board = started(QnaBoardActivity.class);
        answered(server, "sacApp2/qnaList", board::setup);
        String list = AppHost.visibleTexts(board.get());
        // The notice label must come earlier in the screen's text than the guide's title, and the
        // seeded question shows its reply count in brackets, here [1].
        assertTrue(list, list.indexOf("공지") < list.indexOf("질문 게시판 이용 안내")
                && list.contains("지각 처리 기준이 궁금합니다 [1]"));

        board.get().findViewById(R.id.write_floating_btn).performClick();
        QnaBoardWriteActivity write = started(QnaBoardWriteActivity.class).setup().get();
        ((EditText) write.findViewById(R.id.qna_write_title_et)).setText("출석 인정 시간 문의");
        ((EditText) write.findViewById(R.id.qna_write_contents_et)).setText("보강 수업도 10분까지 출석인가요?");
        write.findViewById(R.id.qna_write_send_btn).performClick();
        // The send click leads to the qnaWrite request; confirm then accepts the dialog that
        // follows it, after which the write screen must be finishing.
        answered(server, "sacApp2/qnaWrite", BoardTestSupport::confirm);
        assertTrue(write.isFinishing());
        // The new question is the third article on the server and carries the registered student's
        // number, 20240001.
        BoardEndpoints.Article written = server.board.articles.get(2);
        assertEquals("20240001", written.userNo);

        // Pausing and resuming the board is what makes it load the list again, so the new question
        // can be seen without a new activity.
        answered(server, "sacApp2/qnaList", () -> board.pause().resume());
        list = AppHost.visibleTexts(board.get());
        // The newer question is listed above the older seeded one.
        assertTrue(list, list.indexOf("출석 인정 시간 문의") < list.indexOf("지각 처리 기준이 궁금합니다"));
        AppHost.tap(board.get().findViewById(R.id.qna_article_recycler_list), "출석 인정 시간 문의");
        ActivityController<QnaBoardViewActivity> view = started(QnaBoardViewActivity.class);
        answered(server, "sacApp2/qnaContents", view::setup);
        String shown = AppHost.visibleTexts(view.get());
        assertTrue(shown, shown.contains("보강 수업도 10분까지 출석인가요?") && shown.contains("김학생"));
    }

    @Test
    public void repliesAreWrittenModifiedAndRemoved() {
        QnaBoardViewActivity view = viewOfQuestion();
        ((EditText) view.findViewById(R.id.qna_view_reply_et)).setText("감사합니다.");
        view.findViewById(R.id.qna_view_reply_send_btn).performClick();
        // Waiting on qnaContents means the screen has loaded its replies again before the next
        // step looks for the new row.
        answered(server, "sacApp2/qnaContents", BoardTestSupport::confirm);

        // An answer to the professor's reply goes right under it, one level deeper.
        View professor = replyRow(view, "수업 시작 후 10분까지 출석으로 인정됩니다.");
        AppHost.tap(professor, "답글달기");
        ((EditText) professor.findViewById(R.id.qna_reply_re_reply_et)).setText("지각은 몇 분까지인가요?");
        professor.findViewById(R.id.qna_reply_re_reply_send_btn).performClick();
        answered(server, "sacApp2/qnaContents", BoardTestSupport::confirm);
        ViewGroup replies = view.findViewById(R.id.qna_view_reply_container_ll);
        // Three rows in order: the professor's reply at 0, the answer to it at 1, right below it,
        // and the student's own reply at 2; the count text must agree.
        assertEquals(3, replies.getChildCount());
        assertTrue(AppHost.findText(replies.getChildAt(1), "지각은 몇 분까지인가요?") != null);
        // The arrow icon is what marks a row as one level deeper.
        assertEquals(View.VISIBLE, replies.getChildAt(1).findViewById(R.id.rna_reply_arrow_iv).getVisibility());
        assertEquals("댓글 3개", ((android.widget.TextView) view.findViewById(R.id.qna_view_reply_count_tv)).getText().toString());

        View mine = replyRow(view, "감사합니다.");
        AppHost.tap(mine, "수정하기");
        ((EditText) mine.findViewById(R.id.qna_reply_contents_et)).setText("답변 감사합니다.");
        mine.findViewById(R.id.qna_reply_contents_modify_btn).performClick();
        answered(server, "sacApp2/qnaContents", BoardTestSupport::confirm);
        // The edit is stored on the server as the second reply of the second article, the
        // student's own reply.
        assertEquals("답변 감사합니다.", server.board.articles.get(1).replies.get(1).contents);

        AppHost.tap(replyRow(view, "답변 감사합니다."), "삭제");
        answered(server, "sacApp2/qnaContents", BoardTestSupport::confirm);
        // Removal only flags the reply as deleted on the server, and the screen shows a
        // deleted-reply text in its place.
        assertTrue(server.board.articles.get(1).replies.get(1).deleted);
        assertTrue(AppHost.visibleTexts(view).contains("삭제된 댓글입니다."));
    }

    @Test
    public void repliesOfOthersAndDeletedOnesCannotBeChanged() {
        QnaBoardViewActivity view = viewOfQuestion();
        // Snapshot of the call log, so the end of this block can prove that none of the refused
        // actions reached the server.
        int calls = server.calls.size();
        View professor = replyRow(view, "수업 시작 후 10분까지 출석으로 인정됩니다.");
        AppHost.tap(professor, "수정하기");
        assertEquals("본인이 쓴 댓글만 수정할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        AppHost.tap(professor, "삭제");
        assertEquals("본인이 쓴 댓글만 삭제할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.qna_view_reply_send_btn).performClick();
        assertEquals("내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls.size());

        // A reply deleted meanwhile: the server refuses the answer to it.
        server.board.articles.get(1).replies.get(0).deleted = true;
        AppHost.tap(professor, "답글달기");
        ((EditText) professor.findViewById(R.id.qna_reply_re_reply_et)).setText("답글");
        professor.findViewById(R.id.qna_reply_re_reply_send_btn).performClick();
        answered(server, "sacApp2/qnaWriteReply", BoardTestSupport::confirm);
        assertEquals("해당하는 데이터가 없습니다.", ShadowToast.getTextOfLatestToast());
        // The refused answer adds nothing: the article still has its single reply.
        assertEquals(1, server.board.articles.get(1).replies.size());
    }

    @Test
    public void writeChecksItsFieldsAndBackAsksBeforeLeaving() {
        QnaBoardWriteActivity write = Robolectric.buildActivity(QnaBoardWriteActivity.class).setup().get();
        // As above, a count taken before the clicks shows that field checks happen before any
        // request.
        int calls = server.calls.size();
        write.findViewById(R.id.qna_write_send_btn).performClick();
        assertEquals("제목을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        ((EditText) write.findViewById(R.id.qna_write_title_et)).setText("제목만");
        write.findViewById(R.id.qna_write_send_btn).performClick();
        assertEquals("내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.calls.size());

        // The first back press only asks; the screen finishes after confirm accepts the question.
        write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(write.isFinishing());
        confirm();
        assertTrue(write.isFinishing());
    }

    @Test
    public void refusedTokenOnTheListSendsBackToRegistration() {
        // The server now holds a different token than the app, so the list request is refused.
        server.students.get("20240001").token = "issued-elsewhere";
        answered(server, "sacApp2/qnaList", () -> Robolectric.buildActivity(QnaBoardActivity.class).setup());
        // started asserts that the refusal opened the registration screen, and the stored token
        // must be cleared.
        started(RegistStudActivity.class).setup();
        assertNull(UserInformation.getInstance(RuntimeEnvironment.getApplication()).getToken());
    }

    @Test
    public void boardLeftWhileItsRequestFailsEndsQuietly() throws Exception {
        ActivityController<QnaBoardActivity> board = Robolectric.buildActivity(QnaBoardActivity.class);
        // The first list load is answered normally; only the refresh that follows meets a stopped
        // server.
        answered(server, "sacApp2/qnaList", board::setup);
        server.stop();
        board.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh_menu_item));
        // The request is refused at once; its failure waits for the main thread, and the user leaves.
        Thread.sleep(1500);
        board.pause().stop().destroy();
        // Runs the main thread so the posted failure is delivered after the screen is gone; only
        // progress dialogs may have been shown by then.
        AppHost.runFor(500);
        // Only the loading dialogs were shown: no warning on a screen that is gone.
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(dialog -> dialog instanceof ProgressDialog));
    }
}
