/*
 * Shows a single donation card: the sender's avatar and name, either a text message or a gift
 * image with a caption, and an optional add button. Slide animations move the card in and out of
 * its parent. A combo badge shows how many matching gifts the card stands for. Taps go to a weakly
 * held presenter: the avatar opens the profile, the gift image loads gifts, and the rest of the
 * card skips it.
 */
package sova.x.live.views.donation.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.imageloader.view.VKCircleImageView;
import com.vk.imageloader.view.VKImageView;

import java.lang.ref.WeakReference;

import sova.x.Density;
import sova.x.GlobalText;
import sova.x.R;
import sova.x.UserProfile;
import sova.api.VideoFile;
import sova.x.api.models.CatalogedGift;
import sova.x.live.base.MaskableFrameLayout;
import sova.x.live.views.addbutton.AddButtonContract;
import sova.x.live.views.addbutton.AddButtonPresenter;
import sova.x.live.views.addbutton.AddDonationButtonView;
import sova.x.live.views.donation.DonationContracts;

public final class DonationView extends FrameLayout {
    private final TextView giftTextView;
    private final TextView superTextView;
    private final ImageView superLight;
    private final ImageView superGlow;
    private final VKCircleImageView userImage;
    private final TextView userName;
    private final VKImageView giftImage;
    private final MaskableFrameLayout maskable;
    private final FrameLayout comboFactorHolder;
    private final TextView comboFactorText;
    private final AddDonationButtonView addButton;
    private UserProfile user;
    private CatalogedGift gift;
    private String superText;
    /**
     * Number of matching gifts merged into this card. It starts at 1 and only grows.
     */
    private int comboCount;
    /**
     * Weak, so a card does not keep its presenter alive. Click handlers skip the call once the
     * presenter is gone.
     */
    private WeakReference<DonationContracts.DonationPresenter> presenter;

    public DonationView(final Context context) {
        this(context, null);
    }

    private DonationView(final Context context, final AttributeSet attrs) {
        this(context, null, 0);
    }

