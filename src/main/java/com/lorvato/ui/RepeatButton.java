package com.lorvato.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.lorvato.R;

/**
 * The player's repeat toggle. It shows the mode it is given with ExoPlayer UI's repeat icons; the
 * JS player decides the next mode when the button is tapped and sets it back through
 * currentRepeatMode.
 */
public class RepeatButton extends AppCompatImageButton {

    /** Repeat modes. Passed to MediaService as a Serializable extra. */
    public enum RepeatMode {
        STATE_REPEAT_OFF,
        STATE_REPEAT_ONE,
        STATE_REPEAT_ALL
    }

    private static final int[] ICONS = {
            R.drawable.exo_icon_repeat_off,
            R.drawable.exo_icon_repeat_one,
            R.drawable.exo_icon_repeat_all
    };

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(RepeatMode state) {
        setImageResource(ICONS[state.ordinal()]);
    }
}
