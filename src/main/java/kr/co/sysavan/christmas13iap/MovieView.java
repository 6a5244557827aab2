/*
 * Full-screen activity that plays the current PlaybackQueue item by showing its screenshot, then
 * its movie, both fetched from a local server that onStart starts and onStop stops. The state
 * field advances from Ready to LoadScreenshot to LoadMovie to Play through prepareScreenshot, the
 * screenshot request callback, loadMovie's delayed runnable and the first-frame listener. When a
 * movie completes in a play-all mode, the queue advances and the cycle starts again; otherwise the
 * activity finishes. onStop saves the play position in resumePosition, so the next cycle skips the
 * screenshot and seeks back.
 */
package kr.co.sysavan.christmas13iap;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.net.HttpURLConnection;

import kr.co.sysavan.halib.ImageDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.HttpRequest;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.ResourceUrls;
import kr.co.sysavan.sspatcher.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class MovieView extends Utils.TransitionActivity {
	/**
	 * prepareScreenshot starts a cycle only from Undefined, Play or LoadScreenshot, so calls that
	 * arrive while Ready or LoadMovie are dropped.
	 */
	public enum PlaybackState {
		Undefined, Ready, LoadScreenshot, LoadMovie, Play,
	}

	private ScreenWakeLock wakeLock = null;
	/**
	 * 재생 관련 컨트롤러(MediaPlayer)
	 */
	private VideoPlayer videoPlayer = null;
	/**
	 * 스크린샷을 표시하는 뷰
	 */
	private ImageView screenshotView = null;
	/**
	 * 동영상을 표시하는 뷰 Surface
	 */
	private SurfaceView movieSurface = null;

	/**
	 * 스크린샷 표시 여부
	 */
	private Boolean screenshotShown = false;

	private PlayerControls controls = null;

	/* 현재 플레이어 상태 */
	private int resumePosition = 0;
	/**
	 * Only onFirstFrame sets Play, and only when the state is LoadMovie.
	 */
	private PlaybackState state = PlaybackState.Undefined;

	/**
	 * Created in onCreate before setupViews, because hideScreenShot reposts itself through it.
	 */
	private Handler handler = null;

	private void initControls() {
		controls = new PlayerControls(this);
		controls.bindNaviButtons();
		controls.bindSeekBar();
		controls.initTouchListener();
	}

	/**
	 * If the screenshot is not showing yet, it polls every 300 ms until it is, then fades it out
	 * over 300 ms.
	 */
	Runnable hideScreenShot = new Runnable() {
		@Override
		public void run() {
			try {
				if (isFinishing() == false) {
					if (screenshotShown) {
						screenshotShown = false;
						Animation animation = new AlphaAnimation(1.0f, 0.0f);
						animation.setDuration(300);
						animation.setFillEnabled(true);
						// Fill-after keeps the view at zero alpha until onAnimationEnd makes it
						// INVISIBLE.
						animation.setFillAfter(true);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								screenshotView.setVisibility(View.INVISIBLE);
							}
						});
						screenshotView.startAnimation(animation);
					} else {
						handler.postDelayed(hideScreenShot, 300);
					}
				}
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Seeks to the position saved in onStop after a return from the background, for example 42000
	 * ms, then clears it so the next cycle counts as a first play.
	 */
	private void restorePosition() {
		/*
		 * 백그라운드 갔다 돌아왔을 때 조작 동작인지 판단 후 이전 위치로 이동
		 */
		if (resumePosition != 0) {
			MediaPlayer player = getPlayer().getPlayer();
			if (player != null) {
				try {
					player.seekTo(resumePosition);
				} catch (IllegalStateException ex) {
				} finally {
					// The reset runs even when seekTo throws on a player that is not ready.
					resumePosition = 0;
				}
			}
		}
		// Also clears the position when there is no MediaPlayer, so a stale value cannot skip
		// later screenshots.
		resumePosition = 0;
	}

	/**
	 * View를 Activity에 연결
	 */
	private void setupViews() {
		screenshotView = (ImageView) findViewById(R.id.iv_screenshot);
		screenshotView.setVisibility(View.INVISIBLE);

		movieSurface = (SurfaceView) findViewById(R.id.movie);

		// Keeps an existing player, but attaches every listener again on each call.
		if (videoPlayer == null) {
			videoPlayer = new VideoPlayer(getApplication(), movieSurface);
		}
		videoPlayer.setCompletionListener(new MediaPlayer.OnCompletionListener() {// 현재 재생이 끝나면
					@Override
					public void onCompletion(MediaPlayer mp) {
						// 현재 재생 모드가 모두 재생이거나 반복 모두 재생이면 다음곡을 재생한다
						if (PlaybackQueue.getInstance().getRepeatMode() == PlaybackQueue.PlayMode.PlayAll
								|| PlaybackQueue.getInstance()
										.getRepeatMode() == PlaybackQueue.PlayMode.PlayRepeatAll) {
							// nextItem moves the queue forward; prepareScreenshot is then called
							// from the Play state, which it accepts.
							if (PlaybackQueue.getInstance().nextItem() != null) { // 다음곡 데이터가 있는지 여부 확인
								prepareScreenshot(false);
							} else {
								// 끝
								finish();
							}
						} else {
							finish();
						}
					}
				});
		videoPlayer.setErrorListener(new MediaPlayer.OnErrorListener() {// 오류시
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						if (-38 == what) {
							Utils.showMessage(getString(R.string.can_not_play_song));
						}
						// Returning false leaves the error unhandled under the MediaPlayer
						// listener contract.
						return false;
					}
				});
		videoPlayer.setPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
		videoPlayer.setFrameListener(new VideoPlayer.FrameListener() {
			@Override
			public void onFirstFrame() {
				try {
					// A frame outside LoadMovie does not restart the controls or change the state.
					if (state == PlaybackState.LoadMovie) {
						controls.showControls();
						state = PlaybackState.Play;
						// Removing pending callbacks stops the polling, and the fade runs only
						// when a screenshot is actually showing.
						handler.removeCallbacks(hideScreenShot);
						if (screenshotShown) {
							runOnUiThread(hideScreenShot);
						}
					}
				} catch (Exception ex) {
				}
			}
		});

		// Acquired in onResume and released in onPause.
		wakeLock = new ScreenWakeLock(this);
	}

	private void releasePlayer() {
		if (videoPlayer != null) {
			videoPlayer.release();
		}
	}

	public VideoPlayer getPlayer() {
		return videoPlayer;
	}

	public void seekTo(int position) {
		// Seeking is ignored when there is no MediaPlayer or the player's state rejects it.
		MediaPlayer player = getPlayer().getPlayer();
		if (player != null) {
			try {
				player.seekTo(position);
			} catch (IllegalStateException ex) {
			}
		}
	}

	/**
	 * 주어진 데이터로부터 스크린샷을 준비
	 */
	public void prepareScreenshot(boolean continuousPlayback) {
		// Computed before the state changes to Ready, because it depends on the old Play state.
		boolean wasPlaying = continuousPlayback && state == PlaybackState.Play;

		if (state == PlaybackState.Undefined || state == PlaybackState.Play
				|| state == PlaybackState.LoadScreenshot) {
			state = PlaybackState.Ready;
			if (wasPlaying && videoPlayer != null) {
				videoPlayer.pause();
			}

			// The screenshot and movie URLs are both built from the local name of the package
			// file.
			WebDataModels.ProductDetail item = PlaybackQueue.getInstance()
					.currentItem();
			// The screenshot and movie URLs both use the local name of the item's package file. Only
			// the file name differs: "s.jpg" and "song.mp4".
			final String screenshotPath = LocalServer.getInstance().buildUrl(
					item.packageFile.localName, "s.jpg");

			// The analytics event is sent before the screenshot request, whether or not the
			// screenshot then loads.
			try {
				JSONObject data = new JSONObject();
				data.put("event", "mp");
				data.put("book_name", item.packageFile.localName); // 재생하는 동영상 id
				data.put("time", Analytics.currentTime());

				Analytics.getInstance().sendLog(data.toString());
			} catch (JSONException ex) {
			}

			final HttpRequest request = new HttpRequest();
			request.prepare(screenshotPath, 10000, 10000);
			request.setResultCallback(new HttpRequest.ResultCallback() {
				@Override
				public void onResult(int responseCode, Boolean isSucceeded,
						Boolean isOperationCanceled) {
					// A nonzero resumePosition means a return from onStop, so the screenshot is
					// hidden and the movie loads at once.
					final Boolean isFirstPlay = resumePosition == 0;

					// Only a successful, uncancelled 200 response changes the screenshot view; on
					// any other result it stays as it was.
					if (isOperationCanceled == false && isSucceeded) {
						if (responseCode == HttpURLConnection.HTTP_OK) {
							if (isFirstPlay) {
								Logger.info("MovieView", "Show ScreenShot");
								byte[] data = request.getResponseBytes();
								screenshotView.setImageDrawable(ImageDrawable
										.createFromBytes(
												ImageManager.getInstance(),
												data, false, true));
								screenshotView.setVisibility(View.VISIBLE);
								screenshotShown = true;
							} else {
								screenshotView.setVisibility(View.INVISIBLE);
								screenshotShown = false;
							}
						}
					}

					// Moves Ready to LoadScreenshot whether or not the screenshot came, so the
					// movie still loads and plays.
					if (state == PlaybackState.Ready)
						state = PlaybackState.LoadScreenshot;

					// On a first play, the screenshot fades in over 500 ms with both control
					// panels, and the movie loads only when the fade ends.
					if (isFirstPlay) {
						Animation animation = new AlphaAnimation(0.0f, 1.0f);
						animation.setDuration(500);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								loadMovie();
							}
						});
						screenshotView.startAnimation(animation);

						controls
								.animateTopPanel(
										PlayerControls.AnimationState.FromHideToShow,
										true);
						controls
								.animateBottomPanel(
										PlayerControls.AnimationState.FromHideToShow,
										true);

					} else {
						loadMovie();
					}
				}
			});
			// The request runs on the default executor; the callback above drives the rest of the
			// cycle.
			request.execute(TaskExecutor.getDefault(), new Long[0]);

		}
	}

	public void close() {
		finish();
	}

	public void resumePlayback() {
		// While waiting in LoadScreenshot there is nothing to resume yet, so the movie load is
		// started instead.
		if (state == PlaybackState.LoadScreenshot) {
			loadMovie();
		} else if (videoPlayer != null) {
			videoPlayer.resume();
		}
	}

	public void pausePlayback() {
		// Pauses only in Play; in earlier states there is no running movie to pause.
		if (state == PlaybackState.Play) {
			videoPlayer.pause();
		}
	}

	/**
	 * 띄워진 엑티비티에 동영상 재생을 시작
	 */
	public void loadMovie() {
		movieSurface.setBackgroundColor(Color.TRANSPARENT);
		try {
			Logger.info(
					"why:debug",
					"[PLAY] item_id = "
							+ PlaybackQueue.getInstance().currentItem().id
							+ ", item_title = "
							+ PlaybackQueue.getInstance().currentItem().title);

			// Play starts 300 ms later, and the current item is read again at that time.
			Handler handlerToPlay = new Handler();
			handlerToPlay.postDelayed(new Runnable() {
				@Override
				public void run() {
					WebDataModels.ProductDetail item = PlaybackQueue
							.getInstance().currentItem();
					String moviePath = LocalServer.getInstance().buildUrl(
							item.packageFile.localName, "song.mp4");
					if (videoPlayer != null) {
						videoPlayer.playPath(moviePath);
					}
					// Seeking only after playPath gives the saved position a movie to apply to.
					restorePosition();

					// Moves to LoadMovie only from LoadScreenshot, so onFirstFrame can then move
					// it to Play.
					if (state == PlaybackState.LoadScreenshot)
						state = PlaybackState.LoadMovie;
				}
			}, 300);
		} catch (Exception ex) {
			ex.printStackTrace(); // 리스트가 비었을때 currentItem()이 null을 반환하여
									// WebDataModels.ProductDetail.id 호출시 크래쉬 발생
		}
	}

	public PlaybackState getState() {
		return state;
	}

	/** 화면이 처음 만들어졌을때 호출되는 함수 **/
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// 엑티비티가 새로 시작될 때 호출
		super.onCreate(savedInstanceState);

		setContentView(R.layout.movie_view);

		// 핸들러 얻어오기
		handler = new Handler();

		// UI 요소 설정
		setupViews();

		initControls();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePlayer();
	}

	/** 화면이 다른 화면으로 전환될때 호출되는 함수 **/
	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}

	/**
	 * 다른 화면에서 이 화면으로 다시 돌아올때 호출되는 함수
	 **/
	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Created on the thread that calls onStart, so onReady can hand prepareScreenshot back to
		// that thread.
		final Handler uiHandler = new Handler();
		WebServer.RequestHandler serverListener = new WebServer.RequestHandler() {
			@Override
			public void onReady() {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						prepareScreenshot(false); // 스크린샷부터 불러오지만 마지막에 재생위치가 있다면 동영상을
													// 바로 재생한다.
					}
				});
			}
		};
		ResourceUrls urls = ResourceUrls.getInstance();
		// Serves files of the current bookId, which the buildUrl calls in prepareScreenshot and
		// loadMovie point to.
		String baseUrl = urls.getBaseUrl(AppConfig.bookId, "");
		LocalServer.getInstance().startServer(LocalServer.port, baseUrl,
				serverListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalServer.getInstance().stopServer();
		if (videoPlayer != null) {
			videoPlayer.pause();
		}

		MediaPlayer player = videoPlayer.getPlayer();
		if (player != null) {
			// The saved position makes the next cycle after onStart skip the screenshot and seek
			// back to here.
			resumePosition = player.getCurrentPosition();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
