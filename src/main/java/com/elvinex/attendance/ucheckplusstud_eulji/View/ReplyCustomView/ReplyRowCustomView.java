package com.elvinex.attendance.ucheckplusstud_eulji.View.ReplyCustomView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_eulji.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_QnaBoard.QnaReplyDataItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 리플 커스텀 뷰
 */
public class ReplyRowCustomView extends LinearLayout {
	/** 멤버변수 : 리플의 관리 데이터 아이템 */
	private QnaReplyDataItem mQnaReplyDataItem;
	/** 멤버변수 : 화살표 인디케이터 이미지 뷰 */
	private ImageView mQnaReplyArrowIv;
	/** 멤버변수 : 일련번호 텍스트 뷰 */
	private TextView mQnaReplyNoTv;
	/** 멤버변수 : 작성일시 텍스트 뷰 */
	private TextView mQnaReplyDateTv;
	/** 멤버변수 : 작성자 텍스트 뷰 */
	private TextView mQnaReplyUserNmTv;
	/** 멤버변수 : 리플달기 텍스트 버튼 */
	private TextView mQnaReplyReReplyBtnTv;
	/** 멤버변수 : 수정 텍스트 버튼 */
	private TextView mQnaReplyModifyBtnTv;
	/** 멤버변수 : 삭제 텍스트 버튼 */
	private TextView mQnaReplyDeleteBtnTv;
	/** 멤버변수 : 리플 내용 에디트 텍스트 */
	private EditText mQnaReplyContentsEt;
	/** 멤버변수 : 리플달기 숨김 블럭 리니어 레이아웃 */
	private LinearLayout mReReplyHiddenBlockLL;
	/** 멤버변수 : 리플달기 EditText */
	private EditText mQnaReplyReReplyEt;
	/** 멤버변수 : 리플달기 전송 버튼 */
	private Button mQnaReplyReReplySendBtn;
	/** 멤버변수 : 리플 수정 버튼 */
	private Button mQnaReplyContentsModifyBtn;
	/** 멤버변수 : 리플 수정 모드 여부 */
	private boolean mIsModifyMode = false;
	/** 멤버변수 : 리플달기 모드 여부 */
	private boolean mIsReReplyMode = false;
	/** 멤버변수 : 리플 이벤트 리스너 */
	private OnReplyEventListener mOnReplyEventListener;
	/** 상수 : 게시판 종류 */
	private final String BBS_TYPE = "qna";

	/** 콜백 인터페이스 : 리플 이벤트 리스너*/
	public interface OnReplyEventListener {
		/**
		 * 인터페이스 콜백 메소드 : 리플 삭제 이벤트 발생시 호출
		 * @param bbsType : 게시물의 종류 (qna, ...)
		 * @param bbsNo : 게시물의 일련번호
		 * @param replyNo : 리플 일련번호
		 */
		void onReplyDelete(String bbsType, String bbsNo, String replyNo);

		/**
		 * 인터페이스 콜백 메소드 : 리플 수정 이벤트 발생시 호출
		 * @param bbsType : 게시물의 종류 (qna, ...)
		 * @param bbsNo : 게시물의 일련번호
		 * @param replyNo : 리플 일련번호
		 * @param replyContents : 수정할 내용
		 */
		void onReplyModify(String bbsType, String bbsNo, String replyNo, String replyContents);

		/**
		 * 인터페이스 콜백 메소드 : 리플달기 이벤트 발생시 호출
		 * @param bbsType : 게시물의 종류 (qna, ...)
		 * @param bbsNo : 게시물의 일련번호
		 * @param parentReplyNo : 부모 리플 일련번호
		 * @param newReplyContents : 리플달기 내용
		 */
		void onReplyReReply(String bbsType, String bbsNo, String parentReplyNo, String newReplyContents);
	}

	/** 생성자 */
	public ReplyRowCustomView(Context context, AttributeSet attrs) {
		// Inflation from XML uses this constructor. It never calls init(), so the view has no
		// item, no child layout and no click handlers.
		super(context, attrs);
	}

