package com.calretro.busquerysystemsfm.adaptor;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.RecentMode;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback{
	ProgressDialog barProgressDialog;
	Dialog dialogArrivalTimeList;
	String mStopScheduleDialogRouteId;
	TextView tvBottomHint;
	HashMap<String, ArrayList<String>> mAllSchedule;
	HashMap<String, ArrayList<String>> mAllVehicleInfo;
	HashMap<String, String> mDirHasArrivalTime;
	ArrayList<String> mScheduleMsg;
	String stopScheduleDate;
	HashMap<String, Integer> mStopTravelTime;
	private CarInfo mFirstCarInfo;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList;
	Object objTravelTime;
	boolean mDownloadingHkRealtime;
	String mLanguage;
	Context mContext;
	
	private class loadCarInfoTask extends AsyncTask<String, Void, JSONObject> {
		String mRouteId;
		String mPlateNum;
		int mDateIndex;
		String clickedStopId;
		
		public loadCarInfoTask(String routeId, String plateNum, int dateIndex, HashMap<String, Integer> stopTravelTime, String stopId) {
			mPlateNum = plateNum;
			mRouteId = routeId;
			mDateIndex = dateIndex;
			clickedStopId = stopId;
		}
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
        }
		
		@Override
        protected JSONObject doInBackground(String... params) {
			// wait up to about two seconds for the stop travel times
			int waitTime = 0;
			try {
				while (true) {
					boolean ready = false;
					synchronized (objTravelTime) {
						ready = (mStopTravelTime != null);
					}
					if (ready || waitTime > 2000) {
						break;
					}
					Thread.sleep(100);
					waitTime += 100;
				}
			} catch (Exception e) {
				
			}
			try {
				JSONObject jobjCar = null;
				if (mFirstCarInfo != null) {
					jobjCar = BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId, mFirstCarInfo);
				} else {
					jobjCar = BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId);
				}
				return jobjCar;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(JSONObject jobjCar) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex3) {
				
			}
			try {
				showCarInfo(mRouteId, mPlateNum, jobjCar, mDateIndex, mStopTravelTime, clickedStopId); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadPlateNumInfoTask extends AsyncTask<String, Void, HashMap<String, HashMap<String, ArrayList<String>>>> {
		String mRouteId;
		String mDate;
		
		public loadPlateNumInfoTask(String routeId, String date) {
			mRouteId = routeId;
			mDate = date;
		}
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
        }
		
		@Override
        protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(String... params) {
			try {
				return BusQueryFacade.getCarLog(mRouteId, mDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> map) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
			try {
				showCarLog(mRouteId, map); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadMRTFareInfoTask extends AsyncTask<String, Void, HashMap<String, ArrayList<String>>> {
		String mRouteId;
		String mStopName;
		int mPosition;
		
		public loadMRTFareInfoTask(String routeId, String stopName, int position) {
			mRouteId = routeId;
			mStopName = stopName;
			mPosition = position;
		}
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
        }
		
		@Override
        protected HashMap<String, ArrayList<String>> doInBackground(String... params) {
			try {
				String newStopName = mStopName;
				if (Config.isGetOnOffFareCity(mRouteId)) {
					String[] pos = newStopName.split(":");
					return BusQueryFacade.getCityBusFare(mRouteId, pos[0], pos[1], mLanguage);
				} else if (mRouteId.startsWith("smr")) {
					// the stop name is used as it is
				} else if (Config.isIntercityFareCity(mRouteId)) {
					newStopName = findStopNameSrcByStopName(mRouteId, newStopName);
					if (newStopName == null) {
						newStopName = mStopName;
					}
				} else if (mRouteId.startsWith("hk")) {
					String[] sn = mStopName.split(" : ");
					if (sn.length == 2) {
						newStopName = sn[1];
						int seq = Integer.parseInt(sn[0].trim());
						String nameSrc = findStopNameSrcBySeq(mRouteId, seq);
						if (nameSrc != null) {
							newStopName = nameSrc;
						}
					}
				} else {
					String[] sn = mStopName.split(" ");
					if (sn.length == 2) {
						newStopName = sn[1];
					}
				}
				return BusQueryFacade.getMRTFare(mRouteId.substring(0, 3), newStopName, mRouteId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(HashMap<String, ArrayList<String>> map) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
			try {
				showMRTFareInfoDetail(mRouteId, mStopName, map, mPosition); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class DownloadHKRealtimeTask extends AsyncTask<Void, Void, String > {
		StopInfo mStopInfo;
		Button mClickedButton;
		ViewHolder mViewHolder;
		
		public DownloadHKRealtimeTask(ViewHolder viewHolder, Button clickedButton, StopInfo stop) {
			mStopInfo = stop;
			mClickedButton = clickedButton;
			mViewHolder = viewHolder;
		}
		
		@Override
        protected void onPreExecute() {
			mDownloadingHkRealtime = true;
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
        }

		@Override
        protected String doInBackground(Void... params) {
			try {
				String hkstr = AdaptorBusStop.getEstimateTimeString(mStopInfo, mLanguage, true);
				return hkstr;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
		@Override
        protected void onPostExecute(String result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
			try {
				if (mViewHolder != null) {
					clickStop(mViewHolder, mStopInfo, result);
				} else {
					mClickedButton.setText(Html.fromHtml(result));
				}
				mDownloadingHkRealtime = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadStopArrivalTimeTask extends AsyncTask<String, Void, ArrayList<String>> {
		String mRouteId;
		String mStopId;
		String mDate;

		public loadStopArrivalTimeTask(String routeId, String stopId, String date) {
			mRouteId = routeId;
			mStopId = stopId;
			mDate = date;
		}

		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
        }

		@Override
        protected ArrayList<String> doInBackground(String... params) {
			try {
				ArrayList<String> list = BusQueryFacade.getCarLogByStopId(mRouteId, mStopId, mDate, mContext.getPackageName());
				return list;
			} catch (Exception e) {
				
			}
			return null;
		}

		@Override
        protected void onPostExecute(ArrayList<String> list) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
				if (adaptorStopArrivalTimeList != null) {
					if (list == null) {
						list = new ArrayList<String>();
					}
					if (list.size() > 0) {
						String hint = Translation.translation(mLanguage, "點到站時間，看整趟行程和行車時間", "Click arrival time for showing trips.");
						tvBottomHint.setText(hint);
						tvBottomHint.setGravity(Gravity.RIGHT);
					}
					adaptorStopArrivalTimeList.setData(list);
					adaptorStopArrivalTimeList.notifyDataSetChanged();
				}
			} catch (Exception e) {
				
			}
		}
	}
    
    private class DownloadAllScheduleTask extends AsyncTask<Void, Void, String > {
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
        }

		@Override
        protected String doInBackground(Void... params) {
			try {
				String result = "";
				String weekday = getWeekDay(stopScheduleDate);
				if (mStopScheduleDialogRouteId.startsWith("wil")) {
					GetWillingtonBusData d = new GetWillingtonBusData();
					result = d.downloadSchedule(mStopScheduleDialogRouteId, stopScheduleDate, "", 1);
				} else {
					String test = "";
					if (RecentMode.isTestingMode()) {
						test = "&testdb=1";
					}
					String url = BusQueryFacade.dec(BusQueryFacade.getSvr()+DataDownloadFacade.getValue1(test)+"zz*getBusFrequency2"+DataDownloadFacade.getValue2("o")+"?routeid=" + URLEncoder.encode(mStopScheduleDialogRouteId)+"&weekday="+weekday+"&date="+stopScheduleDate.replace("-", "")+"&version=2.0" + test);
					result = BusQueryFacade.downloadHostMonsterInfo(url);
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
		@Override
        protected void onPostExecute(String result) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
			try {
				if (result != null) {
					mAllVehicleInfo = new HashMap<String, ArrayList<String>>();
					mAllSchedule = new HashMap<String, ArrayList<String>>();
					mDirHasArrivalTime = new HashMap<String, String>();
					JSONArray jschedule = new JSONArray(result);
					for (int i = 0; i < jschedule.length(); i++) {
						JSONObject jobj = jschedule.getJSONObject(i);
						String direction = jobj.get("d").toString();
						if (jobj.has("a")) {
							JSONArray ja = jobj.getJSONArray("a");
							ArrayList<String> scheduleArr = new ArrayList<String>();
							for (int j = 0; j < ja.length(); j++) {
								scheduleArr.add(ja.getString(j));
							}
							mAllSchedule.put(direction, scheduleArr);
						}
						if (jobj.has("v")) {
							JSONArray ja = jobj.getJSONArray("v");
							ArrayList<String> scheduleArr = new ArrayList<String>();
							for (int j = 0; j < ja.length(); j++) {
								String[] vehicle = ja.getString(j).split("_");
								if (vehicle.length >= 2) {
									scheduleArr.add(vehicle[1]);
								} else {
									scheduleArr.add(ja.getString(j));
								}
							}
							mAllVehicleInfo.put(direction, scheduleArr);
						}
						if (jobj.has("h")) {
							int h = jobj.getInt("h");
							if (h > 0) {
								mDirHasArrivalTime.put(direction, ""+h);
							}
						}
					}
					try {
						if (dialogArrivalTimeList != null) {
							dialogArrivalTimeList.dismiss();
						}
					} catch (Exception ex) {
						
					}
					prepareToShowArrivalTimeList();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadStopScheduleTask extends AsyncTask<String, Void, JSONArray > {
		String mRouteId;
		String mArrivalTime;
		String mDirection;
		int mShowDepartureSchedule;
		
		public loadStopScheduleTask(String rId, String arrivalTime, String direction, int showDepartureSchedule) {
			mRouteId = rId;
			mArrivalTime = arrivalTime;
			mDirection = direction;
			mShowDepartureSchedule = showDepartureSchedule;
		}
		
		@Override
        protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null,
                    true);
			barProgressDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
        }

		@Override
        protected JSONArray doInBackground(String... params) {
			try {
				String[] stopRouteIds = {mRouteId};
				JSONArray scheduleResult = null;
				String weekday = getWeekDay(stopScheduleDate);
				if (mArrivalTime == null) {
					mArrivalTime = "lastbus";
				}
				String arrivalTime = mArrivalTime;
				String hasArrivalTime = null;
				if (mDirHasArrivalTime != null) {
					hasArrivalTime = mDirHasArrivalTime.get(mDirection);
				}
				if (hasArrivalTime != null && hasArrivalTime.equals("2")) {
					weekday = "*";
				}
				if (mRouteId.startsWith("wil")) {
					GetWillingtonBusData d = new GetWillingtonBusData();
					String result = d.downloadSchedule(mRouteId, stopScheduleDate, arrivalTime, 0);
					scheduleResult = new JSONArray(result);
				} else {
					scheduleResult = BusQueryFacade.getBusSchedule(stopRouteIds, arrivalTime, weekday, stopScheduleDate.replace("-", ""), Config.sn);
				}
				return scheduleResult;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(JSONArray schedule) {
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (Exception e2) {

			}
			try {
				HashMap<String, String> stopScheduleMap = new HashMap<String, String>();
				ArrayList<String> stopScheduleArr = new ArrayList<String>();
				for (int i = 0; i < schedule.length(); i++) {
					JSONObject jobj = schedule.getJSONObject(i);
					String direction = jobj.get("d").toString();
					if (direction.equals("0")) {
						String msg = "";
						if (jobj.has("cm")) {
							msg = jobj.getString("cm");
						}
						String message = "";
						if (jobj.has("em")) {
							message = jobj.getString("em");
						}
						mScheduleMsg = new ArrayList<String>();
						mScheduleMsg.add(msg);
						mScheduleMsg.add(message);
					}
					if (direction.equals(mDirection)) {
						JSONArray jsonArrivalTime = jobj.getJSONArray("s");
						for (int j = 0; j < jsonArrivalTime.length(); j++) {
							JSONObject js = jsonArrivalTime.getJSONObject(j);
							try {
								if (DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)) {
									String time = js.getString("t");
									int seq = js.getInt("s");
									String name = js.getString("n");
									stopScheduleMap.put(String.format("%03d", seq) + "@@" + name, time);
									continue;
								}
							} catch (Exception e) {
								
							}
							String time = js.getString("t");
							if (js.has("i")) {
								String plateNumber = js.getString("i");
								stopScheduleArr.add(plateNumber+"@"+time);
								if (stopScheduleMap.get(plateNumber) != null) {
									plateNumber += "_1";
								}
								stopScheduleMap.put(plateNumber, time);
							}
						}
					}
				}
				showStopArrivalTime(mRouteId, mDirection, mArrivalTime, stopScheduleMap, stopScheduleArr, mShowDepartureSchedule);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
