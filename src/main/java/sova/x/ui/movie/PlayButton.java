package sova.x.ui.movie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The round play/pause button in the middle of a video (tag "play"). */
public class PlayButton extends ImageView {
    public PlayButton(Context context) {
        super(context);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
