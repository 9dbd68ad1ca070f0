/*
 * Row pairing a checkbox with a number label; the checkbox image follows its checked state through
 * a listener. The row stores no selection itself, so the caller sets the number with setNumber and
 * reads or drives the state through the two getters.
 */
package com.duanqu.aizhufu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duanqu.aizhufu.R;

public class NumberItemView extends LinearLayout {

    private CheckBox checkBox;
    private TextView numberView;

    public NumberItemView(Context context) {
        super(context);

        initView();
    }

    public NumberItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.choose_number_item_view, null);

        checkBox = (CheckBox) view.findViewById(R.id.numberCheckBox);
        // The listener field is filled by its initializer before the constructor body calls
        // initView, so it is not null here.
        checkBox.setOnCheckedChangeListener(checkedListener);
        // Starts with the unchecked image, because the listener only reacts to later changes.
        checkBox.setButtonDrawable(R.drawable.checkbox_bg);

        numberView = (TextView) view.findViewById(R.id.numberView);

        addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public final void setNumber(String number) {
        numberView.setText(number);
    }

    public final TextView getNumberView() {
        return numberView;
    }

    public final CheckBox getCheckBox() {
        return checkBox;
    }

    /**
     * Runs on every check change, including setChecked from code, and swaps between the down and
     * normal images.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public final void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (isChecked) {
                checkBox.setButtonDrawable(R.drawable.checkbox_down_bg);
            } else {
                checkBox.setButtonDrawable(R.drawable.checkbox_bg);
            }
        }

    };
}
