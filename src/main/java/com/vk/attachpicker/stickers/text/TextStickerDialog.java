/*
 * Full-screen dialog for writing a text sticker and tuning its look, with every control mutating
 * one shared TextStickerStyle. Three CyclicPairIterators cycle backgrounds, fonts and alignments;
 * each selection callback writes into the style, updates its icon or label and calls
 * refreshListeners, which restyles the edit text. The font callback also swaps in the new font's
 * background styles, and the seek bar maps its progress to a size within the font's range. Done,
 * back press and a tap outside the text all report the trimmed text and style, then dismiss;
 * onDismiss unwinds the window, subscription and input-mode setup.
 */
package com.vk.attachpicker.stickers.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.text.InputType;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.PageIndicatorView;
import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.drawing.BrushColors;
import com.vk.attachpicker.widget.BackPressEditText;
import com.vk.attachpicker.widget.ColorSelectorView;
import com.vk.core.util.KeyboardUtils;
import com.vk.core.util.Screen;
import com.vk.core.util.WindowInsetsPadder;
import com.vk.stories.util.CyclicPairIterator;
import com.vk.stories.views.CreateStoryEditText;
import com.vk.stories.views.StorySeekBar;
import com.vk.stories.views.TextStickerFrameLayout;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import kotlin.jvm.functions.Function2;
import sova.x.R;

public class TextStickerDialog extends Dialog implements DialogInterface.OnDismissListener
{
	/**
	 * Horizontal padding applied on both sides of the edit text.
	 */
	public static final int padding = Screen.dp(40);

    /**
     * Receives the trimmed text and the dialog's own style object, the same instance the controls
     * mutate.
     */
    public interface TextEditListener
    {
        void onTextEdited(String text, TextStickerStyle style);
    }
    
    private CreateStoryEditText editText;
	private ColorSelectorView colorSelector;
    private PageIndicatorView pageIndicator;
    private StorySeekBar fontSizeSeekBar;
    private DialogInterface.OnDismissListener dismissListener;
    private Disposable subscription;

	/**
	 * Holds the current font's background styles; starts empty and is refilled on every font
	 * selection.
	 */
	private CyclicPairIterator<TextStyleItem, Void> backgroundSelector;
	private CyclicPairIterator<TextFont, Integer> fontSelector;
    private CyclicPairIterator<Layout.Alignment, Integer> alignmentSelector;
    
    private TextStickerStyle style;
    private WindowInsetsPadder windowHelper;
    private final TextEditListener editListener;

    /**
     * Paired by index with alignmentIcons: centre, opposite with the right icon, normal with the
     * left icon.
     */
    private static final Layout.Alignment[] alignments = {
            Layout.Alignment.ALIGN_CENTER,
            Layout.Alignment.ALIGN_OPPOSITE,
            Layout.Alignment.ALIGN_NORMAL
    };

    private static final Integer[] alignmentIcons = {
            R.drawable.ic_align_center_48,
            R.drawable.ic_align_right_48,
            R.drawable.ic_align_left_48,
    };

	public TextStickerDialog(Context context, boolean fullScreen, TextEditListener editListener)
	{
		// Starts with empty text and a fresh default style.
		this(context, fullScreen, "", createDefaultStyle(), editListener);
	}

    private static TextStickerStyle createDefaultStyle()
    {
        // The first font and first brush colour, centred; the starting size comes from that font's
        // range.
        return new TextStickerStyle(
                TextFonts.FONTS[0],
                BrushColors.COLORS[0],
                Layout.Alignment.ALIGN_CENTER);
    }
	
