package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.BaseAdapter;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBus;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
    int mShowType = 0;
    boolean mShowNextBusFlag;
    HashMap<String, String> mHasStopSchedule;
    String mGoBack = null;
    EstimatedDepart mEstimatedDepart;
    public static String noOtherRoute = "No other prediction";
    Activity activity;

    public class ClickStopFunction {
        Integer id;
        String tag;
        String title;
        Integer drawable;
        View.OnClickListener clickFunc;
        boolean bEnabled = false;

        public ClickStopFunction(String tag, Integer id, String title, Integer drawable, View.OnClickListener clickFunc) {
            this.tag = tag;
            this.id = id;
            this.title = title;
            this.drawable = drawable;
            this.clickFunc = clickFunc;
        }
    }

    public void updateShowNextBusFlag() {
        mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
    }


    public static String formatNextBusString(String language, String plateNumber, String expectedLeaveTime) {
        String strNextBus = "";
        try {

            if (!expectedLeaveTime.contains(":")) {
                String strUnitOfHour = "h";
                String strUnitOfMinute = "min";
                strUnitOfHour = Translation.translation(language, "時", strUnitOfHour);
                strUnitOfMinute = Translation.translation(language, "分", strUnitOfMinute);

                expectedLeaveTime = expectedLeaveTime.replace("時", strUnitOfHour) + strUnitOfMinute;
            }

            String color = "#99ff99";
            if (plateNumber.startsWith("SG")) {
                /* The third character selects the marker color */
                String sgColerKey = plateNumber.substring(2, 3);
                if (sgColerKey.equals("1")) {
                    color = "#ffc200";
                } else if (sgColerKey.equals("2")) {
                    color = "#dc1000";
                }
                return "<font color=\"" + color + "\">" + "\u25CF" + "</font>"
                        + expectedLeaveTime;
            } else if (plateNumber.toLowerCase().contains("atdepot")) {
                plateNumber = Translation.translation(language, "未發車", "AtDepot");
            }
            strNextBus += "<font color=\"" + color + "\">" + "\u25CF" + "</font>";
            strNextBus += expectedLeaveTime + (!plateNumber.isEmpty() ? "(" + plateNumber + ")" : plateNumber);
        } catch (Exception e) {

        }

        return strNextBus;
    }

    public boolean hasEstimatedDepartInfo() {
        try {
            if (mEstimatedDepart == null)
                return false;

            return mEstimatedDepart.hasEstimatedDepart;
        } catch (Exception e) {

        }
        return false;
    }

    public void showTTCBusDetailStatus(ViewHolder mViewHolder) {

        StopInfo mClickedStopInfo = mViewHolder.item;

        boolean isExpand = mClickedStopInfo.nameEng.equals("0");
        boolean isCollapse = mClickedStopInfo.nameEng.startsWith("2");

        if (isExpand) {
            mClickedStopInfo.nameEng = "2";
            mViewHolder.mArrivalTimePb.setVisibility(View.GONE);
            mViewHolder.mPlateNum.setVisibility(View.GONE);

            Drawable collapse = activity.getResources().getDrawable(R.drawable.collapse);
            mViewHolder.mArrivalTimeImg.setBackground(collapse);
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            }

            mViewHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
            if (mClickedStopInfo.platform != null && !mClickedStopInfo.platform.isEmpty()) {
                mViewHolder.mAdditionalMsg.setText(Html.fromHtml(mClickedStopInfo.platform));
            } else {
                mViewHolder.mAdditionalMsg.setText(noOtherRoute);
            }

        } else if (isCollapse) {
            mViewHolder.mAdditionalMsg.setVisibility(View.GONE);

            Drawable expand = activity.getResources().getDrawable(R.drawable.expand);
            mViewHolder.mArrivalTimeImg.setBackground(expand);
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            }

            mViewHolder.mPlateNum.setVisibility(View.VISIBLE);
            mClickedStopInfo.nameEng = "0";
            notifyDataSetChanged();
        }

    }

    public void enableDownloadLondonBusStatus(ViewHolder mViewHolder, int mDownloadFlag) {
        StopInfo mClickedStopInfo = mViewHolder.item;

        if (mDownloadFlag > 0) {
            mViewHolder.mArrivalTimePb.setVisibility(View.VISIBLE);
            new DownloadNYCBusEstimateTime(mViewHolder, mDownloadFlag).execute();

        } else if (mClickedStopInfo.nameEng != null && mClickedStopInfo.nameEng.equals("0")) {

            mClickedStopInfo.nameEng = "1";
            mViewHolder.mArrivalTimePb.setVisibility(View.VISIBLE);
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
            }

            new DownloadNYCBusEstimateTime(mViewHolder, mDownloadFlag).execute();

        } else if (mClickedStopInfo.nameEng != null && mClickedStopInfo.nameEng.startsWith("2")) {
            mViewHolder.mAdditionalMsg.setVisibility(View.GONE);



            Drawable expand = activity.getResources().getDrawable(R.drawable.expand);
            mViewHolder.mArrivalTimeImg.setBackground(expand);
            if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                    || DownloadEstimateTime.isSupportedGFTSCity(mClickedStopInfo.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            }

            mViewHolder.mPlateNum.setVisibility(View.VISIBLE);
            mClickedStopInfo.nameEng = "0";

            notifyDataSetChanged();
        }

    }

    public void enableDownloadNYCBusStatus(ViewHolder mViewHolder) {
        StopInfo mClickedStopInfo = mViewHolder.item;

        boolean isExpand = mClickedStopInfo.nameEng.equals("0");
        boolean isCollapse = mClickedStopInfo.nameEng.equals("2");
        if (isExpand) {

            mClickedStopInfo.nameEng = "1";
            mViewHolder.mArrivalTimePb.setVisibility(View.VISIBLE);
            mViewHolder.mArrivalTime.setText("");
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
            }
            mViewHolder.mArrivalTime.setVisibility(View.GONE);

            new DownloadNYCBusEstimateTime(mViewHolder, 0).execute();

        } else if (isCollapse) {

            Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(mClickedStopInfo);
            mViewHolder.mAdditionalMsg.setVisibility(View.GONE);
            mViewHolder.mArrivalTime.setVisibility(View.VISIBLE);
            mViewHolder.mArrivalTime.setText("▼");
            mViewHolder.mPlateNum.setVisibility(View.VISIBLE);

            Drawable schedule = activity.getResources().getDrawable(R.drawable.schedule);
            mViewHolder.mArrivalTimeImg.setBackground(schedule);
            if (!RouteStopActivity.bUsedLinkedLineArrival(mViewHolder.item.routeId)) {
                mViewHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
            }
            mViewHolder.mArrivalTime.setVisibility(View.GONE);

            if (mShowType == 0) {
                mViewHolder.mFavorite.setVisibility(View.GONE);
                mViewHolder.mRefresh.setVisibility(View.GONE);
                mViewHolder.mShowSchedule.setVisibility(View.GONE);
            }

            mClickedStopInfo.nameEng = "0";

            if (mViewHolder.item.routeId.startsWith("nyc")) {
                showItemArrivalTime(mClickedStopInfo, mViewHolder, false);
            }
        }

    }

    public String getGTFSStopSchedule(String routeId, StopInfo stopInfo, int showType) {
        String stopSchedule = "";
        try {
            if (DownloadEstimateTime.isOCTGroupCity(routeId)) {
                if (showType == 1) {
                    stopSchedule = Cc.getGTFSStopSchedule(stopInfo.routeId, stopInfo.goBack,
                            stopInfo.stopLocationId, stopInfo.sequenceNo);
                }
            }
            if (DownloadEstimateTime.isCTAGroupCity(routeId)) {
                stopSchedule = Cc.getGTFSStopSchedule(stopInfo.routeId, stopInfo.goBack,
                        stopInfo.stopLocationId, stopInfo.sequenceNo);
            }
        } catch (Exception e) {

        }
        return stopSchedule;
    }

    public void clickStop(final View v, final StopInfo mClickedStopInfo) {
        try {
            ViewHolder mViewHolder = (ViewHolder) v.getTag();
            try {
                if (bShowArrivalTimeOnClickStopRoute(mClickedStopInfo.routeId)
                        || showEstimateTimeOnClickStop(mClickedStopInfo.routeId)
                        ) {
                    new DownloadHKRealtimeTask(mViewHolder, null, mClickedStopInfo).execute();
                    return;
                }
            } catch (Exception e) {

            }
            clickStop(mViewHolder, mClickedStopInfo, null);
        } catch (Exception e) {

        }
    }

    public void enableClickStopFunction(ArrayList<ClickStopFunction> clickFunc, String tag) {
        for (ClickStopFunction func : clickFunc) {
            if (func.tag.equals(tag)) {
                func.bEnabled = true;
                break;
            }
        }
    }

    public void setClickStopFunctionText(ArrayList<ClickStopFunction> clickFunc, String tag, String text) {
        for (ClickStopFunction func : clickFunc) {
            if (func.tag.equals(tag)) {
                func.title = text;
                break;
            }
        }
    }
}
