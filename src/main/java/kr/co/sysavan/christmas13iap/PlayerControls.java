/*
 * Runs the overlay controls of the movie screen: a top panel (controlLayout with home, play and
 * pause), a bottom panel (naviLayout with the seek bar and times), a touch indicator, and a time
 * display refreshed every second. Each panel tracks the last requested AnimationState, a
 * ControlState set when a slide animation ends, and a running flag that blocks new requests. A
 * touch on touchLayout toggles both panels according to topState, and each panel can start a 2.5
 * second timer that slides it out again. The seek bar, the progress bar and the time labels all
 * work in whole seconds, and seeks convert to milliseconds.
 */
package kr.co.sysavan.christmas13iap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import kr.co.sysavan.halib.SSImgProgressBar;

class PlayerControls {
	/**
	 * The last animation requested for a panel. None only holds before the first request.
	 */
	public enum AnimationState {
		None, FromHideToShow, FromShowToHide
	}

	/**
	 * Changed only when a panel animation ends, so it stays None until the first animation
	 * finishes.
	 */
	public enum ControlState {
		None, Hide, Show
	}

	/**
	 * The indicator's current size in pixels. It grows with each pressed event and resets on
	 * release or overflow.
	 */
	private int touchHeight;

	private int touchWidth;
	private MovieView movieView = null;
	/**
	 * Dimensions of the R.drawable.touched bitmap, read once by loadTouchSize.
	 */
	private int originalHeight = 0;
	private int originalWidth = 0;
	private AnimationState topAnimState = AnimationState.None;
	private AnimationState bottomAnimState = AnimationState.None;
	private ControlState topState = ControlState.None;
	private ControlState bottomState = ControlState.None;
	private Animation topAnimation = null;
	private Animation bottomAnimation = null;
	/**
	 * True from onAnimationStart to onAnimationEnd. While true, new requests for that panel are
	 * ignored.
	 */
	private boolean topAnimating = false;
	private boolean bottomAnimating = false;
	private RelativeLayout controlLayout = null;
	private RelativeLayout naviLayout = null;
	private RelativeLayout touchLayout = null;
	private CountDownTimer topHideTimer = null;
	private CountDownTimer bottomHideTimer = null;
	private ImageView touchImage = null;
	private SeekBar seekBar = null;
	private SSImgProgressBar progressBar = null;
	private TextView currentTimeText = null;
	private TextView totalTimeText = null;
	/**
	 * True while the user drags the seek bar. During the drag the time label shows the thumb
	 * position, and updateTask skips its refresh.
	 */
	private boolean seeking = false;
	private Handler handler = null;
	private RelativeLayout movieViewRoot = null;

	public PlayerControls(MovieView movieView) {
		handler = new Handler();
		this.movieView = movieView;
		this.controlLayout = (RelativeLayout) this.movieView.findViewById(R.id.rl_control);
		this.naviLayout = (RelativeLayout) this.movieView.findViewById(R.id.rl_navi_control);
		this.touchLayout = (RelativeLayout) this.movieView.findViewById(R.id.rl_touch);
		this.touchImage = (ImageView) this.movieView.findViewById(R.id.iv_touch);
		this.touchImage.setVisibility(View.GONE);
		this.seekBar = (SeekBar) this.movieView.findViewById(R.id.sb_current_playpos);
		this.progressBar = (SSImgProgressBar) this.movieView.findViewById(R.id.pb_current_playpos);
		this.currentTimeText = (TextView) this.movieView.findViewById(R.id.tv_current_playtime);
		this.totalTimeText = (TextView) this.movieView.findViewById(R.id.tv_total_playtime);
		this.movieViewRoot = (RelativeLayout) this.movieView.findViewById(R.id.rl_movie_view_root);
		loadTouchSize();
	}

	/**
	 * Decodes the bitmap only to read its size, then recycles it at once.
	 */
	private void loadTouchSize() {
		Bitmap bmp = BitmapFactory.decodeResource(movieView.getResources(), R.drawable.touched);
		originalWidth = bmp.getWidth();
		originalHeight = bmp.getHeight();
		bmp.recycle();
		touchWidth = originalWidth;
		touchHeight = originalHeight;
	}

