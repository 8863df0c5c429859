package com.calretro.busquerysystemsfm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquerysystemsfm.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemsfm.recentinfo.RecentMode;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity {
	ProgressDialog barProgressDialog = null;
	AdaptorBusStop adapterNotHorizontal = null;
	HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
	HashMap<String,String> mBusFrequency = null;
	HashMap<String,String> mHasCarInfo = null;
	String mHkSchedule = null;
	public String mStrEstimatedDepart = null;
	public JSONArray mjArrRouteSchedule = null;
	public HashMap<String,ArrayList<String>> mDirArrivalTime = null;
	Object objSyncSchedule = new Object();

	String mLanguage;
	public Context mContext;

	

	public class timerRefresh extends TimerTask {
		public void run()  {
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	public class timerUpdateMsg extends TimerTask {
		public void run()  {
				refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	public class RouteFareBuffer {
		public RouteFareBuffer(String goBack, int startStopSeq, int endStopSeq) {
			start = startStopSeq;
			end = endStopSeq;
			this.goBack = goBack;
		}
		public int start;
		public int end;
		public String goBack;
	}
	

	private class ProcessBusFrequencyTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... urls) {

			String responseString = "";
			if (mBusFrequency != null)
				return null;

			try {
				if (mRouteId.startsWith("wil")) {
					responseString = new GetWillingtonBusData().downloadSchedule(mRouteId, "", "", 1);
				}
				else {
					String strGetSchedule = "";
					if(isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
						strGetSchedule = "&nextbusschedule=1";
					}
					{
						strGetSchedule += "&appversion=" + ShowEventAndMotcSourceType.mCurVersion;						
					}
					
					if (RecentMode.isTestingMode()) 
						strGetSchedule += "&testdb=1";
					
					{
						strGetSchedule += "&lang=" + mLanguage;						
					}
					
					{
						String sn = "";
						String pname = "";
						try {
							pname = "&pname=" + getPackageName();
							sn = "&sn=" + Config.sn;
						}
						catch(Exception e1) {
							
						}
						strGetSchedule += pname + sn; 
					}
					
					responseString = BusQueryFacade
							.downloadHostMonsterInfo(
									BusQueryFacade.dec(BusQueryFacade.getSvr() +
											DataDownloadFacade.getValue1("q") + "zz*getBusFrequency2" + 
											DataDownloadFacade.getValue2("a") + "?routeid="
											+ URLEncoder.encode(mRouteId) + "&version=3.0" + strGetSchedule));
				

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return responseString;

		}

		@Override
		protected void onPostExecute(String result) {

			try {
				JSONArray jsonArray = new JSONArray();
				HashMap<String, ArrayList<String>> dirArrivalTime = new HashMap<String, ArrayList<String>>();
				if (result != null) {
					mBusFrequency = new HashMap<String,String>();
					mHasCarInfo = new HashMap<String,String>();
					mHkSchedule = "";

					JSONArray parser = new JSONArray(result);
					JSONObject obj;
					for (int i = 0; i < parser.length(); i++) {
						obj = parser.getJSONObject(i);
						String stopName = obj.get("d").toString(); // d
						
						String startTime = obj.get("s").toString(); // s
						String endTime = obj.get("e").toString(); // e
						String freqInMin = obj.get("n").toString(); //freq n
						String bussType = obj.get("m").toString(); //bus type m
						String dest = obj.get("nb").toString();  //dest nb
						StringBuilder br =  new StringBuilder();
						StringBuilder br1 =  new StringBuilder();
						
						
						ArrayList<String> arrEstTimeArrival = new ArrayList<String>();
						
						if (obj.has("a")) { //bus arrival time
							JSONArray jsonBusAri = obj.getJSONArray("a");
							for(int j=0; j<jsonBusAri.length(); j++) {
								if (!br.toString().isEmpty())
									br.append(",");
								
								br.append(jsonBusAri.get(j).toString());
								
								arrEstTimeArrival.add(jsonBusAri.get(j).toString());
							}
						}
						
						//bus plate
						if (obj.has("v")) { //bus plate
							JSONArray jsonBusPlate = obj.getJSONArray("v");
							for(int j=0; j<jsonBusPlate.length(); j++) {
								if (!br1.toString().isEmpty())
									br1.append(",");
								
								// keep the part after the first "_" when there is one
								String plate_no[] = jsonBusPlate.getString(j).split("_");
								if(plate_no.length >= 2) {
									br1.append(plate_no[1]);
								}
								else
									br1.append(jsonBusPlate.getString(j));
							}
						}
						if (br1.toString().isEmpty()) {
							br1.append("@");
						}
						int has_estimate_time = 0;
						if(obj.has("h"))
							has_estimate_time = obj.getInt("h");
						
						String mHkTraffic = "";
						if (obj.has("t")) {
							mHkTraffic = obj.getString("t");

							String location = "null";
						
							if(obj.has("l")) {
								
								location = URLDecoder.decode(obj.getString("l"));
							}
							mHkTraffic += ("@@" + location);
							mHkSchedule = mHkTraffic;
						}

						//travel time
						String travelTime = "";
						if (obj.has("travel"))
							travelTime = obj.getString("travel");
						
						if (freqInMin.isEmpty())
							freqInMin = "@";
						
						if (bussType.isEmpty())
							bussType = "@";
						
						if (dest.isEmpty())
							dest = "@";
						
						if (br.toString().isEmpty())
							br.append("@");

						if (startTime.isEmpty()) {
							startTime = "@";
						}
						if (endTime.isEmpty()) {
							endTime = "@";
						}
						
						int hsschedule = 0;
						if (obj.has("hasstopschedule")) {
							try {
								hsschedule = obj.getInt("hasstopschedule");
							} catch (Exception e) {
							}
						}
						
						
						String hasSchedule = "@";
						if (obj.has("hasrouteschedule")) {
							try {
								hasSchedule = obj.get("hasrouteschedule").toString();
							} catch (Exception e) {
							}
						}
						
						if (!startTime.isEmpty() && !endTime.isEmpty()) {
							mBusFrequency.put(stopName, startTime + "_" + endTime + "_" + freqInMin + "_" + bussType + "_" + dest + "_" + br.toString() + "_" + has_estimate_time + travelTime + "_" + hsschedule + "_" + hasSchedule + "_" + br1.toString());
						}
						
						if(obj.has("nocarinfo")) {
							mNoCarInfoMsg = obj.getString("nocarinfo");
						}
						
						if (obj.has("c")) { //car position info
							
							mHasCarInfo.put(stopName, "" + obj.getInt("c"));
						}
						

						//nb arrival time
						try {
							if(isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
								JSONObject temp = new JSONObject();
								temp.put("d", stopName);
								//r
								temp.put("r", obj.getString("r"));
								//nbs
								temp.put("s", obj.getJSONArray("nbs"));
								jsonArray.put(temp);
							} 
							
							if (has_estimate_time == 1) {
								dirArrivalTime.put(stopName, arrEstTimeArrival);
							}
							
							//travel time
							if (obj.has("tr")) 
								mRouteTripTime.put(stopName, obj.getString("tr"));
							
							//url for route
							if (obj.has("url"))
								mRouteUrlLink = obj.getString("url");
						} catch(Exception e) {
						}

					} // for
				}
				if(isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
					synchronized(objSyncSchedule) {
						mjArrRouteSchedule = jsonArray;
						setTravelTime(mjArrRouteSchedule);   
					}
				}

				synchronized (objSyncSchedule) {
					if (dirArrivalTime.size() > 0)
						mDirArrivalTime = dirArrivalTime;
					
					
				}

				if(isSupportedSmartGuessNextBusRoute(mRouteId) && isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId)) {
					refresh();
				}
				
				showBusFrequency();
			} catch (Exception e1) {
				e1.printStackTrace();
			}	
			
		}
	}

	
	

	private class DownloadBusLocationInfo extends
			AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
		String mRouteId;

		public DownloadBusLocationInfo(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(
					RouteStopActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		@Override
		protected ArrayList<BusLocationInfo> doInBackground(Void... urls) {
			ArrayList<BusLocationInfo> r = BusRouteFacade.getBusLocation(mRouteId);
			if(r == null) {
				r = new ArrayList<BusLocationInfo>();
			}
			
			return r;
		}

		@Override
		protected void onPostExecute(ArrayList<BusLocationInfo> result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}
			
			clickMap(result);

		}
	}
	
	private class ProcessBusScheduleTask extends AsyncTask<String, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONArray doInBackground(String... urls) {
			JSONArray pb;
			String direction = urls[0];
			pb = BusRouteFacade.downloadRouteSchedule(mRouteId, direction);
			return pb;

		}

		@Override
		protected void onPostExecute(JSONArray result) {

			processBusSchedule(result);
		}
	}

	private class DownLoadBusScheduleTask extends
			AsyncTask<Void, Void, String> {
		String mRouteId;
		String mRouteName;
		String mDirection;

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(
					RouteStopActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		public DownLoadBusScheduleTask(String routeId, String routeName,
				String direction) {
			mRouteId = routeId;
			mRouteName = routeName;
			mDirection = direction;
		}

		@Override
		protected String doInBackground(Void... urls) {
			String r = "";
			try {
				if (mRouteId.startsWith("kin")) {
					RouteInfo info = ReadBusInfoDB.getRouteInfo(mRouteId);
					if (mDirection.equals("0"))
						mRouteName = info.destination;
					else
						mRouteName = info.departure;

					mRouteName = Translation.translation("往") + " " + mRouteName;
				}
				if (mRouteId.startsWith("htp")) {
					return BusQueryFacade.getHTPScheduleURL() + "@@@OK";
				}

				if (mRouteId.startsWith("tch")) {
					mRouteName = "urlonly";
				}

				r = DownloadEstimateTime.getBusSchedule(mRouteId, mRouteName, mDirection);

			} catch (Exception e) {
			}
			return r;

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}

			try {
				if (result.isEmpty() == false) {
					showBusSchedule(mRouteId, result);
				} else {
					ToastCompat.makeText(mContext,
							Translation.translation("查無排班表"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}
		}
	}

	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;

		}
	};

	


	private class DownLoadBusRouteMapTask extends AsyncTask<Void, Void, String> {
		String mRouteId;

		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(
					RouteStopActivity.this, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}

		public DownLoadBusRouteMapTask(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected String doInBackground(Void... urls) {
			String message = "";

			if (mRouteId != null && mRouteId.startsWith("cta")) {
				return "https://www.transitchicago.com/bus/" + mRouteId.substring(3) + "/";
			}

			if (mRouteId.startsWith("hk")) {
				if(mRouteId.startsWith("hkbK")) {
					RouteInfo info = ReadBusInfoDB.getRouteInfo(mRouteId);
					if(info != null) 
						return "http://search.kmb.hk/KMBWebSite/?action=routesearch&route=" + info.name + "&lang=zh-hk";
				} 
				return mRouteUrlLink;
			}
			message = BusRouteFacade.downloadRouteMapUrl(mRouteId);

			if (message == null || message.isEmpty()) {
				message = BusRouteMap.getUrl(mRouteId, mRouteName);
			} 
			
			return message;
				
		}

		@Override
		protected void onPostExecute(String message) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing())
					barProgressDialog.dismiss();
			} catch (Exception e) {
			}

			if (message != null && !message.isEmpty()) {
				try {
					if (mRouteId.startsWith("htp") == false) {
						Intent i;
						i = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
						startActivity(i);
					} else {
						try {
							message = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(message);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
							i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
				}
				
			} else {
				ToastCompat.makeText(mContext,
						Translation.translation("查無路線圖"),
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class ProcessBusNearStopTask extends
			AsyncTask<Void, Void, HashMap<String, HashSet<String>>> {

		public String mRouteId;

		public ProcessBusNearStopTask(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected HashMap<String, HashSet<String>> doInBackground(Void... urls) {
			return getBusNearStopInfo();
		}

		@Override
		protected void onPostExecute(HashMap<String, HashSet<String>> result) {
			
			if(mRouteId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 4 ||
					DownloadEstimateTime.downloadSourceTypeTao == 5)) {
				new ProcessNextBusTimeTask(mRouteId).execute();
			}
			// Fine here. Do not move to doInBackground !!
			// The following method require Main thread, or we may get exception
			mBusNearStopInfo = result;
			updateCarPosition();


		}
	}

	private class ProcessNextBusTimeTask extends
			AsyncTask<Void, Void, String> {

		public String mRouteId;

		public ProcessNextBusTimeTask(String routeId) {
			mRouteId = routeId;
		}

		@Override
		protected void onPreExecute() {}
		
		@Override
		protected String doInBackground(Void... urls) {
			BusRouteFacade.getNextBusTime(mRouteId, false);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Fine here. Do not move to doInBackground !!
			// The following method require Main thread, or we may get exception
			updateCarPosition();
		}
	}
	

	public Handler refreshUpdateAdapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				updateCarPosition();
			}
		};
		
	public Handler refreshUpdateLastDepartHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
					updateLastDepartInfo();
				}
			};
	

	public class timerDownloadLastDepart extends TimerTask {
		public void run() {
			try {
			if(bShowHorizontal)
				return;
			
			if(adapterNotHorizontal == null)
				return;
			
			if(adapterNotHorizontal.hasEstimatedDepartInfo() == false) {
				return;
			}
			
			String result = getEstimatedDepartInfo(mRouteId);
			boolean iseq = false;
			if(result != null && mStrEstimatedDepart != null) {
				iseq = result.equals(mStrEstimatedDepart);
				
			}
				
			
			if(iseq == false) {
				mStrEstimatedDepart = result;
				refreshUpdateLastDepartHandler.obtainMessage(1).sendToTarget();
				}
			} 
			

			catch(Exception e) {
			}
		}
	}
	
	
	public class timerDownloadCarPos extends TimerTask {
		public void run() {
			try {
			HashMap<String, HashSet<String>> result = getBusNearStopInfo();
			boolean iseq = false;
			
			if(mBusNearStopInfo != null && result != null) {
				iseq = mBusNearStopInfo.toString().equals(result.toString());
				
			}
				
			
			if(iseq == false) {
				mBusNearStopInfo = result;
				refreshUpdateAdapterHandler.obtainMessage(1).sendToTarget();
				}
			} 
			

			catch(Exception e) {
			}
		}
	}
	
	public class timerAds extends TimerTask {
		public void run()  {
			 runOnUiThread(new Runnable() {
				 @Override
				public void run() {
					 showADS();
				}
			 });
		}
	}

	public String mRouteId;
	public String mRouteName;
	public boolean bShowHorizontal = true;
	HashMap<String,String> mRouteTripTime = new HashMap<String,String>();
	String mRouteUrlLink = "";
	public String mNoCarInfoMsg = null;
	
}
