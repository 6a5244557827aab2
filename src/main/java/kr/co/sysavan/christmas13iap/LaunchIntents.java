/*
 * Builds intents that launch or install two external apps whose URL schemes, package names and
 * install URLs come from DataManager's config. A launch intent uses the package of the first
 * activity that handles the configured scheme and falls back to the configured package name. It is
 * null when neither is known or the package manager has no launch intent for that package.
 * playJumpAnimation also sets a button's image to a looping 32-frame animation and returns the
 * launch intent for the caller to start.
 */
package kr.co.sysavan.christmas13iap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.List;

import kr.co.sysavan.halib.ImageDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.halib.SSImageButton;

/**
 * 보들북, 퐁 등 외부 애플리케이션의 실행 및 설치 인텐트를 만든다.
 */
public class LaunchIntents {
	/**
	 * Resolving the scheme finds the app even when its installed package differs from the
	 * configured name.
	 */
	public static Intent getBodlebookLaunchIntent(Context context)
	{
		String scheme   = DataManager.getInstance().getConfig().getValueOrDefault("bodlebook_url_scheme", null);
		String package_name = DataManager.getInstance().getConfig().getValueOrDefault("bodlebook_pkg_name", null);
		if(scheme != null){
			Intent intentLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
	    	List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intentLaunch, 0);
	    	// A package found through the scheme overrides the configured one.
	    	if (!activities.isEmpty()) package_name = activities.get(0).activityInfo.packageName;
		}
		
	    if(package_name != null){
	    	// getLaunchIntentForPackage returns null when the package is not installed or has no
	    	// launcher activity, so callers must check for null.
	    	return context.getPackageManager().getLaunchIntentForPackage(package_name);
	    }
	    else {
	    	return null;
	    }
	}
	
	/**
	 * Each of the 32 frames shows for 55 ms, so one cycle of the loop lasts about 1.76 seconds;
	 * the launch intent is looked up before the frames are loaded.
	 */
	public static Intent playJumpAnimation(SSImageButton buttonBodlebook)
	{
		AnimationDrawable anim = new AnimationDrawable();
	    int resIDs[] = {
	    		R.drawable.jump001, R.drawable.jump002, R.drawable.jump003, R.drawable.jump004, R.drawable.jump005, R.drawable.jump006, R.drawable.jump007, R.drawable.jump008, R.drawable.jump009, 
	    		R.drawable.jump010, R.drawable.jump011, R.drawable.jump012, R.drawable.jump013, R.drawable.jump014, R.drawable.jump015, R.drawable.jump016, R.drawable.jump017, R.drawable.jump018, 
	    		R.drawable.jump019, R.drawable.jump020, R.drawable.jump021, R.drawable.jump022, R.drawable.jump023, R.drawable.jump024, R.drawable.jump025, R.drawable.jump026, R.drawable.jump027, 
	    		R.drawable.jump028, R.drawable.jump029, R.drawable.jump030, R.drawable.jump031, R.drawable.jump032
	    };
	    
	    Intent intentLaunchBodlebook = getBodlebookLaunchIntent(buttonBodlebook.getContext());
	   
	    for (int resID: resIDs) {
	        // Frames are decoded through the shared ImageManager rather than loaded directly as
	        // resources.
	        Drawable frame = ImageDrawable.createFromResourceSampled(ImageManager.getInstance(), buttonBodlebook.getResources(), resID, false, true, 1, true);
	        anim.addFrame(frame, 55);
	    }
	           
	    anim.setOneShot(false);
	    buttonBodlebook.setImageDrawable(anim);
	    anim.start();
	    
	    return intentLaunchBodlebook;
	}
	
	public static Intent getBodlebookInstallIntent(Context context)
	{
		// The install URL is parsed as configured, with no check that it is set.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(DataManager.getInstance().getConfig().getValueOrDefault("bodlebook_install_url", "")));
	}
	
	/**
	 * Same resolution as getBodlebookLaunchIntent, using the fong_item config keys.
	 */
	public static Intent getFongLaunchIntent(Context context)
	{
		String scheme   = DataManager.getInstance().getConfig().getValueOrDefault("fong_item_url_scheme", null);
		String package_name = DataManager.getInstance().getConfig().getValueOrDefault("fong_item_pkg_name", null);
		if(scheme != null){
			Intent intentLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
	    	List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intentLaunch, 0);
	    	if (!activities.isEmpty()) package_name = activities.get(0).activityInfo.packageName;
		}
		
	    if(package_name != null){
	    	return context.getPackageManager().getLaunchIntentForPackage(package_name);
	    }
	    else {
	    	return null;
	    }
	}
	
	public static Intent getFongInstallIntent(Context context)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(DataManager.getInstance().getConfig().getValueOrDefault("fong_item_install_url", "")));
	}
}
