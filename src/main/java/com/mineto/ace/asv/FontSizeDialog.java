/*
 * Lets the user preview and choose the list text size. The seek bar drives a sample text view at
 * progress plus 10. OK writes the chosen size into the activity's listTextSize, and both buttons
 * call setViewMain and dismiss. The views are looked up in onStart, so tv exists only after the
 * dialog starts.
 */
package com.mineto.ace.asv;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSizeDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Pending size, copied to the activity only when OK is pressed.
     */
    private int ts;
    private TextView tv;
    MainActivity activity;

    public FontSizeDialog(MainActivity context) {
        super(context);
        activity = context;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.fs_ok) {
            activity.listTextSize = ts;
            activity.setViewMain();
            this.dismiss();
        } else if (vid == R.id.fs_cancel) {
            // Cancel leaves listTextSize unchanged but still refreshes the main view.
            activity.setViewMain();
            this.dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0 maps to size 10, so the range begins at 10; for example, progress 8 gives 18.
        ts = progress + 10;
        tv.setTextSize(ts);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        setContentView(R.layout.dlg_font_size);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = ViewGroup.LayoutParams.FILL_PARENT;
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        setTitle(activity.getResources().getString(R.string.menu_font_size));
        Button ok = findViewById(R.id.fs_ok);
        Button cancel = findViewById(R.id.fs_cancel);
        tv = findViewById(R.id.fs_demo);
        tv.setTextSize(activity.listTextSize);
        SeekBar sk = findViewById(R.id.fs_seek);
        ts = activity.listTextSize;
        // Inverse of the progress mapping: size 18 sets progress 8.
        sk.setProgress(activity.listTextSize - 10);
        // The listener is attached after setProgress, so the initial position does not fire
        // onProgressChanged; OK without a move keeps ts at the current size.
        sk.setOnSeekBarChangeListener(this);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }
}
