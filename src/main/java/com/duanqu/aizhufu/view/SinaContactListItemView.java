/*
 * List row for a SinaContactInfo: a name label and a checkbox whose image follows its checked
 * state. bind keeps the contact and shows its name, or the name_null string when the name is null
 * or empty. The caller reads the choice and the bound contact through the getters.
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
import com.duanqu.aizhufu.data.SinaContactInfo;

public class SinaContactListItemView extends LinearLayout {
    private TextView nameView;
    private CheckBox checkBox;

    private SinaContactInfo sinaContact;

    public SinaContactListItemView(Context context) {
        super(context);

        initView();
    }

    public SinaContactListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.sina_contact_list_item_view,
                null);

        nameView = (TextView) view.findViewById(R.id.nameView);

        checkBox = (CheckBox) view.findViewById(R.id.sinaContactCheckBox);
        checkBox.setClickable(true);
        checkBox.setEnabled(true);
        checkBox.setFocusable(true);
        // The listener is set by its field initializer before the constructor body runs, so it
        // exists when initView is called.
        checkBox.setOnCheckedChangeListener(checkedListener);
        // The unchecked image is set explicitly, because the listener does not run until the state
        // changes.
        checkBox.setButtonDrawable(R.drawable.checkbox_bg);

        addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * sinaContact must be non-null, since its name is read at once.
     */
    public final void bind(SinaContactInfo sinaContact) {
        this.sinaContact = sinaContact;

        String name = this.sinaContact.getName();
        if (name == null || name.equals("")) {
            // 联系人姓名为空的时候，显示默认名称
            String nameNull = getContext().getString(R.string.name_null);
            name = nameNull;
        }
        nameView.setText(name);
    }

    public final CheckBox getCheckBox() {
        return checkBox;
    }

    public final SinaContactInfo getSinaContact() {
        return sinaContact;
    }

    /**
     * Also fires for setChecked calls from code, so the image matches the state whether a user or
     * the caller changed it.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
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
