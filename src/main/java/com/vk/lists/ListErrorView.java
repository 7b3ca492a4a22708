package com.vk.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import sova.x.R;

/**
 * Error footer with a message and a retry button. Its row height comes from the footer_height
 * dimension.
 */
public final class ListErrorView extends ConnectivityLayout {

	public ListErrorView(Context context) {
		super(context);
		// Inflated with a null parent, so the layout params passed to addView below are the only
		// ones applied.
		final LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_default_list_error_view,null);
		addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int)context.getResources().getDimension(R.dimen.footer_height)));
		errorText = findViewById(R.id.error_text);
		errorButton = findViewById(R.id.error_button);
		errorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// Ignore repeated clicks within 400 ms
				if (System.currentTimeMillis() - lastClickTime < 400)
					return;
				retry();
				// The timestamp updates only after retry() runs, so clicks that are ignored do not
				// extend the 400 ms window.
				lastClickTime = System.currentTimeMillis();
			}
		});
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private TextView errorText;
	private TextView errorButton;

	public final void setMessage(String text) {
		errorText.setText(text);
	}

	private long lastClickTime = 0;

}
