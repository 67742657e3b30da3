/*
 * Button for requesting an SMS code: once started it is disabled and shows the seconds left; after
 * 60 seconds, or when stopped, it gets its own text back and is enabled again.
 */
package edu.evbetra.wrongbook.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

import edu.evbetra.wrongbook.R;

public class CountDownButton extends Button {
    private CountDownTimer timer;
    private CharSequence label;

    public CountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountDown() {
        stopCountDown();
        label = getText();
        setEnabled(false);
        timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText(getContext().getString(R.string.phone_code_count_down, (int) ((millisUntilFinished + 999) / 1000)));
            }

            @Override
            public void onFinish() {
                stopCountDown();
            }
        }.start();
    }

    public void stopCountDown() {
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
        setText(label);
        setEnabled(true);
    }
}
