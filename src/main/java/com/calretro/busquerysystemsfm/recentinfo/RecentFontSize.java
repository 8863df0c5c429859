/*
 * Serves as a static catalogue of display styles for arrival-time screens. It holds 30 style
 * entries grouped in threes (small, medium, large) over ten style classes. Parallel tables of text
 * sizes, drawables, colors and status texts are indexed by entry (0–29), by class (entry/3), or by
 * class*4+slot for the four arrival-time color slots. The chosen entry name and a super-large flag
 * are kept as one-line text files under Config.rootPath; getFontIndex reads both and refreshes the
 * shared bIsSuperLargeFont flag that the size getters consult, so the flag reflects its latest
 * call. For the user-defined class only, applyCustomColor loads saved colors through
 * RecentCustomColor into the working color tables and repaints drawable resources, with the *Src
 * tables supplying defaults.
 */
package com.calretro.busquerysystemsfm.recentinfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsfm.ArrivalTimeColor;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;

import java.io.File;

public class RecentFontSize {
	/**
	 * Entry 16 lies in class 16/3 = 5, the user-defined class; applyCustomColor and
	 * applyCustomColorRuntime do nothing unless the given entry's class equals this one.
	 */
	public static int customIndex=16;
	/**
	 * Persisted identifier of each entry; getFontIndex finds the saved name's position here, so
	 * the position, not the text, indexes every per-entry table. Entry i has size column i%3 (0
	 * small, 1 medium, 2 large) and class i/3, and the 30 names give getNType its ten classes.
	 */
	public static String[] fontName = { "small", "medium", "large",
		"small2", "medium2", "large2",  
		"small3", "medium3", "large3", 
		"small4", "medium4", "large4", 
		"small6", "medium6","large6",  
		"small11", "medium11","large11",
		"small7", "medium7", "large7",
		"small8", "medium8", "large8",  
		"small9", "medium9", "large9",
		"small10", "medium10", "large10"
		};
	/**
	 * Used by getFontIndex only when no saved name can be read; entry 13 is medium6, the medium
	 * size of class 4.
	 */
	public static int defaultIndex = 13;
	/**
	 * getHkWholeRouteFontIndex returns this after a range check; entry 16 is the medium size of
	 * the user-defined class.
	 */
	public static int defaultHkWholeRouteIndex = 16; //m11
	/**
	 * Entry 7 is the medium size of class 2, returned by getSinSequenceRouteStopFontIndex after a
	 * range check.
	 */
	public static int defaultSinNoRouteStopIndex = 7; //m3
	/**
	 * isSupportedHorizontalRouteId passes this entry, whose class 21/3 = 7 is the only class with
	 * route and city lists.
	 */
	public static int horizontalStyleIndex = 21; //small8
	/**
	 * Fraction by which lighter moves each color channel toward 255 for the second stop of the
	 * plate-number gradient.
	 */
	public static float plateNumLighterScale = 0.4f;
	/**
	 * Both paths are built from Config.rootPath when the class loads; resetfile rebuilds them if
	 * that root changes afterwards.
	 */
	public static String recentLanguageFile = Config.rootPath + "/recentFontSize2.txt";
	public static String recentSuperLargeFile = Config.rootPath + "/recentFontSupperLarge.txt";
	/**
	 * Reset and set by every getFontIndex call from the super-large file, then read by the three
	 * size-resource getters to swap the large column for a bigger dimension.
	 */
	public static boolean bIsSuperLargeFont=false;
	
	/**
	 * Chinese descriptions, one per entry in fontName order; getFontDesc picks this or fontDescEn
	 * by locale.
	 */
	public static String[] fontDesc = { "小字型", "中字型", "大字型", 
		"小字型箭頭到站時間", "中字型箭頭到站時間", "大字型箭頭到站時間", 
		"小字型圓型到站時間", "中字型圓型到站時間", "大字型圓型到站時間",
		"小字型圓形中間間隔到站時間", "中字型中間圓形間隔到站時間", "大字型中間圓形間隔到站時間",
		"小字型橢圓型到站時間", "中字型橢圓型到站時間","大字型橢圓型到站時間",
		"小字型橢圓型到站時間", "中字型橢圓型到站時間","大字型橢圓型到站時間",
		"小字型橢圓型到站時間實心", "中字型橢圓型到站時間實心","大字型橢圓型到站時間實心",
		"小字型橫排顯示", "中字型橫排顯示","大字型橫排顯示",
		"小字型橢圓型到站時間實心", "中字型橢圓型到站時間實心","大字型橢圓型到站時間實心",
		"小字型橢圓型到站時間實心", "中字型橢圓型到站時間實心","大字型橢圓型到站時間實心"};
	public static String[] fontDescEn = { "Small Font", "Medium Font", "Large Font", 
		"Small Font(Bubble)", "Medium Font(Bubble)", "Large Font(Bubble)", 
		"Small Font(Circle)", "Medium Font(Circle)", "Large Font(Circle)",
		"Small Font(Middle Circle)", "Medium Font(Middle Circle)", "Large Font(Middle Circle)",
		"Small Font(Oval)", "Medium Font(Oval)","Large Font(Oval)",
		"Small Font(Oval)", "Medium Font(Oval)","Large Font(Oval)",
		"Small Font(Oval Fill)", "Medium Font(Oval Fill)","Large Font(Oval Fill)",
		"Small Font(Horizontal Display)", "Medium Font(Horizontal Display)","Large Font(Horizontal Display)",
		"Small Font(Oval Fill)", "Medium Font(Oval Fill)","Large Font(Oval Fill)",
		"Small Font(Oval Fill)", "Medium Font(Oval Fill)","Large Font(Oval Fill)"};
	
	/**
	 * Per-entry overrides of the main text size, in the unit ShowDetailInfo.toPixel converts; null
	 * means the resource size from getFontSize(int) is used. setCustomFontSize fills three entries
	 * at a time.
	 */
	public static Integer[] customFontSize = {
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null};
	
	/**
	 * Train text overrides with the same null-means-resource rule, filled by
	 * setCustomTrainFontSize.
	 */
	public static Integer[] customTrainFontSize = {
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null};
	
	/**
	 * Time-digit overrides; getTimeDigitFontSize has no resource fallback and returns null for a
	 * null entry.
	 */
	public static Integer[] customTimeDigitFontSize = {
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null};
	
	/**
	 * Button overrides read by getButtonFontSize, which likewise returns null when an entry is
	 * unset.
	 */
	public static Integer[] customButtonFontSize = {
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null,
		null,null,null};
	
	/**
	 * Dimension resource id per entry, with medium, large and headline repeating for each class's
	 * small, medium and large column. getFontSize(int) reads it unless the super-large flag
	 * replaces the large column.
	 */
	public static Integer[] fontSizeList = { 
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material, 
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material
	};
	
	/**
	 * Same per-entry layout as fontSizeList, read by getCircleDigitFontSize under the same
	 * super-large rule.
	 */
	public static Integer[] circleDigitFontSizeList = { 
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material,
			R.dimen.abc_text_size_medium_material, 
			R.dimen.abc_text_size_large_material,
			R.dimen.abc_text_size_headline_material
	};
	
	/**
	 * Train text sizes per entry; here the large column uses the largest dimension rather than
	 * headline.
	 */
	public static Integer[] fontSizeTrain = { 
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material,	
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material,
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material,
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material,
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material,
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material,
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material,
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material	,
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material,
		R.dimen.abc_text_size_medium_material, 
		R.dimen.abc_text_size_large_material,
		R.dimen.abc_text_size_largest_material
	};
	
	/**
	 * Per-entry flag read by isExtraStyle; each class's three entries share a value, true for
	 * class 2 and for classes 4 to 9.
	 */
	public static Boolean[] bIsExtraStyle = { 
		false, false, false,	
		false, false, false,
		true, true, true,
		false, false, false,
		true, true, true,
		true, true, true,
		true, true, true,
		true, true, true,
		true, true, true,
		true, true, true};
	
	/**
	 * True only for class 1, entries 3 to 5.
	 */
	public static Boolean[] bIsBubbleType = { 
		false,false,false, //normal
		true,true,true, //bubble
		false,false,false,
		false,false,false,
		false,false,false,
		false,false,false,
		false,false,false,
		false,false,false,
		false,false,false,
		false,false,false};
	
