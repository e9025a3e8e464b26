/*
 * A borderless dialog that shows the dlg_loading_prog layout, used by AlexaLoginActivity as its
 * page-loading indicator.
 */
package com.zentalia.lpvr.avslib.avsauthorize.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import com.zentalia.lpvr.R;

public class DlgLoadingProgress extends Dialog {

    public DlgLoadingProgress(Context context) {
        super(context);
        // Colour 0 is fully transparent, so only the inflated layout shows, not the window's
        // default background.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        initContent(context);
    }

    private void initContent(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dlg_loading_prog, null);
        setContentView(content);
    }
}