	public TextStickerDialog(final Context _context,
					  boolean fullScreen,
	                  String text,
	                  final TextStickerStyle style,
	                  final TextEditListener listener)
	{
        // API 21 and 22 get a dedicated theme regardless of fullScreen; on other versions
        // fullScreen picks the theme without a status bar.
        super(_context,
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 ?
                        R.style.TextStickerDialogForLolipop :
                        (fullScreen ? R.style.PickerFullScreenNoStatusDialog : R.style.PickerFullScreenDialog));

        editListener = listener;
        this.style = style;
        if(this.style == null)
            this.style = createDefaultStyle();

        Window window = getWindow();
        if(window != null)
        {
            window.setWindowAnimations(R.style.PickerDialogAnimation);
            // The dialog window gets the picker input mode, while the host activity's is suspended
            // here and reapplied in onDismiss.
            KeyboardUtils.applyInputMode(window);
        }
        
        if(_context instanceof Activity)
        {
            Activity activity = (Activity) _context;
            KeyboardUtils.suspendInputMode(activity.getWindow());
        }

        final View content = LayoutInflater.from(_context).inflate(R.layout.picker_layout_text_sticker_dialog, null);
        setContentView(content);

        // Only full-screen dialogs pad for window insets; the helper is attached in show and
        // detached in onDismiss.
        if(fullScreen)
            windowHelper = new WindowInsetsPadder(getWindow(), content);

        editText = (CreateStoryEditText)findViewById(R.id.et_sticker);
        colorSelector = (ColorSelectorView)findViewById(R.id.ccv_text_color_selector);

		findViewById(R.id.iv_done).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View _v)
			{
				// Done reports the trimmed text and the live style, then hides the keyboard and
				// dismisses.
				listener.onTextEdited(editText.getText().toString().trim(), TextStickerDialog.this.style);
                KeyboardUtils.hideKeyboard(getContext());
				dismiss();
			}
		});


        fontSizeSeekBar = (StorySeekBar)findViewById(R.id.font_size_seek_bar);
        // Progress maps linearly from the font's padding to its maxWidth value: with padding 20,
        // maxWidth 100 and progress 0.5, size is ceil(20 + 80 * 0.5) = 60. The progress is also
        // stored on the current font.
        subscription = fontSizeSeekBar.observeProgress().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Float>() {
            @Override
            public void accept(Float val) throws Exception
            {
                TextFont font = fontSelector.getCurrent();
                assert font != null;
                TextStickerDialog.this.style.size = (int) Math.ceil(font.getPadding() + (font.getMaxWidth() - font.getPadding()) * val);
                fontSelector.getCurrent().setProgress(val);
                refreshListeners();
            }
        });
        
        TextStickerFrameLayout tsfl = (TextStickerFrameLayout) findViewById(R.id.gesture_handler);

        tsfl.setOnScaleListener(new TextStickerFrameLayout.OnScaleListener() {
            @Override
            public void onScale(float scaleFactor) {
                // Pinch scaling moves progress by scaleFactor minus 1: a factor of 1.1 adds 0.1,
                // and 0.9 subtracts 0.1.
                fontSizeSeekBar.setProgress(fontSizeSeekBar.getProgress() - (1f - scaleFactor));
            }
        });

        tsfl.setOnSwipeListener(new TextStickerFrameLayout.OnSwipeListener() {
            @Override
            public boolean onSwipeLeft()
            {
                // Swipes step one position along normal, centre and opposite; a swipe past either
                // end returns false and leaves the alignment unchanged.
                Layout.Alignment cur = alignmentSelector.getCurrent();
                if(cur == Layout.Alignment.ALIGN_OPPOSITE)
                    alignmentSelector.selectItem(Layout.Alignment.ALIGN_CENTER);
                else if(cur == Layout.Alignment.ALIGN_CENTER)
                    alignmentSelector.selectItem(Layout.Alignment.ALIGN_NORMAL);
                else
                    return false;
                return true;
            }

            @Override
            public boolean onSwipeRight()
            {
                Layout.Alignment cur = alignmentSelector.getCurrent();
                if(cur == Layout.Alignment.ALIGN_NORMAL)
                    alignmentSelector.selectItem(Layout.Alignment.ALIGN_CENTER);
                else if(cur == Layout.Alignment.ALIGN_CENTER)
                    alignmentSelector.selectItem(Layout.Alignment.ALIGN_OPPOSITE);
                else
                    return false;
                return true;
            }
        });

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Top and bottom padding of 80dp and 100dp keep the text clear of the controls above and
        // below.
        editText.setPaddingRelative(padding, Screen.dp(80), padding, Screen.dp(100));
        editText.setText(text);

        // One-shot pre-draw hook: it removes itself first, so the keyboard, cursor placement and
        // fade-in run only on the first frame.
        editText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                editText.getViewTreeObserver().removeOnPreDrawListener(this);
                KeyboardUtils.showKeyboard(editText);
                // The cursor is put after the existing text so editing continues at the end.
                editText.setSelection(editText.getText().length());
                
                // After 300 ms the controls hidden at the end of the constructor fade in over 200
                // ms.
                UiThread2.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        editText.animate().alpha(1).setDuration(200).setInterpolator(new FastOutLinearInInterpolator()).start();
                        colorSelector.animate().alpha(1).setDuration(200).setInterpolator(new FastOutLinearInInterpolator()).start();
                        fontSizeSeekBar.animate().alpha(1).setDuration(200).setInterpolator(new FastOutLinearInInterpolator()).start();
                        pageIndicator.animate().alpha(1).setDuration(200).setInterpolator(new FastOutLinearInInterpolator()).start();
                    }
                }, 300);
                
                return true;
            }
        });
        
        editText.setCallback(new BackPressEditText.Callback()
		{
			@Override
			public void onBackPress()
			{
				// Back press ends editing exactly like done, reporting the text instead of
				// discarding it.
				listener.onTextEdited(editText.getText().toString().trim(), TextStickerDialog.this.style);
                KeyboardUtils.hideKeyboard(getContext());
				dismiss();
			}
		});

        editText.setOnOutsideTextAreaClicked(new CreateStoryEditText.OnOutsideTextAreaClickListener() {
            @Override
            public void onOutsideTextAreaClicked() {
                // A tap outside the text area also commits and dismisses.
                listener.onTextEdited(editText.getText().toString().trim(), TextStickerDialog.this.style);
                KeyboardUtils.hideKeyboard(getContext());
                dismiss();
            }
        });

		editText.setTopOutsideAreaMargin(Screen.dp(52));

        colorSelector.setOnColorSelectedListener(new ColorSelectorView.OnColorSelectedListener()
		{
			@Override
            public void onColorSelected(int color)
			{
                // Only selectedColor is written here; refreshListeners then reapplies the current
                // background and font and restyles the edit text.
                TextStickerDialog.this.style.selectedColor = color;
				refreshListeners();
			}
		});

        pageIndicator = (PageIndicatorView) findViewById(R.id.indicator_view);
        // The indicator tracks the colour selector's pages.
        pageIndicator.setViewPager(colorSelector);
        
		final ImageView backgroundView = (ImageView) findViewById(R.id.iv_text_background);
		
		// Created before fontSelector because the font callback reads and replaces its items.
		backgroundSelector = new CyclicPairIterator<TextStyleItem, Void>(new TextStyleItem[0], null, new Function2<TextStyleItem, Void, Object>()
        {
            @Override
            public Object invoke(TextStyleItem item, Void unused)
            {
                // The chosen style item writes itself into the shared style before the icon and
                // edit text update.
                item.apply(TextStickerDialog.this.style);
                backgroundView.setImageResource(item.getIconRes());
                refreshListeners();
                return null;
            }
        });

        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundSelector.next();
            }
        });

        final TextView fontView = (TextView)findViewById(R.id.tv_font);
		
		fontSelector = new CyclicPairIterator<>(TextFonts.FONTS, TextFonts.FONT_LABELS, new Function2<TextFont, Integer, Object>()
		{
			@Override
			public Object invoke(TextFont f, Integer fName)
			{
                // The current background is remembered so pickStyle can choose its counterpart
                // among the new font's styles before the list is replaced.
                TextStyleItem currentBg = backgroundSelector.getCurrent();
                TextStyleItem[] bgs = f.getStyles();
				backgroundSelector.replaceItems(bgs, null);
		        backgroundSelector.selectItem(f.pickStyle(currentBg));
                
                // The seek bar position carries across fonts, but the size is recomputed from the
                // new font's range, so the same progress can mean a different size.
                f.setProgress(fontSizeSeekBar.getProgress());
                f.apply(TextStickerDialog.this.style);
                TextStickerDialog.this.style.size = (int) Math.ceil(f.getPadding() + (f.getMaxWidth() - f.getPadding()) * fontSizeSeekBar.getProgress());

                fontView.setText(fName);

                refreshListeners();

				return null;
			}
		});

        fontView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                fontSelector.next();
			}
		});
				
        final ImageView alignView = (ImageView)findViewById(R.id.iv_align);
        alignmentSelector = new CyclicPairIterator<>(alignments, alignmentIcons, new Function2<Layout.Alignment, Integer, Object>()
        {
            @Override
            public Object invoke(Layout.Alignment alignment, Integer res)
            {
                // The alignment goes into the shared style, and the paired icon is shown.
                TextStickerDialog.this.style.alignment = alignment;
                alignView.setImageResource(res);
                refreshListeners();
                return null;
            }
        });

        alignView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alignmentSelector.next();
            }
        });

		// The initial font is found by the style's typeface.
		TextFont initFont = TextFonts.findFont(this.style.typeface);
		assert(initFont != null);
		
		TextStyleItem[] bgs = initFont.getStyles();

        // Inverts the size formula to place the seek bar: size 60 with padding 20 and maxWidth 100
        // gives (60 - 20) / 80 = 0.5.
        fontSizeSeekBar.setProgress((this.style.size - initFont.getPadding())/(initFont.getMaxWidth() - initFont.getPadding()));
        // Backgrounds are loaded and matched by outline colour before fontSelector.selectItem
        // runs, because that callback reads the current background and swaps the list again.
        backgroundSelector.replaceItems(bgs, null);
        backgroundSelector.selectItem(TextStylePresets.findStyle(bgs, this.style.outlineColor));
        fontSelector.selectItem(initFont);
        colorSelector.setSelectedColor(this.style.selectedColor);
        alignmentSelector.selectItem(this.style.alignment);

        refreshListeners();

        // Hidden until the delayed fade-in started on the first pre-draw.
        editText.setAlpha(0);
        colorSelector.setAlpha(0);
        fontSizeSeekBar.setAlpha(0);
        pageIndicator.setAlpha(0);
        
        // The dialog registers itself with the base class; the overridden setOnDismissListener
        // only stores callers' listeners so onDismiss can forward to them.
        super.setOnDismissListener(this);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener)
    {
        // Stored rather than passed to the base class, so the dialog's own onDismiss stays the
        // registered listener.
        dismissListener = listener;
    }

    @Override
    public void show()
    {
        super.show();
        if(windowHelper != null)
            windowHelper.attach();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Cleanup order: inset padding is detached, the caller's listener is notified, the seek
        // bar subscription is disposed, and the activity's input mode is reapplied.
        if(windowHelper != null)
            windowHelper.detach();
        if(dismissListener != null)
            dismissListener.onDismiss(dialog);
        
        if(subscription != null && !subscription.isDisposed())
            subscription.dispose();
    
        if(getContext() instanceof Activity)
        {
            Activity activity = (Activity) getContext();
            KeyboardUtils.applyInputMode(activity.getWindow());
        }
    }

	public final void hideKeyboard()
	{
        KeyboardUtils.hideKeyboard(getContext());
	}
    
	/**
	 * Reapplies the background first and the font second, so where both write the same field the
	 * font's value is the one left. The null checks cover a selector with no current item.
	 */
	private void refreshListeners()
	{
		TextStyleApplier bg = backgroundSelector.getCurrent();
		if(bg != null)
			bg.apply(style);
		
		TextStyleApplier font = fontSelector.getCurrent();
		if(font != null)
			font.apply(style);
		
		editText.applyStyle(style);
	}
}