	/**
	 * One listener serves all three buttons and dispatches by view id. Clicks are ignored only
	 * while topState is Hide, so they still act while it is None.
	 */
	public void bindNaviButtons() {
		final ImageView homeButton = (ImageView) this.controlLayout.findViewById(R.id.iv_home);
		final ImageView playButton = (ImageView) this.controlLayout.findViewById(R.id.iv_play);
		final ImageView pauseButton = (ImageView) this.controlLayout.findViewById(R.id.iv_pause);

		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (topState != ControlState.Hide) {
					if (homeButton.getId() == view.getId()) {
						movieView.close();
					} else if (playButton.getId() == view.getId()) {
						movieView.resumePlayback();
						// Restarting both timers hides the panels 2.5 seconds after the last
						// button press.
						scheduleTopHide(false);
						scheduleBottomHide(false);
					} else if (pauseButton.getId() == view.getId()) {
						movieView.pausePlayback();
						// 2.5초후 감추기 예약
						scheduleTopHide(false);
						scheduleBottomHide(false);
					}
				}
			}
		};
		homeButton.setOnClickListener(click);
		playButton.setOnClickListener(click);
		pauseButton.setOnClickListener(click);
	}

	/**
	 * While pressed, each call widens the indicator by a third of the original width and scales
	 * the height by the new-to-old width ratio. With an original size of 90x60, the steps go
	 * 120x80 and then 150x100. Release restores the original size and hides the image.
	 */
	public void updateTouchIndicator(Boolean isPressed, int x, int y) {
		if (isPressed) {
			touchWidth += originalWidth / 3;
			touchHeight = (int) ((touchWidth / (double) (touchWidth - originalWidth / 3)) * touchHeight);
			// Once the width or height passes 1.5 times the layout's, the size snaps back to the
			// original, so the indicator pulses while the finger moves.
			if (touchWidth > touchLayout.getWidth() * 1.5 || touchHeight > touchLayout.getHeight() * 1.5) {
				touchWidth = originalWidth;
				touchHeight = originalHeight;
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(touchWidth, touchHeight);
			touchImage.setLayoutParams(params);
			ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(touchImage.getLayoutParams());
			// The margins center the image on (x, y): x=200 with width 120 gives left 140. Right
			// and bottom are taken from the layout size.
			int top = y - touchHeight / 2;
			int left = x - touchWidth / 2;
			int right = touchLayout.getWidth() - x - touchWidth / 2;
			int bottom = touchLayout.getHeight() - y - touchHeight / 2;
			marginParams.setMargins(left, top, right, bottom);
			params = new RelativeLayout.LayoutParams(marginParams);
			touchImage.setLayoutParams(params);
			touchImage.setVisibility(View.VISIBLE);
		} else {
			touchWidth = originalWidth;
			touchHeight = originalHeight;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(touchWidth, touchHeight);
			touchImage.setLayoutParams(params);
			touchImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when the state matches the last request or an animation is running. The state
	 * has to be FromHideToShow or FromShowToHide, because None leaves the animation null.
	 */
	public void animateTopPanel(final AnimationState state, final boolean scheduleHide) {
		Animation animation = null;
		if (topAnimState != state && !topAnimating) {
			// Detaching the old listener keeps a superseded animation from changing topState or
			// visibility when it ends.
			if (topAnimation != null) {
				topAnimation.setAnimationListener(null);
			}
			topAnimState = state;
			if (state == AnimationState.FromHideToShow) {
				animation = AnimationUtils.loadAnimation(movieView, R.anim.slide_down_show);
			} else if (state == AnimationState.FromShowToHide) {
				animation = AnimationUtils.loadAnimation(movieView, R.anim.slide_up_hide);
			}
			animation.setDuration(700);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					topAnimating = false;
					if (state == AnimationState.FromShowToHide) {
						topState = ControlState.Hide;
						controlLayout.setVisibility(View.INVISIBLE);
					} else if (state == AnimationState.FromHideToShow) {
						topState = ControlState.Show;
					}
					// Set by the touch-to-show path, so the panel hides itself 2.5 seconds after
					// it has slid in.
					if (scheduleHide) {
						scheduleTopHide(false);
					}
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
					topAnimating = true;
					if (!(state == AnimationState.FromShowToHide && controlLayout.getVisibility() == View.INVISIBLE)) {
						controlLayout.setVisibility(View.VISIBLE);
					}
				}
			});

			// The animation starts only if the panel's visibility matches the starting side:
			// VISIBLE for a hide, INVISIBLE for a show. Otherwise topAnimState is still recorded,
			// but topAnimating and topState stay unchanged.
			int destVisibility = state == AnimationState.FromShowToHide ? View.VISIBLE : View.INVISIBLE;
			if (controlLayout.getVisibility() == destVisibility) {
				controlLayout.startAnimation(animation);
			}
			topAnimation = animation;
		}
	}

	/**
	 * Always cancels the pending timer first. With cancelOnly true it stops there. Otherwise it
	 * starts a one-shot 2500 ms timer that hides the panel only if it is still in the Show state.
	 */
	public void scheduleTopHide(final boolean cancelOnly) {
		if (topHideTimer != null) {
			topHideTimer.cancel();
		}
		topHideTimer = null;
		if (!cancelOnly) {
			topHideTimer = new CountDownTimer(2500, 2500) {
				@Override
				public void onFinish() {
					if (topState == ControlState.Show) {
						animateTopPanel(AnimationState.FromShowToHide, false);
					}
				}

				@Override
				public void onTick(long arg0) {
				}
			};
			topHideTimer.start();
		}
	}

	public void bindSeekBar() {

		BitmapDrawable thumbDrawable = (BitmapDrawable) movieView.getResources().getDrawable(R.drawable.slider_thumb);

		// Detect density and fix bitmap density
		WindowManager wm = (WindowManager) movieView.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Target density is dpi squared over DENSITY_HIGH (240) in integer math, so 240 dpi gives
		// 240 and 480 dpi gives 960.
		thumbDrawable.setTargetDensity(outMetrics.densityDpi * outMetrics.densityDpi / DisplayMetrics.DENSITY_HIGH);

		seekBar.setThumb(thumbDrawable);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar view, int progress, boolean byHand) {
				// Only user drags restart the hide timers. Progress set by code leaves them alone.
				if (byHand) {
					scheduleTopHide(false);
					scheduleBottomHide(false);
				}
				progressBar.setProgress(progress);
				updateTimeDisplay(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar view) {
				seeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar view) {
				if (seeking) {
					if (movieView.getState() == MovieView.PlaybackState.Play) {
						// Progress is in seconds, so it is multiplied by 1000 for a millisecond
						// seek. When playback is not in the Play state, the drag does not seek.
						movieView.seekTo(view.getProgress() * 1000);
					}
				}
				seeking = false;
			}
		});
	}

	/**
	 * Same logic as animateTopPanel, applied to naviLayout with the slide-up-show and
	 * slide-down-hide animations.
	 */
	public void animateBottomPanel(final AnimationState state, final boolean scheduleHide) {
		Animation animation = null;
		if (bottomAnimState != state && !bottomAnimating) {
			if (bottomAnimation != null) {
				bottomAnimation.setAnimationListener(null);
			}
			bottomAnimState = state;
			if (state == AnimationState.FromHideToShow) {
				animation = AnimationUtils.loadAnimation(movieView, R.anim.slide_up_show);
			} else if (state == AnimationState.FromShowToHide) {
				animation = AnimationUtils.loadAnimation(movieView, R.anim.slide_down_hide);
			}
			animation.setDuration(700);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					bottomAnimating = false;
					if (state == AnimationState.FromShowToHide) {
						bottomState = ControlState.Hide;
						naviLayout.setVisibility(View.INVISIBLE);
					} else if (state == AnimationState.FromHideToShow) {
						bottomState = ControlState.Show;
					}
					if (scheduleHide) {
						scheduleBottomHide(false);
					}
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationStart(Animation arg0) {
					bottomAnimating = true;
					if (!(state == AnimationState.FromShowToHide && naviLayout.getVisibility() == View.INVISIBLE)) {
						naviLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			int destVisibility = state == AnimationState.FromShowToHide ? View.VISIBLE : View.INVISIBLE;
			if (this.naviLayout.getVisibility() == destVisibility) {
				this.naviLayout.startAnimation(animation);
			}
			bottomAnimation = animation;
		}
	}

	/**
	 * Same as scheduleTopHide, but for the bottom panel, and it checks bottomState.
	 */
	public void scheduleBottomHide(final boolean cancelOnly) {
		if (bottomHideTimer != null) {
			bottomHideTimer.cancel();
		}
		bottomHideTimer = null;
		if (!cancelOnly) {
			bottomHideTimer = new CountDownTimer(2500, 2500) {
				@Override
				public void onFinish() {
					if (bottomState == ControlState.Show) {
						animateBottomPanel(AnimationState.FromShowToHide, false);
					}
				}

				@Override
				public void onTick(long arg0) {
				}
			};
			bottomHideTimer.start();
		}
	}

	/**
	 * Both panels start invisible. ACTION_DOWN returns true, so the view keeps getting the
	 * gesture's later events. Move events grow the indicator and ACTION_UP hides it.
	 */
	public void initTouchListener() {
		this.naviLayout.setVisibility(View.INVISIBLE);
		this.controlLayout.setVisibility(View.INVISIBLE);
		touchLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Both panels follow topState alone. While topState is None, a touch changes
					// neither panel.
					if (topState == ControlState.Hide) {
						animateTopPanel(AnimationState.FromHideToShow, true);
						animateBottomPanel(AnimationState.FromHideToShow, true);
					} else if (topState == ControlState.Show) {
						animateTopPanel(AnimationState.FromShowToHide, false);
						animateBottomPanel(AnimationState.FromShowToHide, false);
					}
					updateTouchIndicator(true, (int) event.getX(), (int) event.getY());
					return result;
				case MotionEvent.ACTION_UP:
					updateTouchIndicator(false, 0, 0);
					break;

				default:
					updateTouchIndicator(true, (int) event.getX(), (int) event.getY());
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Player positions in milliseconds become whole seconds: 125000 ms shows "02:05". Minutes are
	 * not wrapped, so 3725 s shows "62:05". A reset also pushes the max and progress into both
	 * bars.
	 */
	public void updateTimeDisplay(boolean reset) {
		VideoPlayer player = movieView.getPlayer();
		if (player != null && player.getPlayer() != null) {
			int current = player.getPlayer().getCurrentPosition() / 1000;
			int total = player.getPlayer().getDuration() / 1000;
			if (reset) {
				seekBar.setMax(total);
				seekBar.setProgress(current);
				progressBar.setMax(total);
				progressBar.setProgress(current);
			}
			if (seeking) {
				current = seekBar.getProgress();
			}
			currentTimeText.setText(String.format(Locale.US, "%02d:%02d", current / 60, current % 60));
			totalTimeText.setText(String.format(Locale.US, "%02d:%02d", total / 60, total % 60));
		}
	}

	/**
	 * Keeps rescheduling itself while the activity is not finishing, so the loop ends once it is
	 * finishing. Each cycle goes through an extra post before the 1000 ms delay. The display
	 * refreshes only while playing, not seeking, and while the window has focus.
	 */
	Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			if (movieView != null && !movieView.isFinishing()) {
				if (movieView.getState() == MovieView.PlaybackState.Play) {
					if (!seeking && movieView.hasWindowFocus()) {
						updateTimeDisplay(true);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						handler.postDelayed(updateTask, 1000);
					}
				});
			}
		}
	};

	public void showControls() {
		seeking = false;
		updateTimeDisplay(true);
		// Clears any queued updateTask before posting a new one, and resets seeking so the refresh
		// is not skipped.
		handler.removeCallbacks(updateTask);
		handler.post(updateTask);
	}
}