	/** 생성자 */
	public ReplyRowCustomView(Context context, AttributeSet attrs, int defStyle) {
		// Like the two-argument constructor, this one skips init() and leaves the view empty.
		super(context, attrs, defStyle);
	}

	/**
	 * 생성자
	 * @param context : 컨텍스트
	 * @param qnaReplyDataItem : 리플 관리 데이터 아이템
	 */
	public ReplyRowCustomView(Context context, QnaReplyDataItem qnaReplyDataItem) {
		super(context);

		mQnaReplyDataItem = qnaReplyDataItem;

		// The item must be stored before init(), because init() and everything it calls read
		// mQnaReplyDataItem.
		init();
	}

	/**
	 * 메소드 : 리플 이벤트 리스너 설정
	 * @param listener : 리플 용 리스너
	 */
	public void setOnReplyEventListener(OnReplyEventListener listener) {
		mOnReplyEventListener = listener;
	}

	/** 메소드 : 초기화 */
	private void init() {
		// 관리 데이터 아이템이 널이면 오류 메시지 출력 후 종료
		if (mQnaReplyDataItem == null) {
			// With a null item nothing is inflated and every view field stays null, so no handler
			// is ever attached.
			ULog.e("qna reply data item is null");
			return;
		}

		// Inflating with a null root drops the layout params on the XML root, which is why
		// initViews sets them explicitly.
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.qna_reply_row_cell, null);

		initViews(layout);

