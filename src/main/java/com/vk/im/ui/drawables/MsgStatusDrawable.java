package com.vk.im.ui.drawables;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;

import com.vk.core.util.AppContextHolder;
import com.vk.core.util.Screen;
import com.vk.im.ui.ResourceIds;

/**
 * Draws one 24dp status badge: a sending icon, an unread dot or an error icon. Each has its own
 * scale and alpha, and changes between states can be animated.
 */
public final class MsgStatusDrawable extends Drawable {
    private static final ColorFilter sendingColorFilter;
    private static final ColorFilter errorColorFilter;

    /**
     * PixelFormat.TRANSPARENT.
     */
    public final int getOpacity() {
        return -2;
    }

    static {
        // Runs at class load and reads AppContextHolder.appContext, so that must be set before the
        // first instance is created.
        Resources resources = AppContextHolder.appContext.getResources();
        sendingColorFilter = new PorterDuffColorFilter(resources.getColor(ResourceIds.color.vkim_msg_sending_ic), PorterDuff.Mode.SRC_ATOP);
        errorColorFilter = new PorterDuffColorFilter(resources.getColor(ResourceIds.color.vkim_msg_error_ic), PorterDuff.Mode.SRC_ATOP);
        easeInInterpolator = new EaseInCubicInterpolator();
        easeOutInterpolator = new EaseOutCubicInterpolator();
    }

    /**
     * Assigned in the static block above. Java allows assigning a static field there before its
     * declaration.
     */
    private static final TimeInterpolator easeInInterpolator;
    private static final TimeInterpolator easeOutInterpolator;
    private float unreadScale;
    private float sendingScale;
    private float errorScale;
    private Animator animator;
    private StatusState state;
    private final Drawable sendingIcon;
    private final Drawable unreadDot;
    private final Drawable errorIcon;

    public final void setAlpha(int alpha) {
        invalidateSelf();
    }

    public final void setColorFilter(ColorFilter cf) {
        sendingIcon.setColorFilter(cf);
        unreadDot.setColorFilter(cf);
        errorIcon.setColorFilter(cf);
        invalidateSelf();
    }

    public final int getIntrinsicWidth() {
        return Screen.dp(24);
    }

    public final int getIntrinsicHeight() {
        return Screen.dp(24);
    }

    public MsgStatusDrawable(Context context) {
        animator = null;
        state = null;
        // mutate() gives each instance its own drawable state. Without it, the color filters and
        // alpha changes here would reach other users of the same resource.
        sendingIcon = getDrawableCompat(context, ResourceIds.DrawableRes2.ic_chats_sending_16).mutate();
        unreadDot = getDrawableCompat(context, ResourceIds.DrawableRes2.vkim_msg_status_unread_dot).mutate();
        errorIcon = getDrawableCompat(context, ResourceIds.DrawableRes2.ic_chats_error_16).mutate();
        sendingIcon.setColorFilter(sendingColorFilter);
        unreadDot.setColorFilter(sendingColorFilter);
        errorIcon.setColorFilter(errorColorFilter);
        resetState();
    }

    private void resetState() {
        state = StatusState.READ;
        sendingScale = 1.0F;
        errorScale = 1.0F;
        unreadScale = 1.0F;
        sendingIcon.setAlpha(0);
        errorIcon.setAlpha(0);
        unreadDot.setAlpha(0);
    }

