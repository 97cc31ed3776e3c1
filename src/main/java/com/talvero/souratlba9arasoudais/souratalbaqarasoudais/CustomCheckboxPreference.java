/*
 * Checkbox preference whose title can wrap onto several lines. After the support library binds the
 * row, it looks up the standard title view and turns off single-line mode; the four constructors
 * only forward to the matching CheckBoxPreference constructors.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("unused")
public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
        int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// findViewById returns null when the bound layout has no view with this id, so the null
		// check skips the change instead of failing.
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		if (titleView != null)
			titleView.setSingleLine(false);
	}
}
