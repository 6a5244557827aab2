/*
 * Shows a WebView with four menu buttons, each loading one of four URLs passed in through the
 * launching intent's extras. The layout holds two copies of the bottom button bar, one for
 * landscape and one for portrait; updateLayoutForOrientation shows the one matching the current
 * orientation and re-highlights the button stored in selectedButtonId, which the shared click
 * listener updates. onCreate configures the WebView, loads the notice page when a network is
 * available, and wires the listener into both bars. Links opened from the page go through
 * AboutWebViewClient: http pages stay in the WebView, other schemes go to outside apps.
 */
package kr.co.sysavan.sspabout;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import kr.co.sysavan.christmas13iap.R;

import kr.co.sysavan.sspatcher.StorageUtil;
import kr.co.sysavan.sspatcher.Analytics;

public class AboutActivity extends Activity {
	
    /**
     * Each URL stays empty until onCreate reads its extra; a missing extra makes it null.
     */
    private String recommendUrl = "";
    private String noticeUrl = "";
    private String staffUrl = "";
    private String ssbooksUrl = "";
    
    /**
     * View id of the highlighted menu button, kept so the highlight survives a rotation; it must
     * be an id present in both bars because it is looked up in whichever bar is visible.
     */
    private int selectedButtonId = 0;


    //현재 보이는 하단 레이아웃에서 id에 해당하는 뷰를 리턴해주는 함수이다.
	private View findBottomLayoutView(int id) {
		// The landscape bar's visibility decides which bar is searched, so this relies on
		// updateLayoutForOrientation having made exactly one bar visible; the portrait bar is used
		// whenever the landscape one is not VISIBLE.
		RelativeLayout ll_landscape =  (RelativeLayout)findViewById(R.id.about_inc_bottom_layout);
		RelativeLayout ll_portrait =  (RelativeLayout)findViewById(R.id.about_inc_bottom_layout_port);
		View rtn;
		if (ll_landscape.getVisibility() == View.VISIBLE)
		{
			rtn = ll_landscape.findViewById(id);
		}
		else
		{
			rtn = ll_portrait.findViewById(id);
		}
		return rtn;
	}
	
	private View findNestedView(int layoutid, int id)
	{
		// Reaches a button inside one specific bar whatever its visibility, which lets both bars
		// receive the same listener.
		View v = findViewById(layoutid);
		return v.findViewById(id);
	}
	
	/**
	 * Builds the text put into mail bodies: package name with version, device model and OS
	 * release, then internal and external storage sizes. If the version lookup fails, verName
	 * stays "err".
	 */
	private static String buildDeviceInfo(Context context)
    {
		StringBuilder sb = new StringBuilder();
		String verName = "err";
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;	
    	}catch(Exception e) {
    		
    	} 
		sb.append(String.format("PkgName: %s(%s)\n", context.getPackageName(), verName));
    	sb.append(String.format("Model: %s , OS: %s , INC:%s\n", android.os.Build.MODEL , android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.INCREMENTAL));
    
    	String dataPath = "";
    	String sdPath = "";

    	{
    		File oDataFile = StorageUtil.getInternalStorageDir(dataPath);

    		File oSdcardFile = StorageUtil.getExternalStorageDir(sdPath);

    		long nDataTotalSize = 0;
    		long nDataFreeSize = 0;
    		long nSdcardTotalSize = 0;
    		long nSdcardFreeSize = 0;

    		// Byte counts are divided by 1024 twice to give megabytes, e.g. 2147483648 bytes
    		// becomes 2048; each pair is printed as total then free.
    		nDataTotalSize = StorageUtil.getTotalSize(oDataFile) / 1024 / 1024;
    		nDataFreeSize = StorageUtil.getFreeSize(oDataFile) / 1024 / 1024;

    		// External sizes stay 0 when external storage is unavailable.
    		if (StorageUtil.isExternalStorageAvailable()) {
    			nSdcardTotalSize = StorageUtil.getTotalSize(oSdcardFile) / 1024 / 1024;
    			nSdcardFreeSize = StorageUtil.getFreeSize(oSdcardFile) / 1024 / 1024;
    		}
        	sb.append(String.format(Locale.US, "Storage: int: %d/%d ext: %d/%d\n", nDataTotalSize, nDataFreeSize, nSdcardTotalSize, nSdcardFreeSize));
    	}

