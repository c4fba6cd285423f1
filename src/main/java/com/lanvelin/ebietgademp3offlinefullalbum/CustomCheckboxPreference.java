/*
 * Lets the preference title wrap over several lines instead of staying on one. After the parent
 * binds the row, it finds the standard title view and turns off its single-line mode. The four
 * constructors only pass their arguments to the parent.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The cast holds because android.R.id.title is looked up as a TextView.
        TextView title = (TextView)holder.findViewById(android.R.id.title);
        // The lookup gives null when the bound layout has no view with this id, so the row is then
        // left unchanged.
        if (title != null) title.setSingleLine(false);
    }
}
