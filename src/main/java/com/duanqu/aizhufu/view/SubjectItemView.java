/*
 * List row for a subject: bind shows its name, an icon decoded from the subject's stored bytes,
 * and an update badge. Missing or undecodable icon bytes fall back to a default image. The badge
 * appears only when the subject's update flag is 1 and a network connection is present at bind
 * time.
 */
package com.duanqu.aizhufu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duanqu.aizhufu.R;
import com.duanqu.aizhufu.data.SubjectInfo;
import com.duanqu.aizhufu.util.NetworkUtil;

public class SubjectItemView extends LinearLayout {
    private TextView nameView;
    private ImageView iconView;
    private ImageView updateIconView;

    private Context context;
    private SubjectInfo subjectInfo;

    public SubjectItemView(Context context) {
        super(context);

        this.context = context;
        initView();
    }

    public SubjectItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.subject_item_view, null);
        nameView = (TextView) view.findViewById(R.id.name_view);
        iconView = (ImageView) view.findViewById(R.id.subject_icon_view);
        updateIconView = (ImageView) view.findViewById(R.id.update_icon_view);

        addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public final void bind(SubjectInfo subject) {
        // Keeps the subject for getSubjectInfo; subject must be non-null, since it is read right
        // away.
        this.subjectInfo = subject;

        // 添加主题名称
        if (this.subjectInfo.getName() != null) {
            // With a null name setText is skipped, so the label keeps whatever text it held
            // before.
            nameView.setText(subjectInfo.getName());
        }
        // 添加主题图片
        if (subjectInfo.getIcon() == null) {
            iconView.setImageResource(R.drawable.default_icon);
        } else {
            Bitmap iconBitmap = BitmapFactory.decodeByteArray(
                    subjectInfo.getIcon(), 0, subjectInfo.getIcon().length);
            // decodeByteArray returns null for bytes it cannot decode; the icon is then cleared on
            // the subject, so later binds go straight to the default without decoding again.
            if (iconBitmap != null) {
                iconView.setImageBitmap(iconBitmap);
            } else {
                iconView.setImageResource(R.drawable.default_icon);
                subjectInfo.setIcon(null);
            }
        }
        // 有更新且网络可用时显示更新图标
        if (subjectInfo.getBlessUpdateFlag() == 1
                && NetworkUtil.isNetworkConnected(getContext())) {
            updateIconView.setImageResource(R.drawable.update_icon);
        } else {
            // Clears both background and image so a reused row shows no badge; for example, flag 1
            // while offline lands here.
            updateIconView.setBackgroundDrawable(null);
            updateIconView.setImageDrawable(null);
        }
    }

    public final SubjectInfo getSubjectInfo() {
        return subjectInfo;
    }
}
