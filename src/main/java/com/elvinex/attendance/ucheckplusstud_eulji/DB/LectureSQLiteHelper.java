/*
 * Stores lecture timetable and attendance rows in two SQLite tables with the same columns,
 * lecture_list_week and lecture_list, and reads them back as list items. Rows arrive as
 * JSONObjects through insertLectureInformation, which writes one batch into the table picked by an
 * INSERT_TYPE constant inside a single transaction. Readers pick a table, and sometimes merge
 * both, by comparing the text column day_week with Calendar.DAY_OF_WEEK for the current time. A
 * stored day_week must therefore hold that number as text, "1" for Sunday to "7" for Saturday.
 * updateAttendState writes attendance codes only into lecture_list, each delete method empties one
 * table, and a schema version change drops both tables after raising a flag in Setting; every data
 * method works on a SQLiteDatabase the caller passes in.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.elvinex.attendance.ucheckplusstud_eulji.Model.Setting;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList.LectureListItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureSelectList.SelectedLectureListItem;
import com.elvinex.attendance.ucheckplusstud_eulji.VO_TimeTableList.RowChildTableItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 유체크 출석 체크 DB생성을 위한 class이다.
 * 
 */
public class LectureSQLiteHelper extends SQLiteOpenHelper {
		
	/**
	 * Value of the where argument of insertLectureInformation that sends rows to
	 * lecture_list_week.
	 */
	public static final int INSERT_TYPE_ONE_WEEK = 0;
	/**
	 * Value of where that sends rows to lecture_list; any value other than these two makes
	 * insertLectureInformation return false at the first row.
	 */
	public static final int INSERT_TYPE_ONE_DAY = 1;	
	/**
	 * Passed to CommonUtil both when local_name_list and mac_address_list are written and when
	 * selectLectureList reads them back, so both sides must use the same separator.
	 */
	public static final String ARRAY_SEPARATOR_STRING = ";";
	
	/**
	 * Kept from the constructor for the Setting calls in onUpgrade and onDowngrade and for
	 * CommonUtil.getIsUpdatedInToday in selectTimeTableList.
	 */
	private Context mContext;
		
	/**
	 * DB helper 생성자
	 * @param context
	 * @param name
	 * @param factory
	 * @param version
	 */
	public LectureSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		
		// SQLiteOpenHelper does not open the file here; onCreate, onUpgrade or onDowngrade runs on
		// the first getReadableDatabase or getWritableDatabase call, chosen by comparing the
		// stored version with version.
		super(context, name, factory, version);
		