	/**
	 * True only for class 3, entries 9 to 11.
	 */
	public static Boolean[] bIsMiddleType = { 
		false, false, false,	
		false, false, false,
		false, false, false,
		true, true, true,
		false, false, false,
		false, false, false,
		false, false, false,
		false, false, false,
		false, false, false,
		false, false, false};
	
	/**
	 * Indexed by class, not entry: isImgLineVisible divides by 3, so only class 2 (entries 6 to 8)
	 * reports true.
	 */
	public static Boolean[] bIsImgLineVisible = { 
			false,
			false,
			true,
			false,
			false,
			false,
			false,
			false,
			false,
			false};
	/**
	 * Per-entry vertical line drawable, null for classes 0, 1 and 3; class 2 uses the long line
	 * throughout, and from class 4 on the small, medium and large entries use the very short,
	 * middle and short lines.
	 */
	public static Integer[] verticalImgLine = { 
			null,
			null,
			null,
			null,
			null,
			null,

			R.drawable.linklineverticallong,
			R.drawable.linklineverticallong,
			R.drawable.linklineverticallong,

			null,
			null,
			null,

			R.drawable.linklineverticalveryshort,
			R.drawable.linklineverticalmiddle,
			R.drawable.linklineverticalshort,

			R.drawable.linklineverticalveryshort,
			R.drawable.linklineverticalmiddle,
			R.drawable.linklineverticalshort,

			R.drawable.linklineverticalveryshort,
			R.drawable.linklineverticalmiddle,
			R.drawable.linklineverticalshort,
			
			R.drawable.linklineverticalveryshort,
			R.drawable.linklineverticalmiddle,
			R.drawable.linklineverticalshort,
			
			R.drawable.linklineverticalveryshort,
			R.drawable.linklineverticalmiddle,
			R.drawable.linklineverticalshort,
			
			R.drawable.linklineverticalveryshort,
			R.drawable.linklineverticalmiddle,
			R.drawable.linklineverticalshort,
	};
	/**
	 * Per-entry icon for non-English locales, shared by the three sizes of each class; getFontIcon
	 * indexes it with the saved entry.
	 */
	public static Integer[] fontIcon = { R.drawable.themerect, R.drawable.themerect,
			R.drawable.themerect, R.drawable.themepointer,R.drawable.themepointer,
			R.drawable.themepointer, R.drawable.themeround,R.drawable.themeround
			,R.drawable.themeround, R.drawable.themevertical, R.drawable.themevertical
			, R.drawable.themevertical, R.drawable.themedefault, R.drawable.themedefault
			, R.drawable.themedefault, R.drawable.themeuser, R.drawable.themeuser
			, R.drawable.themeuser, R.drawable.themefill, R.drawable.themefill
			, R.drawable.themefill, R.drawable.themehorizontal, R.drawable.themehorizontal
			, R.drawable.themehorizontal, R.drawable.themeblue, R.drawable.themeblue
			, R.drawable.themeblue, R.drawable.themenewyear, R.drawable.themenewyear
			, R.drawable.themenewyear};
	/**
	 * English locales get the same title image for all 30 entries.
	 */
	public static Integer[] fontIconEn = { R.drawable.themetitleen, R.drawable.themetitleen,
		R.drawable.themetitleen, R.drawable.themetitleen,R.drawable.themetitleen,
		R.drawable.themetitleen, R.drawable.themetitleen,R.drawable.themetitleen
		,R.drawable.themetitleen, R.drawable.themetitleen, R.drawable.themetitleen
		, R.drawable.themetitleen, R.drawable.themetitleen, R.drawable.themetitleen
		, R.drawable.themetitleen, R.drawable.themetitleen, R.drawable.themetitleen
		, R.drawable.themetitleen, R.drawable.themetitleen, R.drawable.themetitleen
		, R.drawable.themetitleen, R.drawable.themetitleen, R.drawable.themetitleen
		, R.drawable.themetitleen, R.drawable.themetitleen, R.drawable.themetitleen
		, R.drawable.themetitleen, R.drawable.themetitleen, R.drawable.themetitleen
		, R.drawable.themetitleen
	};

	/**
	 * Preview images indexed by class (0 to 9) through getDemoPhoto2.
	 */
	public static Integer[] demoPhoto2 = {R.drawable.normal2,R.drawable.bubble2,R.drawable.circle2
			,R.drawable.link2,R.drawable.oval2,R.drawable.usercolor,R.drawable.ovalfill2,R.drawable.horizontal2, R.drawable.ovalblue, R.drawable.newyear};
	public static Integer[] demoPhotoEn2 = {R.drawable.normal2,R.drawable.bubble2,R.drawable.circle2
		,R.drawable.link2,R.drawable.oval2,R.drawable.usercolor,R.drawable.ovalfill2,R.drawable.horizontal2, R.drawable.ovalblue, R.drawable.newyear};
	/**
	 * Two captions per class, Chinese then English, so class c's captions sit at 2c and 2c+1.
	 */
	public static String demoText[] = {"方形\n主題", "Theme\nRectangle", "指標\n主題", "Theme\nPointer", 
		"圓形\n主題", "Theme\nRound", "直向\n主題", "Theme\nVertical", "預設\n主題", "Theme\nDefault", 
		"自訂\n主題", "User\nDefined", "實心\n主題","Theme\nOval Fill","橫向\n主題", "Theme\nHorizontal", "藍色\n主題", "Theme\nBlue", "新年\n主題", "Theme\nNew Year"};
	
	/**
	 * Per-class sequence-circle flags, written by setShowSeqCircle and by applyCustomColor from
	 * saved slot 6.
	 */
	public static boolean[] bShowSeqCircle= { 
		false, false, false,	
		false, false, false,
		false, false, false,
		false};
	
	/**
	 * Filled flag paired with bShowSeqCircle; both start false for every class.
	 */
	public static boolean[] bShowSeqCircleFilled= { 
			false, false, false,	
			false, false, false,
			false, false, false,
			false};
	
	/**
	 * Per-class flag read by getFlashPlateNum; only class 3 is true.
	 */
	public static boolean[] bFlashPlateNum= { 
			false, false, false,
			true, false, false,
			false, false, false,
			false};
	
	/**
	 * Four drawable ids per class, starting at class*4, one for each slot that
	 * getArrivalTimeBackgroundColor(Integer[], int, int) picks. Class 3 holds nulls, so
	 * getBackgroundDrawableBusStop returns null for it.
	 */
	public static Integer[] backgroundDrawableBusStop = {
			R.drawable.arrivaltimebggray,
			R.drawable.arrivaltimebgorange,
			R.drawable.arrivaltimebgdarker,
			R.drawable.arrivaltimebgblack,
			
			R.drawable.arrivaltimebggray, 
			R.drawable.arrivaltimebgorange,
			R.drawable.arrivaltimebgdarker,
			R.drawable.arrivaltimebgblack,
			
			R.drawable.circlebackgroundarrivaltimegray,
			R.drawable.circlebackgroundarrivaltimeorange,
			R.drawable.circlebackgroundarrivaltimedarker,
			R.drawable.circlebackgroundarrivaltimeblack,
			
			null,null,null,null,
			
			R.drawable.arrivaltimeovalbggray,
			R.drawable.arrivaltimeovalbgorange,
			R.drawable.arrivaltimeovalbgdarker,
			R.drawable.arrivaltimeovalbgblack,
			
			R.drawable.arrivaltimeovalbgusergray,
			R.drawable.arrivaltimeovalbguserorange,
			R.drawable.arrivaltimeovalbguserdarker,
			R.drawable.arrivaltimeovalbguserblack,
			
			R.drawable.arrivaltimeovalfillbggray,
			R.drawable.arrivaltimeovalfillbgorange,
			R.drawable.arrivaltimeovalfillbgdarker,
			R.drawable.arrivaltimeovalfillbgblack,
			
			R.drawable.arrivaltimeovalbggray,
			R.drawable.arrivaltimeovalbgorange,
			R.drawable.arrivaltimeovalbgdarker,
			R.drawable.arrivaltimeovalbgblack,
			
			R.drawable.arrivaltimeovalfillbgbluegray,
			R.drawable.arrivaltimeovalfillbgblue,
			R.drawable.arrivaltimeovalfillbgbluedarker,
			R.drawable.arrivaltimeovalfillbgblueblack,
			
			R.drawable.arrivaltimeovalfillbgredgray,
			R.drawable.arrivaltimeovalfillbgred,
			R.drawable.arrivaltimeovalfillbgreddarker,
			R.drawable.arrivaltimeovalfillbgredblack,
	};
	
