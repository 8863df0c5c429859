package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity
{	
	public Context mContext;		
	public Activity mActivity;
	String mLanguage;

	public RouteInfo mRouteInfo = null;
	
	public String mRouteId;
	
	public ArrayList<StopInfo> stopInfoList = null;	

	public boolean bFirstTime = true;		
	
	int mGoBack = 0;
	
	AdaptorBusStop adapterNotHorizontal = null;
			
	public void refresh()
	{
		try
		{
			if(isSupportedSmartGuessNextBusRoute(mRouteId))
			{
				if(mjArrRouteSchedule != null && mBusNearStopInfo != null && mBusNearStopInfo.size() > 0)
				{
					BusRouteFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, mBusNearStopInfo);									
				}
				
				if(isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId))
				{
					HashMap<String, HashSet<String>> busNearStop_UseEstimateTime = BusRouteFacade.extractNearBusStopUseEstimateTime(mRouteId);					
					if (mRouteId.startsWith("tan"))
					{
						BusRouteFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, busNearStop_UseEstimateTime, Config.nextBusMinGap);
					}
					else
					{
						BusRouteFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, busNearStop_UseEstimateTime);						
					}
				}
			}
		}
		catch(Exception e)
		{			
		}
		// fill next bus time
		BusRouteFacade.fillNextBusTimeFromCache(mRouteId);
		Util.refreshArrivalTime(stopInfoList);
		
		if(Config.isShowStaticScheduleRoute(mRouteId))
		{
			fillStaticSchedule(stopInfoList);
		}
		
		setNextBusFlag(stopInfoList);
		
		if(Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin") && Config.bShowSingleSGVehicle)
		{
			mBusNearStopInfo = BusRouteFacade.getSinBusNearStop(mRouteId);
			updateCarPosition();
		}
		
		boolean bTempFirstTime = false;
		
		synchronized(objFirstTime)
		{
			bTempFirstTime = bFirstTime;
		}
		
		// get route event infomation
		if(mRouteId != null && bTempFirstTime)
		{
			try
			{
				if(!bShowHorizontal)
				{
					String routeEvent = EstimateTimeInfo.getRouteEvent(mRouteId);
					if(routeEvent != null && !routeEvent.isEmpty())
					{
						mScrollEvent.setVisibility(View.VISIBLE);	
						
						TextView tvRouteStopEvent = (TextView) findViewById(R.id.tvRouteStopEvent);					
						tvRouteStopEvent.setText(Html.fromHtml(routeEvent));
						
						Animation animation = AnimationUtils.loadAnimation(this, R.anim.lefttoright);
						int adjustValue = routeEvent.length() - 15;
						if(adjustValue < 0)
						{
							adjustValue = 0;
						}
						animation.setDuration(10000 + (adjustValue * 100));
						tvRouteStopEvent.startAnimation(animation); 
					}
				}
			}
			catch(Exception e)
			{				
			}				
		}
		
		showRouteStop(mGoBack, true);		
	}
		
	int refreshTimerCount = 0;
	int refreshTimer;
	
	
	public void setupRefreshTimer()
	{
		try
		{			
			refreshTimer = Config.RefreshTime;
			refreshTimerCount = 0;			
			timer1 = new Timer();
			timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
			
			timer2 = new Timer();
			timer2.schedule(new timerUpdateMsg(), 500, 500);
			
			timer3 = new Timer();
			timer3.schedule(new timerDownloadCarPos(), 10 * 1000, 10 * 1000);		
			
			timer4 = new Timer();
			timer4.schedule(new timerDownloadLastDepart(), 20 * 1000, 20 * 1000);
		}
		catch(Exception e)
		{			
		}
	}
	
	public class timerRefresh extends TimerTask
	{
		@Override
		public void run() 
		{
			refreshHandler.obtainMessage(1).sendToTarget();
		}	
	}
	
	public class timerUpdateMsg extends TimerTask
	{
		@Override
		public void run() 
		{
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}	
	}
		
	Timer timer1 = null;
	Timer timer2 = null;
	Timer timer3 = null;
	Timer timer4 = null;
		
	public void cancelTimer()
	{
		try
		{
			refreshTimer = Config.RefreshTime;			
			if(timer1 != null)
			{
				timer1.cancel();
			}
			
			if(timer2 != null)
			{
				timer2.cancel();
			}
			
			if(timer3 != null)
			{
				timer3.cancel();
			}
			
			if(timer4 != null)
			{
				timer4.cancel();
			}
			
			timer1 = null;
			timer2 = null;
			timer3 = null;
			timer4 = null;
		}
		catch(Exception e)
		{			
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle(Translation.translation("常用站牌"));	
		menu.setHeaderIcon(R.drawable.favorite48);
		super.onCreateContextMenu(menu, v, menuInfo);
		int id = v.getId();
		switch(id)
		{
			case R.id.lvRouteStopDetaiInfo:
				MenuInflater inflaterDetailInfo = getMenuInflater();
				if(mLanguage.equals("En"))
				{
					inflaterDetailInfo.inflate(R.menu.arrivalbusadditemmenuen, menu);
				}
				else
				{
					inflaterDetailInfo.inflate(R.menu.arrivalbusadditemmenu, menu);
				}
				break;					
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();	
		
		switch (item.getItemId())
		{
			case R.id.arrivalbusitemmenu_add:
				AdaptorBusStop adapterStop = chooseAdaptor();
				StopInfo stopInfo = (StopInfo) adapterStop.getItem(info.position);
				if(stopInfo != null)
				{
					new SelectFavoriteStopFolder().showFavoriteStopFolder(mActivity, mContext, mLanguage, stopInfo.stopId + ":" + stopInfo.routeId, stopInfo.stopLocationId, null);
				}
				return true;
		}		
		
		return super.onContextItemSelected(item);
	}
		
	public boolean bShowHorizontal = true;
	
	HorizontalScrollView mScrollEvent;
	
	AdaptorBusStop adaptor0 = null;
	AdaptorBusStop adaptor1 = null;
	
	public static double minDistanceFromHere(double lat, double lng, ArrayList<StopInfo> stopGPS)
	{
		double minDistance = 999999999;
		
		for(StopInfo stopInfo : stopGPS)
		{
			double distance = GPSDistance.GetDistance(lat, lng, stopInfo.lat(), stopInfo.log());
			
			if(distance < minDistance)
			{
				minDistance = distance;
			}
		}
		
		return minDistance;
	}
	
	public void refineStartTime()
	{
		AdaptorBusStop adapter = chooseAdaptor();
		ArrayList<StopInfo> stopInfoList = adapter.getStopInfoList();
		if(stopInfoList.size() > 0 && stopInfoList != null)
		{			
			StopInfo startStopInfo = stopInfoList.get(0);				
			if(startStopInfo.estimateTime != -1 && startStopInfo.estimateTime != -99)
			{			
			}
		}
	}

	public JSONArray mjArrRouteSchedule = null;
	public String mStrEstimatedDepart = null;
	
	public String mPreScheduleTimeStamp = "";
	
	Object objSyncSchedule = new Object();
		
		
	HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
	
	public class timerDownloadCarPos extends TimerTask
	{
		@Override
		public void run() 
		{
			try
			{
				HashMap<String, HashSet<String>> newBusNearStopInfo = getBusNearStopInfo();	
				
				boolean bSame = false;									
				if(mBusNearStopInfo != null && newBusNearStopInfo != null)
				{
					if(mBusNearStopInfo.toString().equals(newBusNearStopInfo.toString()))
					{
						bSame = true;
					}
				}
				
				if(!bSame)
				{
					mBusNearStopInfo = newBusNearStopInfo;
					refreshUpdateAdapterHandler.obtainMessage(1).sendToTarget();
				}
			}
			catch(Exception e)
			{			
			}
		}	
	}
	
	public void updateCarPosition()
	{		
		try
		{	
			AdaptorBusStop[] busStopAdaptor;			
			if(bShowHorizontal)
			{
				busStopAdaptor = new AdaptorBusStop[] { adaptor0, adaptor1 };				
			}
			else
			{
				busStopAdaptor = new AdaptorBusStop[] { adapterNotHorizontal };
			}
					
			for(AdaptorBusStop adapter : busStopAdaptor)
			{
				if(adapter == null)
				{
					continue;
				}
				
				// fill next bus time
				BusRouteFacade.fillNextBusTimeFromCache(mRouteId);
				Util.refreshArrivalTime(stopInfoList);
				
				if(Config.isShowStaticScheduleRoute(mRouteId))
				{
					fillStaticSchedule(stopInfoList);
				}
				
				setNextBusFlag(stopInfoList);
				showNextBusButton();
				if(Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin") && Config.bShowSingleSGVehicle)
				{
					mBusNearStopInfo = BusRouteFacade.getSinBusNearStop(mRouteId);
					if(mBusNearStopInfo != null)
					{
						adapter.setBusNearStopInfo(mBusNearStopInfo);
					}
				}
				else
				{
					adapter.setBusNearStopInfo(mBusNearStopInfo);
				}
				
				adapter.setEstimatedDepart(mStrEstimatedDepart);
				adapter.setStopIdArrivalTime(mStopIdArrivalTime);
				adapter.notifyDataSetChanged();
			}			
		}
		catch(Exception e)
		{
		}		
	}
	
	public void updateLastDepartInfo()
	{
		try
		{
			if(bShowHorizontal)
			{
				return;
			}
			
			AdaptorBusStop adapterNotHor = adapterNotHorizontal;	
			if(adapterNotHor != null)
			{
				// to refresh estimate time
				Util.refreshArrivalTime(stopInfoList);
				
				adapterNotHor.setEstimatedDepart(mStrEstimatedDepart);
				adapterNotHor.notifyDataSetChanged();		
				
				if(mStrEstimatedDepart != null)
				{
					JSONObject jCity = new JSONObject(mStrEstimatedDepart);
					
					String strMessageTW = "";
					try
					{
						strMessageTW = jCity.getString("msgtw");
					}
					catch(Exception e)
					{						
					}
					
					String strMessageEN = "";
					try
					{
						strMessageEN = jCity.getString("msgen");
					}
					catch(Exception e)
					{						
					}					
					
					if(strMessageTW.isEmpty() && !strMessageEN.isEmpty())
					{
						strMessageTW = strMessageEN;
					}
					else if(!strMessageTW.isEmpty() && strMessageEN.isEmpty())
					{
						strMessageEN = strMessageTW;
					}
					
					if(!strMessageTW.isEmpty() && !strMessageEN.isEmpty())
					{
						showAlertMessage(strMessageTW, strMessageEN);
					}
				}
			}	
		}
		catch(Exception e)
		{
			
		}
	}	
	
	HashMap<String, Integer> mStopIdArrivalTime = new HashMap<String, Integer>();
	
	private boolean mHasNextBus = false;
	
	public Object objFirstTime = new Object();
	
	public void setNextBusFlag(ArrayList<StopInfo> stopInfoList)
	{
		try
		{		
			mHasNextBus = false;
			if(mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops)
			{
				return;
			}
						
			for(StopInfo stopInfo : stopInfoList)
			{
				if(stopInfo.plateNum != null)
				{
					if(stopInfo.plateNum.contains("<>"))
					{
						mHasNextBus = true;
						return;
					}					
				}
			}
		}
		catch(Exception e)
		{			
		}
	}
	
	public void processBusSchedule(final JSONArray jArrSchedule)
	{
		try
		{
			AdaptorBusStop adapter = chooseAdaptor();
			final ArrayList<StopInfo> stopInfoList = adapter.getStopInfoList();
			
			ArrayList scheduleTime = new ArrayList();
			
			scheduleTime = BusRouteFacade.parseBusSchedule(jArrSchedule, mRouteId, stopInfoList.get(0).goBack);
			
			if(scheduleTime.size() > 0)
			{
				adapter.setNextBusTime(scheduleTime);
				adapter.notifyDataSetChanged();
			}
		}
		catch(Exception e)
		{			
		}
	}	
	
	ArrayList<RouteFareBuffer> mRouteFareBuffer = null;
	
	public void extractFareBufferInfo(String bufferInfo)
	{
		if(bufferInfo == null || bufferInfo.isEmpty())
		{
			return;
		}
		
		try
		{
			mRouteFareBuffer = new ArrayList<RouteFareBuffer>();
			
			String[] arrBufferInfo = bufferInfo.split(":");
			for(int i = 0; i < arrBufferInfo.length; i++)
			{
				String[] arrGoBackBufferInfo = arrBufferInfo[i].split("_");
				if(arrGoBackBufferInfo.length != 2)
				{
					continue;
				}
				
				String goBack = arrGoBackBufferInfo[0];				
				String[] intervalInfo = arrGoBackBufferInfo[1].split("-");
				if(intervalInfo.length != 2)
				{
					continue;
				}
				
				int start = Integer.parseInt(intervalInfo[0]);
				int end = Integer.parseInt(intervalInfo[1]);
				
				mRouteFareBuffer.add(new RouteFareBuffer(goBack, start, end));
			}								
		}
		catch(Exception e)
		{			
		}
	}
		
	public void processBusNearStop(String routeId)
	{
		if(DataDownloadFacade.isNYCGroupCity(routeId) || routeId.startsWith("bru") 
				|| DownloadEstimateTime.isCTAGroupCity(routeId) || DownloadEstimateTime.isOCTGroupCity(routeId) 
				|| routeId.startsWith("bar") || routeId.startsWith("wil") 
				|| routeId.startsWith("ire") || routeId.startsWith("lot"))			
		{
			Config.clearDownloadQueue();
		}
		
		mRouteInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if(mRouteInfo != null)
		{
			if(mRouteInfo.bufferInfo != null)
			{
				extractFareBufferInfo(mRouteInfo.bufferInfo);
			}
		}
				
		mBusNearStopInfo = null;
		
		showRouteStop(mGoBack, false);
		
		setupRefreshTimer();
		
		new ProcessBusNearStopTask(routeId).execute();		
	}
	
	public boolean mBadNearStopInfo = false;
	
	private HashMap<String, HashSet<String>> getBusNearStopInfo()
	{
		HashMap<String, HashSet<String>> busNearStopInfo = new HashMap<String, HashSet<String>>();
		
		try
		{					
			if(BusRouteFacade.bNeedGetNearStop(mRouteId))
			{
				if(mRouteId.startsWith("wdc"))
				{
					busNearStopInfo = DataDownloadFacade.downloadWDCRouteVehicle(mRouteId);			
				}		
				else if(mRouteId.startsWith("edb"))
				{
					busNearStopInfo = DataDownloadFacade.downloadEDBRouteVehicle(mRouteId, null);
				}
				else if(mRouteId.startsWith("nyc"))
				{
					HashMap<String, Integer> nycStopIdArrivalTime = new HashMap<String, Integer>();
					busNearStopInfo = DataDownloadFacade.downloadNYCRouteVehicle(mRouteId, nycStopIdArrivalTime);
					mStopIdArrivalTime = nycStopIdArrivalTime;
				}
				else if(mRouteId.startsWith("cta"))
				{
					HashMap<String, Integer> ctaStopIdArrivalTime = new HashMap<String, Integer>();
					busNearStopInfo = DataDownloadFacade.downloadCTARouteVehicle(mRouteId, ctaStopIdArrivalTime);
					mStopIdArrivalTime = ctaStopIdArrivalTime;					
				}	
				else if(mRouteId.startsWith("ptl"))
				{
					busNearStopInfo = DataDownloadFacade.downloadPortlandRouteVehicle(mRouteId);
				}
				else
				{
					if(mBadNearStopInfo)
					{
						busNearStopInfo = null;
					}
					else
					{
						busNearStopInfo = BusRouteFacade.getBusNearStop(mRouteId);						
					}
					
					if(busNearStopInfo == null)
					{
						busNearStopInfo = new HashMap<String, HashSet<String>>();						
						mBadNearStopInfo = true;
					}
					
					// only routes without a dedicated vehicle download guess the next bus from the schedule
					if(busNearStopInfo != null && isSupportedSmartGuessNextBusRoute(mRouteId))
					{
						JSONArray arrBusSchedule = null;
						synchronized(objSyncSchedule)
						{
							arrBusSchedule = mjArrRouteSchedule;
						}					
						
						BusRouteFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, arrBusSchedule, busNearStopInfo);
					}
				}
			}	
			
			// handle static schedule
			if(Config.isShowStaticScheduleRoute(mRouteId))
			{										
				try
				{
					String timeStamp = getArrivalTimeStamp();
					
					if(timeStamp != null && !timeStamp.isEmpty())
					{						
						if(!mPreScheduleTimeStamp.equals(timeStamp))
						{						
							JSONArray jScheduleArr = BusQueryFacade.getBusSchedule2(new String[] { mRouteId }, timeStamp);								
							parseSchedule(jScheduleArr);
							// must be at last
							mPreScheduleTimeStamp = timeStamp;											
						}
					}
				}			
				catch(Exception e)
				{					
				}
			}
			
			// fetch next bus times for tch, tao and ksn routes, depending on their download source
			if((mRouteId.startsWith("tch") && !(DownloadEstimateTime.downloadSourceTypeTch == 0 || DownloadEstimateTime.downloadSourceTypeTch == 1 || DownloadEstimateTime.downloadSourceTypeTch == 5)) 
					|| (mRouteId.startsWith("tao") && !(DownloadEstimateTime.downloadSourceTypeTao == 6 || DownloadEstimateTime.downloadSourceTypeTao == 0 || DownloadEstimateTime.downloadSourceTypeTao == 1 || DownloadEstimateTime.downloadSourceTypeTao == 4	|| DownloadEstimateTime.downloadSourceTypeTao == 5))
						|| (mRouteId.startsWith("ksn") && !(DownloadEstimateTime.downloadSourceTypeKs == 0 || DownloadEstimateTime.downloadSourceTypeKs == 1)))
			{				
				BusRouteFacade.getNextBusTime(mRouteId, false);					
			}
		}		
		catch(Exception e)
		{			
			e.printStackTrace();				
		}
		
		return busNearStopInfo;
	}
	
	public void setupTimerShowADS()
	{
		new Timer().schedule(new timerAds(), 50);
	}
	
	public class timerAds extends TimerTask
	{
		@Override
		public void run() 
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showADS();
				}});				
		}		
	}

	public void showADS()
	{		
		if(getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
		{
			((AdView)findViewById(R.id.adView)).loadAd(Config.getAdquest());				
		}
		else
		{
			((AdView)findViewById(R.id.adView)).setVisibility(View.GONE);
		}
	}	
	
	
	public HashMap<String, HashSet<String>> estimateNearestStop(ArrayList<BusLocationInfo> arrBusLocat, ArrayList<StopInfo> arrStopInfo)
	{		
		HashMap<String, HashSet<String>> ret = new HashMap<String, HashSet<String>>();
		
		try
		{		
			HashSet<String> plateNumHasProcessed = new HashSet<String>();
			
			for(BusLocationInfo busLocat : arrBusLocat)
			{
				if(plateNumHasProcessed.contains(busLocat.plateNum))
				{
					continue;
				}
				else
				{
					plateNumHasProcessed.add(busLocat.plateNum);
				}						
				
				String goBack = busLocat.direction + "";
				
				double minStopDis = 999999999;
				String closestStopID = "";			
				
				for(StopInfo stopInfo : arrStopInfo)
				{
					if(stopInfo.routeId.startsWith("los"))
					{
						char direction = stopInfo.stopId.substring(stopInfo.stopId.length() - 1).charAt(0);
						if(!(direction + "").equals(goBack))
						{
							continue;
						}
					}
					else
					{
						if(!stopInfo.goBack.equals(goBack))
						{
							continue;
						}
					}
					
					double dis = GPSDistance.GetDistance(busLocat.lat, busLocat.log, stopInfo.lat(), stopInfo.log());
					
					if(dis < minStopDis)
					{
						minStopDis = dis;
						closestStopID = stopInfo.stopId;
					}
				}
				
				// mark it to the closest stop
				if(!closestStopID.isEmpty())
				{
					HashSet<String> plateNumInfo = ret.get(closestStopID);
					if(plateNumInfo == null)
					{
						plateNumInfo = new HashSet<String>();
						plateNumInfo.add(busLocat.plateNum);					
						ret.put(closestStopID, plateNumInfo);
					}
					else
					{
						plateNumInfo.add(busLocat.plateNum);
					}
				}
			}				
		}
		catch(Exception e)
		{			
		}
		
		return ret;
	}
	
	public void resetStopInfoArrivalTime()
	{
		if(DownloadEstimateTime.isSupportedGFTSCity(mRouteId) || 
				mRouteId.startsWith("ptl")
				|| mRouteId.startsWith("sin") || mRouteId.startsWith("lon") ||
				DataDownloadFacade.isLOSGroupCity(mRouteId) ||
				DataDownloadFacade.isNYCGroupCity(mRouteId) || mRouteId.startsWith("bru")
				|| DownloadEstimateTime.isCTAGroupCity(mRouteId) || DownloadEstimateTime.isOCTGroupCity(mRouteId) 
				|| mRouteId.startsWith("bar") || mRouteId.startsWith("wil") 
				|| mRouteId.startsWith("ire") || mRouteId.startsWith("lot"))
		{
			for(StopInfo stopInfo : stopInfoList)			
			{
				stopInfo.nameEng = "0";
			}
		}
	}
	
	public String showSingaporeMRTSchedule(StopInfo stopInfo)
	{
		String url = "";		
		try
		{
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
			String destination = "";
			if(stopInfo.goBack.equals("0"))
			{
				destination = routeInfo.destination.split("##")[1];
			}
			else
			{
				destination = routeInfo.departure.split("##")[1];
			}
			
			url = "https://www.mytransport.sg/content/mytransport/home/commuting/trainservices/jcr:content/par3/mrt_info.ajax.getTrainInformation."
					+ stopInfo.stopId.substring("sin".length()).split("_")[0] + "." + destination + "." +  stopInfo.routeId.substring("sin".length()) + ".html";
		}
		catch(Exception e)
		{			
		}
		
		return url;
	}
	
	public class RouteFareBuffer
	{
		public String goBack;
		public int start;
		public int end;
		
		public RouteFareBuffer(String goBack, int start, int end)
		{
			this.start = start;
			this.end = end;
			this.goBack = goBack;
		}
	}
}