		mContext = context;
	}
	

	/**
	 * Both tables get identical column lists, and every data column is NOT NULL, so an insert
	 * whose ContentValues hold null for any of them fails and db.insert returns -1. IF NOT EXISTS
	 * lets onUpgrade and onDowngrade call this again after their DROPs.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		
		// 일주일치 강의 테이블
		sqliteDatabase.execSQL(String.format(
				" CREATE TABLE IF NOT EXISTS %s ( " +
				" _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				" lecture_number INTEGER NOT NULL, " +
				" curriculum_name TEXT NOT NULL, " +
				" day_week TEXT NOT NULL, " +
				" lecture_start_time TEXT NOT NULL, " +
				" lecture_end_time TEXT NOT NULL, " +
				" room_name TEXT NOT NULL, " +
				" room_cd TEXT NOT NULL, " +
				" teacher_name TEXT NOT NULL, " +
				" class_number INTEGER NOT NULL, " +
				" ap_type TEXT NOT NULL, " +
				" seq INTEGER NOT NULL, " +
				" battery_life TEXT NOT NULL, " +
				" battery_date TEXT NOT NULL, " +
				" lecture_type INTEGER NOT NULL, " +
				" start_gyosi TEXT NOT NULL, " +
				" end_gyosi TEXT NOT NULL, " +
				" attend_use_yn TEXT NOT NULL, " +
				" cur_week INTEGER NOT NULL, " +
				" total_week INTEGER NOT NULL, " +
				" auto_attend_yn TEXT NOT NULL, " +			
				" out_check_yn TEXT NOT NULL, " +			
				" local_name_list TEXT NOT NULL, " +
				" mac_address_list TEXT NOT NULL, " +
				" attend_smin TEXT NOT NULL, " +
				" attend_emin TEXT NOT NULL, " +
				" out_smin TEXT NOT NULL, " +
				" out_emin TEXT NOT NULL, " +
				" later_min TEXT NOT NULL, " +
				" state_cd_attend TEXT NOT NULL, " +
				" state_cd_middle TEXT NOT NULL, " +
				" state_cd_leave TEXT NOT NULL, " +
				" state_cd_cert TEXT NOT NULL " +
				" );", "lecture_list_week")
				);
		
		// 일일치 강의 테이블
		sqliteDatabase.execSQL(String.format(				
				" CREATE TABLE IF NOT EXISTS %s ( " +
				" _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				" lecture_number INTEGER NOT NULL, " +
				" curriculum_name TEXT NOT NULL, " +
				" day_week TEXT NOT NULL, " +
				" lecture_start_time TEXT NOT NULL, " +
				" lecture_end_time TEXT NOT NULL, " +
				" room_name TEXT NOT NULL, " +
				" room_cd TEXT NOT NULL, " +
				" teacher_name TEXT NOT NULL, " +
				" class_number INTEGER NOT NULL, " +
				" ap_type TEXT NOT NULL, " +
				" seq INTEGER NOT NULL, " +
				" battery_life TEXT NOT NULL, " +
				" battery_date TEXT NOT NULL, " +
				" lecture_type INTEGER NOT NULL, " +
				" start_gyosi TEXT NOT NULL, " +
				" end_gyosi TEXT NOT NULL, " +
				" attend_use_yn TEXT NOT NULL, " +
				" cur_week INTEGER NOT NULL, " +
				" total_week INTEGER NOT NULL, " +
				" auto_attend_yn TEXT NOT NULL, " +	
				" out_check_yn TEXT NOT NULL, " +
				" local_name_list TEXT NOT NULL, " +
				" mac_address_list TEXT NOT NULL, " +
				" attend_smin TEXT NOT NULL, " +
				" attend_emin TEXT NOT NULL, " +
				" out_smin TEXT NOT NULL, " +
				" out_emin TEXT NOT NULL, " +
				" later_min TEXT NOT NULL, " +
				" state_cd_attend TEXT NOT NULL, " +
				" state_cd_middle TEXT NOT NULL, " +
				" state_cd_leave TEXT NOT NULL, " +
				" state_cd_cert TEXT NOT NULL " +
				" );", "lecture_list")
				);
		
	}
	
	/**
	 * Drops all local lecture and attendance rows instead of migrating them, so nothing stored
	 * survives a version change; the Setting calls run before the drops, while the tables still
	 * hold their old rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		// DB 업데이트가 필요함을 표시하고 마지막 업데이트 날짜를 초기화한다.
		Setting.getInstance(mContext).setNeedDBUpgrade(true);
		
		Setting.getInstance(mContext).setLastUpdateDate("");
		
		// 일주일치 강의 테이블
		sqliteDatabase.execSQL("DROP TABLE IF EXISTS lecture_list_week");
		
		// 일일치 강의 테이블
		sqliteDatabase.execSQL("DROP TABLE IF EXISTS lecture_list");
		
		ULog.e("onUpgrade, 시간표 및 출석 테이블 로컬 DB 드랍됨");
		
		// Without this call neither table would exist after the drops and every later query or
		// insert would fail with a missing-table error.
		onCreate(sqliteDatabase);
	}
	
	/**
	 * The default SQLiteOpenHelper downgrade throws, so this override lets the database open at a
	 * lower version by wiping and rebuilding the tables the same way onUpgrade does.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		// DB 업데이트가 필요함을 표시하고 마지막 업데이트 날짜를 초기화한다.
		Setting.getInstance(mContext).setNeedDBUpgrade(true);
		
		Setting.getInstance(mContext).setLastUpdateDate("");
		
		// 일주일치 강의 테이블
		sqliteDatabase.execSQL("DROP TABLE IF EXISTS lecture_list_week");
		
		// 일일치 강의 테이블
		sqliteDatabase.execSQL("DROP TABLE IF EXISTS lecture_list");
		
		ULog.e("onDowngrade, 시간표 및 출석 테이블 로컬 DB 드랍됨");
		
		onCreate(sqliteDatabase);
	}
	
	/**
	 * 시간표 및 출석 데이터들을 데이터베이스에 Insert한다.
	 * @param db SQLiteDatabase 객체.
	 * @param jsonObjectList Insert할 JSONObject 리스트.
	 * @param where 1일때 일별 테이블로 Insert, 0일때 주일치 테이블로 Insert
	 * @return 해당 작업이 성공하면 true, 실패하면 false를 반환한다. 
	 */
	public boolean insertLectureInformation(SQLiteDatabase db, List<JSONObject> jsonObjectList, int where) {
		
		// Null input returns false before any transaction starts; an empty list passes this check,
		// commits an empty transaction and returns true.
		if (db == null || jsonObjectList == null) {
			return false;
		}
	
		try {
			
			// All rows of one call are committed together or not at all; each failure path below
			// calls endTransaction once so the transaction is not left open.
			db.beginTransaction();
			
			for (JSONObject jsonObject : jsonObjectList) {

				ContentValues initialValues = new ContentValues();
				
				// optInt yields 0 for a missing or non-numeric value and optString yields "" for a
				// missing key, so absent fields are stored as 0 or "" instead of breaking the NOT
				// NULL columns.
				int lecture_number = jsonObject.optInt("lecture_no");
				int class_number = jsonObject.optInt("class_no");
				int seq = jsonObject.optInt("seq");
				int lecture_type = jsonObject.optInt("lecture_type");
				int cur_week = jsonObject.optInt("cur_week");
				int total_week = jsonObject.optInt("total_week");				
				String curriculum_name = jsonObject.optString("curriculum_nm");
				String day_week = jsonObject.optString("day_week");
				String lecture_start_time = jsonObject.optString("start_time");
				String lecture_end_time = jsonObject.optString("end_time");
				String room_name = jsonObject.optString("room_nm");
				String room_cd = jsonObject.optString("room_cd");				
				String teacher_name = jsonObject.optString("teacher_nm");
				String ap_type = jsonObject.optString("ap_type");
				String battery_date = jsonObject.optString("battery_date");
				String battery_life = jsonObject.optString("battery_life");
				String start_gyosi = jsonObject.optString("start_gyosi");
				String end_gyosi = jsonObject.optString("end_gyosi");
				String attend_use_yn = jsonObject.optString("attend_use_yn");
				String auto_attend_yn = jsonObject.optString("auto_attend_yn");				
				String out_check_yn = jsonObject.optString("out_check_yn");
				String attend_smin = jsonObject.optString("attend_smin");
				String attend_emin = jsonObject.optString("attend_emin");
				String out_smin = jsonObject.optString("out_smin");
				String out_emin = jsonObject.optString("out_emin");
				String later_min = jsonObject.optString("later_min");
				// An empty result maps to "", so each state code column receives either the server
				// value or "" and never null.
				String sendState_cd_attend = TextUtils.isEmpty(jsonObject.optString("state_cd_attend")) ? "" : jsonObject.optString("state_cd_attend");
				String sendState_cd_middle = TextUtils.isEmpty(jsonObject.optString("state_cd_middle")) ? "" : jsonObject.optString("state_cd_middle");
				String sendState_cd_leave = TextUtils.isEmpty(jsonObject.optString("state_cd_leave")) ? "" : jsonObject.optString("state_cd_leave");
				String sendState_cd_cert = TextUtils.isEmpty(jsonObject.optString("state_cd_cert")) ? "" : jsonObject.optString("state_cd_cert");
				
				// JSON 배열은 구분자로 이어 붙인 문자열로 저장한다.
				String local_name = CommonUtil.getSerializedJsonArrayString(jsonObject.optJSONArray("local_name"), ARRAY_SEPARATOR_STRING);	
				// optJSONArray returns null when the key is missing or not an array; the JSON key
				// "b_maddr" feeds mac_address_list and "local_name" feeds local_name_list.
				String b_maddr = CommonUtil.getSerializedJsonArrayString(jsonObject.optJSONArray("b_maddr"), ARRAY_SEPARATOR_STRING);	
								
				// JSON keys and column names differ, for example "lecture_no" to lecture_number,
				// "class_no" to class_number and "curriculum_nm" to curriculum_name, so renaming a
				// field means changing both this mapping and the reads below.
				initialValues.put("lecture_number", lecture_number);
				initialValues.put("curriculum_name", curriculum_name);
				initialValues.put("day_week", day_week);
				initialValues.put("lecture_start_time", lecture_start_time);
				initialValues.put("lecture_end_time", lecture_end_time);
				initialValues.put("room_name", room_name);
				initialValues.put("room_cd", room_cd);
				initialValues.put("teacher_name", teacher_name);
				initialValues.put("class_number", class_number);
				initialValues.put("ap_type", ap_type);
				initialValues.put("seq", seq);
				initialValues.put("battery_date", battery_date);
				initialValues.put("battery_life", battery_life);
				initialValues.put("lecture_type", lecture_type);
				initialValues.put("cur_week", cur_week);
				initialValues.put("total_week", total_week);
				initialValues.put("start_gyosi", start_gyosi);
				initialValues.put("end_gyosi", end_gyosi);
				initialValues.put("attend_use_yn", attend_use_yn);
				initialValues.put("auto_attend_yn", auto_attend_yn);
				initialValues.put("out_check_yn", out_check_yn);
				initialValues.put("attend_smin", attend_smin);
				initialValues.put("attend_emin", attend_emin);
				initialValues.put("out_smin", out_smin);
				initialValues.put("out_emin", out_emin);
				initialValues.put("later_min", later_min);				
				initialValues.put("state_cd_attend", sendState_cd_attend);
				initialValues.put("state_cd_middle", sendState_cd_middle);
				initialValues.put("state_cd_leave", sendState_cd_leave);
				initialValues.put("state_cd_cert", sendState_cd_cert);
				initialValues.put("local_name_list", local_name);
				initialValues.put("mac_address_list", b_maddr);				
				
				// An insert failure returns -1. So does a `where` other than the two INSERT_TYPE
				// values, because no insert runs. Either case ends the transaction unmarked, which
				// rolls back the rows of this call, and makes the method return false at that row.
				long id = -1;
				
				switch (where) {
				case INSERT_TYPE_ONE_WEEK:
					id = db.insert("lecture_list_week", null, initialValues);
					break;
				case INSERT_TYPE_ONE_DAY:
					id = db.insert("lecture_list", null, initialValues);
					break;
				}
				
				if (id == -1) {
					db.endTransaction();
					return false;
				}
			} // endfor.
	
			// Reached only when every row got an id; marking success makes the next endTransaction
			// commit. Example: with three objects where the second insert fails, the first row is
			// rolled back, the third is never tried, and false is returned.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {					
			// Any exception in the loop, such as a null element in jsonObjectList, ends here; the
			// unmarked transaction rolls back every row of this call.
			ULog.e("SQLite 데이터 Insert실패 : " + e.getMessage());
			
			db.endTransaction();
			
			return false;
		}
		
		return true;
	}	
	
	/**
	 * 클리커 및 팝퀴즈에서 필요한 강의 정보를 로컬 DB에서 가져온다.
	 * @param db SQLiteDatabase 객체.
	 * @param isClicker true는 일별 조회, false는 주일치 조회
	 * @return 검색된 데이터, 실패 시 그때까지 검색된 목록
	 */
	public ArrayList<LectureListItem> selectClickerPopQuizLectureDataInArrayList(SQLiteDatabase db, boolean isClicker) {
		// Always returns a list, never null; on a query error the items read before the failure
		// are returned, so an empty list can mean either no rows or an error.
		ArrayList<LectureListItem> lectures = new ArrayList<LectureListItem>();
		try {
			Calendar cal = Calendar.getInstance();
			Date nowDate = new Date();
			cal.setTime(nowDate);
			
			StringBuilder str = new StringBuilder();
			// isClicker true reads every row of lecture_list; false reads only today's rows of
			// lecture_list_week. Example: on a Thursday DAY_OF_WEEK is 5, giving WHERE day_week =
			// '5'.
			if (isClicker) {
				str.append(" SELECT  lecture_number,  curriculum_name,  teacher_name,  room_name,  lecture_start_time,  lecture_end_time,  day_week,  lecture_type,  attend_use_yn,  class_number,  out_check_yn "
						+ " FROM lecture_list "
						+ " ORDER BY lecture_start_time");
			} else {
				str.append(" SELECT  lecture_number,  curriculum_name,  teacher_name,  room_name,  lecture_start_time,  lecture_end_time,  day_week,  lecture_type,  attend_use_yn,  class_number,  out_check_yn "
						+ " FROM lecture_list_week "
						+ " WHERE day_week = '" + cal.get(Calendar.DAY_OF_WEEK) + "' "
						+ " ORDER BY lecture_start_time");
			}
			
			// lecture_start_time is compared as TEXT, so "10:00" sorts before "9:00"; the order is
			// by clock time only when times are zero-padded like "09:00".
			Cursor cursor = db.rawQuery(str.toString(), null);
			while (cursor.moveToNext()) {
				SelectedLectureListItem vo = new SelectedLectureListItem();
				// Every item gets type 0 and is a SelectedLectureListItem placed in a
				// LectureListItem list.
				vo.type = 0;

				vo.lecture_no = cursor.getInt(cursor.getColumnIndex("lecture_number"));
				vo.lecture_type = cursor.getInt(cursor.getColumnIndex("lecture_type"));
				
				vo.class_no = cursor.getInt(cursor.getColumnIndex("class_number"));
				
				vo.curriculum_nm = cursor.getString(cursor.getColumnIndex("curriculum_name"));

				vo.teacher_nm = cursor.getString(cursor.getColumnIndex("teacher_name"));

				vo.room_nm = cursor.getString(cursor.getColumnIndex("room_name"));

				vo.start_time = cursor.getString(cursor.getColumnIndex("lecture_start_time"));

				vo.end_time = cursor.getString(cursor.getColumnIndex("lecture_end_time"));
				
				vo.day_week = cursor.getString(cursor.getColumnIndex("day_week"));
				
				vo.attend_use_yn =  cursor.getString(cursor.getColumnIndex("attend_use_yn"));		
				
				vo.out_check_yn =  cursor.getString(cursor.getColumnIndex("out_check_yn"));
				
				lectures.add(vo);
			}						
			cursor.close();
		} catch (Exception e) {
			ULog.e("get clicker or popquiz data failed : " + e.getMessage());
		}
		
		return lectures;
	}
		
	/**
	 * 로컬디비로부터 시간표 데이터를 arraylist 형태로 얻는다.
	 * @param db SQLiteDatabase 객체.
	 * @return ArrayList<RowChildTableItem> 형태로 로컬 DB에서 읽은 시간표 리스트
	 */
	public ArrayList<RowChildTableItem> selectTimeTableList(SQLiteDatabase db) {
		ArrayList<RowChildTableItem> arrayListTimeTable = new ArrayList<RowChildTableItem>();
		Cursor cursor = null;
		
		Calendar cal = Calendar.getInstance();
		Date nowDate = new Date();
		cal.setTime(nowDate);
			
		// 일일치 테이블에서 오늘 요일에 해당하는 데이터의 갯수를 구한다.
		StringBuilder sql = new StringBuilder(" SELECT * FROM lecture_list WHERE day_week = '"
				+ cal.get(Calendar.DAY_OF_WEEK) + "'");
		cursor = db.rawQuery(sql.toString(), null);
		// dayCount is the number of today's rows in lecture_list; together with
		// getIsUpdatedInToday it decides whether today's lectures come from the daily table.
		int dayCount = cursor.getCount();
		cursor.close();
		
		sql = new StringBuilder()
			.append(" SELECT " + BaseColumns._ID + ", lecture_number, curriculum_name,  teacher_name,  room_name,  lecture_start_time,  lecture_end_time,  local_name_list,  mac_address_list,  lecture_type,  day_week ");
		
		boolean isUpdatedInToday = CommonUtil.getIsUpdatedInToday(mContext);
		// Example: on a Wednesday (DAY_OF_WEEK 4) with two lecture_list rows for '4' and the flag
		// true, weekly rows for every day except '4' are read here and the two daily rows are
		// appended later. If either condition fails, all weekly rows, today's included, are used
		// and lecture_list is ignored.
		if (isUpdatedInToday && dayCount > 0) {
			// 오늘 신규 변동 데이터 있음, 오늘에 해당하는 것은 일일치 데이터 가져다 쓴다.
			ULog.e("오늘 신규 변동 데이터 있음, 오늘에 해당하는 것은 일일치 데이터 가져다 쓴다");
			sql.append(" FROM lecture_list_week  WHERE day_week <> '" + cal.get(Calendar.DAY_OF_WEEK) + "' ");
			
		} else {
			ULog.e("오늘 신규 변동 데이터 없음, 일주일치 데이터의 오늘 요일 것을 쓴다");
			sql.append(" FROM lecture_list_week ");			
		}
		sql.append(" ORDER BY lecture_start_time ASC; ");
		
		cursor = db.rawQuery(sql.toString(), null);
		arrayListTimeTable.clear();
		
		while (cursor.moveToNext()) {
			RowChildTableItem timeTableItem = new RowChildTableItem();
			// Timetable items get type 1, and local_name and b_maddr keep the raw joined string,
			// unlike selectLectureList, which splits them into lists.
			timeTableItem.type = 1;
			timeTableItem.lecture_no = cursor.getInt(cursor.getColumnIndex("lecture_number"));			
			timeTableItem.curriculum_nm = cursor.getString(cursor.getColumnIndex("curriculum_name"));
			timeTableItem.teacherNm = cursor.getString(cursor.getColumnIndex("teacher_name"));
			timeTableItem.roomNm = cursor.getString(cursor.getColumnIndex("room_name"));
			timeTableItem.lecture_start_time = cursor.getString(cursor.getColumnIndex("lecture_start_time"));
			timeTableItem.lecture_end_time = cursor.getString(cursor.getColumnIndex("lecture_end_time"));
			timeTableItem.day_week = cursor.getString(cursor.getColumnIndex("day_week"));
			timeTableItem.lecture_type = cursor.getInt(cursor.getColumnIndex("lecture_type"));
			
			// Both columns are in the SELECT list, so this check passes for this query; it only
			// leaves the field unset if a column is dropped from the SELECT.
			if (cursor.getColumnIndex("local_name_list") != -1) {
				timeTableItem.local_name = cursor.getString(cursor.getColumnIndex("local_name_list"));
			}
			
			if (cursor.getColumnIndex("mac_address_list") != -1) {
				timeTableItem.b_maddr = cursor.getString(cursor.getColumnIndex("mac_address_list"));
			}
			
			arrayListTimeTable.add(timeTableItem);			
		} // endwhile.
		cursor.close();
		
		// Today's daily rows are added after the weekly rows, so the list is ordered by start time
		// within each part, not across the whole list; this query has no ORDER BY, so today's rows
		// come in whatever order SQLite returns.
		if (isUpdatedInToday && dayCount > 0) {
			// 오늘 요일의 강의는 일일치 데이터에서 가져온다.
			StringBuilder sqlDay = new StringBuilder()
				.append(" SELECT " + BaseColumns._ID + ", lecture_number, curriculum_name,  teacher_name,  room_name,  lecture_start_time,  lecture_end_time,  local_name_list,  mac_address_list,  lecture_type,  day_week ");
			sqlDay.append(" FROM lecture_list  WHERE day_week = '" + cal.get(Calendar.DAY_OF_WEEK) + "' ");

			cursor = db.rawQuery(sqlDay.toString(), null);
			while (cursor.moveToNext()) {
				RowChildTableItem vo = new RowChildTableItem();
				vo.type = 1;
				vo.lecture_no = cursor.getInt(cursor.getColumnIndex("lecture_number"));
				vo.curriculum_nm = cursor.getString(cursor.getColumnIndex("curriculum_name"));
				vo.teacherNm = cursor.getString(cursor.getColumnIndex("teacher_name"));
				vo.roomNm = cursor.getString(cursor.getColumnIndex("room_name"));
				vo.lecture_start_time = cursor.getString(cursor.getColumnIndex("lecture_start_time"));
				vo.lecture_end_time = cursor.getString(cursor.getColumnIndex("lecture_end_time"));
				vo.day_week = cursor.getString(cursor.getColumnIndex("day_week"));
				vo.lecture_type = cursor.getInt(cursor.getColumnIndex("lecture_type"));
				
				if (cursor.getColumnIndex("local_name_list") != -1) {
					vo.local_name = cursor.getString(cursor.getColumnIndex("local_name_list"));
				}
				
				if (cursor.getColumnIndex("mac_address_list") != -1) {
					vo.b_maddr = cursor.getString(cursor.getColumnIndex("mac_address_list"));
				}
				
				arrayListTimeTable.add(vo);
			}

			cursor.close();
		}
		
		return arrayListTimeTable;
	}
	
	/**
	 * 출석 값을 수정한다.
	 * @param db SQLiteDatabase 객체.
	 * @param curriculum_number 강의 번호
	 * @param modeStudyTimeOrAttend 1일때 state_cd_attend, 2일때 state_cd_middle, 
	 * 3일때 state_cd_leave, 4일때 state_cd_cert 값을 수정
	 * @param attendState 출석 값
	 * @param class_number 분반 번호
	 * @param cur_week_w 몇주차 강의인지 주차 값
	 */
	public void updateAttendState(SQLiteDatabase db, int curriculum_number,
			int modeStudyTimeOrAttend, int attendState, int class_number, int cur_week_w) {

		String stateColumn = null;
		// Modes 1 to 4 pick the column to change. Any other mode leaves stateColumn null and the
		// method returns without touching the database.
		switch (modeStudyTimeOrAttend) {
		case 1:
			stateColumn = "state_cd_attend";
			break; // 출석
		case 2:
			stateColumn = "state_cd_middle";
			break; // 중간
		case 3:
			stateColumn = "state_cd_leave";
			break; // 조퇴
		case 4:
			stateColumn = "state_cd_cert";
			break; // 증빙
		default:
			break; // 기타			
		}

		if (TextUtils.isEmpty(stateColumn)) {
			return;
		}
		
		// Example: mode 3, attendState 2, lecture 101, class 1, week 5 builds UPDATE lecture_list
		// SET state_cd_leave = '2' WHERE lecture_number = '101' AND class_number = '1' AND
		// cur_week = '5'. The quoted numbers still match the INTEGER columns because SQLite
		// applies the column's integer affinity to the text literal. Only lecture_list changes, so
		// lecture_list_week keeps its codes; a WHERE that matches no row changes nothing, raises
		// no error, and the void return gives the caller no count.
		StringBuilder sql = new StringBuilder()
			.append(" UPDATE lecture_list SET " + stateColumn + " = '" + attendState + "'")
			.append(" WHERE lecture_number = '" + curriculum_number
			+ "' AND class_number = '" + class_number
			+ "' AND cur_week = '" + cur_week_w + "'")
			;
		db.execSQL(sql.toString());
	}
	
	/**
	 * 로컬 DB에서 강의의 출석정보를 검색한다. 
	 * @param db SQLiteDatabase 객체.
	 * @param daily 일별 테이블에서 검색이면 true, 주일치 테이블에서 검색이면 false
	 * @return 검색된 데이터
	 */
	public ArrayList<LectureItem> selectLectureList(SQLiteDatabase db, boolean daily) {
		ArrayList<LectureItem> lectures = new ArrayList<LectureItem>();
		Cursor cursor = null;
		
		Calendar cal = Calendar.getInstance();
		Date nowDate = new Date();
		cal.setTime(nowDate);

		StringBuilder sql = new StringBuilder()
		.append(" SELECT " + BaseColumns._ID
				+ ",  lecture_number, curriculum_name, day_week, lecture_start_time,  lecture_end_time,  room_name,  room_cd,  teacher_name,  class_number,  ap_type,  seq"
				+ ",  lecture_type,  cur_week,  total_week,  start_gyosi,  end_gyosi,  attend_use_yn,  auto_attend_yn,  battery_date,  battery_life,  out_check_yn"
				+ ",  local_name_list,  mac_address_list,  attend_smin,  attend_emin,  out_smin,  out_emin"
				+ ", later_min, state_cd_attend, state_cd_middle, state_cd_leave, state_cd_cert");
		
		// daily true returns every row of lecture_list whatever its day_week; false returns only
		// today's rows of the weekly table.
		if (daily) {
			ULog.d("일일치 DB목록 그대로 사용한다.");
			sql.append(" FROM lecture_list ");			
		} else {
			ULog.d("일주일치 목록에서 오늘 요일에 해당하는 것을 가져온다.");
			sql.append(" FROM lecture_list_week WHERE day_week = '" + cal.get(Calendar.DAY_OF_WEEK) + "' ");
		}
		
		// Rows sort by the text day_week and then by the integer seq; with the weekly filter all
		// rows share one day_week, so seq alone sets the order.
		sql.append(" ORDER BY day_week ASC, seq ASC; ");
		
		cursor = db.rawQuery(sql.toString(), null);
		
		while (cursor.moveToNext()) {
			// Each row becomes an AttendanceLectureItem, which the list type requires to be a
			// LectureItem subtype; type is 0 for all of them.
			AttendanceLectureItem lecture = new AttendanceLectureItem();
			lecture.type = 0;
			
			lecture.curriculum_nm = cursor.getString(cursor.getColumnIndex("curriculum_name"));
			lecture.lecture_no = cursor.getInt(cursor.getColumnIndex("lecture_number"));
			lecture.room_cd = cursor.getString(cursor.getColumnIndex("room_cd"));
			lecture.room_nm = cursor.getString(cursor.getColumnIndex("room_name"));
			lecture.battery_date = cursor.getString(cursor.getColumnIndex("battery_date"));
			lecture.battery_life = cursor.getString(cursor.getColumnIndex("battery_life"));
			lecture.ap_type = cursor.getString(cursor.getColumnIndex("ap_type"));			
			lecture.day_week = cursor.getString(cursor.getColumnIndex("day_week"));
			lecture.class_no = cursor.getInt(cursor.getColumnIndex("class_number"));
			lecture.teacher_nm = cursor.getString(cursor.getColumnIndex("teacher_name"));
			lecture.start_time = cursor.getString(cursor.getColumnIndex("lecture_start_time"));
			lecture.end_time = cursor.getString(cursor.getColumnIndex("lecture_end_time"));
			
			lecture.lecture_type = cursor.getInt(cursor.getColumnIndex("lecture_type"));	
			
			lecture.cur_week = cursor.getInt(cursor.getColumnIndex("cur_week"));
			lecture.total_week = cursor.getInt(cursor.getColumnIndex("total_week"));
			lecture.start_gyosi = cursor.getString(cursor.getColumnIndex("start_gyosi"));
			lecture.end_gyosi = cursor.getString(cursor.getColumnIndex("end_gyosi"));
			lecture.attend_use_yn = cursor.getString(cursor.getColumnIndex("attend_use_yn"));
			lecture.auto_attend_yn = cursor.getString(cursor.getColumnIndex("auto_attend_yn"));
			lecture.out_check_yn = cursor.getString(cursor.getColumnIndex("out_check_yn"));
			lecture.attend_smin = cursor.getString(cursor.getColumnIndex("attend_smin"));
			lecture.attend_emin = cursor.getString(cursor.getColumnIndex("attend_emin"));
			lecture.out_smin = cursor.getString(cursor.getColumnIndex("out_smin"));
			lecture.out_emin = cursor.getString(cursor.getColumnIndex("out_emin"));
			lecture.later_min = cursor.getString(cursor.getColumnIndex("later_min"));
			lecture.state_cd_attend = cursor.getString(cursor.getColumnIndex("state_cd_attend"));
			lecture.state_cd_middle = cursor.getString(cursor.getColumnIndex("state_cd_middle"));
			lecture.state_cd_leave = cursor.getString(cursor.getColumnIndex("state_cd_leave"));
			lecture.state_cd_cert = cursor.getString(cursor.getColumnIndex("state_cd_cert"));
			
			if (cursor.getColumnIndex("local_name_list") != -1) {
				// Here the joined strings are split back into lists with the same separator that
				// insertLectureInformation used to join them.
				lecture.local_name = CommonUtil.getArrayListFromSerializedJsonString(cursor.getString(cursor.getColumnIndex("local_name_list")), ARRAY_SEPARATOR_STRING);
			}
			
			if (cursor.getColumnIndex("mac_address_list") != -1) {
				lecture.b_maddr = CommonUtil.getArrayListFromSerializedJsonString(cursor.getString(cursor.getColumnIndex("mac_address_list")), ARRAY_SEPARATOR_STRING);
			}	
			
			// Both an empty value and the literal text "null" count as missing. A missing start or
			// end time stretches the lecture over the whole day, "00:00" to "24:00"; missing
			// attendance and out windows become "10", a missing later_min becomes "20", all kept
			// as strings.
			if (TextUtils.isEmpty(lecture.start_time) || lecture.start_time.equalsIgnoreCase("null")) {
				lecture.start_time = "00:00";
			}
			
			if (TextUtils.isEmpty(lecture.end_time) || lecture.end_time.equalsIgnoreCase("null")) {
				lecture.end_time = "24:00";
			}
			
			if (TextUtils.isEmpty(lecture.attend_smin) || lecture.attend_smin.equalsIgnoreCase("null")) {
				lecture.attend_smin = "10";
			}
			
			if (TextUtils.isEmpty(lecture.attend_emin) || lecture.attend_emin.equalsIgnoreCase("null")) {
				lecture.attend_emin = "10";
			}
			
			if (TextUtils.isEmpty(lecture.out_smin) || lecture.out_smin.equalsIgnoreCase("null")) {
				lecture.out_smin = "10";
			}
			
			if (TextUtils.isEmpty(lecture.out_emin) || lecture.out_emin.equalsIgnoreCase("null")) {
				lecture.out_emin = "10";
			}
			
			if (TextUtils.isEmpty(lecture.later_min) || lecture.later_min.equalsIgnoreCase("null")) {
				lecture.later_min = "20";
			}
			
			lectures.add(lecture) ;
		} // endwhile.

		if(cursor != null){
			cursor.close();
		}

		return lectures;
	}
	
	/**
	 * 일일치 모든 테이블 데이터를 삭제한다. 
	 * @param db SQLiteDatabase 객체.

	 * @return 삭제 성공시에 true, 실패시에 false.
	 */
	public boolean deleteAllDayData(SQLiteDatabase db) {
		// Returns false only for a null db; an SQL error in execSQL is thrown as SQLException
		// rather than returned as false. The table itself remains, and because of AUTOINCREMENT
		// the next _id keeps counting from the highest one ever used.
		if (db == null) {
			return false;
		}
		
		db.execSQL("DELETE FROM lecture_list;");

		return true;
	}
	
	/**
	 * 주일치 모든 테이블 데이터를 삭제한다. 
	 * @param db SQLiteDatabase 객체.

	 * @return 삭제 성공시에 true, 실패시에 false.
	 */
	public boolean deleteAllWeekData(SQLiteDatabase db) {
		// Same contract as deleteAllDayData for lecture_list_week; this delete runs outside any
		// transaction, so a later insertLectureInformation call commits separately and the table
		// is empty between the two commits.
		if (db == null) {
			return false;
		}
		
		db.execSQL("DELETE FROM lecture_list_week;");

		return true;
	}	
}