    private DonationView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, 0);
        comboCount = 1;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.live_donation_display, this, true);

        superTextView = (TextView) findViewById(R.id.liveDonationSuperText);
        giftTextView = (TextView) findViewById(R.id.liveDonationGiftText);
        superLight = (ImageView) findViewById(R.id.liveDonationSuperLight);
        userImage = (VKCircleImageView) findViewById(R.id.liveDonationUserImage);
        userName = (TextView) findViewById(R.id.liveDonationUserName);
        giftImage = (VKImageView) findViewById(R.id.liveDonationGift);
        comboFactorText = (TextView) findViewById(R.id.liveDonationComboFactor);
        maskable = (MaskableFrameLayout) findViewById(R.id.liveDonationMaskable);
        superGlow = (ImageView) findViewById(R.id.liveDonationSuperLight);
        comboFactorHolder = (FrameLayout) findViewById(R.id.liveDonationComboFactorHolder);
        addButton = (AddDonationButtonView) findViewById(R.id.liveDonationAdd);

        // Every optional part starts hidden, and bind reveals only those that fit the donation
        // type.
        addButton.setVisibility(GONE);
        superGlow.setVisibility(GONE);
        giftImage.setVisibility(GONE);
        giftTextView.setVisibility(GONE);
        comboFactorHolder.setVisibility(GONE);
        superTextView.setVisibility(GONE);
        superLight.setVisibility(GONE);

        userImage.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // setPresenter must run before the card is tapped, and bind before the avatar is
                // tapped, since the reference and user are read here without a null check.
                final DonationContracts.DonationPresenter presenter = DonationView.this.presenter.get();
                if (presenter != null) {
                    presenter.openProfile(user.uid);
                }
            }
        });

        giftImage.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View v) {
                final DonationContracts.DonationPresenter presenter = DonationView.this.presenter.get();
                if (presenter != null) {
                    presenter.loadGifts();
                }
            }
        });

        // Tapping anywhere else on the card ends its display early through skipCurrent.
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View v) {
                final DonationContracts.DonationPresenter presenter = DonationView.this.presenter.get();
                if (presenter != null) {
                    presenter.skipCurrent();
                }
            }
        });
    }

    public final void removeFromParent() {
        // A running slide is cleared and cancelled before the card leaves its parent. Without a
        // parent the removal step is skipped.
        if (slideAnimation != null) {
            clearAnimation();
            slideAnimation.cancel();
            slideAnimation = null;
        }

        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Moves the card from its place to one parent width to the right in 500 ms, then removes it
     * from the parent.
     */
    public final void slideIn() {
        animateSlide(0.0f, 1.0f, true);
    }

    /**
     * Moves the card from one parent width to the left into place in 800 ms with an overshoot. The
     * card stays in the parent.
     */
    public final void slideOut() {
        animateSlide(-1.0f, 0.0f, false);
    }

    private void animateSlide(final float from, final float to, final boolean remove) {
        // A new slide replaces any running one, so a card is never driven by two slides at once.
        if (slideAnimation != null) {
            clearAnimation();
            slideAnimation.cancel();
            slideAnimation = null;
        }

        slideAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, from,
                TranslateAnimation.RELATIVE_TO_PARENT, to,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0);
        // Keeps the end position after the slide, so a card that slid out to the right stays off
        // screen until it is removed.
        slideAnimation.setFillAfter(true);

        // The target value picks the style, and only slideIn ends at 1.0.
        if (to == 1.0f) {
            slideAnimation.setInterpolator(new DecelerateInterpolator());
            slideAnimation.setDuration(500);
        } else {
            slideAnimation.setInterpolator(new OvershootInterpolator());
            slideAnimation.setDuration(800);
        }

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(final Animation animation) {

            }

            @Override
            public final void onAnimationEnd(final Animation animation) {
                // Only slideIn asks for removal. getParent is checked again because
                // removeFromParent may already have detached the card.
                if (remove && getParent() != null) {
                    ((ViewGroup) DonationView.this.getParent()).removeView(DonationView.this);
                }
                slideAnimation = null;
            }

            @Override
            public final void onAnimationRepeat(final Animation animation) {

            }
        });

        startAnimation(slideAnimation);
    }

    private TranslateAnimation slideAnimation;

    /**
     * Text takes precedence: with a non-null superText the gift part is not shown even if gift is
     * set. With both null, only the avatar, name and add button appear. user must not be null
     * because its photo and name are read at once.
     */
    public final void bind(final String superText, final CatalogedGift gift, final UserProfile user, final int sendedPrice, final VideoFile liveVideo, final boolean showAdd) {
        this.superText = superText;
        this.user = user;
        this.gift = gift;
        // The presenter reads this price in enqueue to pick the queue.
        this.realSentPrice = sendedPrice;

        userImage.load(user.photo);
        userName.setText(user.fullName);

        if (superText != null) {
            addButton.setIsGift(false);

            superGlow.setVisibility(VISIBLE);
            superTextView.setVisibility(VISIBLE);
            // The text is prefixed with three spaces before GlobalText.format and Density.process
            // handle it.
            superTextView.setText(Density.process(GlobalText.format("   " + superText)));

        } else {
            if (gift != null) {
                addButton.setIsGift(true);

                giftImage.setVisibility(VISIBLE);
                giftTextView.setVisibility(VISIBLE);
                // sex 1 selects the live_donation_income_gift_female string and any other value
                // the male one. Spaces become non-breaking so the caption does not wrap between
                // words.
                giftTextView.setText(getContext().getString(user.sex == 1 ? R.string.live_donation_income_gift_female : R.string.live_donation_income_gift_male).replace(" ", "\u00A0"));

                giftImage.load(this.gift.gift.getImageUrl(256));
            }
        }

        // Each bind builds a fresh AddButtonPresenter for this user and video and wires it to the
        // button in this order before refresh.
        final AddButtonContract.AddButtonPresenter addButtonPresenter = new AddButtonPresenter(liveVideo, user, null);
        addButton.setPresenter(addButtonPresenter);
        addButtonPresenter.attachView(addButton);
        addButtonPresenter.setContext(getContext());
        addButtonPresenter.refresh();

        // The avatar mask is applied only when the add button is shown.
        if (showAdd) {
            addButton.setVisibility(VISIBLE);
            maskable.setPorterMode(5);
            maskable.setMask(ContextCompat.getDrawable(getContext(), R.drawable.mask_live_supermsg_avatar));
        } else {
            addButton.setVisibility(GONE);
        }
    }

    public final UserProfile getUserModel() {
        return user;
    }

    public final CatalogedGift getGiftModel() {
        return gift;
    }

    /**
     * Only the count changes, so showCombo must be called to update the badge.
     */
    public final void incrementCombo() {
        comboCount += 1;
    }

    private Animation comboAnimation;

    public final void showCombo() {
        // A single donation shows no badge. After one incrementCombo the count is 2 and the badge
        // reads 2.
        if (comboCount > 1) {
            comboFactorText.setText("" + comboCount);
            comboFactorHolder.setVisibility(VISIBLE);

            // A bounce in progress is cancelled, so each call restarts the animation from the
            // start.
            if (comboAnimation != null) {
                comboFactorHolder.clearAnimation();
                comboAnimation.cancel();
                comboAnimation = null;
            }

            comboAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.live_combo_bounce);
            comboFactorHolder.startAnimation(comboAnimation);
        }
    }

    public final void setPresenter(final DonationContracts.DonationPresenter presenter) {
        this.presenter = new WeakReference<>(presenter);
    }

    /**
     * The presenter queues a gift card with a positive value ahead of zero-price gifts.
     */
    public final int getRealSendedPrice() {
        return realSentPrice;
    }

    public final void setRealSendedPrice(final int realSendedPrice) {
        realSentPrice = realSendedPrice;
    }

    private int realSentPrice;
}
