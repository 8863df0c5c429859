package com.calretro.busquerysystemsfm.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.Translation;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback
{

	Context mContext;
	Activity activity;

	View.OnClickListener clickPickDate;

	String mLanguage;

	Dialog dialogArrivalTimeList;

	ArrayList<StopInfo> mFareInfoStopInfoList;
	String mFareInfoGoBack;
	String mFareInfoFromStopId;
	String mFareInfoToStopId;



	public void showAnimation(TextView tv)
	{
		try
		{
			tv.setSingleLine(true);
			String strTemp = tv.getText().toString();


			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright);
			int len = strTemp.length();
			len = len - 15;
			if (len < 0) len = 0;

			int duration = 10000 + 200 * len;
			animation.setDuration(duration);

			tv.startAnimation(animation);
		}
		catch (Exception e)
		{
		}
	}

	public boolean loadFareInfoByDirection(String routeId, String goBack)
	{

		try
		{
			mFareInfoStopInfoList = getFilteredStopInfoList(routeId, goBack);
			mFareInfoGoBack = goBack;
			if (mFareInfoStopInfoList.size() == 0) return false;

			mFareInfoFromStopId = mFareInfoStopInfoList.get(0).stopId;
			mFareInfoToStopId = mFareInfoStopInfoList.get(mFareInfoStopInfoList.size() - 1).stopId;

			startLoadFareInfoTask(routeId);
		}
		catch (Exception e)
		{
		}

		return true;
	}

	public void startLoadFareInfoTask(String routeId)
	{

		try
		{
			if (routeId.startsWith("tan"))
			{
				StopInfo fromStopInfo = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId);
				StopInfo toStopInfo = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId);
				loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(routeId, fromStopInfo.nameSrc() + ":" + toStopInfo.nameSrc(), 0);
				getFareInfoTask.execute();
			}
			else
			{
				loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(routeId, mFareInfoFromStopId + ":" + mFareInfoToStopId, 0);
				getFareInfoTask.execute();
			}
		}
		catch (Exception e)
		{
		}

	}

	public ArrayList<String> getAllStopName(ArrayList<StopInfo> stopInfoList)
	{

		ArrayList<String> stopNameList = new ArrayList<>();

		try
		{

			int count = 1;
			for (StopInfo stopInfo : stopInfoList)
			{
				stopNameList.add(count + " " + stopInfo.name());
				++count;
			}
		}
		catch (Exception e)
		{
		}

		return stopNameList;

	}

	public ArrayList<StopInfo> getFilteredStopInfoList(String routeId, String goBack)
	{

		ArrayList<StopInfo> allStopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
		ArrayList<StopInfo> filteredStopInfoList = new ArrayList<>();

		try
		{

			for (StopInfo stopInfo0 : allStopInfoList)
			{
				if (stopInfo0.goBack.equals(goBack))
				{
					filteredStopInfoList.add(stopInfo0);
				}
			}
		}
		catch (Exception e)
		{
		}

		return filteredStopInfoList;
	}

	AdaptorFareInfoList fareInfoAdapter;
	AlertDialog.Builder builderSingleStopArrivalTime ;
	public View dialogViewStopArrivalTime;
	Dialog dialogStopArrivalTime;
	public View customTitleStopArrivalTime;

	public void showMRTFareInfo(StopInfo stopInfo, String title)
	{
		try
		{

			builderSingleStopArrivalTime = null;
			fareInfoAdapter = null;
			customTitleStopArrivalTime = null;
			dialogViewStopArrivalTime = null;
			dialogStopArrivalTime = null;

			if (Config.isGetOnOffFareCity(stopInfo.routeId))
			{

				boolean hasFareInfoToLoad;

				hasFareInfoToLoad = loadFareInfoByDirection(stopInfo.routeId, "0");
				if (!hasFareInfoToLoad)
				{
					loadFareInfoByDirection(stopInfo.routeId, "1");
				}
			}
			else
			{
				if (Config.isIntercityFareCity(stopInfo.routeId))
				{
					loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(stopInfo.routeId, "", 0);
					getFareInfoTask.execute();
				}
				else
				{
					if(stopInfo.routeId.startsWith("hk"))
					{
						loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(stopInfo.routeId, stopInfo.sequenceNo + " : " + stopInfo.name(), 0);
						getFareInfoTask.execute();
					}
					else
					{
						String stopName = stopInfo.nameSrc();

						loadMRTFareInfoTask getFareInfoTask = new loadMRTFareInfoTask(stopInfo.routeId, stopName, 0);
						getFareInfoTask.execute();
					}

				}

			}
		}
		catch (Exception e)
		{
		}

	}

	public String findStopNameSrcByStopName(String routeId, String stopName)
	{
		String stopNameSrc = null;

		try
		{

			ArrayList<StopInfo> allStopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);

			for (StopInfo stopInfo : allStopInfo)
			{
				if (stopInfo.name().equals(stopName))
				{
					stopNameSrc = stopInfo.nameSrc();
					break;
				}

			}
		}
		catch (Exception e)
		{
		}

		return stopNameSrc;
	}



	public String findStopNameByStopNameSrc(String routeId, String stopNameSrc)
	{
		String stopName = null;

		try
		{
			ArrayList<StopInfo> allStopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);

			for (StopInfo stopInfo : allStopInfo)
			{
				if (stopInfo.nameSrc().equals(stopNameSrc))
				{
					stopName = stopInfo.name();
					break;
				}

			}
		}
		catch (Exception e)
		{
		}

		return stopName;
	}

	public String findStopNameSrcBySeq(String routeId, int seq)
	{
		String stopNameSrc = null;

		try
		{
			ArrayList<StopInfo> allStopInfo = ReadStopInfo.getStopInfoByRouteId(routeId);

			for (StopInfo stopInfo : allStopInfo)
			{
				if (stopInfo.sequenceNo == seq)
				{
					stopNameSrc = stopInfo.nameSrc();
					break;
				}

			}
		}
		catch (Exception e)
		{
		}

		return stopNameSrc;
	}


	String stopScheduleDate;
	String mStopScheduleDialogRouteId;
	HashMap<String, ArrayList<String>> mAllSchedule;
	HashMap<String, ArrayList<String>> mAllVehicleInfo;

	public void showArrivalTimeListView(String stopSchedule2, String title)
	{

		try
		{
			AlertDialog.Builder builderDialogStopArrivalTime = new AlertDialog.Builder(mContext);
			View dialogViewStopSchedule = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrival2column, null);
			builderDialogStopArrivalTime.setView(dialogViewStopSchedule);

			ArrayList<String> stopScheduleList;
			ArrayList<String> vehicleInfoList;
			AdaptorStopScheduleChoiceFour adapter;

			stopScheduleList = mAllSchedule.get("0");
			vehicleInfoList = mAllVehicleInfo.get("0");
			adapter = new AdaptorStopScheduleChoiceFour(this, activity, mContext, "0", stopScheduleList, vehicleInfoList, mLanguage);
			ListView lvStopScheduleArrivalTimeList = (ListView) (dialogViewStopSchedule.findViewById(R.id.lvStopScheduleArrivalTimeList));
			lvStopScheduleArrivalTimeList.setAdapter(adapter);

			stopScheduleList = mAllSchedule.get("1");
			vehicleInfoList = mAllVehicleInfo.get("1");
			adapter = new AdaptorStopScheduleChoiceFour(this, activity, mContext, "1", stopScheduleList, vehicleInfoList, mLanguage);
			lvStopScheduleArrivalTimeList = (ListView) (dialogViewStopSchedule.findViewById(R.id.lvStopScheduleArrivalTimeList2));
			lvStopScheduleArrivalTimeList.setAdapter(adapter);
			lvStopScheduleArrivalTimeList.setVisibility(View.VISIBLE);


			TextView tvStopScheduleArrivalTimeHint = (TextView) (dialogViewStopSchedule.findViewById(R.id.tvStopScheduleArrivalTimeHint));
			tvStopScheduleArrivalTimeHint.setText(Translation.translation(mLanguage, "點發車時間看整趟行程預估到站時間", "Click departure time for trip details"));

			View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule_2column, null);
			LinearLayout layout = (LinearLayout) (customTitle.findViewById(R.id.layoutCustomDialogTitle));
			layout.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tv = (TextView) (customTitle.findViewById(R.id.tvCustomTitle));
			tv.setText(stopSchedule2);


			try
			{
				Button btnDate = (Button) (customTitle.findViewById(R.id.btnCustomTitleDate));
				if (stopScheduleDate == null || (stopScheduleDate.length() != "YYYY-MM-DD".length()))
				{
					btnDate.setVisibility(View.GONE);
				}
				else
				{
					String dateStr = stopScheduleDate.substring(5);
					dateStr = dateStr.replace("-", "/");
					btnDate.setText(dateStr);
					btnDate.setOnClickListener(clickPickDate);
				}



				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);



				TextView tvSubTitle1 = (TextView)customTitle.findViewById(R.id.tvSubTitle1);
				TextView tvSubTitle2 = (TextView)customTitle.findViewById(R.id.tvSubTitle2);

				if (routeInfo != null)
				{
					String prifix1 = Translation.translation(mLanguage, "往 ", "To ");

					tvSubTitle1.setText(prifix1 + routeInfo.destination);
					tvSubTitle2.setText(prifix1 + routeInfo.departure);
				}

				if (!mAllSchedule.containsKey("0")) tvSubTitle1.setVisibility(View.GONE);
				if (!mAllSchedule.containsKey("1")) tvSubTitle2.setVisibility(View.GONE);


			}
			catch (Exception e)
			{
			}

			builderDialogStopArrivalTime.setCustomTitle(customTitle);

			dialogArrivalTimeList = builderDialogStopArrivalTime.show();

			try
			{
				double width = 1.00;
				double height = 0.9;


				int iWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * width);
				int iHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * height);

				dialogArrivalTimeList.getWindow().setLayout(iWidth, iHeight);
			}
			catch (Exception e)
			{
			}

			try
			{
				tv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{

						dialogArrivalTimeList.dismiss();
					}
				});
			}
			catch (Exception e)
			{
			}

		}
		catch (Exception e)
		{
		}
	}
}
