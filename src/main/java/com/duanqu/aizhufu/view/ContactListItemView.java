/*
 * List row for a contact: it inflates a layout, hides the avatar, and shows a name beside a
 * checkbox whose image tracks its checked state. bind stores a ContactInfo and shows its name or a
 * default string. The getters hand the checkbox, divider and bound contact to the caller, which
 * decides what checking means.
 */
package com.duanqu.aizhufu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duanqu.aizhufu.R;
import com.duanqu.aizhufu.data.ContactInfo;

public class ContactListItemView extends LinearLayout {
    private ImageView avatarView;
    private TextView nameView;
    private CheckBox checkBox;
    private LinearLayout divider;

    private ContactInfo contactInfo;

    public ContactListItemView(Context context) {
        super(context);

        initView();
    }

    public ContactListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.contact_list_item_view, null);

        avatarView = (ImageView) view.findViewById(R.id.avatarView);
        avatarView.setVisibility(View.GONE);

        nameView = (TextView) view.findViewById(R.id.nameView);

        checkBox = (CheckBox) view.findViewById(R.id.contactCheckBox);
        checkBox.setClickable(true);
        checkBox.setEnabled(true);
        checkBox.setFocusable(true);
        // checkedListener is a field initializer, which Java runs before the constructor body, so
        // it is already set when initView runs here.
        checkBox.setOnCheckedChangeListener(checkedListener);
        // Sets the unchecked image up front, since the listener only runs on later state changes.
        checkBox.setButtonDrawable(R.drawable.checkbox_bg);

        divider = (LinearLayout) view.findViewById(R.id.divider);

        addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public final LinearLayout getDivider() {
        return divider;
    }

    /**
     * contactInfo must be non-null; both a null name and an empty name fall back to the name_null
     * string.
     */
    public final void bind(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;

        String name = this.contactInfo.getName();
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

    public final ContactInfo getContactInfo() {
        return contactInfo;
    }

    /**
     * Fires on user taps and on setChecked calls alike, so the image stays in step either way.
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
