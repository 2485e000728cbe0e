/*
 * Exercises the notice board end to end in Robolectric against a stub attendance server, which
 * setUp starts and passes to registered and tearDown stops. Each test builds the home screen and
 * opens the notice list or a detail screen. The step that sends a request is passed to answered
 * together with that request's path, and the test then checks toasts, views and the server's
 * recorded state. The tests cover the list's unread count and order, marking a notice read,
 * downloading an attachment, an empty list, a refused token, a missing notice, and a request whose
 * failure arrives after its screen has gone.
 */
package com.elvinex.attendance.ucheckplusstud_eulji;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import com.elvinex.attendance.ucheckplusstud_eulji.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.NoticeDetailActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Fragment.NoticeFragment;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_NoticeList.NoticeRowItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.AppHost;
import stubserver.AttendanceServer;

import static com.elvinex.attendance.ucheckplusstud_eulji.BoardTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoticeBoardTest {

    /**
     * A fresh stub server for each test, stopped in tearDown, so board and student state never
     * carry into the next test.
     */
    private AttendanceServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        registered(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the home screen's blue title bar, where the notice list puts its unread count; getText
     * throws a NullPointerException if the current layout has no such view.
     */
    private static String title(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.base_blue_title_bar_tv)).getText().toString();
    }

    @Test
    public void noticeOpenedFromDrawerShowsReadAndItsAttachmentDownloads() throws Exception {
        ActivityController<AttendanceCheckActivity> home = home(server);
        answered(server, "sacApp2/notifyList", () -> AppHost.openDrawerEntry(home.get(), "공지사항"));
        assertEquals("공지사항 (읽지 않음 3건)", title(home.get()));
        // Newest day first, and within one day the higher number first.
        String texts = AppHost.visibleTexts(home.get());
        // indexOf gives each title's position in the joined visible text, so the chain of
        // less-than checks fixes their order; a missing title yields -1 and breaks the chain.
        assertTrue(texts, texts.indexOf("3주차 보강 일정 안내") < texts.indexOf("출석 인정 기준 안내")
                && texts.indexOf("출석 인정 기준 안내") < texts.indexOf("2026학년도 2학기 전자출결 이용 안내"));

        AppHost.tap(home.get().getWindow().getDecorView(), "2026학년도 2학기 전자출결 이용 안내");
        // The tap only records an intent; the detail screen is built from it here and set up
        // inside answered, under the path of the detail request that setup sends.
        ActivityController<NoticeDetailActivity> opened = started(NoticeDetailActivity.class);
        answered(server, "sacApp2/notifyDetail", opened::setup);
        NoticeDetailActivity detail = opened.get();
        String shown = AppHost.visibleTexts(detail);
        assertTrue(shown, shown.contains("2학기 전자출결은 강의실 비콘") && shown.contains("전자출결_이용안내.txt"));
        // The read mark is expected on the server's first notice, the one tapped above, under the
        // registered student number.
        assertTrue(server.board.notices.get(0).readBy.contains("20240001"));

        AppHost.tap(detail.findViewById(R.id.notice_detail_attach_rv), "전자출결_이용안내.txt");
        answered(server, "sacApp2/fileDownload", BoardTestSupport::confirm);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "전자출결_이용안내.txt");
        assertArrayEquals(server.files.get("NOTICE-1/1"), Files.readAllBytes(saved.toPath()));
        assertEquals("파일을 내려받았습니다.", ShadowToast.getTextOfLatestToast());

        // Back on the list, the opened notice no longer counts as unread.
        answered(server, "sacApp2/notifyList", () -> home.pause().resume());
        assertEquals("공지사항 (읽지 않음 2건)", title(home.get()));
    }

    @Test
    public void emptyNoticeListShowsEmptyView() {
        // Clearing the server's notices before the home screen exists means the very first list
        // request already returns nothing.
        server.board.notices.clear();
        ActivityController<AttendanceCheckActivity> home = home(server);
        answered(server, "sacApp2/notifyList", () -> AppHost.openDrawerEntry(home.get(), "공지사항"));
        assertEquals("조회된 데이터가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.qna_article_no_notices_rl).getVisibility());
        assertEquals(View.GONE, home.get().findViewById(R.id.qna_article_recycler_list).getVisibility());
    }

    @Test
    public void refusedTokenSendsBackToRegistration() {
        ActivityController<AttendanceCheckActivity> home = home(server);
        // The token changes only after the home screen has loaded, so the notice list request is
        // the one the server turns down.
        server.students.get("20240001").token = "issued-elsewhere";
        answered(server, "sacApp2/notifyList", () -> AppHost.openDrawerEntry(home.get(), "공지사항"));
        started(RegistStudActivity.class).setup();
        assertNull(UserInformation.getInstance(home.get()).getToken());
    }

    @Test
    public void detailOfMissingNoticeTellsTheServerCode() {
        // The row is built by hand with a number the server holds no notice for, so the detail
        // request fails while the row's own title can still be shown.
        NoticeRowItem row = new NoticeRowItem();
        row.type = 0;
        row.notify_no = 99;
        row.notify_title = "지워진 공지";
        row.notify_date = "2026-09-20";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeDetailActivity.class).putExtra("NOTICE_ROW_ITEM", row);
        ActivityController<NoticeDetailActivity> opened = Robolectric.buildActivity(NoticeDetailActivity.class, intent);
        answered(server, "sacApp2/notifyDetail", opened::setup);
        NoticeDetailActivity detail = opened.get();
        assertEquals("해당하는 데이터가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.visibleTexts(detail).contains("지워진 공지"));
        assertEquals(View.GONE, detail.findViewById(R.id.notice_detail_attach_ll).getVisibility());
    }

    @Test
    public void noticesLeftWhileTheirRequestFailsEndQuietlyWithTheirThreads() throws Exception {
        ActivityController<AttendanceCheckActivity> home = home(server);
        // Counted after the home screen exists, so dispatchers already started by its request
        // queues are part of the baseline.
        long dispatchers = volleyDispatchers();
        server.stop();
        home.get().setContentFragment(new NoticeFragment());
        home.get().getSupportFragmentManager().executePendingTransactions();
        // The request is refused at once; its failure waits for the main thread, and the user leaves.
        Thread.sleep(1500);
        // The fragment is popped while its failed request's error is still queued for the main
        // thread, so the error arrives for a screen that is gone.
        home.get().getSupportFragmentManager().popBackStackImmediate();
        AppHost.runFor(500);
        // An equal count means no dispatcher thread started for the notice request is still alive
        // after the late failure was handled.
        assertEquals(dispatchers, volleyDispatchers());
    }

    private static long volleyDispatchers() {
        // Thread.getAllStackTraces gives a snapshot of live threads; only Volley NetworkDispatcher
        // instances still alive are counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }
}
