/*
 * Base lecture row for the expanding list view, adding an int type tag that defaults to -1.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.VO_LectureList;

import com.elvinex.attendance.ucheckplusstud_eulji.View.ExpandingListView.ExpandableListItem;

public class LectureItem extends ExpandableListItem{
	public int type = -1;

	public LectureItem(){
		super();
	}

}
