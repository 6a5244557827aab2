package kr.co.sysavan.christmas13iap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Locale;

import kr.co.sysavan.halib.ImageDrawable;
import kr.co.sysavan.halib.ImageManager;

/**
 * Static helpers. setApplication must run before the helpers that use the stored Application:
 * preferences, toasts and setImageInView.
 */
public class Utils {
	private static Application application = null;
	/**
	 * Toasts are posted to the main looper, so showToast and showMessage can be called from any
	 * thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Preference Data 읽기
	 * @param key 찾고자 하는 key
	 * @param defaultValue 찾고자 하는 key값이 없을경우 default
	 * @return 읽어온 Preference Data 반환 
	 */	
	public static Boolean getBooleanPref(String key, Boolean defaultValue) {
		// All preference helpers share the private "musicaliap_pref" file.
		SharedPreferences prf = application.getSharedPreferences("musicaliap_pref", Context.MODE_PRIVATE);
		return prf.getBoolean(key, defaultValue);
	}
	
	public static void showToast(final int resId) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(application, application.getString(resId), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 에플리케이션 설정
	 */
	public static void setApplication(Application app) {
		application = app;
	}

	/**
	 * 로케일에 대한 정보를 설정한다.
	 * 
	 * @param context 로케일 정보 설정할때 쓰이는 context
	 */
	public static void applyLocale(Context context) {
		Resources		res = context.getResources();
		DisplayMetrics	dm = res.getDisplayMetrics();
		Configuration	conf = res.getConfiguration();

		// Only the language is replaced; the current country and variant are kept. A null or empty
		// languageCode leaves the locale as is, but the configuration is still applied.
		if (AppConfig.languageCode != null && !AppConfig.languageCode.equals("")) {
			String country = conf.locale.getCountry();
			String variant = conf.locale.getVariant();
			Locale newLocale = new Locale(AppConfig.languageCode, country, variant);
			conf.locale = newLocale;
		}
		
		res.updateConfiguration(conf, dm);
	}

	/**
	 * 뷰의 id를 찾아 이미지를 셋팅
	 * @param view 뷰
	 * @param viewId 뷰 id
	 * @param bitmapResId 이미지 Resource id
	 * @param scaleType 이미지 확대, 축소 타입
	 */	
	public static void setImageInView(View view, int viewId, int bitmapResId, ImageView.ScaleType scaleType) {
		ImageDrawable drawable = ImageDrawable.createFromResource(ImageManager.getInstance(), application.getResources(), bitmapResId, false, true);
		ImageView imageView = (ImageView) view.findViewById(viewId);
		imageView.setImageDrawable(drawable);
		imageView.setScaleType(scaleType);
	}

	/**
	 * 메시지 띄우기
	 * 
	 * @param message
	 *            띄울 메시지
	 */
	public static void showMessage(final String message) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Preference Data 저장
	 * 
	 * @param key
	 *            저장하고자 하는 Key
	 * @param value
	 *            저장하고자 하는 Value
	 */
	public static void setStringPref(String key, String value) {
		SharedPreferences.Editor editor = application.getSharedPreferences("musicaliap_pref", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit() writes synchronously, so the value is stored when this returns.
		editor.commit();
	}

	/**
	 * Preference Data 저장
	 * 
	 * @param key
	 *            저장하고자 하는 Key
	 * @param value
	 *            저장하고자 하는 Value
	 */
	public static void setBooleanPref(String key, Boolean value) {
		SharedPreferences.Editor editor = application.getSharedPreferences("musicaliap_pref", Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 액티비티의 화면 전환 애니메이션 클래스
	 */
	public static class TransitionActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The locale is applied before super.onCreate so that resources loaded afterwards use
			// it. onStart and onResume apply it again each time the activity returns.
			applyLocale(this);
			super.onCreate(savedInstanceState);
			// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists from API 9. Older devices keep the
			// orientation from the manifest.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}

		@Override
		protected void onPause() {
			// Set in onPause, so the fade applies to the transition that leaves this activity.
			overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			super.onPause();
		}

		@Override
		protected void onResume() {
			applyLocale(this);
			super.onResume();
		}

		@Override
		protected void onStart() {
			applyLocale(this);
			super.onStart();
		}
	}
}
