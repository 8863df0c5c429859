package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.ArrivalTimeColor;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.FontFace;
import com.calretro.busquerysystemsfm.LowFloorBus;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.SelectFavoriteStopFolder;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	Activity activity;
	Context mContext;
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> mNextBusTime=null;
	public ArrayList<String> nearStopLocationId;
	public HashMap<String, HashSet<String>> mBusNearStopInfo;
	int mShowType=0;
	HashMap<String, ArrayList<String>> mAllSchedule;
	HashMap<String, String> mDirHasArrivalTime;
	EstimatedDepart mEstimatedDepart;
	boolean bShowEstimatedDepart;
	View mClickedFavoriteStopView;
	public HashMap<String, String> favoriteStop;
	public boolean bShowCarInfoHint=true;
	int mRecentFontIndex=0;
	String mLanguage;
	public Integer mPlateNumHeight;
	String mGoBack=null;
	HashMap<String, String> fullStopSchedule;
	boolean mShowHorizontal;
	int minD1Seq,minD0Seq;
	Integer[] customRouteColor;
	HashMap<String, HashMap<Integer, String>> mFareSection; //hk
	public static String noEnRoute="No current prediction";
	public static String noOtherRoute="No other prediction";
	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener;
	HashMap<String, String> mHasStopSchedule;
	boolean mShowNextBusFlag;
	View.OnClickListener clickPlateNum;
	boolean bShowSeqCircle;
	boolean bFlashPlateNum;
	boolean bShowSeqCircleFilled;
	boolean bBoldFace=false;

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater=activity.getLayoutInflater();
		final ViewHolder holder;
		boolean bExtraStyle=RecentFontSize.isExtraStyle(mRecentFontIndex);
		boolean bBubbleType=RecentFontSize.isBubbleType(mRecentFontIndex);
		boolean bMiddleType=RecentFontSize.isMiddleType(mRecentFontIndex);
		boolean bImgLineVisible=RecentFontSize.isImgLineVisible(mRecentFontIndex);
		int nCircleDigitFontSize=RecentFontSize.getCircleDigitFontSize(mRecentFontIndex);
		Float timeDigitFontSize=RecentFontSize.getTimeDigitFontSize(mContext, mRecentFontIndex);
		String[] arrivalTimeText=RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
		Integer[] arrivalTimePointerType=RecentFontSize.getTrianglePointerType(mRecentFontIndex);
		Integer vertImgLine=RecentFontSize.getVerticalImgLine(mRecentFontIndex);
		Integer borderBackground=RecentFontSize.getBorderBackground(mRecentFontIndex);
		Integer stopNameColor=RecentFontSize.getStopNameColor(mRecentFontIndex);
		try {
			if (customRouteColor!=null) {
				stopNameColor=customRouteColor[0];
			}
		} catch (Exception e) {
		}
		RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex);//for custom color fast apply
		if (mShowHorizontal) {
			return getViewRouteStopHorizontal(position, convertView, parent);
		}
		if (convertView==null) {
			convertView=inflater.inflate(R.layout.adaptor_busstop, null);
			holder=new ViewHolder();
			holder.mStopName=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopStopName);
			FontFace.setFont(mLanguage, mContext, holder.mStopName, bBoldFace);
			holder.mArrivalTime=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTime);
			holder.mArrivalTimeImgTriangleSrc=(ImageView)convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangleSrc);
			holder.mPlateNum=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopPlateNum);
			FontFace.setFont(mLanguage, mContext, holder.mPlateNum);
			holder.mPlatform=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopPlatform);
			FontFace.setFont(mLanguage, mContext, holder.mPlatform);
			holder.mAdditionalMsg=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopAdditionalMsg);
			holder.mArrivalTimePb=(ProgressBar)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeProgress);
			holder.mArrivalTimeImg=(ImageView)convertView.findViewById(R.id.ivAdaptorBusStopArrivalTime);
			holder.mArrivalTimeImgLine=(ImageView)convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeVerticalLine);
			holder.mArrivalTimeTvLine=(RelativeLayout)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLine);
			holder.mArrivalTimeTvLineMain=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain);
			holder.mArrivalTimeTvLineSub=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineSub);
			holder.mArrivalTimeImgTriangle=(ImageView)convertView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangle);
			holder.mFavorite=(ImageButton)convertView.findViewById(R.id.imgBtnAdaptorBusStopFavorite);
			holder.mStopNameHead=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopStopNameHead);
			FontFace.setFont(mLanguage, mContext, holder.mStopNameHead);
			holder.mStopNo=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopStopNo);
			holder.mAdaptor=(LinearLayout)convertView.findViewById(R.id.LinearLayoutBusStop);
			holder.mllArrivalTime=(RelativeLayout)convertView.findViewById(R.id.llBusStopArrivalTime);
			holder.mllParentArrivalTime=(LinearLayout)convertView.findViewById(R.id.LinearLayoutParentBusStopArrivalTime);
			holder.mllLinkedLine=(RelativeLayout)convertView.findViewById(R.id.llLinkLine);
			holder.mLlNextBusInfo=(LinearLayout)convertView.findViewById(R.id.llAdaptorBusStopNextBusInfo);
			holder.mTvNextBusInfo1=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopNextBusInfo1);
			holder.mTvNextBusInfo2=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopNextBusInfo2);
			holder.mRefresh=(ImageButton)convertView.findViewById(R.id.imgBtnAdaptorBusStopRefresh);
			holder.mShowSchedule=(ImageButton)convertView.findViewById(R.id.imgBtnAdaptorBusStopShowSchedule);
			holder.mBufferStart=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopBufferStart);
			holder.mBufferEnd=(TextView)convertView.findViewById(R.id.tvAdaptorBusStopBufferEnd);
			holder.mSeqCircle=(TextView)convertView.findViewById(R.id.imgLinkLineCircle);
			holder.mImgLinkedLine=(ImageView)convertView.findViewById(R.id.imgLinkLine);
			try {
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
				FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
				FontFace.setFont(mLanguage, mContext, holder.mStopNo);
				FontFace.setFont(mLanguage, mContext, holder.mSeqCircle, bBoldFace);
			} catch (Exception e) {
			}
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag();
		}
		holder.mBufferStart.setTextColor(Color.parseColor("#bbbbbb"));
		holder.mBufferStart.setBackgroundColor(Color.parseColor("#efffff"));
		holder.mBufferEnd.setTextColor(Color.parseColor("#bbbbbb"));
		holder.mBufferEnd.setBackgroundColor(Color.parseColor("#efffff"));
		if (mRecentFontIndex/3==RecentFontSize.customIndex/3) {
			Integer textColor=RecentFontSize.getStopNameColor(RecentFontSize.customIndex);
			if (textColor!=null) {
				int industry=RecentFontSize.lighter(textColor, (float) 0.3);
				holder.mBufferStart.setTextColor(industry);
				holder.mBufferEnd.setTextColor(industry);
			}
			Integer bgColor=RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
			if (bgColor!=null) {
				int lighterBgColor=RecentFontSize.lighter(bgColor, (float) 0.3);
				holder.mBufferStart.setBackgroundColor(lighterBgColor);
				holder.mBufferEnd.setBackgroundColor(lighterBgColor);
			}
		}
		holder.mBufferStart.setVisibility(View.INVISIBLE);
		holder.mBufferEnd.setVisibility(View.INVISIBLE);
		holder.mllLinkedLine.setVisibility(View.GONE);
		holder.mPlateNum.setVisibility(View.VISIBLE);
		holder.mPlatform.setVisibility(View.GONE);
		holder.mAdditionalMsg.setVisibility(View.GONE);
		holder.mArrivalTime.setVisibility(View.VISIBLE);
		holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
		holder.mArrivalTimePb.setVisibility(View.GONE);
		holder.mArrivalTimeImg.setVisibility(View.GONE);
		holder.mArrivalTimeImgLine.setVisibility(View.GONE);
		holder.mArrivalTimeTvLine.setVisibility(View.GONE);
		holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
		holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
		holder.mStopNameHead.setVisibility(View.GONE);
		holder.mLlNextBusInfo.setVisibility(View.GONE);
		holder.mRefresh.setVisibility(View.GONE);
		holder.mShowSchedule.setVisibility(View.GONE);
		float cSize=mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material);
		holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, cSize);
		if (bExtraStyle) {
			holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
		}
		try {
			if (mPlateNumHeight==null) {
				holder.mPlateNum.setText("ONE");
				holder.mPlateNum.measure(0, 0);
				mPlateNumHeight=holder.mPlateNum.getMeasuredHeight();
			}
			holder.mAdditionalMsg.setAlpha(1);
			holder.mAdditionalMsg.clearAnimation();
		} catch (Exception e) {
		}
		final StopInfo tmpListItem=stopInfoList.get(position);
		holder.mBufferStart.setText("");
		holder.mBufferEnd.setText("");
		if (isInFareBufferStart(tmpListItem)) {
			holder.mBufferStart.setVisibility(View.VISIBLE);
			holder.mBufferStart.setText(Translation.translation(mLanguage, "分段緩衝區開始", ""));
		}
		if (isInFareBufferEnd(tmpListItem)) {
			holder.mBufferEnd.setVisibility(View.VISIBLE);
			holder.mBufferEnd.setText(Translation.translation(mLanguage, "分段緩衝區結束", ""));
		}
		Drawable drawable;
		if (mShowType==0) {
			holder.mFavorite.setVisibility(View.GONE);
			drawable = activity.getResources().getDrawable(
					R.drawable.menu482);
			holder.mFavorite.setImageDrawable(drawable);
		} else {
			holder.mFavorite.setVisibility(View.VISIBLE);
			if (favoriteStop.keySet().contains(tmpListItem.stopId+":"+tmpListItem.routeId)) {
				drawable = activity.getResources().getDrawable(
						R.drawable.favorite48);
				holder.mFavorite.setImageDrawable(drawable);
			} else {
				drawable = activity.getResources().getDrawable(
						R.drawable.favoriteempty48);
				holder.mFavorite.setImageDrawable(drawable);
			}
		}
		holder.item=tmpListItem;
		String[] nextBusInfo=getNextBusInfo(tmpListItem.plateNum);
		String nextBusPlate=nextBusInfo[0];
		String nextBusTime=nextBusInfo[1];
		// next bus time shown in the info lines only when enabled
		String shownNextBusTime;
		if (!Config.showNextBus.equals("0") && mShowNextBusFlag) {
			shownNextBusTime=nextBusTime;
		} else {
			shownNextBusTime=null;
		}
		
		//linked line START
		try {
			if (RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId) || bExtraStyle || bMiddleType) {
				LinearLayout.LayoutParams llpp=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				llpp.setMargins(0, 0, 0, 0);
				holder.mllParentArrivalTime.setLayoutParams(llpp);
				RelativeLayout.LayoutParams llp=new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				int mrgn=(int) (5*mContext.getResources().getDisplayMetrics().density);
				llp.setMargins(mrgn, mrgn, mrgn, mrgn);
				holder.mArrivalTime.setLayoutParams(llp);
				holder.mAdaptor.setPadding(0, 0, 0, 0);
				if (RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId) || bExtraStyle) {
					if (bImgLineVisible || RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
						holder.mArrivalTimeImgLine.setVisibility(View.VISIBLE);
					} else {
						holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
					}
					holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
					holder.mArrivalTimeImgTriangle.setVisibility(View.VISIBLE);
					if (borderBackground!=null) {
						drawable=activity.getResources().getDrawable(borderBackground);
					} else {
						drawable=activity.getResources().getDrawable(R.drawable.border_rectangle);
					}
					if (mRecentFontIndex/3==RecentFontSize.customIndex/3) {
						GradientDrawable gd=(GradientDrawable) drawable;
						Integer bgColor=RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
						try {
							if (customRouteColor!=null) {
								bgColor=customRouteColor[1];
							}
						} catch (Exception e) {
						}
						if (bgColor!=null) {
							gd.setColor(bgColor);
						} else {
							drawable=activity.getResources().getDrawable(R.drawable.border_rectangle);
						}
					}
					holder.mllParentArrivalTime.setBackground(drawable);
					LinearLayout.LayoutParams llpt=new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					if (!bExtraStyle) {
						llpt.setMargins(toPixel(mContext, 5), 0, toPixel(mContext, 10), 0);
					}
					holder.mllArrivalTime.setLayoutParams(llpt);
				} else {
					holder.mllLinkedLine.setVisibility(View.VISIBLE);
					holder.mSeqCircle.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
					holder.mImgLinkedLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong));
				}
				if (bExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTime.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
					holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(vertImgLine));
				}
				if (bMiddleType) {
					holder.mArrivalTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
				}
				if (tmpListItem.routeId.startsWith("lot")) {
					holder.mArrivalTimeTvLine.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
					holder.mArrivalTimeImgLine.setVisibility(View.GONE);
					holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);					
					holder.mllLinkedLine.setVisibility(View.GONE);
				}
			}
			if ((!bBubbleType && !bExtraStyle && !bMiddleType) || RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
				holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
				RelativeLayout.LayoutParams llp=new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				llp.setMargins(toPixel(mContext, 3), 0, toPixel(mContext, 6), 0);
				holder.mArrivalTime.setLayoutParams(llp);
			}
		} catch (Exception e) {
		}
		//linked line END
		
		if (bShowSeqCircle) {
			try {
				if (tmpListItem.goBack.equals("1")) {
					holder.mSeqCircle.setText(""+(tmpListItem.sequenceNo-minD1Seq+1));
				} else {
					holder.mSeqCircle.setText(""+(tmpListItem.sequenceNo-minD0Seq+1));
				}
				holder.mllLinkedLine.setVisibility(View.VISIBLE);
				holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
				setSeqCircleAndVerticalLine(activity, mRecentFontIndex, bShowSeqCircleFilled, holder.mSeqCircle, holder.mImgLinkedLine, null);
				if (borderBackground!=null) {
					drawable=activity.getResources().getDrawable(borderBackground);
					Integer bgColor=RecentFontSize.getStopNameBackgroundColor(mRecentFontIndex);
					if (bgColor!=null) {
						GradientDrawable gd=(GradientDrawable) drawable;
						gd.setColor(bgColor);
						gd.setStroke(1, bgColor);
					}
				}
				flashSeqCircle(tmpListItem, holder.mSeqCircle);
			} catch (Exception e) {
			}
		}
		
		holder.mStopName.setSingleLine(false);
		
		if (DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId)) {
			holder.mRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View row2=(View) view.getParent();
					int i=0;
					while (row2.getTag()==null && i<10) {
						row2=(View) row2.getParent();
						i++;
					}
					if (row2!=null) {
						ViewHolder viewHolder=(ViewHolder) row2.getTag();
						enableDownloadLondonBusStatus(viewHolder, 2);
					}
				}
			});
			holder.mShowSchedule.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View row2=(View) view.getParent();
					int i=0;
					while (row2.getTag()==null && i<10) {
						row2=(View) row2.getParent();
						i++;
					}
					if (row2!=null) {
						ViewHolder viewHolder=(ViewHolder) row2.getTag();
						enableDownloadLondonBusStatus(viewHolder, 1);
					}
				}
			});
		}
		
		if (DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bru")|| tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire") || Pd.isNYCGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || tmpListItem.routeId.startsWith("lot") || Pd.isLOSGroupCity(tmpListItem.routeId)) {
			holder.mFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final StopInfo stopInfo=(StopInfo)view.getTag();
					mClickedFavoriteStopView=view;
					if (stopInfo!=null) {
						if (mShowType==0) {
							View row=(View) view.getParent();
							int i=0;
							while (row.getTag()==null && i<10) {
								row=(View) row.getParent();
								i++;
							}
							clickStop(row, stopInfo);
						} else {
							ImageButton ib= (ImageButton)view;
							if (favoriteStop.keySet().contains(stopInfo.stopId+":"+stopInfo.routeId)) {
								//remove favorite
								favoriteStop.remove(stopInfo.stopId+":"+stopInfo.routeId);
								FavoriteStop.remove(stopInfo.stopId+":"+stopInfo.routeId);
								ib.setImageDrawable(activity.getResources().getDrawable(R.drawable.favoriteempty48));
								ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
							} else {
								//show folder list
								SelectFavoriteStopFolder sfsf=new SelectFavoriteStopFolder();
								sfsf.showFavoriteStopFolder(activity, mContext, mLanguage, stopInfo.stopId+":"+stopInfo.routeId, stopInfo.stopLocationId, onAddFavoriteStopDismissListener);
							}
						}
					}
				}
			});
		}
		if (tmpListItem.routeId.startsWith("bru") || tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire") || Pd.isNYCGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || tmpListItem.routeId.startsWith("lot")) {
			holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					if (viewHolder.item.routeId.startsWith("bru") || viewHolder.item.routeId.startsWith("wil") || viewHolder.item.routeId.startsWith("ire") || Pd.isNYCGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(viewHolder.item.routeId) || viewHolder.item.routeId.startsWith("bar") || viewHolder.item.routeId.startsWith("lot")) {
						enableDownloadNYCBusStatus(viewHolder);
					}
				}
			});
			if (bExtraStyle) {
				holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewHolder viewHolder=(ViewHolder) view.getTag();
						if (viewHolder.item.routeId.startsWith("bru") || viewHolder.item.routeId.startsWith("wil") || viewHolder.item.routeId.startsWith("ire") || Pd.isNYCGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(viewHolder.item.routeId) || viewHolder.item.routeId.startsWith("bar") || viewHolder.item.routeId.startsWith("lot")) {
							enableDownloadNYCBusStatus(viewHolder);
						}
					}
				});
			}
			holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					if (viewHolder.item.routeId.startsWith("bru") || viewHolder.item.routeId.startsWith("wil") || viewHolder.item.routeId.startsWith("ire") || Pd.isNYCGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isCTAGroupCity(viewHolder.item.routeId) || DownloadEstimateTime.isOCTGroupCity(viewHolder.item.routeId) || viewHolder.item.routeId.startsWith("bar") || viewHolder.item.routeId.startsWith("lot")) {
						enableDownloadNYCBusStatus(viewHolder);
					}
				}
			});
		}
		if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("lon")) {
			holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					enableDownloadLondonBusStatus(viewHolder, 0);
				}
			});
			if (bExtraStyle) {
				holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewHolder viewHolder=(ViewHolder) view.getTag();
						enableDownloadLondonBusStatus(viewHolder, 0);
					}
				});
			}
			holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					enableDownloadLondonBusStatus(viewHolder, 0);
				}
			});
		}
		if (tmpListItem.routeId.startsWith("tmr")) {
			holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewHolder viewHolder=(ViewHolder) view.getTag();
					StopInfo receiveItem=viewHolder.item;
					if (receiveItem!=null && receiveItem.stopLocationId.length()>3) {
						String str="http://web.metro.taipei/img/ALL/TTPDF/"+receiveItem.stopLocationId.substring(receiveItem.stopLocationId.length()-3)+".pdf";
						Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(str));
						mContext.startActivity(intent);
					}
				}
			});
			if (bExtraStyle) {
				holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ViewHolder viewHolder=(ViewHolder) view.getTag();
						StopInfo receiveItem=viewHolder.item;
						if (receiveItem!=null && receiveItem.stopLocationId.length()>3) {
							String str="http://web.metro.taipei/img/ALL/TTPDF/"+receiveItem.stopLocationId.substring(receiveItem.stopLocationId.length()-3)+".pdf";
							Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(str));
							mContext.startActivity(intent);
						}
					}
				});
			}
		}
		int backgroud = Color.parseColor("#ffffff");
		convertView.setBackgroundColor(backgroud);
		
		isInFareBuffer(tmpListItem);
		if (nearStopLocationId.contains(tmpListItem.stopLocationId)) {
			holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
			holder.mStopName.setBackgroundColor(Color.parseColor("#f0cc16"));
		}else {
			if (stopNameColor!=null) {
				holder.mStopName.setTextColor(stopNameColor);
			} else {
				holder.mStopName.setTextColor(Color.BLACK);
			}
			holder.mStopName.setBackground(null);
		}
		if (mShowType==0) {
			if (Pd.isLOSGroupCity(tmpListItem.routeId) || Pd.isNYCGroupCity(tmpListItem.routeId)) {
				String location="";
				String locationId="";
				location=tmpListItem.name().replace("MTA_", "");
				try {
					Matcher m;
					if (tmpListItem.routeId.startsWith("wdt")) {
						m=Pattern.compile("(.*?)#(.*?\\d+$)").matcher(location);	
					} else {
						m=Pattern.compile("(.*?)#(\\d+$)").matcher(location);
					}
					if (m.find()) {
						location=m.group(1);
						locationId=m.group(2);
					}
				} catch (Exception e1) {
				}
				holder.mStopNo.setVisibility(View.VISIBLE);
				holder.mStopName.setText(location);
				holder.mStopNo.setText(""+locationId);
			} else if (tmpListItem.routeId.startsWith("rom") ||  tmpListItem.routeId.startsWith("wil") ||  tmpListItem.routeId.startsWith("ire") || tmpListItem.routeId.startsWith("ptl") || tmpListItem.routeId.startsWith("sin") || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId)  || tmpListItem.routeId.startsWith("bar") || Gr.isShowStopLocationIdGTFSCity(tmpListItem.routeId)) {
				holder.mStopNo.setVisibility(View.VISIBLE);
				String location=tmpListItem.name();
				String locationId=tmpListItem.stopLocationId.substring(3);
				if (tmpListItem.routeId.startsWith("bar")) {
					locationId=tmpListItem.stopLocationId.substring(3);
					String[] str2=locationId.split("\\.");
					if (str2.length>=2) {
						locationId=str2[1];
					}	
				} else if (tmpListItem.routeId.startsWith("sin")) {
					try {
						String str=(String) ReadBusInfoDB.londonLaptIdStopId.get(tmpListItem.stopLocationId);
						if (str !=null) {
							locationId=str+"("+locationId+")";
						}
					} catch (Exception e) {
					}
				} else if (DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId)) {
					String str=tmpListItem.stopLocationId.substring(3);
					locationId=(String) ReadBusInfoDB.londonLaptIdStopId.get(str);
					try {
						if (locationId==null) {
							locationId=str;
						}
						location=location.replace("MTA_", "");
						Matcher m;
						if (tmpListItem.routeId.startsWith("wdt")) {
							m=Pattern.compile("(.*?)#(.*?\\d+$)").matcher(location);	
						} else {
							m=Pattern.compile("(.*?)#(\\d+$)").matcher(location);
						}
						if (m.find()) {
							location=m.group(1);
							locationId=m.group(2);
						}
					} catch (Exception e) {
					}
				}
				holder.mStopName.setText(location);
				holder.mStopNo.setText(""+locationId);
				if (!Config.bShowLocationId) {
					holder.mStopNo.setVisibility(View.GONE);
				}
			}  else {
				holder.mStopName.setText(tmpListItem.name());
			}
		} else if (mShowType==1) {
			RouteInfo routeInfo=ReadBusInfoDB.getRouteInfo(tmpListItem.routeId);
			String destination="";
			if (routeInfo!=null) {
				if (tmpListItem.goBack.equals("0")) {
					destination=Translation.translation("to")+" "+routeInfo.destination ;
				} else {
					destination=Translation.translation("to")+" "+ routeInfo.departure ;
				}
			}
			holder.mStopName.setTypeface(holder.mStopName.getTypeface(), Typeface.BOLD);
			holder.mStopName.setTextColor(Color.parseColor("#55aabb"));
			if (DownloadEstimateTime.isLOSGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("nyc") || tmpListItem.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar")) {
				//special display
				holder.mStopNameHead.setVisibility(View.VISIBLE);
				String comma;
				boolean bSpace=ShowDetailInfo.formatRouteColor(holder.mStopNameHead ,tmpListItem.routeId);
				if (bSpace) {
					comma=" ";
				} else {
					comma="";
				}
				holder.mStopNameHead.setTypeface(holder.mStopNameHead.getTypeface(), Typeface.BOLD);
				holder.mStopNameHead.setText(comma+tmpListItem.routeName()+" ");
				holder.mStopName.setText(destination);
			} else {
				holder.mStopName.setText(tmpListItem.routeName()+" "+destination );
			}
		}
		tmpListItem.routeId.startsWith("sin");
		Integer timeColor=RecentFontSize.getArrivalTimeColorBusStop(mRecentFontIndex, tmpListItem.estimateTime);
		if (timeColor==null) {
			timeColor=ArrivalTimeColor.getArrivalTimeBackgroundColor(tmpListItem.estimateTime);
		}
		holder.mArrivalTime.setTextColor(timeColor);
		holder.mArrivalTimeTvLineMain.setTextColor(timeColor);
		holder.mArrivalTimeTvLineSub.setTextColor(timeColor);
		
		drawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, tmpListItem.estimateTime, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
		holder.mArrivalTime.setBackground(drawable);
		if (bBubbleType || bMiddleType) {
			holder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, tmpListItem.estimateTime,
					arrivalTimePointerType));
		}
		holder.mArrivalTime.setTag(holder);
		if (bExtraStyle && !RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
			holder.mArrivalTimeTvLine.setBackground(drawable);
			drawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, tmpListItem.estimateTime,
					arrivalTimePointerType);
			if (drawable==null) {
				holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
			} else {
				holder.mArrivalTimeImgTriangle.setBackground(drawable);
			}
		}
		holder.mArrivalTimeTvLine.setTag(holder);
		holder.mArrivalTimeImg.setTag(holder);
		holder.mAdaptor.setTag(holder);
		holder.mFavorite.setTag(tmpListItem);
		if (tmpListItem.routeId.startsWith("cta") || tmpListItem.routeId.startsWith("nyc")) {
			holder.mArrivalTimeTvLine.setBackground(mContext.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
			holder.mArrivalTimeTvLineMain.setVisibility(View.VISIBLE);
			holder.mArrivalTimeTvLineSub.setVisibility(View.VISIBLE);
			holder.mArrivalTimeTvLineMain.setText("");
			holder.mArrivalTimeTvLineSub.setText("");
			holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
			holder.mArrivalTimeTvLineSub.setTextColor(Color.parseColor("#555555"));
		}
		
		holder.mArrivalTime.getLayoutParams().height=holder.mStopName.getLayoutParams().height;
		holder.bHasMRTFareInfo=false;
		if (mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack) && mDirHasArrivalTime.get(mGoBack).equals("4")) {
			holder.bHasMRTFareInfo=true;
		}
		if (holder.bHasMRTFareInfo) {
			if ((mAllSchedule!=null && mAllSchedule.size()>0) || (mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack))) {
				ArrayList<String> scheduleList=mAllSchedule!=null ? mAllSchedule.get(mGoBack) : null;
				if ((scheduleList!=null && scheduleList.size()>0) || (mDirHasArrivalTime!=null && mDirHasArrivalTime.containsKey(mGoBack))) {
					drawable=activity.getResources().getDrawable(R.drawable.expand);
					if (!bMiddleType) {
						holder.mArrivalTime.getLayoutParams().height=135;
					}
					holder.mArrivalTimeImg.setBackground(drawable);
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
					holder.mArrivalTimeImg.getLayoutParams().height=25;
					holder.mArrivalTimeImg.getLayoutParams().width=25;
					holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ViewHolder viewHolder=(ViewHolder) view.getTag();
							showMRTFareInfo(viewHolder.item, "");
						}
					});
					if (bExtraStyle) {
						holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ViewHolder viewHolder=(ViewHolder) view.getTag();
								showMRTFareInfo(viewHolder.item, "");
							}
						});
					}
					holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ViewHolder viewHolder=(ViewHolder) view.getTag();
							showMRTFareInfo(viewHolder.item, "");
						}
					});
				}
			}
		}
		if (!tmpListItem.routeId.startsWith("bru") && !tmpListItem.routeId.startsWith("wil") && !tmpListItem.routeId.startsWith("ire") && !Pd.isNYCGroupCity(tmpListItem.routeId) && !DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) && !DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) && !tmpListItem.routeId.startsWith("bar") && !tmpListItem.routeId.startsWith("lot")) {
			if (!Gr.isHKRealtimeWholeRoute(tmpListItem.routeId) && Config.cityId!=null && Config.cityId.size()>0
					&& (Config.cityId.get(0).equals("hkb") || (!Config.bAllowSGShowAllRouteStops && tmpListItem.routeId.startsWith("sin")))) {
				// show the stop's position within the route instead of an arrival time
				int seqNo=stopInfoList.get(position).sequenceNo-stopInfoList.get(0).sequenceNo+1;
				Drawable seqBackgroundDrawable=ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, 600, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
				if (bExtraStyle) {
					holder.mArrivalTimeTvLine.setBackground(seqBackgroundDrawable);
					holder.mArrivalTimeTvLineMain.setText(""+seqNo);
					drawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, arrivalTimePointerType);
					if (drawable==null) {
						holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
					} else {
						holder.mArrivalTimeImgTriangle.setBackground(drawable);
					}
				} else {
					holder.mArrivalTime.setBackground(seqBackgroundDrawable);
					if (bBubbleType) {
						holder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, arrivalTimePointerType));
					}
					holder.mArrivalTime.setText(""+seqNo);
				}
			} else if (mNextBusTime!=null && position<mNextBusTime.size() && (tmpListItem.estimateTime==-1 || tmpListItem.estimateTime==-99) && !mNextBusTime.get(position).isEmpty()) {
				if (bExtraStyle) {
					holder.mArrivalTimeTvLineMain.setText(mNextBusTime.get(position));
				} else {
					holder.mArrivalTime.setText(mNextBusTime.get(position));
				}
			} else {
				if (tmpListItem.routeId.startsWith("sin")) {
					if (bExtraStyle) {
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, tmpListItem.estimateTime, DownloadEstimateTime.downloadQueueId(tmpListItem), nCircleDigitFontSize, arrivalTimeText);
					} else {
						holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(tmpListItem.estimateTime, DownloadEstimateTime.downloadQueueId(tmpListItem)));
					}
				} else if ((tmpListItem.routeId.startsWith("smr") || tmpListItem.routeId.startsWith("klr")
						|| (tmpListItem.routeId.startsWith("kmr") && DownloadEstimateTime.downloadSourceTypeMRT==0)
						|| tmpListItem.routeId.startsWith("tmr") || tmpListItem.routeId.startsWith("tam")
						|| tmpListItem.routeId.startsWith("tcr")) && position==0) {
					if (bExtraStyle) {
						holder.mArrivalTimeTvLineMain.setText(Translation.translation(mLanguage, "捷運\n預計\n行車\n時間", "Travel\nTime"));
					} else {
						holder.mArrivalTime.setText(Translation.translation(mLanguage, "捷運預計行車時間", "Travel Time"));
					}
				} else if (tmpListItem.estimateTime==-98 && tmpListItem.platform!=null && (DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId))) {
					if (timeDigitFontSize!=null)
						holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitFontSize);
					String[] msgs=tmpListItem.platform.split("@@");
					if (bExtraStyle) {
						holder.mArrivalTimeTvLineMain.setText(msgs[0].substring(0,5));
					} else {
						holder.mArrivalTime.setText(msgs[0].substring(0,5));
					}
				}  else if (tmpListItem.estimateTime==-98 && tmpListItem.platform!=null) {
					if (tmpListItem.routeId.startsWith("hk")) {
						//display only
						holder.mArrivalTime.setText("-");
						holder.mArrivalTimeTvLineMain.setText("-");
						holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
					} else {
						if (timeDigitFontSize!=null)
							holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitFontSize);
						String msg=tmpListItem.platform;
						String[] msgs=msg.split("@@");
						if (bExtraStyle) {
							holder.mArrivalTimeTvLineMain.setText(msgs[0]);
						} else {
							holder.mArrivalTime.setText(msgs[0]);
						}
						if (msgs.length>1) {
							holder.mAdditionalMsg.setVisibility(View.VISIBLE);
							holder.mAdditionalMsg.setText(Html.fromHtml(msgs[1]));
						}
					}
				} else if (tmpListItem.routeId.startsWith("ptl")) {
					if (bExtraStyle) {
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, tmpListItem.estimateTime, DownloadEstimateTime.downloadQueueId(tmpListItem), nCircleDigitFontSize, arrivalTimeText);
					} else {
						holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(tmpListItem.estimateTime, DownloadEstimateTime.downloadQueueId(tmpListItem)));
					}
				} else {
					if (bExtraStyle) {
						ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, tmpListItem.estimateTime, tmpListItem.routeId, nCircleDigitFontSize, arrivalTimeText);
					} else {
						holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(tmpListItem.estimateTime, tmpListItem.routeId));
					}
				}
			}
		} else {
			String str1;
			if (fullStopSchedule.containsKey(tmpListItem.stopId)) {
				str1=fullStopSchedule.get(tmpListItem.stopId);
			} else {
				str1="";
			}
			holder.mStopName.setEllipsize(null);
			holder.mStopName.setSingleLine(false);
			holder.mArrivalTime.setEms(2);
			holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
			if (mShowType==0) {
				holder.mStopName.setTextColor(Color.BLACK);
			}
			if (tmpListItem.nameEng.equals("0")) {
				drawable = activity.getResources().getDrawable(
						R.drawable.schedule);
				holder.mArrivalTimeImg.setBackground(drawable);
				if (!RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				}
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mPlateNum.setVisibility(View.VISIBLE);
				if (tmpListItem.routeId.startsWith("nyc")) {
					showItemArrivalTime(tmpListItem, holder , false);
				}
			} else if (tmpListItem.nameEng.equals("2")) {
				holder.mPlateNum.setVisibility(View.GONE);
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				if (tmpListItem.routeId.startsWith("bru")|| tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire") || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || Pd.isLOSGroupCity(tmpListItem.routeId) || Pd.isNYCGroupCity(tmpListItem.routeId)) {
					String next="";
					if (tmpListItem.routeId.startsWith("bar")) {
						next="<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
					} else {
						next="<font color=#ff0000><u><b>Realtime</b></u></font><br>";
					}
					if (tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
						if (tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire")) {
							holder.mAdditionalMsg.setText(Html.fromHtml(next+tmpListItem.platform.split("@@")[0]+str1));
						} else {
							if (tmpListItem.estimateTime==-98 && tmpListItem.platform!=null && (DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId))) {
								holder.mAdditionalMsg.setText(Html.fromHtml(next+tmpListItem.platform.split("@@")[1]+str1));
							} else {
								holder.mAdditionalMsg.setText(Html.fromHtml(next+tmpListItem.platform+str1));
							}
						}
					} else {
						holder.mAdditionalMsg.setText(Html.fromHtml(next+noEnRoute+str1));
					}
				} else if (tmpListItem.routeId.startsWith("lot") || tmpListItem.routeId.startsWith("ctaL")) {
					if (tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
						holder.mAdditionalMsg.setText(Html.fromHtml(tmpListItem.platform));
					} else {
						holder.mAdditionalMsg.setText(noEnRoute);
					}
				} else {
					if (tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
						String[] str=tmpListItem.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
						if (str.length>=2) {
							holder.mAdditionalMsg.setText(str[1]+"\n"+tmpListItem.platform);
						} else if (str.length>0) {
							holder.mAdditionalMsg.setText(str[str.length-1]+"\n"+tmpListItem.platform);
						}
					} else {
						String[] str=tmpListItem.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
						if (str.length>=2) {
							holder.mAdditionalMsg.setText(str[1]+"\n"+noEnRoute);
						} else if (str.length>0) {
							holder.mAdditionalMsg.setText(str[str.length-1]+"\n"+noEnRoute);
						}
					}
				}
				drawable = activity.getResources().getDrawable(
						R.drawable.scheduleclose);
				holder.mArrivalTimeImg.setBackground(drawable);
				if (!RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				}
				holder.mArrivalTime.setVisibility(View.GONE);
				holder.mFavorite.setVisibility(View.VISIBLE);
				if (DownloadEstimateTime.isOCTGroupCity(tmpListItem.stopId)) {
					holder.mShowSchedule.setVisibility(View.VISIBLE);
				}
				if (tmpListItem.routeId.startsWith("nyc")) {
					showItemArrivalTime(tmpListItem, holder, true);
				}
			} else if (tmpListItem.nameEng.equals("1")) {
				holder.mArrivalTime.setText("");
				holder.mArrivalTimePb.setVisibility(View.VISIBLE);
				if (!RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
				}
				holder.mArrivalTime.setVisibility(View.GONE);
			}
		}
		
		if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack) && !(tmpListItem.routeId.startsWith("sin") || Pd.isLOSGroupCity(tmpListItem.routeId))) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId)
				|| tmpListItem.routeId.startsWith("lon"))  {
			holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));
			if (tmpListItem.nameEng!=null && tmpListItem.nameEng.equals("0")) {
				if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("sin") || Pd.isLOSGroupCity(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				}
				drawable = activity.getResources().getDrawable(
						R.drawable.expand);
				holder.mArrivalTimeImg.setBackground(drawable);
				holder.mArrivalTimeImg.getLayoutParams().height=25;
				holder.mArrivalTimeImg.getLayoutParams().width=25;
				if (!bMiddleType && DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId)) {
					holder.mArrivalTime.getLayoutParams().height=115;
				}
				if (!bMiddleType && (mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack))) {
					holder.mArrivalTime.getLayoutParams().height=115;
				}
				holder.mPlateNum.setVisibility(View.VISIBLE);
			} else if (tmpListItem.nameEng!=null && tmpListItem.nameEng.startsWith("2")) {
				holder.mPlateNum.setVisibility(View.GONE);
				holder.mAdditionalMsg.setVisibility(View.VISIBLE);
				if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("lon")) {
					if (tmpListItem.nameEng.length()<2) {
						holder.mAdditionalMsg.setText(noOtherRoute);
					} else {
						holder.mAdditionalMsg.setText(Html.fromHtml(tmpListItem.nameEng.substring(1)));
					}
				} else {
					if (tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
						holder.mAdditionalMsg.setText(Html.fromHtml(tmpListItem.platform));
					} else {
						holder.mAdditionalMsg.setText(noOtherRoute);
					}
				}
				drawable = activity.getResources().getDrawable(
						R.drawable.collapse);
				holder.mArrivalTimeImg.setBackground(drawable);
				holder.mArrivalTimeImg.getLayoutParams().height=25;
				holder.mArrivalTimeImg.getLayoutParams().width=25;
				if ((mHasStopSchedule!=null && mHasStopSchedule.containsKey(mGoBack)) || DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("sin") || Pd.isLOSGroupCity(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
				}
			} else if (tmpListItem.nameEng!=null && tmpListItem.nameEng.equals("1")) {
				holder.mArrivalTimePb.setVisibility(View.VISIBLE);
				if (!RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
					holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
				}
			}
		}
		if (tmpListItem.routeId.startsWith("tmr") && !holder.bHasMRTFareInfo) {
			holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
			drawable = activity.getResources().getDrawable(
					R.drawable.expand);
			holder.mArrivalTimeImg.setBackground(drawable);
			holder.mArrivalTimeImg.getLayoutParams().height=25;
			holder.mArrivalTimeImg.getLayoutParams().width=25;
		}
		
		holder.mPlateNum.setText("");
		holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));
		try {
			if (RecentFontSize.plateNumBackground[mRecentFontIndex/3]!=null) {
				holder.mPlateNum.setBackground(activity.getResources().getDrawable(RecentFontSize.plateNumBackground[mRecentFontIndex/3] ));
			}
			if (RecentFontSize.getPlateNumTextColor(mRecentFontIndex)!=null) {
				holder.mPlateNum.setTextColor(RecentFontSize.getPlateNumTextColor(mRecentFontIndex));
			}
		} catch (Exception e) {
		}
		holder.mPlatform.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		if (!tmpListItem.routeId.startsWith("hk") && !tmpListItem.routeId.startsWith("tmr") && !tmpListItem.routeId.startsWith("klr") && !tmpListItem.routeId.startsWith("tcr")
				&& !tmpListItem.routeId.startsWith("tam") && !tmpListItem.routeId.startsWith("kmr") && !tmpListItem.routeId.startsWith("htp") && !tmpListItem.routeId.startsWith("kee")
				&& !tmpListItem.routeId.startsWith("hkb") && !tmpListItem.routeId.startsWith("hkg")&& !tmpListItem.routeId.startsWith("hkt")&& !tmpListItem.routeId.startsWith("hkf")
				&& !tmpListItem.routeId.startsWith("wil")&& !tmpListItem.routeId.startsWith("ire") && !tmpListItem.routeId.startsWith("tpe")&& !tmpListItem.routeId.startsWith("ntp")
				&& !tmpListItem.routeId.startsWith("tao")&& !tmpListItem.routeId.startsWith("tai") && !tmpListItem.routeId.startsWith("hua")&& !tmpListItem.routeId.startsWith("yil")
				&& !tmpListItem.routeId.startsWith("nan")&& !tmpListItem.routeId.startsWith("chc") && !tmpListItem.routeId.startsWith("cyc")&& !tmpListItem.routeId.startsWith("cyi")
				&& !tmpListItem.routeId.startsWith("yun")&& !tmpListItem.routeId.startsWith("mia") && !tmpListItem.routeId.startsWith("hsn")&& !tmpListItem.routeId.startsWith("hsc")
				&& !tmpListItem.routeId.startsWith("pin")&& !tmpListItem.routeId.startsWith("pen") && !tmpListItem.routeId.startsWith("tch")&& !tmpListItem.routeId.startsWith("ksn")
				&& !tmpListItem.routeId.startsWith("tan")&& !tmpListItem.routeId.startsWith("kin") && !tmpListItem.routeId.startsWith("int") && !Pd.isLOSGroupCity(tmpListItem.routeId) && !Pd.isNYCGroupCity(tmpListItem.routeId)
				&& !tmpListItem.routeId.startsWith("ptl") && !tmpListItem.routeId.startsWith("sin") && !tmpListItem.routeId.startsWith("bru") && !DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) && !DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId)&& !tmpListItem.routeId.startsWith("bar") && !tmpListItem.routeId.startsWith("lot")
				&& tmpListItem.platform!=null && !tmpListItem.platform.isEmpty()) {
			if (tmpListItem.routeId.startsWith("lon")) {
				holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));
			} else {
				holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundblue));
			}
			holder.mPlatform.setVisibility(View.VISIBLE);
			holder.mPlatform.setText(tmpListItem.platform);
		}
		if (DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId)) {
			holder.mPlatform.setVisibility(View.GONE);
		}
		if (Pd.isLOSGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("lon")) {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mStopName.setSingleLine(false);
		} else if (tmpListItem.routeId.startsWith("nyc") || tmpListItem.routeId.startsWith("cta")) {
			if (tmpListItem.routeId.startsWith("cta")) {
				holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			} else {
				holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			}
			holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
		} else if (DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId)) {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		} else if (tmpListItem.routeId.startsWith("bru") || tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire") || Pd.isNYCGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || tmpListItem.routeId.startsWith("lot")) {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mAdditionalMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		} else if (Config.bDisplaySmallFont && !Pd.isLOSGroupCity(tmpListItem.routeId) && !Pd.isNYCGroupCity(tmpListItem.routeId) &&  !tmpListItem.routeId.startsWith("ptl") && !tmpListItem.routeId.startsWith("sin") && !tmpListItem.routeId.startsWith("bru") && !DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) && !DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) && !tmpListItem.routeId.startsWith("bar") && !tmpListItem.routeId.startsWith("ire") && !tmpListItem.routeId.startsWith("wil") && !tmpListItem.routeId.startsWith("lot")) {
			holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		}
		
		holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));
		
		//have next bus info; also as plate number
		if (!Config.bShowSingleSGVehicle && tmpListItem.routeId.startsWith("sin") && nextBusPlate!=null && !nextBusPlate.isEmpty() && tmpListItem.estimateTime>=0) {
			nextBusPlate=nextBusPlate.split("@")[0];
			holder.mPlateNum.setText("");
			if (nextBusPlate.startsWith("0")) {
				holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
			} else if (nextBusPlate.startsWith("1")) {
				holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
			} else {
				holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
			}
			if (nextBusPlate.endsWith("1")) {
				holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
			} else {
				holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.empty, 0, 0, 0);
			}
		}
		
		if (bMiddleType || RouteStopActivity.bUsedLinkedLineArrival(tmpListItem.routeId)) {
			holder.mStopName.setSingleLine(false);
		}
		if (tmpListItem.routeId.startsWith("dlr") ||
				tmpListItem.routeId.startsWith("htp") || tmpListItem.routeId.startsWith("rom") || tmpListItem.routeId.startsWith("tao")
				|| tmpListItem.routeId.startsWith("tai") || tmpListItem.routeId.startsWith("hua")
				|| tmpListItem.routeId.startsWith("yil") || tmpListItem.routeId.startsWith("nan")
				|| tmpListItem.routeId.startsWith("chc") || tmpListItem.routeId.startsWith("cyc")
				|| tmpListItem.routeId.startsWith("cyi") || tmpListItem.routeId.startsWith("yun")
				|| tmpListItem.routeId.startsWith("mia") || tmpListItem.routeId.startsWith("hsn")
				|| tmpListItem.routeId.startsWith("hsc") || tmpListItem.routeId.startsWith("pin")
				|| tmpListItem.routeId.startsWith("pen") || tmpListItem.routeId.startsWith("tch")
				|| tmpListItem.routeId.startsWith("ksn") || tmpListItem.routeId.startsWith("tan")
				|| tmpListItem.routeId.startsWith("kin") || tmpListItem.routeId.startsWith("int")
				|| tmpListItem.routeId.startsWith("ntp") || tmpListItem.routeId.startsWith("kee")
				|| DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("lon") || Pd.isLOSGroupCity(tmpListItem.routeId) 
				|| (tmpListItem.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe==1 || DownloadEstimateTime.downloadSourceTypeTpe==11)) 
				|| (tmpListItem.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp==1 || DownloadEstimateTime.downloadSourceTypeNtp==11)) 
				|| (tmpListItem.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp==13) 
				|| (tmpListItem.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe==13) 
				|| (tmpListItem.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp==5)
				|| (tmpListItem.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe==5)
				|| (tmpListItem.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp==15)
				|| (tmpListItem.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe==15)) {
			if (nextBusPlate!=null && !nextBusPlate.isEmpty()) {
				boolean bIsLowFloor=false;
				String plate=nextBusPlate;
				if (plate.startsWith("@@")) {
					plate=plate.replace("@@", "");
					bIsLowFloor=true;
				}
				if (LowFloorBus.isLowFloorBus(plate)) {
					bIsLowFloor=true;
				}
				holder.mPlateNum.setText(plate);
				flashSeqCircleCar(tmpListItem, holder.mSeqCircle, holder.mPlateNum);
				if (!bFlashPlateNum) {
					if (tmpListItem.name().contains(">r<") ) {
						holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ferrywhite32, 0, 0, 0);
					} else {
						if (bIsLowFloor) {
							if (RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, plate)!=null) {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, plate), 0, 0, 0);
							} else {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
							}
						} else {
							if (RecentFontSize.getPlateNumDrawable(mRecentFontIndex, plate)!=null) {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, plate), 0, 0, 0);
							} else {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
							}
						}
					}
				}
				holder.mPlateNum.setOnClickListener(clickPlateNum);
				holder.mPlateNum.setTag(tmpListItem);
				if (bShowCarInfoHint  && !DownloadEstimateTime.isSupportedGFTSCity(tmpListItem.routeId)) {
					showCarInfoHint(plate);
				}
			}
		}

		//show near stop info
		if (nextBusTime!=null) {
			try {
				if (!nextBusTime.isEmpty() && nextBusPlate!=null && nextBusPlate.contains("\n")) {
					String[] str=nextBusTime.split("@@");
					String nextBus1="",nextBus2="";
					for (int i=0; i<2; i++) {
						if (i>=str.length) {
							break;
						}
						String[] s1=str[i].split("@");
						if (s1.length>=2) {
							if (!nextBusPlate.contains(s1[0])) {
								continue;
							}
							if (i==0) {
								nextBus1=formatNextBusString(mLanguage, s1[0], s1[1]);
							} else {
								nextBus2=formatNextBusString(mLanguage, s1[0], s1[1]);
							}
						}
					}
					if (!nextBus1.isEmpty() || !nextBus2.isEmpty()) {
						holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
						holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBus1));
						holder.mTvNextBusInfo2.setText(Html.fromHtml(nextBus2));
					}
				}
			} catch (Exception e) {
			}
		}
		//show next bus times when enabled
		if (shownNextBusTime!=null && !shownNextBusTime.isEmpty()) {
			String[] str=shownNextBusTime.split("@@");
			String nextBus1="",nextBus2="";
			for (int i=0; i<2; i++) {
				if (i>=str.length) {
					break;
				}
				String[] s1=str[i].split("@");
				if (s1.length>=2) {
					if (i==0) {
						nextBus1 = formatNextBusString(mLanguage, s1[0], s1[1]);
					} else {
						nextBus2 = formatNextBusString(mLanguage, s1[0], s1[1]);
					}
				}
			}
			holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
			holder.mTvNextBusInfo1.setText(Html.fromHtml(nextBus1));
			holder.mTvNextBusInfo2.setText(Html.fromHtml(nextBus2));
		}
		
		if (mBusNearStopInfo!=null && !tmpListItem.routeId.startsWith("lon") && !Pd.isLOSGroupCity(tmpListItem.routeId) && ((tmpListItem.routeId.startsWith("sin") && Config.bShowSingleSGVehicle) || !tmpListItem.routeId.startsWith("sin")) && !tmpListItem.routeId.startsWith("lot")) {
			HashSet<String> nearBusInfo;
			if (tmpListItem.routeId.startsWith("nyc")) {
				nearBusInfo=mBusNearStopInfo.get(tmpListItem.stopLocationId);
			} else {
				nearBusInfo=mBusNearStopInfo.get(tmpListItem.stopId);
			}
			if (nearBusInfo!=null) {
				StringBuilder sb=new StringBuilder();
				boolean bIsLowFloor=false;
				for (String name : nearBusInfo) {
					if (!sb.toString().isEmpty()) {
						sb.append("\n");
					}
					if (name.startsWith("@@")) {
						name=name.replace("@@", "");
						bIsLowFloor=true;
					}
					if (LowFloorBus.isLowFloorBus(name)) {
						bIsLowFloor=true;
					}
					sb.append(name);
				}
				boolean bDefault=true;
				if (tmpListItem.routeId.startsWith("sin") && Config.bShowSingleSGVehicle) {
					bDefault=false;
					String str = sb.toString().split("@")[0];
					if (str.length()==4) {
						holder.mPlateNum.setText(str.substring(1,3));
						holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
					} else {
						holder.mPlateNum.setText("");
					}
					if (str.startsWith("0")) {
						holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
					} else if (str.startsWith("1")) {
						holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
					} else {
						holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
					}
					if (str.endsWith("1")) {
						holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
					} else {
						holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus32, 0, 0, 0);
					}
				}
				if (bDefault || tmpListItem.routeId.startsWith("ptl") || Pd.isNYCGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isCTAGroupCity(tmpListItem.routeId) || DownloadEstimateTime.isOCTGroupCity(tmpListItem.routeId) || tmpListItem.routeId.startsWith("bar") || tmpListItem.routeId.startsWith("wil") || tmpListItem.routeId.startsWith("ire")) {
					holder.mPlateNum.setText(sb.toString());
					flashSeqCircleCar(tmpListItem, holder.mSeqCircle, holder.mPlateNum);
					if (!bFlashPlateNum) {
						if (bIsLowFloor) {
							if (RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, sb.toString())!=null) {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, sb.toString()), 0, 0, 0);
							} else {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
							}
						} else {
							if (RecentFontSize.getPlateNumDrawable(mRecentFontIndex, sb.toString())!=null) {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, sb.toString()), 0, 0, 0);
							} else {
								holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
							}
						}
					}
					holder.mPlateNum.setOnClickListener(clickPlateNum);
					holder.mPlateNum.setTag(tmpListItem);
					for (String name : nearBusInfo) {
						showCarInfoHint(name);
						break;
					}
				}
			}
		}
		if (mEstimatedDepart!=null && mEstimatedDepart.hasEstimatedDepart && (tmpListItem.estimateTime==-99 || tmpListItem.estimateTime==-1) && position==0) {
			if (!bShowEstimatedDepart) {
				holder.mPlateNum.setVisibility(View.VISIBLE);
				holder.mPlateNum.setText(Translation.translation(mLanguage, "預測發車", "Predict"));
				holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.predictdepart32, 0, 0, 0);
				holder.mPlateNum.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							bShowEstimatedDepart=true;
							Util.refreshArrivalTime(stopInfoList);
							mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
							AdaptorBusStop.this.notifyDataSetChanged();
							ToastCompat.makeText(mContext, Translation.translation(mLanguage,
									"啟動下一班車發車時間預測功能", "Active predicting next bus depart time"), Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
						}
					}
				});
			} else {
				if (tmpListItem.platform==null || tmpListItem.platform.isEmpty()) {
					try {
						holder.mAdditionalMsg.setVisibility(View.VISIBLE);
						holder.mAdditionalMsg.setTextColor(Color.parseColor("#55aabb"));
						holder.mAdditionalMsg.setText(Translation.translation(mLanguage, "預測發車中", "Predicting"));
						AlphaAnimation animation = new AlphaAnimation(0, (float)1);
						animation.setDuration(300);
						animation.setStartOffset(20);
						animation.setRepeatMode(Animation.REVERSE);
						animation.setRepeatCount(Animation.INFINITE);
						holder.mAdditionalMsg.startAnimation(animation);
					} catch (Exception e) {
					}
				}
			}
		}

		try {
			if (tmpListItem.routeId.startsWith("hk") && mFareSection!=null) {
				String fare=mFareSection.get(tmpListItem.goBack).get(tmpListItem.sequenceNo);
				if (fare!=null) {
					holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
					holder.mPlateNum.setBackgroundColor(Color.parseColor("#ffffff"));
					holder.mPlateNum.setVisibility(View.VISIBLE);
					holder.mPlateNum.setText("$"+fare);
				}
			}
		} catch (Exception e) {
		}
		return convertView;
	}

}
