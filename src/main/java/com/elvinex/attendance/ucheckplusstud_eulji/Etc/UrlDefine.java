/*
 * Gathers two build flags, a Bluetooth service UUID, a name prefix and the service addresses as
 * string constants, with no methods or state. UATTEND_API_HOST, CHECK_URL and HELP_BOOK_URL are
 * the complete URLs. The other addresses are paths that start with a slash and carry no host. One
 * request path sits under /api/ucheck, the CI image sits under /sacApp, and the other request
 * paths sit under /sacApp2.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Etc;

public class UrlDefine {

    /**
     * As static final boolean constants, these values are inlined into every class that reads
     * them, so changing either requires rebuilding those classes as well.
     */
    public static final boolean IS_DEV = false;
    public static final boolean IS_ALLOW_ROOT = false;

    /**
     * BT SEARCH SERVICE UUID
     */
    public static final String BEACON_SEED_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";

    //PointToPoint通信　固定
    public static final String PTP_LOCAL_NAME_PREFIX = "P_";

    /*
        CI連動
     */

    public static final String HELP_BOOK_URL = "http://support.attendvendor.example/intro/stu_help.html";
    /**
     * A path starting with a slash rather than a full URL, so a host has to be put in front of it
     * before it can be fetched.
     */
    public static final String CI_IMAGE_URL = "/sacApp/images/icon.png";

    /**
     * The Java literal keeps a real backslash before the semicolon, so String.format with
     * image/png gives the text data:image/png\;base64, with the backslash still in it.
     */
    public static final String BASE64_PREFIX = "data:%s\\;base64,";

     /*
        Root URL
     */

    public static final String UATTEND_API_HOST = "https://api.attendvendor.example";

    /**
     * A full URL on the same host as UATTEND_API_HOST, under the /api/ucheck prefix that
     * REQ_CUSTOMER_LIST_2 also uses.
     */
    public static final String CHECK_URL = "https://api.attendvendor.example/api/ucheck/date/get.do";

    /**
     * UATTEND_API_HOST ends without a slash and every path here starts with one, so joining the
     * two by plain concatenation leaves exactly one separator between host and path.
     */
    public static final String REQ_CUSTOMER_LIST_2      = "/api/ucheck/customer/list.do"; // 大学リスト
    public static final String REQ_PHONE_INIT           = "/sacApp2/phoneInit.do"; // 使用者デバイス初期化


    /* 1. Auth */
    public static final String REQ_AUTH_USER            = "/sacApp2/getToken.do"; // ユーザ獲得Token
    public static final String REQ_LOGIN_AUTH_CODE      = "/sacApp2/authCode.do"; // 認証コード受信
    public static final String REQ_CLICKER_SAVE         = "/sacApp2/clickerSave.do"; // クリッカー
    public static final String REQ_POP_QUIZ_SAVE        = "/sacApp2/popquizSave.do"; // ポップクイズ保存
    public static final String REQ_AUTH_TOKEN_REFRESH   = "/sacApp2/refreshToken.do"; // Token更新
    public static final String REQ_GET_INFO2            = "/sacApp2/getInfo.do"; // 会員登録 照会

    /* 2. 使用者設定　*/
    public static final String REQ_VIEW_USER_PREF       = "/sacApp2/viewUserPref.do"; // 使用者設定リスト獲得
    public static final String REQ_SAVE_USER_PREF       = "/sacApp2/saveUserPref.do"; // サーバ使用者設定保存


    /* 3. 出席 */
    /* 3.1 全体学期リスト */
    public static final String REQ_YEAR_TERM            = "/sacApp2/selectYearTerm.do"; // 全体出席学期取得
    /* 3.2 試験のみ学期リスト */
    public static final String REQ_SPECIAL_LECTURE_LIST = "/sacApp2/lectureReplace.do"; // 試験のみ科目リスト取得
    public static final String REQ_SUPPLEMENT_LIST      = "/sacApp2/supplementList.do"; // 補講リスト
    /* 3.4 出席リスト */
    public static final String REQ_ATTEND_LIST          = "/sacApp2/attendList.do"; // 出席リスト獲得
    public static final String REQ_OBJECTION            = "/sacApp2/objection.do"; // 異議申請
    public static final String REQ_OBJECTION_DETAIL     = "/sacApp2/objectionDetail.do"; // 異議詳細照会
    public static final String REQ_OBJECTION_CANCEL     = "/sacApp2/objectionCancel.do";

    public static final String REQ_QR_ATTEND_CHECK      = "/sacApp2/qrAttendCheck.do"; // QR出席確認
    public static final String REQ_ATTENDING_TYPE_COMMON = "/sacApp2/attendCheck.do"; // 出席確認

    /* 3.5 特別出席リスト */
    public static final String REQ_SPECIAL_ATTEND_LIST  = "/sacApp2/attendList2.do"; // 試験のみ出席リスト


    /*  4. ＱＮＡ　*/
    public static final String REQ_QNA_LIST             = "/sacApp2/qnaList.do";
    public static final String REQ_QNA_WRITE            = "/sacApp2/qnaWrite.do";
    public static final String REQ_QNA_CONTENTS         = "/sacApp2/qnaContents.do";
    public static final String REQ_QNA_MODIFY_REPLY     = "/sacApp2/qnaModifyReply.do";
    public static final String REQ_QNA_REMOVE_REPLY     = "/sacApp2/qnaRemoveReply.do";
    public static final String REQ_QNA_WRITE_REPLY      = "/sacApp2/qnaWriteReply.do";

    /*  5. Notice   */
    public static final String REQ_NOTIFY_LIST          = "/sacApp2/notifyList.do"; // お知らせリスト
    public static final String REQ_NOTIFY_DETAIL        = "/sacApp2/notifyDetail.do"; // お知らせ照会
    public static final String REQ_FILE_DOWNLOAD        = "/sacApp2/fileDownload.do"; // 添付ファイル Download
    public static final String REQ_POP_QUIZ_LIST        = "/sacApp2/popquizList.do"; // クイズリスト


    /*  6. そのほか */
    public static final String REQ_PUSH_RECEIVED_RESULT     = "/sacApp2/ackPush.do"; // プッシュ受信結果送信
    public static final String REQ_NFC_ATTEND               = "/sacApp2/nfcAttend.do"; // NFC出席利用
    public static final String REQ_SEND_PUSH_GCM_TOKEN      = "/sacApp2/setGcmId.do"; // GCMトークン送信
}
