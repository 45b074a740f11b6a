/*
 * Compound row that pairs a title label with a toggle, built from the switch_preference layout
 * once inflation finishes. The title text is read from the XML attributes at construction and
 * applied as soon as the child views exist. The toggle methods use views found in onFinishInflate,
 * so they need it to have run first.
 */
package com.hikvision.automobile.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hikvision.automobile.R;

public class MySwitchPreference extends LinearLayout {
    TextView title;
    public ToggleButton status;
    CharSequence titleStr;
    boolean ischeck;

    public MySwitchPreference(Context context, AttributeSet attrs ) {
        super(context, attrs);
        TypedArray a= context.obtainStyledAttributes(attrs, R.styleable.MyPrefence, 0, 0);
        // Index 0 of the MyPrefence attributes holds the title, which is kept until the title view
        // exists.
        titleStr=a.getText(0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.switch_preference, this);
        title = (TextView) findViewById(R.id.switch_preference_title);
        status = (ToggleButton) findViewById(R.id.switch_preference_status);
        title.setText(titleStr);
        super.onFinishInflate();
    }

    public void setCheck(boolean value)
    {
        status.setChecked(value);
    }


    /**
     * Only the toggle's clickability changes; this layout's own clickable flag is left as it is.
     */
    public void setClickable(boolean clickable)
    {
        status.setClickable(clickable);
    }

    /**
     * Reports the toggle state as the string "on" or "off" rather than as a boolean.
     */
    public String getChecked()
    {
        return (status.isChecked()) ? "on" : "off";
    }
}