	/**
	 * Same 40-slot layout for nearest-arrival views; several classes use layered shadow drawables,
	 * which applyCustomColor edits by layer id.
	 */
	public static Integer[] backgroundDrawableNearestArrivalAndNearestStop = {
			R.drawable.arrivaltimebggray,
			R.drawable.arrivaltimebgorange,
			R.drawable.arrivaltimebgdarker,
			R.drawable.arrivaltimebgblack,
			
			R.drawable.arrivaltimebggray, 
			R.drawable.arrivaltimebgorange,
			R.drawable.arrivaltimebgdarker,
			R.drawable.arrivaltimebgblack,
			
			R.drawable.circlebackgroundarrivaltimegray,
			R.drawable.circlebackgroundarrivaltimeorange,
			R.drawable.circlebackgroundarrivaltimedarker,
			R.drawable.circlebackgroundarrivaltimeblack,
			
			R.drawable.arrivaltimebggray,
			R.drawable.arrivaltimebgorange,
			R.drawable.arrivaltimebgdarker,
			R.drawable.arrivaltimebgblack,
			
			R.drawable.arrivaltimeovalshadowbggray,
			R.drawable.arrivaltimeovalshadowbgorange,
			R.drawable.arrivaltimeovalshadowbgdarker,
			R.drawable.arrivaltimeovalshadowbgblack,
			
			R.drawable.arrivaltimeovalshadowbgusergray,
			R.drawable.arrivaltimeovalshadowbguserorange,
			R.drawable.arrivaltimeovalshadowbguserdarker,
			R.drawable.arrivaltimeovalshadowbguserblack,
			
			R.drawable.arrivaltimeovalfillbggray,
			R.drawable.arrivaltimeovalfillbgorange,
			R.drawable.arrivaltimeovalfillbgdarker,
			R.drawable.arrivaltimeovalfillbgblack,
			
			R.drawable.arrivaltimeovalshadowbggray,
			R.drawable.arrivaltimeovalshadowbgorange,
			R.drawable.arrivaltimeovalshadowbgdarker,
			R.drawable.arrivaltimeovalshadowbgblack,
			
			R.drawable.arrivaltimeovalfillbgbluegray,
			R.drawable.arrivaltimeovalfillbgblue,
			R.drawable.arrivaltimeovalfillbgbluedarker,
			R.drawable.arrivaltimeovalfillbgblueblack,
			
			R.drawable.arrivaltimeovalfillbgredgray,
			R.drawable.arrivaltimeovalfillbgred,
			R.drawable.arrivaltimeovalfillbgreddarker,
			R.drawable.arrivaltimeovalfillbgredblack,
	};
	
	/**
	 * Default text colors in the 40-slot layout, filled in the static block below;
	 * applyCustomColor falls back to them when nothing is saved, while arrivalTimeColorBusStop is
	 * the copy that setters overwrite. -1 and -16777216 are the ARGB ints of opaque white and
	 * opaque black, and a null first slot makes the color lookup defer to ArrivalTimeColor.
	 */
	public static Integer[] arrivalTimeColorBusStopSrc = null;
	
	static{
		arrivalTimeColorBusStopSrc = new Integer[] {
				-1,-1,-1,-1,-1,-1,-1,-1,
				-16777216,-16777216,-16777216,-16777216,-16777216,-16777216,-16777216,-16777216,
				null,null,null,null,
				Color.parseColor("#aaaaaa"),Color.parseColor("#f27d0c"),Color.parseColor("#62222f"),Color.parseColor("#32001f"),
				-1,-1,-1,-1,
				null,null,null,null,
				-1,-1,-1,-1,
				-1,-1,Color.parseColor("#ec351b"),-1,
		};
	}
	/**
	 * Working text colors for bus-stop views; it starts equal to the defaults and is changed by
	 * setCustomTextColor and applyCustomColor.
	 */
	public static Integer[] arrivalTimeColorBusStop = {
			-1,-1,-1,-1,-1,-1,-1,-1,
			-16777216,-16777216,-16777216,-16777216,-16777216,-16777216,-16777216,-16777216,
			null,null,null,null,
			Color.parseColor("#aaaaaa"),Color.parseColor("#f27d0c"),Color.parseColor("#62222f"),Color.parseColor("#32001f"),
			-1,-1,-1,-1,
			null,null,null,null,
			-1,-1,-1,-1,
			-1,-1,Color.parseColor("#ec351b"),-1,
	};
	
	/**
	 * Working text colors for nearest-arrival views; it differs from the bus-stop table only in
	 * class 3 (slots 12 to 15), which is white here rather than black.
	 */
	public static Integer[] arrivalTimeColorNearestArrivalAndNearestStop = {
			-1,-1,-1,-1,-1,-1,-1,-1,
			-16777216,-16777216,-16777216,-16777216,
			-1,-1,-1,-1,
			null,null,null,null,
			Color.parseColor("#aaaaaa"),Color.parseColor("#f27d0c"),Color.parseColor("#62222f"),Color.parseColor("#32001f"),
			-1,-1,-1,-1,
			null,null,null,null,
			-1,-1,-1,-1,
			-1,-1,Color.parseColor("#ec351b"),-1,
	};
	
	/**
	 * Default background colors per slot: -1 for the user-defined class (slots 20 to 23), null
	 * elsewhere, which getArrivalTimeBackgroundColor(int, int) turns into -1.
	 */
	public static Integer[] arrivalTimeBackgroundColorSrc = {
			null,null,null,null,
			null,null,null,null,
			null,null,null,null,
			null,null,null,null,
			null,null,null,null,
			-1,-1,-1,-1,
			null,null,null,null,
			null,null,null,null,
			null,null,null,null,
			null,null,null,null
	};
	
	/**
	 * Working background colors written by setCustomTextColor and applyCustomColor and read by
	 * applyCustomColorRuntime.
	 */
	public static Integer[] arrivalTimeBackgroundColor = {
			null,null,null,null,
			null,null,null,null,
			null,null,null,null,
			null,null,null,null,
			null,null,null,null,
			-1,-1,-1,-1,
			null,null,null,null,
			null,null,null,null,
			null,null,null,null,
			null,null,null,null
	};
	
	/**
	 * Default stop-name background per class; every entry is null.
	 */
	public static Integer[] stopNameBackgroundColorSrc = { 
		null, null, null, 
		null, null, null, 
		null, null, null, 
		null
		};
	
	/**
	 * Working stop-name backgrounds per class, null until setStopNameColor or applyCustomColor
	 * writes them.
	 */
	public static Integer[] stopNameBackgroundColor = { 
			null, null, null, 
			null, null, null, 
			null, null, null, 
			null
			};
	
	public static Integer[] stopNameColorSrc = { 
			null, null, null, 
			null, null, null, 
			null, null, null, 
			null
			};
	
	public static Integer[] stopNameColor = { 
			null, null, null, 
			null, null, null, 
			null, null, null, 
			null
			};
	
