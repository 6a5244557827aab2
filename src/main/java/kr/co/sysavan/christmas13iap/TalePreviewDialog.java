/*
 * Shows a product's preview images full-screen in a paging view with a row of page dots, plus a
 * buy button and price while the product is not bought. onCreate loads the preview files, then
 * setupPager builds the dots and adapter, updatePurchaseState picks which controls show, and the
 * root view is scaled from a 960x640 design size. The dialog closes on its close button or the
 * back key, and on stop it tells MainView to clear its preview dialog. A buy tap is handed to
 * MainView.requestPurchase with the product info.
 */
package kr.co.sysavan.christmas13iap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.sysavan.halib.ImageDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.sspatcher.ResourceUrls;

public class TalePreviewDialog extends Dialog {
    
    Context     context     = null;
    ViewPager   pager       = null;
    View        buyButton   = null;
    MainView    mainView    = null;
    RelativeLayout priceLayout = null;
    LinearLayout pageIndicator = null;
    
    WebDataModels.ProductDetail product = null;
    WebDataModels.ProductInfo   productInfo = null;
    /**
     * Filled in onCreate; setupPager makes one page and one dot for each entry.
     */
    ArrayList<Drawable> pageDrawables = new ArrayList<Drawable>();
        
    public TalePreviewDialog(Context context, WebDataModels.ProductInfo pi, 
            WebDataModels.ProductDetail pd, MainView mainView) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        this.productInfo = pi;
        this.mainView = mainView;
        this.product = pd;
    }
    
    /**
     * Static so any view holding these price ids can use it. The view must contain
     * rl_discount_price and tv_price, and in the discount case also tv_price_before and
     * tv_price_after; otherwise findViewById returns null and the next call on it throws.
     */
    public static void setPriceText(View view, String priceDescription) {
        
        // find views
        View priceView = view.findViewById(R.id.rl_discount_price);
        
        // Every <br> is removed first. Example: "<s>$2.99</s>$0.99<br>" becomes
        // "<s>$2.99</s>$0.99", which shows "$2.99" as the old price and "$0.99" as the current
        // one.
        String originalDescription = priceDescription.replace("<br>", "");
        
     // check discount
    	String beforePrice = "";
    	String currentPrice = originalDescription;
    	if (originalDescription .contains("<s>")) {
            
            // discount layout
    	    priceView.setVisibility(View.VISIBLE);
    	    
    	    // price
            view.findViewById(R.id.tv_price).setVisibility(View.GONE);
            
        	int startIndex = originalDescription .indexOf("<s>");
        	int endIndex = originalDescription.indexOf("</s>");
        	// The string is split only when both tags are present and in order, and any text
        	// before <s> is dropped. With no closing tag, or tags out of order, the old price
        	// stays empty and the whole string, tags included, shows as the current price.
        	if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
        		// 있는 경우만 
        		beforePrice = originalDescription .substring(startIndex + "<s>".length(), endIndex);
        		currentPrice = originalDescription .substring(endIndex + "</s>".length());
        	}

        	// set text
            TextView beforePriceView = (TextView)view.findViewById(R.id.tv_price_before);
            beforePriceView.setText(beforePrice);
        	TextView priceAfterView = (TextView)view.findViewById(R.id.tv_price_after);
            priceAfterView.setText(currentPrice);
            
        } else {
            // set price
            currentPrice = originalDescription;
            
            // layout
            priceView.setVisibility(View.GONE);
            view.findViewById(R.id.tv_price).setVisibility(View.VISIBLE);
            
            TextView priceText = (TextView)view.findViewById(R.id.tv_price);
            priceText.setText(currentPrice);
        }
    }

    
    void closeDialog() {
        this.dismiss();
    }
    
    protected void setupPager() {
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(context, pager, pageDrawables);
        
        // set page indicator
        final ImageView[] indicators = new ImageView[pageDrawables.size()];
        // Each dot is sized in raw pixels, 17 by 16 with a 3 pixel gap, and all start unselected.
        for (int i = 0; i < pageDrawables.size(); ++i) {
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(17, 16);
            params.rightMargin = 3;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(R.drawable.pageindicator);
            imageView.setSelected(false);
            
            indicators[i] = imageView;
            pageIndicator.addView(imageView);
        }

        // Guarded because a product with no image files has no dots.
        if (indicators.length > 0)
            indicators[0].setSelected(true);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // page indicator change
                for (ImageView iv : indicators) {
                    iv.setSelected(false);
                }
                // Assumes the adapter shows exactly one page per drawable, so position is a valid
                // indicator index.
                indicators[position].setSelected(true);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        pager.setAdapter(adapter);
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * Everything is hidden first, so a bought product keeps only the pages and a disabled pager.
     * For a product not yet bought, the dots show only with two or more pages, and the price text
     * is refreshed from productInfo.description.
     */
    protected void updatePurchaseState() {
        // hide all controls
        buyButton.setVisibility(View.INVISIBLE);
        priceLayout.setVisibility(View.INVISIBLE);
        pageIndicator.setVisibility(View.INVISIBLE);
        
        if (!DataManager.getInstance().isBought(productInfo.id)) {
            
            // if not bought enable pager
            pager.setEnabled(true);
          pageIndicator.setVisibility(pageIndicator.getChildCount() > 1 ? View.VISIBLE : View.INVISIBLE);
            
            // show buy button and price
            buyButton.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.VISIBLE);
            setPriceText( priceLayout, productInfo.description );
                    
        }
        else {
            // disable pager
            pager.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talepreview_dialog);
        
        // close button
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        
        // set background to transparent
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        // pager
        pager = (ViewPager)findViewById(R.id.vp_preview);
        buyButton = findViewById(R.id.btn_buy);
        pageIndicator = (LinearLayout)findViewById(R.id.ll_page_indicator);
        // Cleared so a repeated onCreate does not add the same pages twice.
        pageDrawables.clear();
        for (WebDataModels.WebFile file : productInfo.previewFiles) {
            // Only files whose local name ends in .jpg or .png become pages, and other files are
            // skipped. Names are lower-cased with Locale.US so the check does not depend on the
            // device locale.
            if (file.localName != null 
                    && (file.localName.toLowerCase(Locale.US).endsWith(".jpg")
                    || file.localName.toLowerCase(Locale.US).endsWith(".png")) 
                    ) {
                ImageDrawable drawable = ImageDrawable.createFromFile(
                        ImageManager.getInstance(), 
                        ResourceUrls.getInstance().getLocalPath(file.localName), true, true, 1, true);
                pageDrawables.add(drawable);
            }
        }

        priceLayout = (RelativeLayout)findViewById(R.id.rl_price_layouts);
        
        buyButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    mainView.requestPurchase( v, productInfo );
            }
        } );
        
        
        // Order matters: setupPager adds the dots that updatePurchaseState counts, and both use
        // the views found above.
        setupPager();
        updatePurchaseState();

        View rootView = findViewById(R.id.rl_root);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float realWidth = 960;
        float realHeight = 640;
        float widthRatio = metrics.widthPixels / realWidth;
        float heightRatio = metrics.heightPixels / realHeight;
        // On 1280x720 the ratios are 1.333 and 1.125, so 1.125 is used and the layout fits the
        // height.
        float sizeRatio = Math.min(widthRatio, heightRatio);
        ViewScaler.scaleView(sizeRatio, rootView, true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed here and closes the dialog; other keys get the default
            // handling.
            closeDialog();
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mainView.clearPreviewDialog();
    }
    
}