    	sb.append("\n");
    	return sb.toString();
    }
    
    
    //방향에 따라서 하단 오른쪽 아래 정렬을 다시 해주어야한다.
	private void updateLayoutForOrientation()
	{
		//네개 버튼을 일단 다 선택 해제해주고
		findBottomLayoutView(R.id.about_btn_smartbooks).setSelected(false);
		findBottomLayoutView(R.id.about_btn_notice).setSelected(false);
		findBottomLayoutView(R.id.about_btn_staff).setSelected(false);
		findBottomLayoutView(R.id.about_btn_ssbooks).setSelected(false);
		
		//현재 방향을 가져와서, 가로이면 about_inc_bottom_layout을, 세로면 about_inc_bottom_layout_port를 보여준다.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Exactly one bar is made VISIBLE here, which is what findBottomLayoutView relies on
			// to pick the right one.
			findViewById(R.id.about_inc_bottom_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.about_inc_bottom_layout_port).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.about_inc_bottom_layout_port).setVisibility(View.VISIBLE);
			findViewById(R.id.about_inc_bottom_layout).setVisibility(View.GONE);
		}
		
		//Root 레이아웃을 가져오자
		RelativeLayout rootlayout = (RelativeLayout)findViewById(R.id.about_root_layout);
		//상단과 하단 레이아웃을 맨앞으로 가져오자. 바텀 레이아웃은 항상 화면에 나와야한다.
		rootlayout.bringChildToFront(findViewById(R.id.about_top_layout));
		rootlayout.bringChildToFront(findViewById(R.id.about_bottom_layout));
		
		//현재 선택된 버튼을 선택 상태로 표시한다.
		View ll_bottom = findBottomLayoutView(selectedButtonId);
		// selectedButtonId is looked up in the bar just made visible, so the highlight moves to
		// the matching button after a rotation.
		ll_bottom.setSelected(true);
		
	}

	
	/**
	 * Wi-Fi counts as available, and mobile data counts only when its subtype is known; no active
	 * network, a missing system service, or any other network type returns false.
	 */
	public Boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

	    if(connectivityManager != null && telephonyManager != null){
	        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

	        if(networkInfo == null){
	            return false;
	        }

	        int networkType = networkInfo.getType();
	        int networkSubType = networkInfo.getSubtype();

	        if(networkType == ConnectivityManager.TYPE_WIFI){
	            return true;
	        }

	        else if(networkType == ConnectivityManager.TYPE_MOBILE && networkSubType != TelephonyManager.NETWORK_TYPE_UNKNOWN){
	            return true;
	        }
	    }

	    return false;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// This runs only when the activity handles the configuration change itself instead of
    	// being recreated, so the bar switch has to be done here.
    	super.onConfigurationChanged(newConfig);
    	updateLayoutForOrientation();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The notice button starts selected, matching the notice page loaded further down.
        selectedButtonId =  R.id.about_btn_notice;
        
        setContentView(R.layout.about);
        
        WebView view = (WebView) findViewById(R.id.about_web);
        view.setWebViewClient( new AboutWebViewClient() );
        // JavaScript 사용 허가
        view.getSettings().setJavaScriptEnabled( true );
        // URL, 전용 뷰포인트
        view.getSettings().setLoadWithOverviewMode(true); view.getSettings().setUseWideViewPort(true);
        // 캐쉬컨트롤
        view.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE);
        
        // Must follow setContentView, since it looks up views in the inflated layout, and follow
        // the assignment of selectedButtonId, since it highlights that button.
        updateLayoutForOrientation();

        // The do/while(false) lets each missing piece break out early: no intent or no extras
        // leaves the URLs empty and loads nothing, while no network shows a toast after the URLs
        // are read, so the buttons can still load them later.
        do {
            Intent intent = getIntent();
            if (intent == null) {
            	break;
            }
            
            Bundle extras = intent.getExtras();
            if (extras == null) {
            	break;
            }
            
            recommendUrl = extras.getString("recommend_url");
            noticeUrl = extras.getString("notice_url");
            staffUrl = extras.getString("staff_url");
            ssbooksUrl = extras.getString("ssbooks_url");

        	if (isNetworkAvailable() == false)
        	{
        		Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show();
        		break;
        	}

            view.loadUrl(noticeUrl);
            
        } while (false);

	findViewById(R.id.about_btn_back).setOnClickListener( new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}} );

        /* 메뉴 버튼 동작 처리 */
        View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v	) {
					// Any click clears all four highlights in the visible bar, marks the clicked
					// button, and stores its id for the next rotation. The id then picks the URL,
					// title image and analytics event; an unmatched id loads nothing and sends an
					// empty event name.
					WebView view = (WebView) findViewById(R.id.about_web);
					ImageView title = (ImageView) findViewById(R.id.about_title);
					String eventTxt = "";
					findBottomLayoutView(R.id.about_btn_smartbooks).setSelected(false);
					findBottomLayoutView(R.id.about_btn_notice).setSelected(false);
					findBottomLayoutView(R.id.about_btn_staff).setSelected(false);
					findBottomLayoutView(R.id.about_btn_ssbooks).setSelected(false);
					
					v.setSelected(true);
					selectedButtonId = v.getId();
					
					
					if (v.getId() == R.id.about_btn_smartbooks) {
						view.loadUrl(recommendUrl);
						title.setImageResource(R.drawable.about_title_smartbooks);
						eventTxt = "ab_recommend";
					}
					else
						if (v.getId() == R.id.about_btn_notice) {
							view.loadUrl(noticeUrl);
							title.setImageResource(R.drawable.about_title_notice);
							eventTxt = "ab_notice";
						}
						else
							if (v.getId() == R.id.about_btn_staff) {
								view.loadUrl(staffUrl);
								title.setImageResource(R.drawable.about_title_staff);
								eventTxt = "ab_staff";
							}
							else
								if (v.getId() == R.id.about_btn_ssbooks) {
									view.loadUrl(ssbooksUrl);
									title.setImageResource(R.drawable.about_title_ssbooks);
									eventTxt = "ab_ssbooks";
								}
					
			        //선택한 메뉴 이벤트를 전달한다.
			        Analytics.getInstance().sendLog(eventTxt);
				}
		};
		
		// Listeners go on the buttons of both bars, including the hidden one, so the buttons work
		// after a rotation without being wired again.
		View smartbooks_button = findNestedView(R.id.about_inc_bottom_layout, R.id.about_btn_smartbooks);
		smartbooks_button.setOnClickListener(listener);
		
		View notice_button = findNestedView(R.id.about_inc_bottom_layout, R.id.about_btn_notice);
		notice_button.setOnClickListener(listener);

		View staff_button = findNestedView(R.id.about_inc_bottom_layout, R.id.about_btn_staff);
		staff_button.setOnClickListener(listener);
	
		View ssbooks_button = findNestedView(R.id.about_inc_bottom_layout, R.id.about_btn_ssbooks);
		ssbooks_button.setOnClickListener(listener);
		
		View smartbooks_button_port = findNestedView(R.id.about_inc_bottom_layout_port, R.id.about_btn_smartbooks);
		smartbooks_button_port.setOnClickListener(listener);
		
		View notice_button_port = findNestedView(R.id.about_inc_bottom_layout_port, R.id.about_btn_notice);
		notice_button_port.setOnClickListener(listener);

		View staff_button_port = findNestedView(R.id.about_inc_bottom_layout_port, R.id.about_btn_staff);
		staff_button_port.setOnClickListener(listener);
	
		View ssbooks_button_port = findNestedView(R.id.about_inc_bottom_layout_port, R.id.about_btn_ssbooks);
		ssbooks_button_port.setOnClickListener(listener);

    } // protected void onCreate(Bundle savedInstanceState)

    
    @Override
    protected void onPause()
    {
        // pauseTimers applies to all WebViews in the process, pausing their layout, parsing and
        // JavaScript timers; onResume starts them again.
        WebView view = (WebView) findViewById(R.id.about_web);
    	if (view != null) {
    		view.pauseTimers();
    	}
    	super.onPause();
    }

    
    @Override
    protected void onResume()
    {
        WebView view = (WebView) findViewById(R.id.about_web);
    	if (view != null) {
    		view.resumeTimers();
    	}
    	super.onResume();
    }
    
    
	/**
	 * Returning false keeps the page in the WebView; true means the URL was handed to another app.
	 */
	private class AboutWebViewClient extends WebViewClient
    {
		/*
		 * true를 반환하면 앱이 URL을 직접 처리하고,
		 * false를 반환하면 WebView가 해당 URL의 컨텐츠를 로드합니다.
		 * */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	Intent intent = null;
        	
        	boolean fire = true;
            do {
				if (url.startsWith("http://")) {
					fire = false;
					break;
				}
				else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}

				// These extras apply only to the generic view intent, because the sms, tel and
				// mailto branches replace intent with a new one.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				//브라우저에 자신의 패키지명을 넘긴다.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            		
	            // For sms, tel and mailto a failed launch returns false, which leaves the WebView
	            // to try loading the URL itself.
	            if (url.startsWith("sms:")) {
	            	intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException | SecurityException e) {
                        fire = false;
                    }
                    break;
	            }
	            
	            if (url.startsWith("tel:")) {
	            	// ACTION_CALL dials straight away and needs the call permission; without it
	            	// the SecurityException is caught and false is returned.
	            	intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException | SecurityException e) {
                        fire = false;
                    }
                    break;
	            }
	            
	            if (url.startsWith("mailto:")) {
	            	intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					// The mail body is prefilled with the device details from buildDeviceInfo.
					intent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo(view.getContext()));
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException | SecurityException e) {
                        fire = false;
                    }
                    break;
	            }

	            // Any other scheme goes to the view intent built above; when no app can handle it,
	            // false is returned.
	            try {
                	startActivity(intent);
	            	fire = true;
	            } 
	            catch (ActivityNotFoundException e) {
	            	fire = false;
				}
	            
            } while (false);

            return fire;
        }
        
    }
} // public class AboutActivity extends Activity
