/*
 * Preference-style row with a title, a summary and an optional detail text, plus a list-like value
 * that maps stored values to display labels. Entry values and labels come from setters. setValue
 * accepts only a value found among the entry values, saves it through PreferencesUtils under the
 * key and shows the matching label as the summary. The text methods use child views found after
 * the text_preference layout is inflated, so they need onFinishInflate to have run first.
 */
package com.hikvision.automobile.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.PreferencesUtils;

public class MyTextPreference extends RelativeLayout {
    static final String TAG = "gjh";
    TextView title;
    TextView summary;
    TextView detail;
    CharSequence titleStr;
    CharSequence summaryStr;
    CharSequence detailStr;
    private String key;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private String mValue;

    public MyTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyPrefence, 0, 0);
        // Attribute index 0 gives the title and index 2 the detail text.
        titleStr = a.getText(0);
        detailStr = a.getText(2);
        a.recycle();
    }

    public void hideRightArrow() {
        // INVISIBLE keeps the arrow's space in the layout; this works only after inflation.
        findViewById(R.id.text_preference_arrow).setVisibility(INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        //进行渲染,将一个layout xml文件加载成view对象
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.text_preference, this);
        title = (TextView) findViewById(R.id.text_preference_title);
        detail = (TextView) findViewById(R.id.text_preference_detail);
        summary = (TextView) findViewById(R.id.text_preference_summary);
        title.setText(titleStr);

        // The detail is made visible only when the attribute supplied text; otherwise its
        // visibility stays as the layout sets it.
        if (detailStr != null) {
            detail.setVisibility(VISIBLE);
            detail.setText(detailStr);
        }
    }

    public void setKey(String newKey) {
        // A null key is ignored, so the previous key stays in use for saving.
        if (newKey != null) {
            this.key = newKey;
        }
    }

    public void setTitle(String newTitle) {
        if (newTitle != null) {
            title.setText(newTitle);
        }
    }

    public String getTitle() {
        return this.title.getText().toString();
    }

    public void setTitleColorGray() {
        title.setTextColor(Color.LTGRAY);
    }

    public void setTitleColorNormal() {
        title.setTextColor(Color.BLACK);
    }

    public void setSummaryColorGray() {
        summary.setTextColor(Color.LTGRAY);
    }

    public void setSummaryColorNormal() {
        summary.setTextColor(Color.BLACK);
    }

    public void setSummary(String newSummary) {
        if (newSummary != null) {
            summary.setText(newSummary + "");
        }
    }

    public String getSummary() {
        return summary.getText().toString().trim();
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public void setValue(String value) {
        // Example: with entry values {"0","1"} and entries {"Off","On"}, setValue("1") saves "1",
        // keeps it and shows "On", while setValue("2") changes nothing.
        if (persistString(value)) {
            mValue = value;
            summary.setText(getEntry());
        }

    }

    public String getValue() {
        return mValue;
    }


    private boolean persistString(String value) {
        if (getValueIndex(value, mEntryValues) >= 0) {
            PreferencesUtils.putString(this.getContext(), key, value);
            return true;
        }
        return false;
    }

    public CharSequence getEntry() {
        // The labels must be at least as long as the entry values and in the same order, because
        // the label is looked up with an entry-value position.
        int index = getValueIndex(mValue, mEntryValues);
        return index >= 0 && mEntries != null ? mEntries[index] : null;
    }

    private int getValueIndex(String value, CharSequence[] mEntryValues) {
        HikLog.d("getValueIndex");
        if (value != null && mEntryValues != null) {
            // Scanning from the end means that when two entry values match case-insensitively, the
            // higher index wins: values {"a","A"} with "a" give 1.
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                HikLog.d("#:"+mEntryValues[i].toString());
                if (mEntryValues[i].toString().equalsIgnoreCase(value)) {
                    return i;
                }
            }
        }
        // -1 also covers a null value or a null entry-value list.
        return -1;
    }

    public void setDetail(String newDetail) {
        if (newDetail != null)
            detail.setText(newDetail);
    }

    public String getDetail(){
        return detail.getText().toString();
    }

}
