/*
 * Row that inflates a one-letter label layout and stretches it to the parent's width; setLetter
 * swaps the text, so the same view can show another letter.
 */
package com.duanqu.aizhufu.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duanqu.aizhufu.R;

public class AlphabetView extends LinearLayout {
    private TextView letterView;

    public AlphabetView(Context context, String letter) {
        super(context);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so its width and height come from the params passed to
        // addView below.
        View view = inflater.inflate(R.layout.contact_list_alphabet_view, null);
        letterView = (TextView) view.findViewById(R.id.letter);
        letterView.setText(letter);
        addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public final void setLetter(String letter) {
        letterView.setText(letter);
    }
}
