package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.GetPermission;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ShowOneStopActivity;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.image.IconGenerator;
import com.calretro.busquerysystemsfm.nearby.NearbyActivity;
import com.calretro.busquerysystemsfm.nearby.NearbyTypes;
import com.calretro.busquerysystemsfm.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemsfm.service.BusArrivalNotification;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {
	StopInfo mClickedStopInfo = null;
	  String mLanguage = null;
	  GoogleMap.InfoWindowAdapter adapterInfoWindow = null;
	  boolean mDownloadingHkRealtime = false;
	  Activity activity = null;
	  GoogleMap mMap = null;
	  public ArrayList<StopInfo> stopInfoList = null;
	  Button mBtnRealtimeSchedule = null;
	  TextView mTvCustomTitle = null;
	  Context mContext = null;
	  AlertDialog.Builder builderSingleStopArrivalTime = null;
	  AdaptorStopScheduleList stopArrivalTimeAdapter = null;
	  public View customTitleStopArrivalTime = null;
	  public View dialogViewStopArrivalTime = null;
	  Dialog dialogStopArrivalTime = null;
	  public int mMinutes = 0;
	  String mUsedGoBack = null;
	  HashMap<String, ArrayList<String>> mAllSchedule = null;

	  /**
	   * ******************************************** 開啟MIUI權限設定，失敗則開啟應用程式詳細資訊 *************************************************
	   */
	  private void onDisplayPopupPermission() {
	    try {
	      Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
	      intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
	      intent.putExtra("extra_pkgname", mContext.getPackageName());
	      mContext.startActivity(intent);
	    } catch (Exception ex) {
	      try {
	        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
	        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
	        intent.putExtra("extra_pkgname", mContext.getPackageName());
	        mContext.startActivity(intent);
	      } catch (Exception ex1) {
	        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
	        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
	        mContext.startActivity(intent);
	      }
	    }
	  }

	  @Override
	  public void onMapReady(GoogleMap googleMap) {
	    try {
	      mMap = googleMap;
	      mMap.setIndoorEnabled(false);

	      try {
	        mMap.setInfoWindowAdapter(adapterInfoWindow);
	      } catch (Exception ex) {}

	      showMapMarkerInfo(mMap);
	    } catch (Exception ex) {}
	  } // onMapReady

	  /**
	   * ******************************************** 顯示地圖標記點上的資訊 *************************************************
	   */
	  public void showMapMarkerInfo(GoogleMap iMap) {
	    if (iMap == null) {
	      return;
	    }

	    try {
	      if (mClickedStopInfo == null) {
	        return;
	      }

	      ArrayList<StopInfo> showInfoList = new ArrayList<StopInfo>();
	      showInfoList.add(mClickedStopInfo);

	      // 取得正反路線最小序號
	      int minGoBack1SeqNo = 10000, minGoBack0SeqNo = 10000;

	      for (int findAt = 0; findAt < stopInfoList.size(); findAt++) {
	        StopInfo findItem = stopInfoList.get(findAt);

	        if (findItem.sequenceNo < minGoBack1SeqNo && findItem.goBack.equals("1")) {
	          minGoBack1SeqNo = findItem.sequenceNo;
	        }

	        if (findItem.sequenceNo < minGoBack0SeqNo && findItem.goBack.equals("0")) {
	          minGoBack0SeqNo = findItem.sequenceNo;
	        }

	        if (!findItem.goBack.equals(mClickedStopInfo.goBack)) {
	          continue;
	        }

	        if (findItem.sequenceNo != mClickedStopInfo.sequenceNo) {
	          double diffDis = GPSDistance.GetDistance(mClickedStopInfo.lat(), mClickedStopInfo.log(), findItem.lat(), findItem.log());
	          boolean isEnglish = mLanguage.toLowerCase().contains("en");
	          showInfoList.add(findItem);
	        }
	      } // 走訪每一個站牌資訊

	      showMarkerInfo(iMap, showInfoList, mClickedStopInfo.sequenceNo, minGoBack1SeqNo, minGoBack0SeqNo);
	      iMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mClickedStopInfo.lat(), mClickedStopInfo.log()), (float) 16.0));
	    } catch (Exception ex) {}
	  } // 顯示地圖標記點上的資訊

	  /**
	   * ******************************************** 顯示地圖標記點上的資訊 *************************************************
	   */
	  public void showMarkerInfo(GoogleMap iMap, ArrayList<StopInfo> iInfoList, int iSelectedSeqNo, int iDefGoBack1SeqNo, int iDefGoBack0SeqNo) {
	    try {
	      iMap.clear();
	      IconGenerator ig = null;
	      double curLat = 0, curLng = 0;

	      try {
	        LatLng curPos = ((RouteStopActivity) activity).getCurrentLocation();
	        if (curPos != null) {
	          curLat = curPos.latitude;
	          curLng = curPos.longitude;
	        }
	      } catch (Exception ex) {}

	      float scale        = mContext.getResources().getDisplayMetrics().density;
	      int fontSize       = (int) (6 * scale);

	      for (int findAt = 0; findAt < iInfoList.size() + 1; findAt++) {
	        // 新增有在這裏的標記點
	        if (findAt == iInfoList.size()) {
	          String hereMsg = Translation.translation(mLanguage, "目前位置", "Current Location");
	          MarkerOptions mo = new MarkerOptions();
	          mo.position(new LatLng(curLat, curLng));
	          mo.snippet(hereMsg);
	          ig = new IconGenerator(mContext);
	          ig.setImageType(R.drawable.markerhere48);
	          ig.setBackground(null);
	          ig.setTextColor(Color.parseColor("#0000aa"));
	          ig.setTextSize(10);
	          ig.setContentPadding(2, 0, 2, 0);
	          mo.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(hereMsg)));
	          iMap.addMarker(mo);
	          continue;
	        }

	        StopInfo findItem = iInfoList.get(findAt);
	        MarkerOptions mo = new MarkerOptions();
	        mo.position(new LatLng(findItem.lat(), findItem.log()));
	        mo.snippet(findItem.name());
	        ig = new IconGenerator(mContext);
	        ig.setStyle(5);
	        ig.setTextSize(fontSize);

	        if (findItem.routeId.startsWith("hk") && Gr.isHKRealtimeRoute(findItem.routeId)) {
	          ig.setTextSize(fontSize);
	        }

	        ig.setContentPadding(2, 0, 2, 0);
	        int stopSeq = findItem.sequenceNo;

	        if (findItem.goBack.equals("1")) {
	          stopSeq = stopSeq - iDefGoBack1SeqNo + 1; // 序號從該方向第1站開始
	        }

	        if (findItem.goBack.equals("0")) {
	          stopSeq = stopSeq - iDefGoBack0SeqNo + 1; // 序號從該方向第1站開始
	        }

	        mo.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon("[" + stopSeq + "] " + findItem.name())));

	        mo.title(findItem.name());
	        mo.snippet(findItem.stopId); // 放stopID，點選標記點時用來找站牌
	        Marker tempMarker2 = iMap.addMarker(mo);

	        try {
	          if (findItem.sequenceNo == iSelectedSeqNo) {
	            tempMarker2.showInfoWindow();
	          }
	        } catch (Exception ex) {}
	      } // 走訪每一個站牌資訊

	      iMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
	        @Override
	        public boolean onMarkerClick(final Marker marker) {
	          try {
	            if (mDownloadingHkRealtime) {
	              return true;
	            }

	            // 取得正反路線最小序號
	            int minGoBack1SeqNo = 99999, minGoBack0SeqNo = 99999;
	            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mClickedStopInfo.routeId);

	            for (int findAt = 0; findAt < stopInfoList.size(); findAt++) {
	              StopInfo findItem = stopInfoList.get(findAt);

	              if (findItem.goBack.equals("1") && findItem.sequenceNo < minGoBack1SeqNo) {
	                minGoBack1SeqNo = findItem.sequenceNo;
	              }

	              if (findItem.goBack.equals("0") && findItem.sequenceNo < minGoBack0SeqNo) {
	                minGoBack0SeqNo = findItem.sequenceNo;
	              }
	            } // 走訪每一個站牌

	            String markerStopID = marker.getSnippet();

	            for (StopInfo findItem : stopInfoList) {
	              if (!findItem.stopId.equals(markerStopID)) {
	                continue;
	              }

	              mClickedStopInfo = findItem;
	              mDownloadingHkRealtime = true;
	              new DownloadHKRealtimeTask(null, mBtnRealtimeSchedule, mClickedStopInfo).execute();
	              String location = getStopLocationTitle(findItem);
	              int stopSeq = findItem.sequenceNo;

	              if (findItem.goBack.equals("1")) {
	                stopSeq = stopSeq - minGoBack1SeqNo + 1; // 序號從該方向第1站開始
	              }

	              if (findItem.goBack.equals("0")) {
	                stopSeq = stopSeq - minGoBack0SeqNo + 1; // 序號從該方向第1站開始
	              }

	              mTvCustomTitle.setText("[" + stopSeq + "] " + location);
	              break;
	            }

	            marker.showInfoWindow();
	            return true;
	          } catch (Exception ex) {}
	          return true;
	        }
	      });
	    } catch (Exception ex) {}
	  } // 顯示地圖標記點上的資訊

	  /**
	   * ******************************************** 開啟公車到站時間資訊背景服務 *************************************************
	   */
	  public void setArrivalTimeNotification(int iMinutes) {
	    try {
	      mMinutes = iMinutes; // 先暫存分鐘數，取得權限後再繼續

	      if (!new GetPermission().showDisplayOverOtherAppAlertMessage(mContext, activity, mLanguage, 101)) {
	        return;
	      }

	      setArrivalTimeNotificationInside();
	    } catch (Exception ex) {}
	  } // 開啟公車到站時間資訊背景服務

	  /**
	   * ******************************************** 開啟公車到站時間資訊背景服務 *************************************************
	   */
	  public void setArrivalTimeNotificationInside() {
	    try {
	      StopInfo stopInfoItem = mClickedStopInfo;
	      BusArrivalTimeStop.add(stopInfoItem.stopId + ":" + stopInfoItem.routeId, "" + mMinutes);
	      BusArrivalNotification.startService(mContext);
	      String cMsg = "公車到站時間資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定開啟或關閉<font color=\"#ff0000\">動態播報到站時間</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>，如此便可在例如：<font color=\"#0000ff\">手錶上看到公車動態到站時間</font>。\n注意:不需此功能時,點選全部取消來關閉本項背景服務";
	      String eMsg = "Bus arrival information are shown on notification tool bar. The arrival time is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service.";
	      showArrivalServiceAlertMessage(cMsg, eMsg);
	    } catch (Exception ex) {}
	  } // 開啟公車到站時間資訊背景服務

	  public void showOneStop(StopInfo item) {
	    try {
	      String busName   = item.routeId;
	      double radius    = 250;

	      if (busName.startsWith("tmr") || busName.startsWith("kmr") || busName.startsWith("tam") || busName.startsWith("tcr") || busName.startsWith("klr")) {
	        radius = 500;
	      }

	      if (busName.startsWith("hk")) {
	        radius = 100;
	      }

	      String i00SName  = item.name();
	      String srcID     = item.stopLocationId;
	      double lat       = item.lat();
	      double log       = item.log();
	      ArrayList<StopInfo> getList = Util.getTransferStopInfo(lat,log,radius);

	      if (getList != null && !getList.isEmpty()) {
	        double userLat = item.lat();
	        double userLog = item.log();
	        Intent showOneStop = new Intent(mContext, ShowOneStopActivity.class);
	        String StopName[] = { Translation.translation("目前位置"), i00SName};
	        double Lagitude[] = { 0.0, userLat};
	        double Logitude[] = { 0.0, userLog};
	        showOneStop.putExtra("StopInfoList", getList);
	        showOneStop.putExtra("ShowTransferRoute", "1");
	        showOneStop.putExtra("Radius", radius); // 一站查詢的時候需要
	        showOneStop.putExtra("StopName", StopName); // 一站查詢的時候需要
	        showOneStop.putExtra("Lagitude", Lagitude); // 一站查詢的時候需要
	        showOneStop.putExtra("Logitude", Logitude); // 一站查詢的時候需要
	        showOneStop.putExtra("Language", mLanguage); // 一站查詢的時候需要
	        mContext.startActivity(showOneStop);
	      }
	    } catch (Exception ex) {}
	  }

	  public void showNearbySight(StopInfo item) {
	    Intent intent = new Intent(mContext, NearbyActivity.class);
	    intent.putExtra("lagitude", item.lat());
	    intent.putExtra("logitude", item.log());
	    intent.putExtra("Title", item.name());
	    intent.putExtra("Language", mLanguage);
	    intent.putExtra("query", NearbyTypes.AllTypeName[0]);
	    mContext.startActivity(intent);
	  }

	  public String formatStopArrivalTime(ArrayList<StopArrivalTime> stopArrivalTime, String iRecentDate) {
	    StringBuilder desc  = new StringBuilder();

	    for (StopArrivalTime item:stopArrivalTime) {
	      if (!desc.toString().isEmpty())
	        desc.append("<br>");

	      String arrivalTime  = ShowDetailInfo.convertEstimateTime(item.arrivalTime, iRecentDate);
	      String platform     = item.platform;

	      if (platform != null && platform.equals("null")) {
	      }

	      desc.append("<b><font color=\"#0000aa\"> " + arrivalTime + "</font></b>" + ", ");
	      desc.append("<b><font color=\"#55aabb\">" + item.lineName + "</font></b> to " + item.destination);
	    } // 走訪每個站的時間以及路線名稱

	    return desc.toString();
	  }

	  ////////////////////////////////////////////////////////
	  // 取得今日字串
	  ////////////////////////////////////////////////////////
	  public String getToday() {
	    Date d = new Date();
	    int year = d.getYear() + 1900;
	    int mon  = d.getMonth() + 1;
	    int day  = d.getDate();
	    String stopScheduleDate = String.format("%04d", year) + "-" + String.format("%02d", mon) + "-" + String.format("%02d", day);
	    return stopScheduleDate;
	  }

	  ////////////////////////////////////////////////////////
	  // 取得指定日期是星期幾
	  ////////////////////////////////////////////////////////
	  public String getWeekDay(String stopScheduleDate) {
	    int day_of_week = 0;

	    try {
	      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	      Date d = sdf.parse(stopScheduleDate);
	      Calendar calendar = Calendar.getInstance();
	      calendar.setTime(d);

	      int calendarFirstDayOfWeekValue;
	      if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY) {
	        calendarFirstDayOfWeekValue = 1;
	      } else {
	        calendarFirstDayOfWeekValue = 0;
	      } // 判斷一週第一天是否為星期日

	      day_of_week = calendar.get(Calendar.DAY_OF_WEEK);

	      if (calendarFirstDayOfWeekValue == 1) {
	        day_of_week = day_of_week - 1;
	      } // 計算星期幾，一週第一天星期日為0，作為陣列索引
	    } catch (Exception ex) {}

	    return "" + day_of_week;
	  }

	  DatePickerDialog dPicker = null;
	  String stopScheduleDate = null;
	  private DatePickerDialog.OnDateSetListener datePickerListener = null;

	  public void showAllSchedule(StopInfo item, String goBack, int calendarDayOfWeekIndex) {
	    try {
	      mUsedGoBack = goBack; // 記錄往返程

	      String arrivieTimeStr  = item.platform;
	      boolean checkOK = true;

	      if (arrivieTimeStr == null || !arrivieTimeStr.contains(":") || arrivieTimeStr.length() != 5) {
	        checkOK = false;
	      }

	      // 沒有到站時刻就從時刻表找
	      if (!checkOK) {
	        ArrayList<String> timeTableList = mAllSchedule.get(goBack);

	        if (timeTableList != null) {
	          Date d = new Date();
	          int hour = d.getHours();
	          int min  = d.getMinutes();
	          String nowTime = String.format("%02d", hour) + ":" + String.format("%02d", min);

	          // 直到找到一班車有超過現在時刻
	          for (String busTime:timeTableList) {
	            if (busTime.compareTo(nowTime) >= 0) {
	              arrivieTimeStr = busTime;
	              break;
	            }
	          } // 走訪每一個時刻
	        }

	        // 找不到就取最後一班
	        if ((arrivieTimeStr == null || !arrivieTimeStr.contains(":") || arrivieTimeStr.length() != 5) && timeTableList != null && timeTableList.size() > 0) {
	          arrivieTimeStr = timeTableList.get(timeTableList.size() - 1);
	        }
	      } // 判斷是否有到站資訊

	      stopScheduleDate = getToday();
	      Calendar calendar = Calendar.getInstance();
	      int year         = calendar.get(Calendar.YEAR);
	      int monthOfYear  = calendar.get(Calendar.MONTH);
	      int dayOfMonth   = calendar.get(Calendar.DAY_OF_MONTH);
	      dPicker          = new DatePickerDialog(activity, DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener, year, monthOfYear, dayOfMonth);
	      builderSingleStopArrivalTime = null;
	      stopArrivalTimeAdapter = null;
	      customTitleStopArrivalTime = null;
	      dialogViewStopArrivalTime = null;
	      dialogStopArrivalTime = null;
	      new loadStopScheduleTask(item.routeId, arrivieTimeStr, goBack, calendarDayOfWeekIndex).execute();
	    } catch (Exception ex) {}
	  }
}
