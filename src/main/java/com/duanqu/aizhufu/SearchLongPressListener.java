/*
 * A pass-through screen that opens SearchingActivity and finishes itself at once, leaving only the
 * search screen.
 */
package com.duanqu.aizhufu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 *  长按搜索，重载
 */
public class SearchLongPressListener extends  Activity{
	@Override    
    protected void onCreate(Bundle savedInstanceState){       
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, SearchingActivity.class);
        startActivity(intent);
        finish();
	}
}
