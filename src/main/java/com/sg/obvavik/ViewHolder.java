/*
 * Groups one row's three icons, two spinners and its Option; index starts at -1.
 */
package com.sg.obvavik;

import android.widget.ImageView;
import android.widget.Spinner;

public class ViewHolder {
	int index = -1;
	ImageView icon1;
	ImageView icon2;
	ImageView icon3;
	Spinner sp1;
	Spinner sp2;
	Option option = null;
	public String toString() {
		return option.getName();
	}
}
