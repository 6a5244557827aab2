/*
 * Holds attribute arrays for three custom views, with constants that give each attribute's
 * position in its array so typed values can be picked out by index. Each index constant must stay
 * equal to its attribute's place in the matching array, so reordering an array without renumbering
 * its constants would read the wrong attribute.
 */
package kr.co.sysavan.halib;

public final class AttrIds {

	 public static final class Styleable {
	        /**
	         * Eight framework attributes. For example, SSImageView_android_maxWidth is 3 because
	         * android.R.attr.maxWidth is the fourth entry.
	         */
	        public static final int[] SSImageView = {
	            android.R.attr.src, android.R.attr.scaleType, android.R.attr.adjustViewBounds,
	            android.R.attr.maxWidth, android.R.attr.maxHeight, android.R.attr.tint,
	            android.R.attr.baselineAlignBottom, android.R.attr.cropToPadding
	        };
	        
	    
	        public static final int SSImageView_android_adjustViewBounds = 2;
	        public static final int SSImageView_android_baselineAlignBottom = 6;
	        public static final int SSImageView_android_cropToPadding = 7;
	        public static final int SSImageView_android_maxHeight = 4;
	        public static final int SSImageView_android_maxWidth = 3;
	        public static final int SSImageView_android_scaleType = 1;
	        public static final int SSImageView_android_src = 0;
	        public static final int SSImageView_android_tint = 5;
	        
	        
	        /**
	         * Two framework attributes come first, at indexes 0 and 1. Six numeric entries follow
	         * at indexes 2 through 7, in the order of the progressDrawable constants below.
	         */
	        public static final int[] SSImgProgressBar = {
	            android.R.attr.max, android.R.attr.progress,
	            2130771971, 2130771972, 2130771973,
	            2130771974, 2130771975, 2130771976
	        };
	        public static final int SSImgProgressBar_android_max = 0;
	        public static final int SSImgProgressBar_android_progress = 1;
	        
	        public static final int SSImgProgressBar_progressDrawable_el = 2;
	        public static final int SSImgProgressBar_progressDrawable_em = 3;
	        public static final int SSImgProgressBar_progressDrawable_er = 4;
	        public static final int SSImgProgressBar_progressDrawable_fl = 5;
	        public static final int SSImgProgressBar_progressDrawable_fm = 6;
	        public static final int SSImgProgressBar_progressDrawable_fr = 7;
	        
	        /**
	         * Four numeric entries only; the constants below address them as 0 to 3.
	         */
	        public static final int[] SSTintState = {
	        	2130771977, 2130771978, 2130771979, 2130771980
	        };
	        public static final int SSTintState_tintNormal = 0;
	        public static final int SSTintState_tintTouch = 1;
	        public static final int SSTintState_tintDisabled = 2;
	        public static final int SSTintState_tintSelected = 3;
	        
		
	}
}
