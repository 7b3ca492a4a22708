/*
 * Plays floating likes: each showLikeImage call puts the bitmap on an idle pooled ImageView and
 * flies it upward from the bottom centre, growing it in at the start and shrinking it out near the
 * end. The pool grows five particles at a time, up to 30. Each particle's randomized path is built
 * once, from the view's size at that moment. Idle or detached particles are parked 2000 px down
 * through translationY rather than removed. start, stop and destroy forward to the presenter's
 * resume, stop and destroy.
 */
package sova.x.live.views.likes;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import sova.x.Density;

public final class LikeAnimationView extends FrameLayout implements LikeContract.LikeView {
	/**
	 * Pool of particles; it only grows, and a particle is reused once its view has no animation
	 * attached.
	 */
	private final List<LikeParticle> particles = new CopyOnWriteArrayList<>();
	private final Random random = new Random();
	private final int particleSize = Density.dp(64);
	private LikeContract.LikePresenter presenter;

	public LikeAnimationView(Context context) {
		this(context, null);
	}

	private LikeAnimationView(Context context, AttributeSet attrs) {
		this(context, null, 0);
	}

	private LikeAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, 0);

		// Fills the parent so particles can travel its whole height.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Adds five particles. Their travel is fixed here from getWidth and getHeight, so later size
	 * changes do not affect existing particles.
	 */
	private void addParticles() {
		for (int i = 0; i < 5; i++) {
			ImageView particle = new ImageView(getContext());
			FrameLayout.LayoutParams params = new LayoutParams(particleSize, particleSize);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			particle.setLayoutParams(params);
			particle.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(particle);
			// Parks the new particle out of sight; showLikeImage sets it back to 0 before playing.
			particle.setTranslationY(2000);

			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setInterpolator(new DecelerateInterpolator(0.8f));

			int direction = random.nextBoolean() ? -1 : 1;
			// One random value drives both the horizontal offset and the rise height
			float randomPosition = random.nextFloat();

			// Example: width 1080, height 1920, particleSize 192, random value 0.5, direction -1
			// gives tX = (-1 × (540 − 192)) / 2 = -174 and tY = 1920 × 0.75 − 192 = 1248, so the
			// particle drifts 174 px left and rises 1248 px.
			int tX = direction * ((int) (getWidth() * randomPosition) - particleSize) / 2;
			int tY = (int) (getHeight() * (0.5f + randomPosition / 2) - particleSize);
			// Each flight lasts 2500 to 3499 ms.
			int duration = 2500 + random.nextInt(1000);

			// Moves from the resting spot to (tX, -tY) over the whole duration; negative y is
			// upward.
			TranslateAnimation moveAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, tX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -tY);
			moveAnimation.setFillAfter(false);
			moveAnimation.setDuration(duration);
			animationSet.addAnimation(moveAnimation);

			// Grows from nothing about the particle's bottom centre during the first 10% of the
			// flight.
			ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
			scaleAnimation.setFillAfter(false);
			scaleAnimation.setDuration((int)(duration*0.1f));
			animationSet.addAnimation(scaleAnimation);

			// Shrinks about the centre from 95% of the duration for another 10%, so the set runs
			// to 105% of the duration.
			scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setFillAfter(false);
			scaleAnimation.setStartOffset((int)(duration*0.95f));
			scaleAnimation.setDuration((int)(duration*0.1f));
			animationSet.addAnimation(scaleAnimation);

			TranslateAnimation returnAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, tX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -tY);
			returnAnimation.setFillAfter(false);
			returnAnimation.setStartOffset((int)(duration*0.95f));
			returnAnimation.setDuration((int)(duration*0.1f));
			animationSet.addAnimation(returnAnimation);

			// Keeping the set with its view lets showLikeImage restart it without rebuilding it.
			LikeParticle likeParticle = new LikeParticle();
			likeParticle.image = particle;
			likeParticle.animation = animationSet;
			particles.add(likeParticle);
		}
	}

	@Override
	public void stop() {
		if (presenter != null)
			presenter.stop();
	}

	@Override
	public void start() {
		if (presenter != null)
			presenter.resume();
	}

	@Override
	public void destroy() {
		if (presenter != null)
			presenter.destroy();
	}

	@Override
	public void showLikeImage(Bitmap likeImage) {
		boolean found;

		while (true) {
			if (particles.size() == 0)
				addParticles();

			found = false;

			for (final LikeParticle particle : particles) {
				// A particle counts as busy while its view still has an animation attached.
				if (particle.image.getAnimation() != null)
					continue;

				found = true;

				particle.image.setTranslationY(0);
				particle.image.setImageBitmap(likeImage);
				particle.image.startAnimation(particle.animation);

				// The listener is replaced on each reuse; on end it parks the view again and
				// resets the set for its next start.
				particle.animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						particle.image.setTranslationY(2000);
						animation.reset();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				break;
			}

			if (found || particles.size() >= 30)
				break;

			addParticles();
		}
	}

	public LikeContract.LikePresenter getPresenter() {
		return presenter;
	}

	@Override
	public void setPresenter(LikeContract.LikePresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onDetachedFromWindow() {
		// Cancels every running animation and parks all particles, so after the view is reattached
		// each one counts as free.
		for (LikeParticle particle : particles) {
			if (particle.image.getAnimation() != null) {
				particle.image.getAnimation().cancel();
				particle.image.clearAnimation();
				particle.image.setAnimation(null);
			}

			particle.image.setTranslationY(2000);
		}

		super.onDetachedFromWindow();
	}

	/**
	 * Pairs a pooled view with the animation set built for it.
	 */
	public final class LikeParticle {
		ImageView image;
		AnimationSet animation;
	}
}