	/**
	 * Seven status texts per class; rows 0 to 3 hold only nulls. getArrivalTimeText returns the
	 * row itself, not a copy, so callers share it.
	 */
	public static String[][] arrivalTimeText = {
		{null,null,null,null,null,null,null},
		{null,null,null,null,null,null,null},
		{null,null,null,null,null,null,null},
		{null,null,null,null,null,null,null},
		{"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
		{"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
		{"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
		{"未發車","不停靠","已末班","今停駛","未營運","將進站","下載中"},
		{"未發車","不停靠","已末班","今停駛","未營運","將進站","下載中"},
		{"開車大吉","不停靠","末班已過","今天暫停","未營運","吉將進站","下載中"}
		}; 
	
	/**
	 * English-locale counterpart; only the class 7 row holds English words.
	 */
	public static String[][] arrivalTimeTextEn = {
			{null,null,null,null,null,null,null},
			{null,null,null,null,null,null,null},
			{null,null,null,null,null,null,null},
			{null,null,null,null,null,null,null},
			{"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
			{"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
			{"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
			{"NoInfo","不停靠","LastBus","NoServ","NoOpera","Arriving","Reading"},
			{"未發車","不停靠","末班已過","今日停駛","未營運","即將進站","下載中"},
			{"開車大吉","不停靠","末班已過","今天暫停","未營運","吉將進站","下載中"}
			}; 
	
	/**
	 * Four pointer type codes per class, returned as the shared row by getTrianglePointerType.
	 */
	public static Integer[][] trianglePointerType = {
		{0,0,0,0}, //normal
		{1,1,1,1}, //bubble
		{0,2,0,0}, //circle
		{1,1,1,1}, //link
		{0,1,0,0}, //oval
		{0,0,0,0}, //user define
		{0,1,0,0}, //oval fill		
		{0,1,0,0}, //horizontal
		{0,0,0,0}, //ovalblue	
		{0,0,0,0} //newyear
	};
	
	/**
	 * Per-class border drawable; only the user-defined class has one.
	 */
	public static Integer[] borderBackground = {
		null, //normal
		null, //bubble
		null, //circle
		null, //link
		null, //oval
		R.drawable.border_rectangle_user, //user define
		null, //oval fill
		null, //horizontal	
		null, //ovalblue
		null //newyear
	};
	
	/**
	 * Per-class list of "@"-prefixed city ids for isSupportedCity; null accepts every city, and
	 * only the horizontal class 7 restricts.
	 */
	public static String[] supportedCity={
			null, //normal
			null, //bubble
			null, //circle
			null, //link
			null, //oval
			null, //user define
			null, //oval fill
			"@kee@tpe@tao@hsn@tch@tan@ksn@yil@kin@int@any@twn@sin@lon",//horizontal	
			null, //ovalblue
			null  //newyear
	};
	/**
	 * Class that getSupportedRouteStyleIndex falls back to when a route is rejected, keeping the
	 * size column.
	 */
	static int notSupportedStyleIndex = 4;
	public static String[] notSupportedRoute={
		null, //normal
		null, //bubble
		null, //circle
		null, //link
		null, //oval
		null, //user define
		null, //oval fill
		"@smr@lot@hkb@hkb@hkg@hkt@hkf@cta@losgroup@bar@bru@dub@nyc@ire@ptl@rom@war@wdc@wil@wdt@octgroup@ctagroup",//horizontal	
		null, //ovalblue
		null  //newyear
	};
	
	/**
	 * Per-class gradient drawable for the plate number; applyCustomColor recolors the class 5 one
	 * from saved slot 5.
	 */
	public static Integer[] plateNumBackground={
		null, //normal
		null, //bubble
		null, //circle
		null, //link
		null, //oval
		R.drawable.roundcornerplatenumuser, //user define
		null, //oval fill
		null,//horizontal	
		R.drawable.gradientbuttonblueplatenum, //ovalblue
		null  //newyear
	};
	
	/**
	 * Per-class icon sets; only class 9 has six icons, chosen by getPlateNumDrawable from a sum
	 * over the card id.
	 */
	public static Integer[][] plateNumDrawable = {
		null, //normal
		null, //bubble
		null, //circle
		null, //link
		null, //oval
		null, //user define
		null, //oval fill
		null,//horizontal	
		null, //ovalblue
		{R.drawable.busflower42,R.drawable.bustsung42,R.drawable.busji42,R.drawable.busxiang42,R.drawable.busshu42,R.drawable.busfu42} //newyear
	};
	
	/**
	 * Low-floor variant used by getPlateNumDrawableLowFloor; it currently holds the same six
	 * icons.
	 */
	public static Integer[][] plateNumDrawableLowFloor = {
		null, //normal
		null, //bubble
		null, //circle
		null, //link
		null, //oval
		null, //user define
		null, //oval fill
		null,//horizontal	
		null, //ovalblue
		{R.drawable.busflower42,R.drawable.bustsung42,R.drawable.busji42,R.drawable.busxiang42,R.drawable.busshu42,R.drawable.busfu42} //newyear
	};
	
	/**
	 * Default plate background for the user-defined class; plateNumBackgroundColor is the working
	 * copy.
	 */
	public static Integer[] plateNumBackgroundColorSrc={
			null, //normal
			null, //bubble
			null, //circle
			null, //link
			null, //oval
			Color.parseColor("#cf0000"), //user define
			null, //oval fill
			null,//horizontal	
			null, //ovalblue
			null //newyear
	};
	
	/**
	 * Working plate backgrounds, read by getPlateNumBackgroundColor and overwritten by
	 * setPlateNumColor and applyCustomColor.
	 */
	public static Integer[] plateNumBackgroundColor={
			null, //normal
			null, //bubble
			null, //circle
			null, //link
			null, //oval
			Color.parseColor("#cf0000"), //user define
			null, //oval fill
			null,//horizontal	
			null, //ovalblue
			null //newyear
	};
	
	/**
	 * Default plate text color, white for the user-defined class and null elsewhere.
	 */
	public static Integer[] plateNumTextColorSrc={
			null, //normal
			null, //bubble
			null, //circle
			null, //link
			null, //oval
			-1, //user define
			null, //oval fill
			null,//horizontal	
			null, //ovalblue
			null //newyear
	};
	
	public static Integer[] plateNumTextColor={
			null, //normal
			null, //bubble
			null, //circle
			null, //link
			null, //oval
			-1, //user define
			null, //oval fill
			null,//horizontal	
			null, //ovalblue
			null //newyear
	};
	
	public static Integer[] fixedFontIndex={
			null, //normal
			null, //bubble
			null, //circle
			null, //link
			null, //oval
			null, //user define
			null, //oval fill
			null, //horizontal	
			null, //oval blue
			null//newyear
	};

	/**
	 * Static initializers fixed both paths at class load, so this must run after Config.rootPath
	 * changes for reads and writes to follow the new root.
	 */
	public static void resetfile () {

		recentLanguageFile = Config.rootPath + "/recentFontSize2.txt";
		recentSuperLargeFile = Config.rootPath + "/recentFontSupperLarge.txt";

	}
	
	/**
	 * Returns the first line of the saved entry-name file, or null when FileUtil.readLine gives
	 * null or an empty array.
	 */
	public static String readRecentLanguage2() {
		String content[] = FileUtil.readLine(recentLanguageFile);
		if (content != null) {
			if (content.length > 0) {
				return content[0];
			}
		}
		return null;
	}
	
	/**
	 * Replaces the file with the single line newLan; getFontIndex reads it back on its next call.
	 */
	public static void writeRecentLanguage2(String newLan) {
		String[] newLanArray = new String[1];
		newLanArray[0] = newLan;

		FileUtil.writeLine(recentLanguageFile, newLanArray);
	}
	
	/**
	 * Stores "1" or "0" as written by setFontSize; any other text reads back as false in
	 * getFontIndex.
	 */
	public static void writeRecentSuperLargeFile(String value) {
		String[] newLanArray = new String[1];
		newLanArray[0] = value;
		FileUtil.writeLine(recentSuperLargeFile, newLanArray);
	}
	
	/**
	 * Removes both files, so the next getFontIndex returns defaultIndex with the super-large flag
	 * off. Any failure is ignored.
	 */
	public static void deleteSettingFile(){
		try{
			File file = new File(recentLanguageFile);
			if (file.exists()){
				file.delete();
			}
			file = new File(recentSuperLargeFile);
			if (file.exists()){
				file.delete();
			}
		} catch(Exception ex){}
	}

	/**
	 * Number of style classes: 30 names / 3 = 10.
	 */
	public static int getNType(){
		return fontName.length / 3;
	}
	
	/**
	 * Resolves the saved entry in three cases: a known name gives its position ("medium6" gives
	 * 13), a name that matches none gives 0, and an unreadable or empty file gives defaultIndex.
	 * Before that it clears bIsSuperLargeFont and sets it from the other file, which the size
	 * getters rely on.
	 */
	public static int getFontIndex() {
		int fontIndex = 0;
		
		try{
			bIsSuperLargeFont = false;
			String isSuperLargeStr[] = FileUtil.readLine(recentSuperLargeFile);
			if (isSuperLargeStr!=null){
				if (isSuperLargeStr.length>0){
					// A null first line throws here, and the catch leaves the flag false.
					if (isSuperLargeStr[0].equals("1")){
						bIsSuperLargeFont = true;
					} else if (isSuperLargeStr[0].equals("0")){
						bIsSuperLargeFont = false;
					}
				}
			}
		} catch (Exception ex){
			bIsSuperLargeFont = false;
		}

		String fontDesc = readRecentLanguage2();

		if (fontDesc != null) {
			for (int i=0; i < fontName.length; i++){
				if (fontDesc.equals(fontName[i])) {
					fontIndex = i;
					return fontIndex;
				}
			}

			fontIndex = 0;
		} else {
			// not found (set to default)
			fontIndex = defaultIndex;
		}

		// Guards the defaultIndex path, the only way an out-of-range value could reach this line.
		if (fontIndex >= fontName.length || fontIndex < 0)
			fontIndex = 0;

		return fontIndex;
	}
	
	/**
	 * Reads the saved entry afresh; a locale starting with "en" in any case picks the English icon
	 * table.
	 */
	public static int getFontIcon(String locale) {
		int fontIndex = getFontIndex();
		
		if (locale.toLowerCase().startsWith("en")) {
			return fontIconEn[fontIndex];
		}

		return fontIcon[fontIndex];
	}
	
	/**
	 * Returns a dimension resource id, not a size. Large entries (index%3 == 2), e.g. entry 14,
	 * switch to the bigheadline dimension while bIsSuperLargeFont is set; otherwise fontSizeList
	 * is read directly.
	 */
	public static int getFontSize(int fontIndex) {
		int n = fontIndex % 3;
		if (n==2 && bIsSuperLargeFont){
			return R.dimen.abc_text_size_bigheadline_material;
		}

		return fontSizeList[fontIndex];
	}
	
	/**
	 * Expects "start,a,b,c", where start is an entry index and a, b, c fill
	 * customFontSize[start..start+2]; "15,14,18,22" sets 15→14, 16→18, 17→22. Any other field
	 * count is ignored. Only the three values are trimmed, so a padded start fails to parse;
	 * errors are swallowed, and values stored before an out-of-range slot remain.
	 */
	public static void setCustomFontSize(String customTextSizeString){
		try{
			String sList[] = customTextSizeString.split(",");
			if (sList.length!=4){
				return;
			}
			int index = Integer.parseInt(sList[0]);
			int i;
			for (i=0; i<3; i++){
				customFontSize[index+i]=Integer.parseInt(sList[i+1].trim());
			}
		} catch (Exception ex){}
	}
	
	/**
	 * A custom size wins and is converted with ShowDetailInfo.toPixel; otherwise the resource
	 * dimension in pixels for getFontSize(int). Any failure, such as an index outside 0 to 29,
	 * yields 44 pixels.
	 */
	public static float getFontSize(Context context, int myIndex) {
		try{
			if (customFontSize[myIndex]!=null){
				return ShowDetailInfo.toPixel(context, customFontSize[myIndex]);
			}
			int fontSize = getFontSize(myIndex);
			return context.getResources().getDimension(
					fontSize);
		} catch (Exception ex){
			return 44.f;
		}
	}
	
	/**
	 * Same super-large switch as getFontSize(int), over circleDigitFontSizeList.
	 */
	public static int getCircleDigitFontSize(int fontIndex) {
		int n = fontIndex % 3;
		if (n==2 && bIsSuperLargeFont){
			return R.dimen.abc_text_size_bigheadline_material;
		}
		return circleDigitFontSizeList[fontIndex];
	}
	
	/**
	 * Same super-large switch as getFontSize(int), over fontSizeTrain.
	 */
	public static int getTrainFontSize(int fontIndex) {
		int n = fontIndex % 3;
		if (n==2 && bIsSuperLargeFont){
			return R.dimen.abc_text_size_bigheadline_material;
		}
		return fontSizeTrain[fontIndex];
	}
	
	/**
	 * Same "start,a,b,c" format and failure handling as setCustomFontSize, writing
	 * customTrainFontSize.
	 */
	public static void setCustomTrainFontSize(String customTextSizeString) {
		try {
			String sList[] = customTextSizeString.split(",");
			if (sList.length != 4) {
				return;
			}
			int index = Integer.parseInt(sList[0]);
			int i;
			for (i = 0; i < 3; i++) {
				customTrainFontSize[index + i] = Integer.parseInt(sList[i + 1]
						.trim());
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Same precedence and 44-pixel fallback as getFontSize(Context, int), using the train tables.
	 */
	public static float getTrainFontSize(Context context, int myIndex) {
		try{
			if (customTrainFontSize[myIndex]!=null){
				return ShowDetailInfo.toPixel(context, customTrainFontSize[myIndex]);
			}
			int fontSize = getTrainFontSize(myIndex);
			return context.getResources().getDimension(
					fontSize);
		} catch (Exception ex){
			return 44.f;
		}
	}
	
	/**
	 * Same format and failure handling as setCustomFontSize, writing customTimeDigitFontSize.
	 */
	public static void setCustomTimeDigitFontSize(String customTextSizeString){
		try{
			String sList[] = customTextSizeString.split(",");
			if (sList.length!=4){
				return;
			}
			int index = Integer.parseInt(sList[0]);
			int i;
			for (i=0; i<3; i++){
				customTimeDigitFontSize[index+i] = Integer.parseInt(sList[i+1].trim());
			}
		} catch (Exception ex){}
	}
	
	/**
	 * There is no resource default here: null is returned when no override is set or the index
	 * fails, so the caller keeps its own size.
	 */
	public static Float getTimeDigitFontSize(Context context, int myIndex){
		try{
			if (customTimeDigitFontSize[myIndex]!=null){
				return (float) ShowDetailInfo.toPixel(context, customTimeDigitFontSize[myIndex]);
			}			
		} catch (Exception ex){}
		return null;
	}
	
	/**
	 * Same format and failure handling as setCustomFontSize, writing customButtonFontSize.
	 */
	public static void setCustomButtonFontSize(String customTextSizeString){
		try{
			String sList[] = customTextSizeString.split(",");
			if (sList.length!=4){
				return;
			}
			int index = Integer.parseInt(sList[0]);
			int i;
			for (i=0; i<3; i++){
				customButtonFontSize[index+i] = Integer.parseInt(sList[i+1].trim());
			}
		} catch (Exception ex){}
	}
	
	/**
	 * Returns null when unset or on failure, like getTimeDigitFontSize.
	 */
	public static Float getButtonFontSize(Context context, int myIndex){
		try{
			if (customButtonFontSize[myIndex]!=null){
				return (float) ShowDetailInfo.toPixel(context, customButtonFontSize[myIndex]);
			}			
		} catch (Exception ex){}
		return null;
	}
	
	/**
	 * Per-entry lookup; an index outside 0 to 29 throws ArrayIndexOutOfBoundsException, since
	 * nothing catches it.
	 */
	public static boolean isExtraStyle(int fontIndex){
		return bIsExtraStyle[fontIndex];
	}
	
	public static boolean isBubbleType(int fontIndex){
		return bIsBubbleType[fontIndex];
	}
	
	public static boolean isMiddleType(int fontIndex){
		return bIsMiddleType[fontIndex];
	}

	/**
	 * Reads the saved entry again on each call and returns its stored name.
	 */
	public static String getFontName() {
		int fontIndex = getFontIndex();
		return fontName[fontIndex];
	}

	/**
	 * Steps to the following entry and wraps, so 29 goes back to 0; sizes cycle within a class,
	 * then move to the next class.
	 */
	public static int getNextFontIndex() {
		int fontIndex = getFontIndex();
		fontIndex = fontIndex + 1;
		fontIndex = fontIndex % fontName.length;

		return fontIndex;
	}

	public static String getNextFont() {
		int fontIndex = getNextFontIndex();
		return fontName[fontIndex];
	}

	/**
	 * Persists the next entry's name; the super-large file is left untouched.
	 */
	public static String setNextFont() {
		String nextFont = getNextFont();
		writeRecentLanguage2(nextFont);
		return nextFont;
	}
	
	/**
	 * Saves entry index and writes the super-large flag as "1" or "0"; an index outside 0 to 29
	 * throws before either file is written.
	 */
	public static String setFontSize(int index, boolean isLarge){
		String nextFont = fontName[index];
		writeRecentLanguage2(nextFont);
		writeRecentSuperLargeFile((isLarge)?"1":"0");
		return nextFont;
	}

	/**
	 * Describes the saved entry; getFontDesc(String, int) does the same for a given entry.
	 */
	public static String getFontDesc(String locale) {
		int fontIndex = getFontIndex();

		if (locale.toLowerCase().startsWith("en")) {
			return fontDescEn[fontIndex];
		}
		return fontDesc[fontIndex];
	}
	
	public static String getFontDesc(String locale, int index) {
		if (locale.toLowerCase().startsWith("en")) {
			return fontDescEn[index];
		}
		return fontDesc[index];
	}

	/**
	 * Indexed by class (0 to 9); an out-of-range index or a null locale is caught and gives null.
	 */
	public static Integer getDemoPhoto2(String locale, int index) {

		try {
			if (locale.toLowerCase().startsWith("en")) {
				return demoPhotoEn2[index];
			}

			return demoPhoto2[index];

		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Takes a class number, not an entry: the four drawables start at class*4, so class 5 copies
	 * entries 20 to 23. A class whose first slot is null (class 3) gives null, and 10 or more
	 * overruns the 40 entries, where the caught exception also gives null. The caller receives a
	 * new array, so editing it leaves the table unchanged.
	 */
	public static Integer[] getBackgroundDrawableBusStop(int fontIndex) {
		try {
			
			int n = fontIndex * 4;
			if (backgroundDrawableBusStop[n]==null){
				return null;
			}
			
			Integer[] copy = new Integer[4];
			for (int i=0; i<4; i++){
				copy[i] = backgroundDrawableBusStop[n+i];
			}
			return copy;

		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Same class-based slicing and null results as getBackgroundDrawableBusStop, over the
	 * nearest-arrival table.
	 */
	public static Integer[] getBackgroundDrawableNearestArrivalAndNearestStop(int fontIndex) {
		try {
			
			int n = fontIndex * 4;
			if (backgroundDrawableNearestArrivalAndNearestStop[n]==null){
				return null;
			}
			
			Integer[] copy = new Integer[4];
			for (int i=0; i<4; i++){
				copy[i] = backgroundDrawableNearestArrivalAndNearestStop[n+i];
			}
			return copy;

		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Maps a minute value to one of the class's four slots at n = class*4, with a class beyond the
	 * table falling back to class 0. A null slot 0 hands the whole choice to ArrivalTimeColor.
	 * Otherwise -98 gives slot 3, other values from -9999 to -1 give slot 0, values below -9999 or
	 * from 0 to 29 give slot 1, 120 and over give slot 3, and 30 to 119 give slot 2. For entry 16
	 * and 45 minutes, n = 20 and position 22 is returned.
	 */
	public static Integer getArrivalTimeBackgroundColor (Integer[] dataList, int fontIndex, int seqMinute){
		int n = fontIndex / 3 * 4;
		// n > length-4 means the class has no full four slots; class 10 would give n = 40 > 36.
		if (n>dataList.length-4){
			n = 0;
		}
		if (dataList[n]==null){
			return ArrivalTimeColor.getArrivalTimeBackgroundColor(seqMinute);
		}
		// -98 is tested first because the negative-range branch below would otherwise take it.
		if (seqMinute == -98) {
			// no operating
			return dataList[n + 3];
		} else if (seqMinute < 0 && seqMinute >= -9999) {
			// not running
			return dataList[n];
		} else if (seqMinute < 30 || seqMinute < -9999) {
			// coming soon, less than 30 min
			return dataList[n + 1];
		} else if (seqMinute >= 120) {
			return dataList[n + 3];
		} else {
			return dataList[n + 2];
		}
	}

	/**
	 * Text color for bus-stop views from the working table, chosen by the minute rule above.
	 */
	public static Integer getArrivalTimeColorBusStop(int fontIndex, int seqMinute){
		return getArrivalTimeBackgroundColor(arrivalTimeColorBusStop, fontIndex, seqMinute);
	}
	
	/**
	 * Text color for nearest-arrival views from its own working table, chosen by the same minute
	 * rule.
	 */
	public static Integer getArrivalTimeColorNearestArrivalAndNearestStop(int fontIndex, int seqMinute){
		return getArrivalTimeBackgroundColor(arrivalTimeColorNearestArrivalAndNearestStop, fontIndex, seqMinute);
	}
	
	/**
	 * Class-based: entry/3 indexes the ten-element table.
	 */
	public static boolean isImgLineVisible(int fontIndex) {
			return bIsImgLineVisible[fontIndex/3];

	}
	
	/**
	 * Returns the class row; the locale matches when it contains "en" anywhere, whereas icons and
	 * descriptions test it as a prefix.
	 */
	public static String[] getArrivalTimeText(String locale, int fontIndex) {
		if (locale.toLowerCase().contains("en")){
			return arrivalTimeTextEn[fontIndex / 3];
		} else {
			return arrivalTimeText[fontIndex / 3];
		}
	}
	
	public static Integer[] getTrianglePointerType(int fontIndex) {
			return trianglePointerType[fontIndex/3];
	}
	
	/**
	 * Entry-based, unlike the class-based getters around it; returns null for classes without a
	 * line.
	 */
	public static Integer getVerticalImgLine(int fontIndex) {
			return verticalImgLine[fontIndex];
	}
	
	public static Integer getBorderBackground(int fontIndex) {
		return borderBackground[fontIndex/3];
}
	
	/**
	 * Per-class working colors; null means no custom color is set for that class.
	 */
	public static Integer getStopNameColor(int fontIndex) {
		return stopNameColor[fontIndex/3];
	}

	public static Integer getStopNameBackgroundColor(int fontIndex) {
		return stopNameBackgroundColor[fontIndex/3];
	}
	
	public static Integer getPlateNumTextColor(int fontIndex) {
		return plateNumTextColor[fontIndex/3];
	}
	
	public static Integer getPlateNumBackgroundColor(int fontIndex) {
		return plateNumBackgroundColor[fontIndex/3];
	}
	
	/**
	 * True when the saved entry's name contains "8", which among the names only small8, medium8
	 * and large8 do (class 7). Any exception gives false.
	 */
	public static boolean getHorizontalFlag(){
		try{
			String fontName = getFontName();
			if (fontName.contains("8")){
				return true;
			}
		} catch (Exception ex){}
		return false;
	}
	
	public static boolean isSupportedCity(String cityId, int fondIndexClass){
		try{
			if (fondIndexClass>=0 && fondIndexClass < supportedCity.length){
				if (supportedCity[fondIndexClass]==null){
					return true;
				}
				if (supportedCity[fondIndexClass].contains("@" + cityId)){
					return true;
				}
			}
		} catch (Exception ex){}
		return false;
	}
	
	/**
	 * fondIndexClass is divided by 3 below, so it takes an entry index (0 to 29). The city id is
	 * the first three characters of routeId; shorter ids and classes without a list are accepted.
	 * A route is rejected when its city belongs to a group whose marker is listed or when "@"+city
	 * appears in the list, and any exception, including an out-of-range class, accepts it.
	 */
	public static boolean isSupportedRouteId(int fondIndexClass, String routeId){
		try{
			String cityId;
			if (routeId.length()>=3){
				cityId = routeId.substring(0,3);
			} else {
				return true;
			}
			fondIndexClass = fondIndexClass / 3;
			if (notSupportedRoute[fondIndexClass]==null){
				return true;
			}
			if (Pd.isLOSGroupCity(cityId) && notSupportedRoute[fondIndexClass].contains("@losgroup")){
				return false;
			}
			
			if (DownloadEstimateTime.isCTAGroupCity(cityId) && notSupportedRoute[fondIndexClass].contains("@ctagroup")){
				return false;
			}
			
			if (DownloadEstimateTime.isOCTGroupCity(cityId) && notSupportedRoute[fondIndexClass].contains("@octgroup")){
				return false;
			}
			
			if (notSupportedRoute[fondIndexClass].contains("@" + cityId)){
				return false;
			}
		} catch (Exception ex){}
		return true;
	}
	
	/**
	 * Keeps styleIndex when the route is accepted; otherwise moves to class notSupportedStyleIndex
	 * with the same size column, so 22 becomes 4*3 + 22%3 = 13.
	 */
	public static int getSupportedRouteStyleIndex(int styleIndex, String routeId){
		if (isSupportedRouteId(styleIndex, routeId)){
			return styleIndex;
		} else {
			return notSupportedStyleIndex*3+styleIndex%3;
		}
	}
	
	public static boolean isSupportedHorizontalRouteId(String routeId){
		return isSupportedRouteId(horizontalStyleIndex, routeId);
	}
	
	/**
	 * Picks an icon for class fontIndexClass/3 by summing cardId's char codes modulo the list
	 * size: "AB" gives 65+66 = 131, and 131 % 6 = 5 selects the last icon. Equal ids always map to
	 * the same icon, and an empty id picks the first. A null id or out-of-range class yields null
	 * through the catch.
	 */
	public static Integer getPlateNumDrawableInside(Integer[][] plateNumDrawableList, int fontIndexClass, String cardId){
		try{
			fontIndexClass = fontIndexClass / 3;
			if (plateNumDrawableList[fontIndexClass]==null){
				return null;
			}
			Integer[] iconList = plateNumDrawableList[fontIndexClass];
			int myCode = 0;
			for (int i=0; i<cardId.length(); i++){
				myCode += cardId.charAt(i);
			}
			int index = myCode % iconList.length;
			return iconList[index];
		} catch (Exception ex){
			return null;
		}
	}
	
	public static Integer getPlateNumDrawable(int fontIndexClass, String cardId){
		return getPlateNumDrawableInside(plateNumDrawable, fontIndexClass, cardId);
	}
	
	public static Integer getPlateNumDrawableLowFloor(int fontIndexClass, String cardId){
		return getPlateNumDrawableInside(plateNumDrawableLowFloor, fontIndexClass, cardId);
	}
	
	/**
	 * fontSize is an entry index and arrivalTimeTextColor a slot 0 to 3; entry 16 with slot 2
	 * reads position 22. A null entry becomes -1.
	 */
	public static int getArrivalTimeBackgroundColor(int fontSize, int arrivalTimeTextColor){
		int n = fontSize / 3 * 4;
		Integer backgroundColor = arrivalTimeBackgroundColor[n+arrivalTimeTextColor];
		if (backgroundColor==null){
			return -1;
		}

		return backgroundColor;
	}
	
	/**
	 * Here fontSize is a position in the 40-slot tables (class*4+slot), not an entry. It updates
	 * both text tables and the background table, then persists under RecentCustomColor slot
	 * fontSize%4, so 21 saves slot 1; applyCustomColor later reads those slots back. Drawables are
	 * not repainted here; applyCustomColorRuntime does that.
	 */
	public static void setCustomTextColor(int fontSize, int arrivalTimeTextColor, int backgroundColor){
		arrivalTimeColorBusStop[fontSize] = arrivalTimeTextColor;
		arrivalTimeColorNearestArrivalAndNearestStop[fontSize] = arrivalTimeTextColor;
		arrivalTimeBackgroundColor[fontSize] = backgroundColor;
		RecentCustomColor.writeRecentLanguage(fontSize % 4, arrivalTimeTextColor, backgroundColor);
	}
	
	/**
	 * index is a class number; the pair is saved under RecentCustomColor slot 4, which
	 * applyCustomColor reads.
	 */
	public static void setStopNameColor(int index, int textColor, int backgroundColor){
		stopNameColor[index] = textColor;
		stopNameBackgroundColor[index] = backgroundColor;
		RecentCustomColor.writeRecentLanguage(4, textColor, backgroundColor);
	}
	
	/**
	 * Works like setStopNameColor for plate numbers and saves under slot 5. The plate drawable is
	 * not recolored here; applyCustomColor does that.
	 */
	public static void setPlateNumColor(int index, int textColor, int backgroundColor){
		plateNumTextColor[index] = textColor;
		plateNumBackgroundColor[index] = backgroundColor;
		RecentCustomColor.writeRecentLanguage(5, textColor, backgroundColor);
	}
	
	/**
	 * Stores both flags for class type and saves them as 1/0 under slot 6. A type outside 0 to 9
	 * throws on the first write, so nothing changes and nothing is saved.
	 */
	public static void setShowSeqCircle(int type, boolean bShow, boolean bFilled){
		try{
			bShowSeqCircle[type] = bShow;
			bShowSeqCircleFilled[type] = bFilled;
			RecentCustomColor.writeRecentLanguage(6, bShow ? 1:0, bFilled ? 1:0);
		}catch(Exception ex){}
	}
	
	/**
	 * Out-of-range types read as false, as in the two getters below.
	 */
	public static boolean getShowSeqCircle(int type){
		try{
			return bShowSeqCircle[type];
		}catch(Exception ex){return false;}
	}
	
	public static boolean getShowSeqCircleFilled(int type){
		try{
			return bShowSeqCircleFilled[type];
		}catch(Exception ex){return false;}
	}
	
	public static boolean getFlashPlateNum(int type){
		try{
			return bFlashPlateNum[type];
		}catch(Exception ex){return false;}
	}
	
	/**
	 * Runs only for entries of the user-defined class (16/3 = 5), whose slots start at myIndex =
	 * 20. For each RecentCustomColor slot 0 to 6 it reads a saved "text background" pair or takes
	 * defaults, writes them into the working tables, and recolors drawable resources for slots 0
	 * to 3 and 5. Any exception ends the whole loop silently, leaving earlier slots applied.
	 */
	public static void applyCustomColor(Activity myself, int fontSize){
		try{
			int fontSizeClass = fontSize / 3;
			if (fontSizeClass != customIndex / 3){
				return;
			}
			
			// myIndex/4 recovers the class number for the per-class tables.
			int myIndex = fontSize / 3 * 4;
			// slots 0-3: arrival time colors, 4: stop name, 5: plate number, 6: sequence circle flags
			for (int arrivalTimeTextColor=0; arrivalTimeTextColor<7; arrivalTimeTextColor++){
				String customColor = RecentCustomColor.readRecentLanguage(arrivalTimeTextColor);
				Integer arrivalTime;
				Integer backgroundColor;
				if (customColor!=null) {
					// A saved value is two space-separated ints: text color then background, or
					// for slot 6 the two flags as 1 or 0.
					String sList[] = customColor.split(" ");
					arrivalTime = Integer.parseInt(sList[0]);
					backgroundColor = Integer.parseInt(sList[1]);
				} else {
					// Slot 6 without a saved value turns both circle flags off.
					if (arrivalTimeTextColor == 6){
						arrivalTime = 0;
						backgroundColor = 0;
					} else if (arrivalTimeTextColor == 5){
						arrivalTime = plateNumTextColorSrc[myIndex/4];
						backgroundColor = plateNumBackgroundColorSrc[myIndex/4];
					} else if (arrivalTimeTextColor == 4){
						arrivalTime = stopNameColorSrc[myIndex/4];
						backgroundColor = stopNameBackgroundColorSrc[myIndex/4];
					} else {					
						// Defaults come from the Src tables, so an unsaved slot reverts to the
						// built-in value rather than to an earlier runtime change.
						arrivalTime = arrivalTimeColorBusStopSrc[myIndex + arrivalTimeTextColor];
						backgroundColor = arrivalTimeBackgroundColorSrc[myIndex + arrivalTimeTextColor];
					}
				}
				if (arrivalTimeTextColor == 6){
					bShowSeqCircle[myIndex/4] = (arrivalTime == 1);
					bShowSeqCircleFilled[myIndex/4] = (backgroundColor == 1);
				} else if (arrivalTimeTextColor==5){
					plateNumBackgroundColor[myIndex/4] = backgroundColor;
					plateNumTextColor[myIndex/4] = arrivalTime;
					if (plateNumBackground[myIndex/4]!=null){						
						// getDrawable result is recolored without mutate(), so the change is made
						// on state shared with other drawables loaded from this resource.
						GradientDrawable plateNumDrawable = (GradientDrawable) myself.getResources()
								.getDrawable(plateNumBackground[myIndex/4]);
						// Gradient runs from the chosen color to a 40% lighter tint, and the
						// one-pixel stroke keeps the base color.
						plateNumDrawable.setColors(plateNumGradientColor(backgroundColor));
						plateNumDrawable.setStroke(1, backgroundColor);
					}
				} else if (arrivalTimeTextColor==4){
					stopNameBackgroundColor[myIndex/4] = backgroundColor;
					stopNameColor[myIndex/4] = arrivalTime;
				} else {
					arrivalTimeBackgroundColor[myIndex + arrivalTimeTextColor] = backgroundColor;
					arrivalTimeColorBusStop[myIndex + arrivalTimeTextColor] = arrivalTime;

					arrivalTimeColorNearestArrivalAndNearestStop[myIndex + arrivalTimeTextColor] = arrivalTime;
					
					GradientDrawable backgroundDrawableSrc = (GradientDrawable) myself
							.getResources().getDrawable(
									backgroundDrawableBusStop[myIndex + arrivalTimeTextColor]);
					backgroundDrawableSrc.setColor(backgroundColor);
					// A background of -1 means the slot has no own background, so the stroke takes
					// the text color instead.
					if (backgroundColor!=-1){
						backgroundDrawableSrc.setStroke(1,backgroundColor);
					} else {
						backgroundDrawableSrc.setStroke(1, arrivalTime);
					}

					// The nearest-arrival drawable has its own try, so a missing layer or a
					// drawable of another type skips only this step and the remaining slots still
					// run.
					try {

						LayerDrawable stopNameDrawable2Src = (LayerDrawable) myself
								.getResources()
								.getDrawable(
										backgroundDrawableNearestArrivalAndNearestStop[
												myIndex + arrivalTimeTextColor]);

						GradientDrawable backgroundDrawableSrc2 = (GradientDrawable) stopNameDrawable2Src
								.findDrawableByLayerId(R.id.outerShadow);

						// With a -1 background the shadow layer is filled and stroked with the
						// text color; otherwise both use the background color.
						if (backgroundColor==-1){
							backgroundDrawableSrc2.setColor(arrivalTime);
							backgroundDrawableSrc2.setStroke(1,arrivalTime);
						} else {
							backgroundDrawableSrc2.setColor(backgroundColor);
							backgroundDrawableSrc2.setStroke(1,backgroundColor);
						}

						GradientDrawable backgroundDrawableSrc3 = (GradientDrawable) stopNameDrawable2Src
								.findDrawableByLayerId(R.id.outerRectangle);

						// The rectangle layer follows the same stroke rule as the bus-stop
						// drawable.
						backgroundDrawableSrc3.setColor(backgroundColor);
						if (backgroundColor!=-1){
							backgroundDrawableSrc3.setStroke(1, backgroundColor);
						} else {
							backgroundDrawableSrc3.setStroke(1, arrivalTime);
						}
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Uses applyBackgroundAlwaysFlag 0, so only the bus-stop drawables are repainted.
	 */
	public static void applyCustomColorRuntime(Activity myself, int fontSize){
		applyCustomColorRuntime(myself, fontSize, 0);
	}
	
	/**
	 * Repaints the drawables of the user-defined class's four slots from the working tables, not
	 * the saved files, so it shows changes made by setCustomTextColor. With a nonzero flag, a slot
	 * whose two drawable table entries compare unequal with != is painted on the layered
	 * nearest-arrival drawable instead of the bus-stop one. Exceptions end the loop silently.
	 */
	public static void applyCustomColorRuntime(Activity myself, int fontSize, int applyBackgroundAlwaysFlag){
		try{
			int fontSizeClass = fontSize / 3;
			if (fontSizeClass != customIndex / 3){
				return;
			}
			
			int myIndex = fontSize / 3 * 4;
			for (int m=0; m<4; m++){
				int arrivalTime = arrivalTimeColorBusStop[myIndex + m];
				// Unboxing into int needs non-null entries, which slots 20 to 23 hold by default.
				int backgroundColorSrc = arrivalTimeBackgroundColor[myIndex + m];
				if (applyBackgroundAlwaysFlag!=0 && backgroundDrawableBusStop[myIndex+m] != backgroundDrawableNearestArrivalAndNearestStop[myIndex+m]){
					LayerDrawable stopNameDrawable2Src = (LayerDrawable) myself
							.getResources()
							.getDrawable(
									backgroundDrawableNearestArrivalAndNearestStop[
											myIndex + m]);

					GradientDrawable backgroundDrawableSrc2 = (GradientDrawable) stopNameDrawable2Src
							.findDrawableByLayerId(R.id.outerShadow);

					if (backgroundColorSrc==-1){
						backgroundDrawableSrc2.setColor(arrivalTime);
						backgroundDrawableSrc2.setStroke(1,arrivalTime);
					} else {
						backgroundDrawableSrc2.setColor(backgroundColorSrc);
						backgroundDrawableSrc2.setStroke(1,backgroundColorSrc);
					}

					GradientDrawable backgroundDrawableSrc3 = (GradientDrawable) stopNameDrawable2Src
							.findDrawableByLayerId(R.id.outerRectangle);

					backgroundDrawableSrc3.setColor(backgroundColorSrc);
					if (backgroundColorSrc!=-1){
						backgroundDrawableSrc3.setStroke(1, backgroundColorSrc);
					} else {
						backgroundDrawableSrc3.setStroke(1, arrivalTime);
					}

				} else {
					GradientDrawable backgroundDrawableSrc = (GradientDrawable) myself
							.getResources().getDrawable(
									backgroundDrawableBusStop[myIndex + m]);
					backgroundDrawableSrc.setColor(backgroundColorSrc);
					if (backgroundColorSrc!=-1){
						backgroundDrawableSrc.setStroke(1,backgroundColorSrc);
					} else {
						backgroundDrawableSrc.setStroke(1, arrivalTime);
					}
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Returns {color, lighter(color, 0.4)} as the two stops of the plate-number gradient.
	 */
	public static int[] plateNumGradientColor(int color){
		int[] linear4Color = new int[2];
		linear4Color[0] = color;
		linear4Color[1] = lighter(color, plateNumLighterScale);
		return linear4Color;
	}
	
	/**
	 * Moves each RGB channel toward 255 by fraction and keeps alpha; the formula reduces to
	 * c*(1-f) + 255f, truncated to int. With f = 0.4, a channel of 0 becomes 0.4*255 = 102, and a
	 * channel of 100 ends near 60 + 102 = 162.
	 */
	public static int lighter(int color, float fraction) {
	       int red = Color.red(color);
	       int green = Color.green(color);
	       int blue = Color.blue(color);
	       int alpha = Color.alpha(color);
	       try{
		       red = (int) ((red * (1 - fraction) / 255 + fraction) * 0xFF);
		       green = (int) ((green * (1 - fraction) / 255 + fraction) * 0xFF);
		       blue = (int) ((blue * (1 - fraction) / 255 + fraction) * 0xFF);
		       return Color.argb(alpha, red, green, blue);
	       } catch(Exception ex){
	    	   return color;
	       }
	}
	
	/**
	 * Returns defaultHkWholeRouteIndex (16) unless it falls outside the 30 entries, in which case
	 * 0.
	 */
	public static int getHkWholeRouteFontIndex(){
		int index = defaultHkWholeRouteIndex;
		if (index >= fontName.length || index < 0)
			index = 0;
		return index;
	}
	
	/**
	 * Returns defaultSinNoRouteStopIndex (7) unless it falls outside the 30 entries, in which case
	 * 0.
	 */
	public static int getSinSequenceRouteStopFontIndex(){
		int index = defaultSinNoRouteStopIndex;
		if (index >= fontName.length || index < 0)
			index = 0;
		return index;
	}
}