    /**
     * Setting the same state is a no-op, so a repeated call never restarts a running animation.
     */
    public final void setState(StatusState state, boolean animate) {
        if (this.state == state) {
            return;
        }
        // Cancel before resetState. Otherwise the running animator could write its values over the
        // reset ones.
        cancelAnimator();
        resetState();
        this.state = state;
        switch (this.state) {
            case SENDING:
                if (animate) {
                    // ObjectAnimator resolves these property names to setters by name at runtime.
                    // Renaming a setter breaks the animation without an error.
                    playAnimators(new Animator[] {
                            ObjectAnimator.ofInt(this, "sendingAlpha", new int[] {
                                    0, 255
                            }).setDuration(150L), ObjectAnimator.ofInt(this, "unreadAlpha", new int[] {
                                    0, 0
                            }).setDuration(150L), ObjectAnimator.ofFloat(this, "sendingScale", new float[] {
                                    1.0F, 1.0F
                            }).setDuration(150L)
                        }, errorAnimators());
                } else {
                    sendingIcon.setAlpha(255);
                }
                break;
            case UNREAD:
                if (animate) {
                    // The dot shrinks to 0.9 in 147 ms (ease-in), overshoots to 1.06 in 51 ms
                    // (ease-out) and settles at 1.0 in 51 ms, about 249 ms in all.
                    AnimatorSet set1 = new AnimatorSet();
                    set1.setDuration(durationFromScale(0.17F));
                    // unreadScale starts at sending width over dot height, so the dot begins as
                    // large as the icon, e.g. 16 px and 8 px give 2.0. sendingScale follows
                    // through unreadToSendingScale.
                    set1.playTogether(new Animator[] {
                            ObjectAnimator.ofFloat(this, "unreadScale", new float[] {
                                    1.0F * ((float)sendingIcon.getIntrinsicWidth() / (float)unreadDot.getIntrinsicHeight()), 0.9F
                            }), ObjectAnimator.ofFloat(this, "sendingScale", new float[] {
                                    1.0F, unreadToSendingScale(0.9F)
                            })
                        });
                    set1.setInterpolator(easeInInterpolator);
                    AnimatorSet set3 = new AnimatorSet();
                    set3.setDuration(durationFromScale(0.0595F));
                    set3.playTogether(new Animator[] {
                            ObjectAnimator.ofFloat(this, "unreadScale", new float[] {
                                    0.9F, 1.06F
                            }), ObjectAnimator.ofFloat(this, "sendingScale", new float[] {
                                    unreadToSendingScale(0.9F), unreadToSendingScale(1.06F)
                            })
                        });
                    set3.setInterpolator(easeOutInterpolator);
                    AnimatorSet set4 = new AnimatorSet();
                    set4.setDuration(durationFromScale(0.0595F));
                    set4.playTogether(new Animator[] {
                            ObjectAnimator.ofFloat(this, "unreadScale", new float[] {
                                    1.06F, 1.0F
                            }), ObjectAnimator.ofFloat(this, "sendingScale", new float[] {
                                    unreadToSendingScale(1.06F), unreadToSendingScale(1.0F)
                            })
                        });
                    set4.setInterpolator(easeInInterpolator);
                    AnimatorSet set5 = new AnimatorSet();
                    set5.playSequentially(new Animator[] {
                            set1, set3, set4
                        });
                    AnimatorSet set6 = new AnimatorSet();
                    // This crossfade runs alongside the bounce. The icon fades out and the dot
                    // fades in over 73 ms (0.085 × 1000 × 0.865, truncated).
                    set6.setDuration(durationFromScale(0.085F));
                    set6.playTogether(new Animator[] {
                            ObjectAnimator.ofInt(this, "sendingAlpha", new int[] {
                                    255, 0
                            }), ObjectAnimator.ofInt(this, "unreadAlpha", new int[] {
                                    0, 255
                            })
                        });
                    set6.setInterpolator(easeInInterpolator);
                    playAnimators(new Animator[] {
                            set6, set5
                        }, errorAnimators());
                } else {
                    unreadDot.setAlpha(255);
                }
                break;
            case READ:
                if (animate) {
                    // Shrinks the dot and the icon to zero in 100 ms. Without animation,
                    // resetState has already hidden all three.
                    playAnimators(readAnimators(), errorAnimators());
                }
                break;
            case ERROR:
                if (animate) {
                    Animator[] animators2 = readAnimators();
                    playAnimators(animators2, new Animator[] {
                            ObjectAnimator.ofFloat(this, "errorScale", new float[] {
                                    errorScale, 1.0F
                            }).setDuration(100L)
                        });
                } else {
                    errorIcon.setAlpha(255);
                }
                break;
            default:
                break;
        }
        invalidateSelf();
    }

