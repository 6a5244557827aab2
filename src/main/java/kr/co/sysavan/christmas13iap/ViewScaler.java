/*
 * Scales a view tree by a ratio. It multiplies padding, positive layout width and height, and
 * margins, then resizes each TextView's font until a sample string's measured bounds match its
 * bounds scaled by the same ratio. The method recurses into ViewGroup children before adjusting
 * the view itself.
 */
package kr.co.sysavan.christmas13iap;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewScaler {
	public static View scaleView(float ratio, View v, boolean bApplyWH) {
		// 루트부터 시작한다
		if (v instanceof ViewGroup) {
			ViewGroup vGroup=(ViewGroup)v;
			
			for (int ix = 0; ix < vGroup.getChildCount(); ix++) {
				View child = vGroup.getChildAt(ix);
				if (child != null) {
					// Children always get true, so the flag can only exempt the root from scaling.
					scaleView(ratio, child, true);
				}
			}
		}
		
		if (bApplyWH) {
			// 패딩값을 고치자
			v.setPadding((int)(v.getPaddingLeft() * ratio)
					, (int)(v.getPaddingTop() * ratio)
					, (int)(v.getPaddingRight() * ratio)
					, (int)(v.getPaddingBottom() * ratio));
			
			// 뷰의 현재 크기 (Layout의 width, height를 반환)
			ViewGroup.LayoutParams param = v.getLayoutParams();
			
			if (param != null) {
				// 크기 비율 조절
				if(param.width > 0) {
					param.width = (int)(param.width * ratio);
				}
				
				if(param.height > 0) {
					param.height = (int)(param.height * ratio);
				}
				
				// margin 같은게 있는 경우
				if (param instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams marginParam = (ViewGroup.MarginLayoutParams)param;
					// Casting to int truncates, so a margin of 3 at ratio 0.5 becomes 1.
					marginParam.leftMargin = (int)(marginParam.leftMargin * ratio);
					marginParam.topMargin = (int)(marginParam.topMargin * ratio);
					marginParam.rightMargin = (int)(marginParam.rightMargin * ratio);
					marginParam.bottomMargin = (int)(marginParam.bottomMargin * ratio);
				}
				
				if(v instanceof TextView) {
					TextView v2 = (TextView)v;
					
					Rect realHeightRect = new Rect();
					v2.getPaint().getTextBounds("가나다text", 0, "가나다text".length(), realHeightRect);
					
					int realWidthFixed = (int)(realHeightRect.width() * ratio);
					int realHeightFixed = (int)(realHeightRect.height() * ratio);
					
					float size = v2.getTextSize();
					
					// At a ratio of 1 or less, the font shrinks one pixel at a time until the
					// sample fits inside the scaled target.
					if(realWidthFixed <= realHeightRect.width() && realHeightFixed <= realHeightRect.height()) {
						while(realWidthFixed < realHeightRect.width() || realHeightFixed < realHeightRect.height()) {
							v2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 1);
							v2.getPaint().getTextBounds("가나다text", 0, "가나다text".length(), realHeightRect);
							size -= 1;
							
							if(realWidthFixed >= realHeightRect.width() && realHeightFixed >= realHeightRect.height()) {
								break;
							}
							
						}
					}
					else {
						// Growing continues only while both measured dimensions stay below the
						// target.
						while(realWidthFixed > realHeightRect.width() && realHeightFixed > realHeightRect.height()) {
							v2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size + 1);
							v2.getPaint().getTextBounds("가나다text", 0, "가나다text".length(), realHeightRect);
							
							// On reaching the target, the loop breaks before incrementing, so size
							// keeps the last value still under it.
							if(realWidthFixed <= realHeightRect.width() || realHeightFixed <= realHeightRect.height()) {
								break;
							}
							
							size += 1;
						}
					}
					
					// In the growing branch this reverts the last trial size.
					v2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
			}
		}
		
		return v;
	}
}
