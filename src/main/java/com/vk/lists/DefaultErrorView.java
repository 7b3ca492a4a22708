package com.vk.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import sova.x.R;

/**
 * A message and a retry button: the error footer of a list, or the error state of a paginated
 * view. Its row height comes from the footer_height dimension.
 */
public class DefaultErrorView extends ConnectivityLayout {

	public DefaultErrorView(Context context) {
		this(context, null);
	}

	public DefaultErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated with a null parent, so the layout params passed to addView below are the only
		// ones applied.
		final View view = LayoutInflater.from(context).inflate(getLayoutId(), null);
		addView(view, getContainerLayoutParams());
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

	/** The layout of the message and the retry button (error_text, error_button). */
	protected int getLayoutId() {
		return R.layout.view_default_list_error_view;
	}

	protected ViewGroup.LayoutParams getContainerLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getContext().getResources().getDimension(R.dimen.footer_height), Gravity.CENTER);
	}

	public final TextView getErrorButton() {
		return errorButton;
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