    /**
     * Children are centred on the origin and capped at the smaller of these bounds and their
     * intrinsic size. draw translates to the centre, so scaling happens about the centre, e.g. a
     * 16 px icon in 48 px bounds spans -8 to 8.
     */
    public final void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        sendingIcon.setBounds(-Math.min(right - left, sendingIcon.getIntrinsicWidth()) / 2, -Math.min(bottom - top, sendingIcon.getIntrinsicHeight()) / 2, Math.min(right - left, sendingIcon.getIntrinsicWidth()) / 2, Math.min(bottom - top, sendingIcon.getIntrinsicHeight()) / 2);
        unreadDot.setBounds(-Math.min(right - left, unreadDot.getIntrinsicWidth()) / 2, -Math.min(bottom - top, unreadDot.getIntrinsicHeight()) / 2, Math.min(right - left, unreadDot.getIntrinsicWidth()) / 2, Math.min(bottom - top, unreadDot.getIntrinsicHeight()) / 2);
        errorIcon.setBounds(-Math.min(right - left, errorIcon.getIntrinsicWidth()) / 2, -Math.min(bottom - top, errorIcon.getIntrinsicHeight()) / 2, Math.min(right - left, errorIcon.getIntrinsicWidth()) / 2, Math.min(bottom - top, errorIcon.getIntrinsicHeight()) / 2);
    }

    public final void draw(Canvas canvas) {
        // Icons with scale 0.05 or below, or zero alpha, are skipped. When none is visible the
        // canvas is not touched.
        boolean sendingVisible = sendingScale > 0.05F && sendingIcon.getAlpha() != 0;
        boolean unreadVisible = unreadScale > 0.05F && unreadDot.getAlpha() != 0;
        boolean errorVisible = errorScale > 0.05F && errorIcon.getAlpha() != 0;
        if (!sendingVisible && !unreadVisible && !errorVisible) {
            return;
        }
        canvas.save();
        canvas.translate(getBounds().centerX(), getBounds().centerY());
        if (sendingVisible) {
            canvas.save();
            canvas.scale(sendingScale, sendingScale);
            sendingIcon.draw(canvas);
            canvas.restore();
        }
        if (unreadVisible) {
            canvas.save();
            canvas.scale(unreadScale, unreadScale);
            unreadDot.draw(canvas);
            canvas.restore();
        }
        if (errorVisible) {
            canvas.save();
            canvas.scale(errorScale, errorScale);
            errorIcon.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Both groups play together as one set. The previous set is cancelled first, so only one
     * animator drives these fields at a time.
     */
    private void playAnimators(Animator[] animators, Animator[] animators1) {
        AnimatorSet set = new AnimatorSet();
        Animator animators2[] = new Animator[animators.length + animators1.length];
        System.arraycopy(animators, 0, animators2, 0, animators.length);
        System.arraycopy(animators1, 0, animators2, animators.length, animators1.length);
        set.playTogether(animators2);
        cancelAnimator();
        animator = set;
        animator.start();
    }

    /**
     * Starts from the current errorScale, which resetState has just set to 1.
     */
    private Animator[] errorAnimators() {
        return (
                new Animator[] {
                        ObjectAnimator.ofFloat(this, "errorScale", new float[] {
                                errorScale, 0.0F
                        }).setDuration(100L)
                });
    }

    private Animator[] readAnimators() {
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, "unreadScale", new float[] {
                1.0F, 0.0F
        });
        anim2.setDuration(100L);
        anim2.setInterpolator(easeInInterpolator);
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "sendingScale", new float[] {
                unreadToSendingScale(1.0F), 0.0F
        });
        anim1.setDuration(100L);
        anim1.setInterpolator(easeInInterpolator);
        return (new Animator[] {
                anim2, anim1
        });
    }

    /**
     * Maps a dot scale to the icon scale that gives the icon the dot's size, e.g. an 8 px dot, a
     * 16 px icon and 0.9 give 0.45.
     */
    private float unreadToSendingScale(float unreadScale) {
        return ((float)unreadDot.getIntrinsicWidth() / (float)sendingIcon.getIntrinsicHeight()) * unreadScale;
    }

    @SuppressWarnings("deprecation")
    private static Drawable getDrawableCompat(Context context, @DrawableRes int drawable) {
        // The theme overload exists from API 21. Older versions use the deprecated one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(drawable, context.getTheme());
        } else {
            return context.getResources().getDrawable(drawable);
        }
    }

    /**
     * Converts seconds to milliseconds, shortened by 0.865 and truncated, e.g. 0.17 gives 147.
     */
    private static int durationFromScale(float scale) {
        return (int)(scale * 1000F * 0.865F);
    }

    /**
     * Computes (t-1)³+1: a fast start and a slow end. 0.5 maps to 0.875.
     */
    protected static final class EaseOutCubicInterpolator implements TimeInterpolator {

        public final float getInterpolation(float input) {
            float shifted = input - 1.0F;
            return shifted * shifted * shifted + 1.0F;
        }
    }

    /**
     * Computes t³: a slow start. 0.5 maps to 0.125.
     */
    protected static final class EaseInCubicInterpolator implements TimeInterpolator {

        public final float getInterpolation(float input) {
            return input * input * input;
        }
    }

    public static enum StatusState {
        SENDING, UNREAD, READ, ERROR
    }

}
