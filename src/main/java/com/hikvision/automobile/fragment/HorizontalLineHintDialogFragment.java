/*
 * Shows a one-button dialog with the horizon line hint; the button closes it.
 */
package com.hikvision.automobile.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.hikvision.automobile.R;

/**
 * Hint shown when the horizon line screen opens: how to place the line.
 */
public class HorizontalLineHintDialogFragment extends AbsDialogFragment {

    @Override
    public View onCreateView(@Nullable View convertView, LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestWindowFeature must come before the dialog's content is set, which DialogFragment
        // does only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // convertView is not used; a new view is inflated each time.
        View view = inflater.inflate(R.layout.dialog_ok, container, false);
        ((TextView) view.findViewById(R.id.confirm_title)).setText(R.string.horizontal_line_hint);
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss lets the button close the dialog even after the host has
                // saved its state, as showAllowingStateLoss does when opening it.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }
}