		addView(layout);
	}

	/** 메소드 : 각 리소스 초기화 */
	private void initViews(View layout) {
		// Full width, wrapped height and weight 0, so the row never takes extra space inside this
		// LinearLayout.
		LinearLayout.LayoutParams layerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);

		// 리플달기에 대한 depth에 따라 들여쓰기 레벨을 조정한다.
		if (mQnaReplyDataItem.depth > 1) {
			// The indent is 14dp times the depth, and it applies only from depth 2. For example,
			// depth 3 at density 2.0 gives 14 × 2 × 3 = 84px. Depth 1 gets no indent but still
			// shows the arrow.
			layerLayoutParams.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getContext().getResources().getDisplayMetrics()) * mQnaReplyDataItem.depth);
		}

		layout.setLayoutParams(layerLayoutParams);

		mQnaReplyArrowIv = layout.findViewById(R.id.rna_reply_arrow_iv);
		mQnaReplyNoTv = layout.findViewById(R.id.qna_reply_no_tv);
		mQnaReplyDateTv = layout.findViewById(R.id.qna_reply_date_tv);
		mQnaReplyUserNmTv = layout.findViewById(R.id.qna_reply_user_nm_tv);
		mQnaReplyReReplyBtnTv = layout.findViewById(R.id.qna_reply_re_reply_btn_tv);
		mQnaReplyModifyBtnTv = layout.findViewById(R.id.qna_reply_modify_btn_tv);
		mQnaReplyDeleteBtnTv = layout.findViewById(R.id.qna_reply_delete_btn_tv);
		mQnaReplyContentsEt = layout.findViewById(R.id.qna_reply_contents_et);
		mQnaReplyReReplyEt = layout.findViewById(R.id.qna_reply_re_reply_et);
		mQnaReplyContentsModifyBtn = layout.findViewById(R.id.qna_reply_contents_modify_btn);
		mQnaReplyReReplySendBtn = layout.findViewById(R.id.qna_reply_re_reply_send_btn);
		mReReplyHiddenBlockLL = layout.findViewById(R.id.qna_reply_re_reply_hidden_block_ll);

		bindEvent();
	}

	/** 메소드 : 각 리소스 이벤트 할당 */
	private void bindEvent() {
		mQnaReplyNoTv.setText(String.valueOf(mQnaReplyDataItem.replyNo));

		mQnaReplyUserNmTv.setText(mQnaReplyDataItem.reply_write_user_nm);

		// 삭제되지 않았으면 그대로 표기하고 텍스트 색상을 설정하고, 삭제된 경우 삭제된 메시지로 출력하고 리소스 색상을 설정한다.
		if (TextUtils.isEmpty(mQnaReplyDataItem.delete_yn) || !mQnaReplyDataItem.delete_yn.equalsIgnoreCase("N")) {
			// Any delete_yn other than "N" (case ignored) shows the deleted message, including
			// null, empty or unknown values.
			mQnaReplyContentsEt.setText(getContext().getString(R.string.qna_article_reply_is_deleted));
			mQnaReplyContentsEt.setTextColor(getResources().getColor(R.color.lightgray));
		}
		else {
			mQnaReplyContentsEt.setText(mQnaReplyDataItem.reply_contents);
			mQnaReplyContentsEt.setTextColor(getResources().getColor(R.color.titleText));
		}

		// Only a non-empty, digits-only value is parsed; anything else shows a blank date. The
		// input pattern expects 14 digits, year through second.
		if (TextUtils.isEmpty(mQnaReplyDataItem.reply_write_date) || !TextUtils.isDigitsOnly(mQnaReplyDataItem.reply_write_date)) {
			mQnaReplyDateTv.setText("");
		}
		else {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

			try {
				Date date = dateFormat.parse(mQnaReplyDataItem.reply_write_date);

				// The same formatter is reused for output, so it must be re-patterned only after
				// parse() has run.
				dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

				mQnaReplyDateTv.setText(dateFormat.format(date));
			} catch (Exception e) {
				mQnaReplyDateTv.setText("");

				ULog.e("failed to parse reply write date");
			}
		}

		// 리플달기에 대한 depth가 1보다 작으면 화살표 아이콘을 숨기고 1 이상이면 화살표 아이콘을 표시한다.
		if (mQnaReplyDataItem.depth < 1) {
			// Depth 0 hides the arrow, and any depth of 1 or more shows it.
			mQnaReplyArrowIv.setVisibility(GONE);
		} else {
			mQnaReplyArrowIv.setVisibility(VISIBLE);
		}

		// 리플달기 클릭
		mQnaReplyReReplyBtnTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This guard blocks only a null, empty or "Y" delete_yn (case ignored). Other
				// values pass, even though the content line shows them as deleted.
				ULog.e("mQnaReplyDataItem.delete_yn : " + mQnaReplyDataItem.delete_yn);

				// 삭제된 리플은 리플달기를 할 수 없다.
				if (TextUtils.isEmpty(mQnaReplyDataItem.delete_yn) || mQnaReplyDataItem.delete_yn.equalsIgnoreCase("Y")) {
					Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_reply_deleted_reply), Toast.LENGTH_SHORT).show();
					return;
				}

				// 리플달기 모드를 반대로 한다.
				mIsReReplyMode = !mIsReReplyMode;

				// 리플달기 모드면 리플달기 아이템을 표시하고 텍스트를 [취소]로 바꾼다.
				if (mIsReReplyMode) {
					ULog.d("리플 쓰기 모드 켜짐");

					mQnaReplyReReplyBtnTv.setText(getContext().getString(R.string.qna_article_re_reply_btn_cancel_tag));

					mReReplyHiddenBlockLL.setVisibility(VISIBLE);
				}
				// 리플달기 모드가 아니면 리플달기 아이템을 숨기고 텍스트를 [리플달기]로 바꾼다.
				else {
					ULog.d("리플 쓰기 모드 꺼짐");

					mQnaReplyReReplyBtnTv.setText(getContext().getString(R.string.qna_article_re_reply_btn_tag));

					mReReplyHiddenBlockLL.setVisibility(GONE);
				}
			}
		});

		// 수정하기 클릭
		mQnaReplyModifyBtnTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 삭제된 리플은 수정할 수 없다.
				if (TextUtils.isEmpty(mQnaReplyDataItem.delete_yn) || mQnaReplyDataItem.delete_yn.equalsIgnoreCase("Y")) {
					Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_modify_deleted_reply), Toast.LENGTH_SHORT).show();
					return;
				}

				// 수정 가능 여부를 정한다. (사용자 번호가 같은 리플만 수정할 수 있다)
				boolean isOwner = (!TextUtils.isEmpty(UserInformation.getInstance(getContext()).getsNumber())
					&& !TextUtils.isEmpty(mQnaReplyDataItem.user_no) && UserInformation.getInstance(getContext()).getsNumber().equalsIgnoreCase(mQnaReplyDataItem.user_no));

				// 수정이 불가능하면 오류 메시지를 출력하고 빠져나간다.
				if (!isOwner) {
					// The owner check needs both user numbers to be non-empty and equal, ignoring
					// case. An empty number on either side denies the edit.
					Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_modify_not_own_article), Toast.LENGTH_SHORT).show();
					return;
				}

				// 수정 모드를 반대로 한다.
				mIsModifyMode = !mIsModifyMode;

				// 수정 모드면 내용 편집을 허용하고 수정 버튼을 표시하며 텍스트를 [취소]로 바꾼다.
				if (mIsModifyMode) {
					ULog.d("리플 수정 모드 켜짐");

					mQnaReplyModifyBtnTv.setText(getContext().getString(R.string.qna_article_reply_modify_btn_cancel_tag));

					mQnaReplyContentsEt.setEnabled(true);
					mQnaReplyContentsModifyBtn.setVisibility(VISIBLE);
					// requestFocusFromTouch follows requestFocus so the field also takes focus
					// while the device is in touch mode.
					mQnaReplyContentsEt.requestFocus();
					mQnaReplyContentsEt.requestFocusFromTouch();
				}
				// 수정 모드가 아니면 수정 아이템을 숨기고 텍스트를 [수정하기]로 바꾼다.
				else {
					ULog.d("리플 수정 모드 꺼짐");

					mQnaReplyModifyBtnTv.setText(getContext().getString(R.string.qna_article_reply_modify_btn_tag));

					// Leaving edit mode only disables the field. It keeps whatever text was typed
					// and does not restore the original content.
					mQnaReplyContentsEt.setEnabled(false);
					mQnaReplyContentsModifyBtn.setVisibility(GONE);
				}
			}
		});

		// 리플달기 전송 버튼 클릭
		mQnaReplyReReplySendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the send button does nothing at all, not even the
				// empty-text warning.
				if (mOnReplyEventListener != null) {
					final String REPLY_CONTENTS = mQnaReplyReReplyEt.getText().toString();

					// 내용이 없으면 오류 메시지 출력 후 종료
					if (TextUtils.isEmpty(REPLY_CONTENTS)) {
						Toast.makeText(getContext(), getContext().getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
						return;
					}

					// 확인창
					AlertDialog.Builder alterDialogBuilder = new AlertDialog.Builder(getContext());
					alterDialogBuilder.setTitle(getContext().getString(R.string.dialog_tag));
					alterDialogBuilder.setMessage(getContext().getString(R.string.qna_article_reply_confirm_new_re_reply));
					// The dialog cannot be dismissed by back or an outside touch. Only the two
					// buttons close it.
					alterDialogBuilder.setCancelable(false);
					alterDialogBuilder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
						// On confirm, a replyNo of -1 is sent as an empty parent reply number, and
						// any other value is sent as its decimal string.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 부모 리플 번호를 저장한다.
							final String PARENT_REPLY_NO = (mQnaReplyDataItem.replyNo == -1) ? "" : String.valueOf(mQnaReplyDataItem.replyNo);

							// 작성한 내용을 초기화 한다.
							mQnaReplyReReplyEt.setText("");

							// 소프트키 UI가 있다면 강제로 숨긴다.
							InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							// The keyboard is hidden using the token of the field's window, before
							// the listener is called.
							inputMethodManager.hideSoftInputFromWindow(mQnaReplyReReplyEt.getWindowToken(), 0);

							// 리플달기 이벤트를 호출한다.
							mOnReplyEventListener.onReplyReReply(BBS_TYPE, String.valueOf(mQnaReplyDataItem.bbsNo), PARENT_REPLY_NO, REPLY_CONTENTS);
						}
					});
					// A null listener on the negative button just dismisses the dialog, with no
					// callback.
					alterDialogBuilder.setNegativeButton(getContext().getString(R.string.cancel_btn), null);
					alterDialogBuilder.show();
				}
			}
		});

		// 리플 수정 완료 버튼 클릭
		mQnaReplyContentsModifyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnReplyEventListener != null) {
					final String REPLY_CONTENTS = mQnaReplyContentsEt.getText().toString();

					// 내용이 없으면 오류 메시지 출력 후 종료
					if (TextUtils.isEmpty(REPLY_CONTENTS)) {
						Toast.makeText(getContext(), getContext().getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
						return;
					}

					// 확인창
					AlertDialog.Builder alterDialogBuilder = new AlertDialog.Builder(getContext());
					alterDialogBuilder.setTitle(getContext().getString(R.string.dialog_tag));
					alterDialogBuilder.setMessage(getContext().getString(R.string.qna_article_reply_confirm_modify_reply));
					alterDialogBuilder.setCancelable(false);
					alterDialogBuilder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
						// REPLY_CONTENTS was read before the dialog opened, so clearing the field
						// here does not change what the listener receives.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 작성한 내용을 초기화 한다.
							mQnaReplyContentsEt.setText("");

							// 소프트키 UI가 있다면 강제로 숨긴다.
							InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(mQnaReplyContentsEt.getWindowToken(), 0);

							// 리플 수정 이벤트를 호출한다.
							mOnReplyEventListener.onReplyModify(BBS_TYPE, String.valueOf(mQnaReplyDataItem.bbsNo), String.valueOf(mQnaReplyDataItem.replyNo), REPLY_CONTENTS);
						}
					});
					alterDialogBuilder.setNegativeButton(getContext().getString(R.string.cancel_btn), null);
					alterDialogBuilder.show();
				}
			}
		});

		// 삭제하기 클릭
		mQnaReplyDeleteBtnTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 이미 삭제된 리플은 삭제할 수 없다.
				if (TextUtils.isEmpty(mQnaReplyDataItem.delete_yn) || mQnaReplyDataItem.delete_yn.equalsIgnoreCase("Y")) {
					Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_already_deleted), Toast.LENGTH_SHORT).show();
					return;
				}

				// The deleted check above runs even without a listener. The ownership check and
				// the dialog happen only when a listener is set.
				if (mOnReplyEventListener != null) {
					// 삭제 가능 여부를 정한다. (사용자 번호가 같은 리플만 삭제할 수 있다)
					boolean isOwner = (!TextUtils.isEmpty(UserInformation.getInstance(getContext()).getsNumber())
						&& !TextUtils.isEmpty(mQnaReplyDataItem.user_no) && UserInformation.getInstance(getContext()).getsNumber().equalsIgnoreCase(mQnaReplyDataItem.user_no));

					// 삭제가 불가능하면 오류 메시지를 출력하고 빠져나간다.
					if (!isOwner) {
						Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_delete_not_own_article), Toast.LENGTH_SHORT).show();
						return;
					}

					// 확인창
					AlertDialog.Builder alterDialogBuilder = new AlertDialog.Builder(getContext());
					alterDialogBuilder.setTitle(getContext().getString(R.string.dialog_tag));
					alterDialogBuilder.setMessage(getContext().getString(R.string.qna_article_reply_confirm_delete_reply));
					alterDialogBuilder.setCancelable(false);
					alterDialogBuilder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 리플 삭제 이벤트를 호출한다.
							mOnReplyEventListener.onReplyDelete(BBS_TYPE, String.valueOf(mQnaReplyDataItem.bbsNo), String.valueOf(mQnaReplyDataItem.replyNo));
						}
					});
					alterDialogBuilder.setNegativeButton(getContext().getString(R.string.cancel_btn), null);
					alterDialogBuilder.show();
				}
			}
		});
	}
}
