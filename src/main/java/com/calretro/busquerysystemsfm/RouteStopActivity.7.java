package com.calretro.busquerysystemsfm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemsfm.image.HorizontalListView;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowHorizontalHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBusHint;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class RouteStopActivity extends FragmentActivity
{
    Button btnShowTravelTime;
    public double lag;
    public double log;
    public Context mContext;
    public String mRouteId;
    public ArrayList<StopInfo> stopInfoList;
    public ArrayList<String> stopLocationId;
    TextView tvRouteStopHorizontalBack;
    TextView tvRouteStopHorizontalGo;
    AdaptorBusStop adapterNotHorizontal = null;
    HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
    ArrayList<RouteFareBuffer> mRouteFareBuffer = null;
    private String mStopId = null;
    public String mStrEstimatedDepart = null;
    public boolean bShowHorizontal = true;
    HorizontalListView listview0;
    HorizontalListView listview1;

    AdaptorBusStop adaptor0 = null;
    AdaptorBusStop adaptor1 = null;

    public boolean bLandScape = false;
    boolean bShowTravelTime = false;
    Date lastShowHorizontalAlertMessageTime = null;

    String mLanguage;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try
        {
            boolean bAllowShowOnOther = true;
            if (Build.VERSION.SDK_INT >= 23)
            {
                if (!Settings.canDrawOverlays(this))
                {
                    bAllowShowOnOther = false;
                }
            }
            if (Build.VERSION.SDK_INT >= 26)
            {
                if (bAllowShowOnOther == false)
                {
                    bAllowShowOnOther = canDrawOverlays(this);
                }
            }

            AdaptorBusStop commonAdaptor = chooseAdaptor();
            if (requestCode == 101)
            {
                if (bAllowShowOnOther == false)
                {
                    ToastCompat.makeText(RouteStopActivity.this, Translation.translation(mLanguage, "\u672a\u958b\u555f\u5141\u8a31\u986f\u793a\u5728\u5176\u5b83APP\u4e0a\u5c64\u5c07\u7121\u6cd5\u4f7f\u7528\u672c\u529f\u80fd", "Permission is not allowed."), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (commonAdaptor != null)
                    {
                        commonAdaptor.setArrivalTimeNotificationInside();
                    }
                }
            }
            else if (requestCode == 102)
            {
                if (bAllowShowOnOther == false)
                {
                    ToastCompat.makeText(RouteStopActivity.this, Translation.translation(mLanguage, "\u672a\u958b\u555f\u5141\u8a31\u986f\u793a\u5728\u5176\u5b83APP\u4e0a\u5c64\u5c07\u7121\u6cd5\u4f7f\u7528\u672c\u529f\u80fd", "Permission is not allowed."), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (commonAdaptor != null)
                    {
                        commonAdaptor.getOnOffNotification();
                    }
                }
            }
            else if (requestCode == 104)
            {
                if (bAllowShowOnOther == false)
                {
                    ToastCompat.makeText(RouteStopActivity.this, Translation.translation(mLanguage, "\u672a\u958b\u555f\u5141\u8a31\u986f\u793a\u5728\u5176\u5b83APP\u4e0a\u5c64\u5c07\u7121\u6cd5\u4f7f\u7528\u672c\u529f\u80fd", "Permission is not allowed."), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (commonAdaptor != null)
                    {
                        commonAdaptor.showStopArrivalNotification();
                    }
                }
            }
            else if (requestCode == 105)
            {
                if (resultCode == RESULT_OK)//ok=-1
                {
                    clickViewScheduleInside(0);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showRouteDestinationDepartureHorizontal(ArrayList<StopInfo> sil)
    {
        try
        {
            if (mRouteId.startsWith("lot") || Pd.isLOSGroupCity(mRouteId))
            {
                return;
            }
		    
		    FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalGo);
		    FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalBack);
			
		    if(sil.size() > 0)
		    {
		        int routeGo = 0;
		        int routeBack = 0;
		        for (int i = 0; i < sil.size(); i++) {
		            if (sil.get(i).goBack.equals("0"))
                    	routeGo++;
                	if (sil.get(i).goBack.equals("1"))
                    	routeBack++;
        	    }
        
        	    String destinationGo = "";
        	    String departureBack = "";

        	    String routeId = sil.get(0).routeId;
        	    boolean bLonRoute = routeId.startsWith("lon");
        	    if (bLonRoute) {
		        destinationGo = routeGo > 0? sil.get(routeGo - 1).name() : "";
                departureBack = routeBack > 0? sil.get(sil.size() - 1).name() : "";
		        if (destinationGo.isEmpty() || routeGo == 0) {
		            tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
		        }
		        else {
		            tvRouteStopHorizontalGo.setText("→ " + destinationGo);
		        }
		        if (departureBack.isEmpty() || routeBack == 0) {
		            tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
		        }
		        else {
		            tvRouteStopHorizontalBack.setText("→ " + departureBack);
		        }
			}
			else {
		        RouteInfo riTmp = ReadBusInfoDB.getRouteInfo(routeId);//可能是空的
		        if (riTmp != null) {
				    if (riTmp.routeId.startsWith("smr")) {
					if (routeGo > 0) {
					    tvRouteStopHorizontalGo.setText("→ " + riTmp.destination.replaceAll("##.*", ""));
					}
					else {
					    tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
					}
					if (routeBack > 0) {
					    tvRouteStopHorizontalBack.setText("→ " + riTmp.departure.replaceAll("##.*", ""));
					}
					else {
					    tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
					}
				    }
				    else {
					destinationGo = riTmp.destination;
					departureBack = riTmp.departure;
					if (destinationGo.isEmpty() || routeGo == 0) {
					    tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
					}
					else {
					    tvRouteStopHorizontalGo.setText("→ " + riTmp.destination);
					}
					if (departureBack.isEmpty() || routeBack == 0) {
					    tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
					}
					else {
					    tvRouteStopHorizontalBack.setText("→ " + riTmp.departure);
					}
				    }
        	    }
		    }
            
		    int i = RecentFontSize.getFontIndex();
        	float fontSize = RecentFontSize.getFontSize(mContext, i);
		    tvRouteStopHorizontalGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        	tvRouteStopHorizontalBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	    }
        }
	    catch(Exception e)
	    {
        }
    }



    public void showRouteStopHorizontal(boolean reservePos)
    {
        try
        {
        	showRouteDestinationDepartureHorizontal(stopInfoList);

            String[] goBackArray = {"0", "1"};

            for (int j = 0; j < goBackArray.length; j++) {
                String goBack = goBackArray[j];
                ArrayList<StopInfo> stopListGoBack = new ArrayList<StopInfo>();
                for (int i = 0; i < stopInfoList.size(); i++) {
                    StopInfo busstop = stopInfoList.get(i);
                    if (busstop.goBack.equals(goBack)) {
                        stopListGoBack.add(busstop);
                    }
                }

                HorizontalListView hlv = goBack.equals("0") ? listview0 : listview1;

                if (!reservePos) {
                    AdaptorBusStop adapter = new AdaptorBusStop(this, this, this, stopListGoBack,
                            stopLocationId, goBack, mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
                    hlv.setAdapter(adapter);
                    hlv.setOnItemClickListener(lvclickStop);
                    if (goBack.equals("0"))
                        adaptor0 = adapter;
                    else
                        adaptor1 = adapter;

                    // Find close stop
                    try {
                        ArrayList<StopInfo> busStopList = adapter.getStopInfoList();
                        int closestIndex = -1;
                        if (mStopId != null) {
                            for (int ii = 0; ii < busStopList.size(); ii++) {
                                if (busStopList.get(ii).stopId.equals(mStopId)) {
                                    closestIndex = ii;
                                    break;
                                }
                            }
                        } else {
                            if (lag == 0 || log == 0) {
                                LatLng currLoc = getCurrentLocation();
                                lag = currLoc.latitude;
                                log = currLoc.longitude;
                            }

                            double minDistance = 99999999.9;
                            int counter = 0;
                            for (StopInfo si : busStopList) {
                                double distance = GPSDistance.GetDistance(lag, log, si.lat(), si.log());
                                if (distance < 500) {
                                    if (distance < minDistance) {
                                        minDistance = distance;
                                        closestIndex = counter;
                                    }
                                }
                                counter++;
                            }
                        }
                        if (closestIndex != -1) {
                            adapter.setSelected(closestIndex);
                            int id_W = hlv.getChildWidth();

                            Display display = getWindowManager().getDefaultDisplay();
                            Point outSize = new Point();
                            display.getSize(outSize);

                            int screenWidth = outSize.x;
                            int count = 0;
                            if (id_W != 0) {
                                count = screenWidth / id_W;
                            }

                            try {
                                int leftIndex = closestIndex - count / 2;
                                if (leftIndex < 0) {
                                    leftIndex = 0;
                                }
                                hlv.scrollToIndex(leftIndex);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    AdaptorBusStop adapter = goBack.equals("0") ? adaptor0 : adaptor1;
                    if (adapter != null) {
                        adapter.setData(stopListGoBack, stopLocationId, goBack, mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);
                    }
                    adapter.setShowTravelime(bShowTravelTime);
                    adapter.notifyDataSetChanged();
                }
            }
		    
		    showBusFrequency();
		    
		    if(bShowHorizontal)
		    {
			    if(bShowTravelTime)
			    btnShowTravelTime.setText(Translation.translation(mLanguage, "\u5207\u63db\u6210\u5230\u7ad9\u6642\u9593", "Show Arrival Time"));
			    else
			    btnShowTravelTime.setText(Translation.translation(mLanguage, "\u5207\u63db\u6210\u884c\u8eca\u6642\u9593", "Show Travel Time"));
		    }

            refineStartTime();
        }
	    catch(Exception e)
	    {
        }
    }

    public AdaptorBusStop chooseAdaptor()
    {
        if (!bShowHorizontal)
        {
            return adapterNotHorizontal;
        }
        if (adaptor0 != null)
        {
            return adaptor0;
        }
        if (adaptor1 != null)
        {
            return adaptor1;
        }

        return null;
    }

    public boolean isSupportedSmartGuessNextBusRoute(String routeId)
    {
        try
        {
            if (Config.smartGuessNextBus.equals("1") == false)
            {
                return false;
            }
            String cityVal = routeId.substring(0, 3);
            if (cityVal.equals("tpe"))
            {
                if ((DownloadEstimateTime.downloadSourceTypeTpe == 15) || (DownloadEstimateTime.downloadSourceTypeTpe == 14) || (DownloadEstimateTime.downloadSourceTypeTpe == 5) || (DownloadEstimateTime.downloadSourceTypeTpe == 13) || (DownloadEstimateTime.downloadSourceTypeTpe == 12) || (DownloadEstimateTime.downloadSourceTypeTpe == 11) || (DownloadEstimateTime.downloadSourceTypeTpe == 0))
                {
                    return true;
                }
            }
            else if (cityVal.equals("ntp"))
            {
                if ((DownloadEstimateTime.downloadSourceTypeNtp == 15) || (DownloadEstimateTime.downloadSourceTypeNtp == 14) || (DownloadEstimateTime.downloadSourceTypeNtp == 5) || (DownloadEstimateTime.downloadSourceTypeNtp == 13) || (DownloadEstimateTime.downloadSourceTypeNtp == 12) || (DownloadEstimateTime.downloadSourceTypeNtp == 11) || (DownloadEstimateTime.downloadSourceTypeNtp == 0))
                {
                    return true;
                }
            }
            if (isSupportedSmartGuessNextBusRouteUseEstimateTime(routeId))
            {
                return true;
            }
        }
        catch (Exception e)
        {

        }
        return false;
    }

    public boolean isSupportedSmartGuessNextBusRouteUseEstimateTime(String routeId)
    {
        if (routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 5))
            return true;
        if (routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 5))
            return true;
        if (routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 15))
            return true;
        if (routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 15))
            return true;
        if (routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 13))
            return true;
        if (routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 13))
            return true;
        if (routeId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 4))
            return true;

        if (routeId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 5))
            return true;
        else if (routeId.startsWith("kee"))
            return true;
        else if (routeId.startsWith("tan"))
            return true;

        if (DownloadEstimateTime.downloadSourceType != 3) {
            if (routeId.startsWith("yil"))
                return true;
            if (routeId.startsWith("hsn"))
                return true;
            if (routeId.startsWith("hsc"))
                return true;
            if (routeId.startsWith("hua"))
                return true;
            if (routeId.startsWith("mia"))
                return true;
            if (routeId.startsWith("tai"))
                return true;
            if (routeId.startsWith("chc"))
                return true;
            if (routeId.startsWith("cyi"))
                return true;
            if (routeId.startsWith("cyc"))
                return true;
            if (routeId.startsWith("pin"))
                return true;
            if (routeId.startsWith("nan"))
                return true;
            if (routeId.startsWith("yun"))
                return true;
        }

        return false;
    }

    public static boolean isTaiwanCity(String routeId)
    {
        if (routeId.startsWith("kee"))
            return true;
        if (routeId.startsWith("tpe"))
            return true;
        if (routeId.startsWith("ntp"))
            return true;
        if (routeId.startsWith("tao"))
            return true;
        if (routeId.startsWith("ksn"))
            return true;
        if (routeId.startsWith("tch"))
            return true;
        if (routeId.startsWith("yil"))
            return true;
        if (routeId.startsWith("kin"))
            return true;
        if (routeId.startsWith("tan"))
            return true;
        if (routeId.startsWith("int"))
            return true;
        if (routeId.startsWith("hsn"))
            return true;
        if (routeId.startsWith("hsc"))
            return true;
        if (routeId.startsWith("hua"))
            return true;
        if (routeId.startsWith("mia"))
            return true;
        if (routeId.startsWith("tai"))
            return true;
        if (routeId.startsWith("chc"))
            return true;
        if (routeId.startsWith("cyi"))
            return true;
        if (routeId.startsWith("cyc"))
            return true;
        if (routeId.startsWith("pin"))
            return true;
        if (routeId.startsWith("nan"))
            return true;
        if (routeId.startsWith("yun"))
            return true;
        return false;
    }

    boolean bShowedOtherAlert = false;

    public void showHorizontalAlertMessage()
    {
        try
        {
            if ((Config.bAllowSGShowAllRouteStops == false) && (mRouteId.startsWith("sin")))
            {
                return;
            }
            if (bLandScape == true)
            {
                return;//橫過來無論如何都不跳Hint
            }
            if (!RecentFontSize.isSupportedHorizontalRouteId(mRouteId))
            {
                return;
            }
            if (Config.showHorizontalHint.equals("0"))
            {
                return;
            }

            if (RecentShowHorizontalHint.readRecentLanguage() != null)
            {
                return;
            }

            if (bShowedOtherAlert)
            {
                return;
            }
            else
            {
                bShowedOtherAlert = true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();
            builder.setCancelable(false);
            View v = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(v);

            TextView tvContent = (TextView) v.findViewById(R.id.tvAdaptorConfirmText);
            String alertMsg = Translation.translation(mLanguage, "\u624b\u6a5f\u8f49\u6a6b\u5411\uff0c\u53ef\u540c\u6642\u770b\u96d9\u5411\u7ad9\u724c\uff0c\u5145\u5206\u638c\u63e1\u516c\u8eca\u5230\u7ad9\u8a0a\u606f\uff01\u82e5\u4e0d\u9700\u8981\u6b64\u529f\u80fd\uff0c\u53ef\u5728\u4e3b\u756b\u9762\u53f3\u4e0a\u89d2\u9078\u55ae-\u8def\u7dda\u8cc7\u6599\u8a2d\u5b9a\uff0c\u95dc\u9589\u81ea\u52d5\u986f\u793a\u96d9\u5411\u7ad9\u724c\u529f\u80fd\u3002", "Horizontally rotate your phone to view bidirectional bus stop information.");
            tvContent.setText(alertMsg);
            CheckBox cb = (CheckBox) v.findViewById(R.id.cbAdaptorConfigm);
            cb.setText(Translation.translation(mLanguage, "\u4e0b\u6b21\u4e0d\u518d\u986f\u793a", "Never show again"));

            Button btn = (Button) v.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage, "\u77e5\u9053\u4e86", "OK"));
            btn.setTag(cb);

            try
            {
                if (Config.notificationHintPicture != null)
                {
                    String htmlPath = Config.getNotificationHintPicture("horizontal");
                    String picPath = Gr.getNotificationHintPicPath(htmlPath, mLanguage);
                    if (picPath != null)
                    {
                        LinearLayout llWebViewConfirmDialog = (LinearLayout) v.findViewById(R.id.llConfirmDialogWebView);
                        llWebViewConfirmDialog.setVisibility(View.VISIBLE);
                        WebView wv = (WebView) v.findViewById(R.id.wvConfirmDialog);
                        ShowDetailInfo.showWebView(wv, picPath);
                    }
                }
            }
            catch (Exception e)
            {
            }
            cb.setChecked(true);//預設勾選了
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Button btn = (Button) v;
                    CheckBox cb = (CheckBox) btn.getTag();
                    if (cb.isChecked())
                    {
                        String writeRecent = "1";
                        RecentShowHorizontalHint.writeRecentLanguage(writeRecent);
                    }

                    lastShowHorizontalAlertMessageTime = new Date();
                    dialogHint.dismiss();
                }
            });
            View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = ((TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain));
            tvTitle.setText(Translation.translation(mLanguage, "\ud83d\udd14 \u6eab\u99a8\u5c0f\u63d0\u793a", "\ud83d\udd14 A little hint"));
            builder.setCustomTitle(titleView);
            dialogHint = builder.show();
        }
        catch (Exception e)
        {
        }
    }

    Dialog dialogHint;

    public void showNextBusAlertMessage()
    {
        try
        {
            if (isSupportedSmartGuessNextBusRoute(mRouteId) == false)
            {
                return;
            }
            if (RecentShowNextBusHint.readRecentLanguage() != null)
            {
                return;
            }

            if (bShowedOtherAlert)
            {
                return;
            }
            else
            {
                bShowedOtherAlert = true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = getLayoutInflater();
            builder.setCancelable(false);
            View v = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(v);

            TextView tvContent = (TextView) v.findViewById(R.id.tvAdaptorConfirmText);
            String alertMsg = Translation.translation(mLanguage, "\u4e0b\u4e0b\u4e00\u73ed\u8eca\u5230\u7ad9\u8cc7\u8a0a\u662f\u7528\u96fb\u8166\u6f14\u7b97\u6cd5\u63a8\u7b97\u5f97\u5230\uff0c\u6709\u4e00\u5b9a\u7684\u53c3\u8003\u6027\u4e5f\u6709\u4e00\u5b9a\u7684\u8aa4\u5dee(\u4f8b\u5982:3-5\u5206\u9418)\uff0c\u8acb\u53c3\u8003\u4f7f\u7528\uff01", "Next next bus arrival time prediction is estimated by computer algorithm. There exists errors (3-5min) with actual arrival time");
            tvContent.setText(alertMsg);
            CheckBox cb = (CheckBox) v.findViewById(R.id.cbAdaptorConfigm);
            cb.setVisibility(View.GONE);

            Button btn = (Button) v.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage, "\u77e5\u9053\u4e86", "OK"));
            btn.setTag(cb);

            cb.setChecked(true);//預設勾選了
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Button btn = (Button) v;
                    CheckBox cb = (CheckBox) btn.getTag();
                    if (cb.isChecked())
                    {
                        String writeRecent = "1";
                        RecentShowNextBusHint.writeRecentLanguage(writeRecent);
                    }

                    dialogHint.dismiss();
                }
            });
            RecentShowNextBusHint.writeRecentLanguage("1");
            View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = ((TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain));
            tvTitle.setText(Translation.translation(mLanguage, "\ud83d\udd14 \u6eab\u99a8\u5c0f\u63d0\u793a", "\ud83d\udd14 A little hint"));
            builder.setCustomTitle(titleView);
            dialogHint = builder.show();
        }
        catch (Exception e)
        {

        }
    }

    public String findFullStopId(ArrayList<StopInfo> myList, String stopId)
    {
        try
        {
            for (StopInfo si : myList)
            {
                if (si.stopId.startsWith(stopId))
                {
                    return si.stopId;
                }
            }
        }
        catch (Exception e)
        {

        }
        return stopId;
    }
}
