/*
 * Plays a raw resource or a file path into a SurfaceView, building a fresh MediaPlayer for each
 * play call. Playback is accepted only after surfaceCreated has set surfaceReady. prepare runs
 * synchronously, and start happens when the player reports a video size. Listeners set on this
 * class are forwarded from the player's callbacks, and a shared Handler polls the position every
 * 100 ms so FrameListener learns when playback has moved past the first frame. completed stops
 * completion from being delivered twice for one player.
 */
package kr.co.sysavan.christmas13iap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileNotFoundException;
import java.io.IOException;

import kr.co.sysavan.sspatcher.Logger;

public class VideoPlayer implements SurfaceHolder.Callback {
    public static interface FrameListener {
        public void onFirstFrame(); // 첫 프레임이 렌더링이 된 후에 호출이 되는 메소드
    }

    /**
     * Created by the first constructor on that thread's Looper and shared by all instances.
     */
    private static Handler handler = null;
    private Context context = null;
    private MediaPlayer player = null;
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private Boolean surfaceReady = false;
    private OnCompletionListener completionListener = null;
    private OnPreparedListener preparedListener = null;
    private OnBufferingUpdateListener bufferingListener = null;
    private OnErrorListener errorListener = null;
    private FrameListener frameListener = null;
    private boolean completed = false;

    /**
     * A position above zero counts as the first frame having rendered; until then it reposts
     * itself every 100 ms, and it stops once player is null.
     */
    private Runnable renderChecker = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                Logger.debug("kkk", "renderChecker = " + player.getCurrentPosition());
                if (player.getCurrentPosition() > 0) {
                    if (frameListener != null)
                        frameListener.onFirstFrame();
                } else {
                    handler.postDelayed(renderChecker, 100);
                }
            }
        }
    };

    public VideoPlayer(Context context, SurfaceView surfaceView) {
        this.context = context;
        this.surfaceView = surfaceView;
        surfaceHolder = this.surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Older Android versions need this type for video output; newer ones ignore it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        if (handler == null) {
            handler = new Handler();
        }
    }

    /**
     * Must run only while the surface exists, since the new player is attached to the holder
     * straight away.
     */
    private void initPlayer() {
        if (player != null) {
            release();
        }
        // 새로운 플레이어 생성
        player = new MediaPlayer();

        player.setDisplay(surfaceHolder);

        completed = false;
        // Removing before posting keeps a single checker chain running per player.
        handler.removeCallbacks(renderChecker);
        handler.post(renderChecker);

        player.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(mp, percent);
                }
            }
        });
        player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(renderChecker);
                // Also skipped once completed is set, so a second completion for the same player
                // is not forwarded.
                if (completionListener != null && !completed) {
                    completionListener.onCompletion(mp);
                }
                completed = true;
            }
        });
        player.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Playback starts here rather than in the play methods, once the video dimensions
                // are known.
                player.start();
            }
        });

        player.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handler.removeCallbacks(renderChecker);
                if (errorListener != null) {
                    errorListener.onError(mp, what, extra);
                }
                // Returning false makes MediaPlayer also call the completion listener after an
                // error.
                return false;
            }
        });
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /**
     * Prepares synchronously. Returns false when the surface isn't ready or an IOException, a
     * missing file included, occurs.
     */
    public Boolean playRawResource(int id) {
        if (!surfaceReady) {
            return false;
        }

        // Releases any current player first, so one VideoPlayer drives one video at a time.
        initPlayer();

        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(id);
            // The offset and length select the resource's bytes inside the package file.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public Boolean playPath(String path) {
        if (!surfaceReady) {
            return false;
        }

        initPlayer();

        try {
            // The path is handed to MediaPlayer as given.
            player.setDataSource(path);
            player.prepare();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns false when there is no player or it is not playing.
     */
    public Boolean pause() {
        if ((player != null) && player.isPlaying()) {
            player.pause();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns false when there is no player or it is already playing.
     */
    public Boolean resume() {
        if ((player != null) && !player.isPlaying()) {
            player.start();
        } else {
            return false;
        }
        return true;
    }

    public void release() {
        if (player != null) {
            // Muting before stop keeps stop from cutting the sound off audibly.
            player.setVolume(0.0f, 0.0f);
            player.stop();
            player.release();
            // With player null the render checker stops at its next run, and pause and resume
            // return false.
            player = null;
        }
        completed = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only after this callback do the play methods accept a source.
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Later play calls return false until the surface is created again.
        surfaceReady = false;
    }
}
