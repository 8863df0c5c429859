/*
 * A started, foreground Android service tracks vehicles whose keys are stored through CarTracking
 * and keeps one notification per vehicle up to date. Each refresh runs the same pipeline:
 * carTrackingToCarEvent rebuilds the event list from storage, refreshBusLocationInfo downloads
 * positions, fillCarEvent resolves the current stop and may speak it, and refresh then shows
 * arrival alerts and posts notifications. handleCommand runs the pipeline once per start command
 * and then starts a Timer that repeats it. Per-plate and per-route maps remember the last stop
 * seen, so speech and notification updates fire only on a change. When storage or the event list
 * empties, the service stops itself and cancels its timer.
 */
package com.calretro.busquerysystemsfm.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystemsfm.BasicMapDemoActivity;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.DBResource;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ShowEventAndMotcSourceType;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.CarTracking;
import com.calretro.busquerysystemsfm.traininfo.TrainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * onBind returns null, so the service is only started, never bound, and lives until stopSelf or
 * the system ends it.
 */
public class CarTrackingNotification extends Service {

	/**
	 * Used as the id of the foreground header notification and as the request code of that
	 * header's cancel-all and say-stop-name broadcasts.
	 */
	public static final int ONGOING_NOTIFICATION_ID = 99997;
	/**
	 * Base of the per-vehicle notification ids: each id is this plus the integer stored as the
	 * value for that vehicle's key, so a stored "12" gives id 312.
	 */
	public static final int startNotificationID = 300;
	public static String appName = "";
	
	/**
	 * These defaults are overwritten with package-prefixed names by setActionName in onCreate; the
	 * static prepareNotificationHead reads the current values, so it must run after that call.
	 */
	public static String ACTION_CANCELALLCARTRACKING = "CANCELALLCARTRACKING2";
	/**
	 * CANCELCARTRACKING is used as the extra key that carries the notification id on cancel
	 * broadcasts.
	 */
	public static final String CANCELALLCARTRACKING = "CANCELALLCARTRACKING";
	public static String ACTION_CANCELCARTRACKING = "CANCELCARTRACKING2";
	
	public static final String CANCELCARTRACKING = "CANCELCARTRACKING";
	
	
	public static String ACTION_STARTCARTRACKINGSERVICE = "STARTCARTRACKINGSERVICE";
	
	public static String ACTION_SAYSTOPNAME ="ACTIONSAYSTOPNAME";
	/**
	 * Extra key that carries the header notification id on the say-stop-name broadcast.
	 */
	public static final String SAYSTOPNAME ="SAYSTOPNAME";
	

	/**
	 * Arrays returned by ServiceUtil.registerReceiver, kept so onDestroy can unregister each one
	 * and then null it.
	 */
	public NotificationActionReceiver2[] receiverCancel = null;
	public NotificationActionReceiver2[] receiverStartTracking = null;
	public NotificationActionReceiver2[] receiverSayStopName = null;
	
	/**
	 * Request code of the repeating alarm broadcast; getAlarmPendingIntent always builds it with
	 * this code and the same action, so cancelAlarmManager can rebuild a matching PendingIntent to
	 * cancel it.
	 */
	public int ALARMINTENTID = 88300;

	public ArrayList<StopInfo> notifyStopInfoList = new ArrayList<StopInfo>();
	public MediaPlayer mRingTone;
	/**
	 * Every ringtone player started by showBusGetOffAlert is kept here so that stopMusic can stop
	 * them all; mRingTone only refers to the latest one.
	 */
	public ArrayList<MediaPlayer> mRingToneList = new ArrayList<MediaPlayer>();

	/**
	 * Static switches shared across instances: bSoundEffect gates the alarm ringtone of the
	 * arrival alert, and bSayStopName gates all speech and picks the header's sound or mute icon.
	 */
	static public boolean bSoundEffect = true;
	static public boolean bSayStopName = true;

	/**
	 * Screen on/off receiver created by onScreenOn and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = null;
	public AlarmManager alarmManager = null;

	/**
	 * Created lazily with the first text to speak; later texts go through speak, and onDestroy
	 * shuts it down and clears the field.
	 */
	public TTS tts = null;
	
	/**
	 * Keyed by "plateNum_notificationStopName", where the suffix is "null" for tracking-only
	 * events; it holds the stop last resolved for that vehicle, so fillCarEvent can detect a stop
	 * change and forward progress.
	 */
	HashMap<String, StopInfo> plateNumLastStopName = null;
	/**
	 * Keyed by plate only: the stop name last spoken for that vehicle, so two events for the same
	 * plate do not announce the same stop twice.
	 */
	HashMap<String, String> lastPlateNumTtsStopName = null;
	/**
	 * Keyed like plateNumLastStopName; counts refreshes in which a bus event had no stop, and only
	 * removeKeyFromHashMap clears an entry.
	 */
	HashMap<String, Integer> plateNumNotExistCount = null;
	
	/**
	 * Keyed by routeId; holds the last "station_status" key seen for a train, so speech fires only
	 * when station or status changes.
	 */
	HashMap<String, String> trainLastStopName = null;
	
	ProgressDialog barProgressDialog;
	
	/**
	 * Language code used by every Translation call; the code tests it mostly with a lowercase
	 * contains("en"), but showBusGetOffAlert compares it exactly with "En".
	 */
	static public String mLanguage = "Zh_tw";
	
	/**
	 * Null whenever no refresh timer is running; setupRefreshTimer creates one only in that state.
	 */
	Timer timer1;
	
	/**
	 * Chinese and English train status phrases, indexed by the status held in a train location's
	 * direction field, taken modulo the array length; index 5 is also used for the toast shown
	 * once a train's last stop time has passed.
	 */
	String[] statusText={"即將抵達","停靠在","已離開","暫時沒有列車資訊","","已過列車終點站"};
	String[] statusTextEn={" arrpoachs to "," arrives at "," leaved ", " No information", "", " is not at service"};

	/**
	 * Plate to "lat:log" of the previous fill; fillCarEvent uses it to tell whether the bus is
	 * moving away from its nearest stop.
	 */
	public HashMap<String, String> lastCarLocation = new HashMap<String, String>();
	
	/**
	 * One tracked vehicle, parsed from a stored key; fillCarEvent then fills in its latest
	 * position, resolved stop and distance on each refresh.
	 */
	public class CarEvent {
		public StopInfo stopInfo = null;
		/**
		 * Distance used for the arrival alert and the notification text, shown with a metre
		 * suffix; 999999.0 marks a vehicle without coordinates.
		 */
		public double distance=0;

		public int notifyID;
		public String routeIdPlateNum;
		public String routeId;
		public String plateNum;
		public double lat;
		public double log;
		public String speed="";
		public String azimuth="";

		public String notificationStopName="";
		public double notificationLat=0;
		public double notificationLog=0;
		public int notificationDistance = 0;
		public String alarmDistance="";
		
		public StopInfo notifyStopInfo = null;
		/**
		 * Index of the target stop in getAbsoluteStopInfoSeq order, or -1 when the key carries no
		 * resolvable target.
		 */
		public int notifyStopInfoSeq = -1;
		
		/**
		 * Set by fillCarEvent when the announced stop or train status changes;
		 * sendNotifyListNotification reposts only such events, plus bus events that have no stop.
		 */
		public boolean bNeedUpdate = false;
		
		/**
		 * Stop id to arrival time in seconds; notificationMsg divides it by 60 for minutes, and it
		 * stays null for routes without per-vehicle arrival data.
		 */
		public HashMap<String, Integer> stopIdArrivalTime = null;

		public CarEvent(String _routeIdPlateNum, int _notifyID) {

			// The split is on every ":", so a plate or stop name that contains a colon changes the
			// field count and the key is treated by that count.
			String[] s = _routeIdPlateNum.split(":");
			if (s.length == 2) {
				this.routeIdPlateNum = _routeIdPlateNum;
				this.routeId = s[0];
				this.plateNum = s[1];
				this.notifyID = _notifyID;
				this.notificationStopName = null;				
			} else if (s.length == 7) {
				this.routeIdPlateNum = _routeIdPlateNum;
				this.routeId = s[0];
				this.plateNum = s[1];
				String[] ss = s[2].split("@@");
				String stopName = ss[0];
				
				// Only the three-part form resolves a target stop; on any failure notifyStopInfo
				// stays null and notifyStopInfoSeq stays -1, which turns off the "n stops to"
				// text.
				if (ss.length == 3) {
					try {
						String stopId = ss[1];
						int visit = Integer.parseInt(ss[2]);
						notifyStopInfo = findStopInfoByStopIdVisit(routeId, stopId, visit);
						notifyStopInfoSeq = getAbsoluteStopInfoSeq(routeId, notifyStopInfo);
					} catch (Exception e) {
						
					}
				}
				this.notificationStopName = stopName;
				// A number that does not parse throws out of the constructor; in
				// carTrackingToCarEvent that ends the loop, so keys after it are not loaded in
				// that pass.
				this.notificationLat = Double.parseDouble(s[3]);
				this.notificationLog = Double.parseDouble(s[4]);
				this.alarmDistance = s[5];
				this.notificationDistance = Integer
						.parseInt(s[6]);
				this.notifyID = _notifyID;
			}
			bNeedUpdate = false;
			stopIdArrivalTime = null;
		}
	}

	/**
	 * Linear search over the route's stops for a matching stop id and visit count; returns null on
	 * no match or on any failure.
	 */
	private StopInfo findStopInfoByStopIdVisit(String routeId, String stopId, int visit) {
		try {
			ArrayList<StopInfo> list = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(StopInfo si : list) {
				if(si.stopId.equals(stopId)==true && si.visit == visit) return si;
			}
		} catch(Exception e) {			
		}
		return null;
	}
	
	/*
	 * Return this value to be -1 if failed.
	 * otherwise it is 0 or positive integer
	 */
	public int getAbsoluteStopInfoSeq(String routeId, StopInfo stopInfo) {
		// Sorts a clone by goBack string and then sequenceNo, so that the shared list from
		// ReadStopInfo keeps its own order. The index counts across both directions: with ten "0"
		// stops and then "1" stops, the first "1" stop gets index 10. Matching is by stopId and
		// visit.
		try {
			ArrayList<StopInfo> list = ReadStopInfo.getStopInfoByRouteId(routeId);
			list = (ArrayList<StopInfo>) list.clone();
			Collections.sort(list, new Comparator<StopInfo>() {
				@Override
				public int compare(StopInfo lhs, StopInfo rhs) {
					if (lhs.goBack.equals(rhs.goBack)) {
						if (lhs.sequenceNo > rhs.sequenceNo)
							return 1;
						else if (lhs.sequenceNo < rhs.sequenceNo)
							return -1;
						else
							return 0;
					} else {
						return lhs.goBack.compareTo(rhs.goBack);
					}
				}
			});
			
			for(int seq=0;seq<list.size();seq++) {
				StopInfo si = list.get(seq);
				if (si.stopId.equals(stopInfo.stopId) == true
						&& si.visit == stopInfo.visit) {
					return seq;
				}
			}			
		} catch(Exception e) {			
		}
		return -1;
	}

	/*
	 * return 0 at the target stop.
	 * return -1 if not found any match.
	 */
	public int getStopsToDistination(CarEvent event, StopInfo stopInfo) {
		// Gives how many stops the vehicle still has to pass: target index minus current index.
		// For example, target 12 and current 9 give 3. A negative value means the target has been
		// passed, and callers show the text only for values of zero or more.
		try {
			if(event.notifyStopInfoSeq == -1) return -1;
			int absoluteSeq = getAbsoluteStopInfoSeq(event.routeId, stopInfo);
			if(absoluteSeq == -1) return -1;
			int stops = event.notifyStopInfoSeq - absoluteSeq;
			return stops;			
		} catch(Exception e) {
			
		}
		return -1;
	}
	
	/**
	 * Rebuilt from storage on every pass and read by both the timer thread and the main thread;
	 * the synchronized methods of this service lock on the same instance.
	 */
	public ArrayList<CarEvent> carEventList = new ArrayList<CarEvent>();
	
	/**
	 * Creates fresh CarEvent objects each time, so the filled fields do not carry over between
	 * passes; what must persist lives in the service's maps instead.
	 */
	public synchronized void carTrackingToCarEvent() {
		carEventList.clear();
		
		try {
			HashMap<String, String> map = CarTracking.readBusArrivalStop();
			if(map.size()==0) {
				System.out.println("No remaining carInfo ");
				// An empty store means nothing is tracked any more, so the service stops and its
				// timer is cancelled before any event is built.
				stopSelf();
				cancelTimer();
				return;
			}				
			
			for(String key : map.keySet()) {
				String _stopId = map.get(key);
				if(_stopId==null) continue;
				
				// The stored value must be an integer; a non-numeric value throws here, the catch
				// below logs it, and the list keeps only the events built so far.
				int notifyID = startNotificationID + Integer.parseInt(_stopId);
				String[] s = key.split(":");
				// keys are "routeId:plateNum" or carry the five notification fields as well
				if(s.length==2||s.length==7) {
					carEventList.add(new CarEvent(key, notifyID));
				}
			}
						
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	static public void startService(Context context) {
		context.startService(new Intent(context, CarTrackingNotification.class));
	}

	/**
	 * The receiver is registered on the service itself and removed in onDestroy.
	 */
	public void onScreenOn() {
		try {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String strAction = intent.getAction();

					// Screen off is ignored; screen on starts a thread that runs one timerRefresh
					// pass right away, outside the timer's schedule, so the notifications are
					// current when the user looks.
					if (strAction.equals(Intent.ACTION_SCREEN_OFF))
						;
					else if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
						System.out.println("Screen on cartracking");
						new Thread(new timerRefresh()).start();
					}
				}
			};

			this.registerReceiver(receiver, filter);
		} catch (Exception e) {
		}	
	}
	
	/**
	 * Prefixing with the package name keeps the broadcast actions unique to this app; this must
	 * run before the header notification and the receivers are built in onCreate.
	 */
	public void setActionName() {
		try {
			ACTION_CANCELALLCARTRACKING = getPackageName() + "."+ CANCELALLCARTRACKING + "2";
			ACTION_CANCELCARTRACKING = getPackageName() + "."+ CANCELCARTRACKING + "2";
			ACTION_STARTCARTRACKINGSERVICE = getPackageName() + "."+ "STARTCARTRACKINGSERVICE";
			ACTION_SAYSTOPNAME = getPackageName() + "."+ SAYSTOPNAME;
		} catch (Exception e) {
			
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Failures while loading config or language are swallowed, so the service still starts
		// with the default language and an empty app name.
		try {
			setActionName();
			HMAC_SHA1.init();
			Config.enableAPI(false);
			DBResource.readConfig(getApplicationContext(), false);
			mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
			appName = DBResource.getAppName(getApplicationContext(), mLanguage);
			new ShowEventAndMotcSourceType().downloadConfigOnly(getApplicationContext(),mLanguage);
		} catch (Exception e) {
			
		}

		// Creates the tracking maps only when they are missing, so existing entries are never
		// replaced.
		if (plateNumLastStopName == null) {
			plateNumLastStopName = new HashMap<String, StopInfo>();
		}

		if (lastPlateNumTtsStopName == null) {
			lastPlateNumTtsStopName = new HashMap<String, String>();
		}

		if (plateNumNotExistCount == null) {
			plateNumNotExistCount = new HashMap<String, Integer>();
		}
		
		if (trainLastStopName == null) {
			trainLastStopName = new HashMap<String, String>();
		}

		// Listens for the cancel-all and per-vehicle cancel broadcasts that the notification
		// buttons send.
		receiverCancel = ServiceUtil.registerReceiver(getApplicationContext(),
				new String[] { ACTION_CANCELALLCARTRACKING,
						ACTION_CANCELCARTRACKING });

		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The service goes to the foreground only if the header notification could be built.
		Notification notification = prepareNotificationHead(
				getApplicationContext(), mNotifyMgr);

		if (notification != null) {
			startForeground(ONGOING_NOTIFICATION_ID, notification);
		}

		onScreenOn();

		receiverStartTracking = ServiceUtil.registerReceiver(
				getApplicationContext(), new String[] { ACTION_STARTCARTRACKINGSERVICE });

		receiverSayStopName = ServiceUtil.registerReceiver(getApplicationContext(), new String[] {ACTION_SAYSTOPNAME});	
		
		// Starts the 30-second repeating alarm whose broadcast goes to receiverStartTracking.
		setAlaramManager();
	}

	/**
	 * Builds the header notification with "cancel all" and "say stop name" buttons. Returns null
	 * if ServiceUtil.getNotification throws, and a partly set up notification if a later step
	 * throws.
	 */
	static public Notification prepareNotificationHead(Context context,
			NotificationManager managerNotification) {
		Notification notification = null;

		try {
			// The when value is twice the current time, far larger than the now + notifyID*200
			// used for vehicle notifications.
			notification = ServiceUtil.getNotification(context,
					managerNotification, "公車何車來車輛追蹤",
					ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher,
					2 * System.currentTimeMillis());

			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.custom_notification_title);

			contentView.setTextViewText(R.id.tvNotificationTitle, Translation.translation(mLanguage, "公車追蹤提醒", "Bus Tracking/Notification"));
			contentView.setTextViewText(R.id.tvNotificationContent, appName);
			contentView.setTextViewText(R.id.tvNotificationNote,
					Translation.translation(mLanguage, "全部取消", "Cancel All"));
			contentView.setImageViewResource(R.id.ivNotificationIcon,
					R.drawable.car56);

			notification.contentView = contentView;
			// This assignment replaces any flags that ServiceUtil.getNotification set.
			notification.flags = Notification.FLAG_HIGH_PRIORITY;
			Intent intentCancel = new Intent(ACTION_CANCELALLCARTRACKING);
			intentCancel.setAction(ACTION_CANCELALLCARTRACKING);

			intentCancel.putExtra(CANCELCARTRACKING, ONGOING_NOTIFICATION_ID);
			intentCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// Both header broadcasts share request code ONGOING_NOTIFICATION_ID but have different
			// actions, so they stay separate PendingIntents; FLAG_CANCEL_CURRENT replaces any
			// earlier one with the same action.
			PendingIntent pintentCancel = PendingIntent.getBroadcast(context,
					ONGOING_NOTIFICATION_ID, intentCancel,
					PendingIntent.FLAG_CANCEL_CURRENT);

			contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete,
					pintentCancel);
			contentView.setOnClickPendingIntent(R.id.tvNotificationNote,
					pintentCancel);

			Intent intentSayStopName = new Intent(ACTION_SAYSTOPNAME);
			intentSayStopName.setAction(ACTION_SAYSTOPNAME);
			intentSayStopName.putExtra(SAYSTOPNAME, ONGOING_NOTIFICATION_ID);
			intentSayStopName.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
			PendingIntent pintentCancelStopName = PendingIntent.getBroadcast(context,
					ONGOING_NOTIFICATION_ID, intentSayStopName, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// 8 is View.GONE and 0 is View.VISIBLE: the sound button is hidden and the
			// say-stop-name group is shown.
			contentView.setViewVisibility(R.id.imgBtnNotificationSound, 8);
			
			contentView.setViewVisibility(R.id.llNotificationSayStopName, 0);
			
			if(bSayStopName)	contentView.setImageViewResource(R.id.imgBtnNotificationSayStopName, R.drawable.sound48);
			else contentView.setImageViewResource(R.id.imgBtnNotificationSayStopName, R.drawable.soundmute48);
			
			contentView.setTextViewText(R.id.tvNotificationSayStopNameNote, Translation.translation(mLanguage, "播報站名", "Stop Name"));
			
			contentView.setOnClickPendingIntent(R.id.imgBtnNotificationSayStopName, pintentCancelStopName);			
			contentView.setOnClickPendingIntent(R.id.tvNotificationSayStopNameNote, pintentCancelStopName);
			
		} catch (Exception e) {
		}

		return notification;
	}

	/**
	 * Only stops whose goBack string equals the bus's direction as text are candidates; returns
	 * null when none match or the list fails.
	 */
	public StopInfo findNearestStopInfo(
			ArrayList<StopInfo> stopInfoList, BusLocationInfo binfo) {
		double minDist = 999999999.0;
		StopInfo findSi = null;
		try {
			for (StopInfo si : stopInfoList) {
				if (si.goBack.equals(binfo.direction + "") == false)
					continue;
				double shortDist = GPSDistance.GetDistance(si.lat(), si.log(),
						binfo.lat, binfo.log);
				if (shortDist < minDist) {
					minDist = shortDist;
					findSi = si;
				}
			}
		} catch (Exception e) {
			
		}

		return findSi;
	}

	
	/**
	 * Returns the stop with sequenceNo + 1 in the same direction, or the given stop itself when it
	 * is the last one.
	 */
	public StopInfo findNextStop(ArrayList<StopInfo> stopInfoList, StopInfo stopInfo) {
		StopInfo findNextSi = null;
		try {
			for (int i = 0; i < stopInfoList.size(); i++) {
				StopInfo si = stopInfoList.get(i);
				if (si.goBack.equals(stopInfo.goBack) == true
						&& si.sequenceNo == stopInfo.sequenceNo + 1) {
					findNextSi = si;
					break;
				}
			}
		} catch(Exception e) {	
		}

		if(findNextSi == null) return stopInfo;
		return findNextSi;		
	}
	
	
	/**
	 * Routes with the "lon" or "cta" prefix download their own per-vehicle list and arrival times.
	 * Other routes download once per route and cache the list in routeBius, so later events on the
	 * same route in this pass reuse it. bNeedDownload is passed on to the stop-id merge.
	 */
	public synchronized void refreshBusLocationInfo(boolean bNeedDownload) {
		try {
			HashMap<String, ArrayList<BusLocationInfo>> routeBius = new HashMap<String, ArrayList<BusLocationInfo>>();
			
			for (CarEvent event : carEventList) {
				ArrayList<BusLocationInfo> biusInfoList = routeBius.get(event.routeId);
				HashMap<String, Integer> stopIdArrivalTime = null;
				if(event.routeId.startsWith("lon")) {
					biusInfoList = new ArrayList<BusLocationInfo>();
					stopIdArrivalTime = DataDownloadFacade.downloadLonStopArrivalTime(event.routeId, event.plateNum, biusInfoList);
				} else	if(event.routeId.startsWith("cta")) {
					biusInfoList = new ArrayList<BusLocationInfo>();
					stopIdArrivalTime = DataDownloadFacade.downloadCTAStopArrivalTime(event.routeId, event.plateNum, biusInfoList);
				}
				
				if (biusInfoList==null) {
					// Train types of 0 or more query by train number, which is taken from the
					// routeId after its first three characters.
					if(TrainActivity.getTrainType(event.routeId) >= 0 ) {
						biusInfoList = getTrainLocation(event, event.routeId.substring(3));
					} else {
						biusInfoList = BusRouteFacade.getBusLocation(event.routeId);
						// When Config.bBadLocationServer is set and nothing came back, each
						// tracked car on the route gets an entry with zero coordinates;
						// fillCarEvent then gives it the 999999.0 distance unless a stop fills in
						// its position.
						if((biusInfoList==null || biusInfoList.size()==0) && Config.bBadLocationServer) {
							// No location data from the server: create placeholder entries for the tracked cars.
							biusInfoList = new ArrayList<BusLocationInfo>();
							for(CarEvent _event: carEventList) {
								if(_event.routeId.equals(event.routeId))
									biusInfoList.add(new BusLocationInfo(_event.plateNum, 0, 0, 0, "0", "0"));
							}
						}
						BusRouteFacade.mergeAccurateStopIdToBusLocation(event.routeId, event.plateNum, biusInfoList, stopIdArrivalTime, bNeedDownload);
					}
					routeBius.put(event.routeId, biusInfoList);					
				}
				
				// Only a failed download leaves the list null here; the event keeps its
				// constructor values and is not filled.
				if(biusInfoList==null) {
					continue;
				}
								
				// Found the tracking bus car now.
				event.stopIdArrivalTime = stopIdArrivalTime;
				fillCarEvent(event, biusInfoList);
			}				
		} catch (Exception e1) {
		}
	}
	
	// Fill necessary information into CarEvent according to the biusInfoList
	public void fillCarEvent(CarEvent event, ArrayList<BusLocationInfo> biusInfoList) {
		// Trains use only the first location entry and set no stop; buses match the event's plate
		// against the list and resolve a stop for the first match.
		try {
			if(TrainActivity.getTrainType(event.routeId)>=0) { // Train
				if(biusInfoList.size() > 0) {
					BusLocationInfo tinfo = biusInfoList.get(0);
					String azi = "";
					try {
						event.bNeedUpdate = false;
						// For example, a station name with status 1 gives "Name_1"; moving to
						// status 2 at the same station changes the key and triggers a new
						// announcement.
						String aziKey = tinfo.azimuth+"_"+tinfo.direction; // suffix holds the station status
						int status = tinfo.direction;
						String lastAziStopName = null;
						if(trainLastStopName!=null) {
							lastAziStopName = trainLastStopName.get(event.routeId);
						}
						if(aziKey!=null && (lastAziStopName == null || lastAziStopName.equals(aziKey)==false)) {							
							String trainnoSayTxt = ServiceUtil.convertDigitToCapital(mLanguage, tinfo.plateNum);
							String statusStr = tinfo.azimuth;
							
							// In non-English text, the Chinese station suffix is added once when
							// it is missing.
							if((statusStr.isEmpty() == false) && (statusStr.contains("車站") == false) && (mLanguage.toLowerCase().contains("en")==false)) {
								statusStr = statusStr + "車站";								
							}						
							
							if(mLanguage.toLowerCase().contains("en")) {
								// The status indexes the phrase tables modulo their length, so any
								// status maps to one of the six phrases.
								trainnoSayTxt = "train number " + trainnoSayTxt + " " + statusTextEn[status % statusTextEn.length] + statusStr;
								azi = "train number " + tinfo.plateNum + " " + statusTextEn[status % statusTextEn.length] + statusStr;
							} else {
								trainnoSayTxt = trainnoSayTxt + "列車" + statusText[status % statusText.length] + statusStr;
								azi = tinfo.plateNum + "列車" + statusText[status % statusText.length] + statusStr;
							}
							
							// The train's plate string lists the stations it stops at between "@"
							// marks; a station that is not listed adds the "passing only" note to
							// the spoken text.
							if(!tinfo.azimuth.isEmpty()) {
								if(event.plateNum.contains("@" + tinfo.azimuth +"@")==false) {
									trainnoSayTxt = trainnoSayTxt + Translation.translation(mLanguage, ",本站不停靠", " train passing only ");
								}
							} 
	
							// Only train type 0 is spoken; other train types still get bNeedUpdate
							// set.
							if(bSayStopName && TrainActivity.getTrainType(event.routeId) ==0) {							
								if (tts == null) {																	
									tts = new TTS(this.getApplicationContext(), trainnoSayTxt, mLanguage);
								} else {
									tts.speak(trainnoSayTxt);
								}
							}
							
							event.bNeedUpdate = true;
						}
						if(aziKey!=null) {
							// The key is stored even when it has not changed, so the next pass
							// compares against the latest status.
							trainLastStopName.put(event.routeId, aziKey);
						}
					} catch(Exception e) {	
					}
					// Train events carry no StopInfo; azimuth carries the composed status text
					// that notificationMsg shows.
					event.stopInfo = null;
					event.distance = 0.0;
					event.lat = tinfo.lat;
					event.log = tinfo.log;
					event.speed = tinfo.speed;
					event.azimuth = azi;
				}
				return;
			} else {
				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(event.routeId);
																
				if(stopInfoList==null) {
					return;
				} 
				
				// Only the first location entry whose plate equals the event's is used; the break
				// at the end skips the rest.
				for (BusLocationInfo binfo : biusInfoList) {
					// check the license is the same as this event.
					if (binfo.plateNum.equals(event.plateNum) == false)
						continue;
	
					StopInfo finalsi = null;
					String stopName = null;
					boolean bStopName = false;
					// A stop supplied with the location is trusted; bStopName then keeps the
					// nearest-stop adjustment below from moving it.
					if (binfo.stopInfo != null) {
						finalsi = binfo.stopInfo;
						stopName = finalsi.name();
						bStopName = true;
					}					
	
					if (finalsi == null) {
						finalsi = findNearestStopInfo(stopInfoList, binfo);
						stopName = finalsi.name();
					}
					
					// For events with a target, missing coordinates are taken from the supplied
					// stop, so the distance to the target can still be computed.
					if (event.notificationStopName != null &&  binfo.stopInfo != null ) {
						if (binfo.lat == 0 || binfo.log == 0) {
							binfo.lat = binfo.stopInfo.lat();
							binfo.log = binfo.stopInfo.log();
						}
					}
	
					double dist = GPSDistance.GetDistance(finalsi.lat(),
							finalsi.log(), binfo.lat, binfo.log);
	
					// If the previous position was closer to the nearest stop than the current
					// one, the bus is taken to be leaving it and the next stop becomes current.
					// For example, 50 m last time and 120 m now moves to the following stop.
					if (lastCarLocation.containsKey(event.plateNum)) {
						String lastGPS = lastCarLocation.get(event.plateNum);
						String[] gpsStr = lastGPS.split(":");
						double lastlat = Double.parseDouble(gpsStr[0]);
						double lastlog = Double.parseDouble(gpsStr[1]);
	
						double lastdist = GPSDistance.GetDistance(
								finalsi.lat(), finalsi.log(), lastlat,
								lastlog);
						if (!bStopName && lastdist < dist) {
							finalsi = findNextStop(stopInfoList, finalsi);
							dist = GPSDistance.GetDistance(finalsi.lat(),
									finalsi.log(), binfo.lat, binfo.log);
						}
	
					}
					
					try {
						event.bNeedUpdate = false;
						// Say the stop name now
						StopInfo lastPlateNumStopName = null;
						String plateNumStopName = binfo.plateNum + "_" + event.notificationStopName; // notificationstopName can be null here. 
						 
						if(plateNumLastStopName!=null) {
							lastPlateNumStopName = plateNumLastStopName.get(plateNumStopName); 
						}
						// Announces only when a stop name was found and differs from the one
						// stored for this plate and target.
						if (stopName != null && (lastPlateNumStopName == null || lastPlateNumStopName.name().equals(stopName) == false)) {
							String stopNameForTts = stopName;
							try {
								// For "nyc" routes, only the part before the first "#" is spoken,
								// and a comma is added after it.
								if(event.routeId.startsWith("nyc")) {
									String[] sp = stopName.split("#");
									stopNameForTts = sp[0];
									stopNameForTts += ",";									
								}								
							} catch(Exception e) {								
							}
							// Speech and the update flag need the first sighting or a higher
							// sequenceNo, so a stop that goes backward is recorded below but not
							// announced.
							if(lastPlateNumStopName == null || finalsi.sequenceNo > lastPlateNumStopName.sequenceNo) {
								String approachTxt = Translation.translation(mLanguage, "即將抵達", "Approaching ") + stopNameForTts;
								approachTxt = ServiceUtil.composeRouteSayText(mLanguage, event.routeId) + approachTxt;
								
								if(bSayStopName) {												
									String lastTtsStopName = null;
									if(lastPlateNumTtsStopName != null) {
										lastTtsStopName = lastPlateNumTtsStopName.get(binfo.plateNum);
									}
									// The per-plate check stops two events for the same vehicle
									// from repeating the same announcement.
									if(lastTtsStopName == null || lastTtsStopName.equals(stopName)==false) {										
										if (tts == null) {								
											tts = new TTS(this.getApplicationContext(), approachTxt, mLanguage);
										} else {
											tts.speak(approachTxt);
										}
									}
									if(lastPlateNumTtsStopName != null) {
										lastPlateNumTtsStopName.put(binfo.plateNum, stopName);
									}
								}
								event.bNeedUpdate = true;
							}							
						}

						// The resolved stop is recorded on every pass, even when nothing was
						// announced.
						if((stopName != null)&& plateNumLastStopName!=null) {
							plateNumLastStopName.put(plateNumStopName, finalsi);
						}
					} catch (Exception e) {
					}
					
					// A tracking-only event measures to its current stop; an event with a target
					// measures to the target's coordinates.
					double _distance = dist;
					if(event.notificationStopName != null) { // use notification GPS/StopName distance
						_distance = GPSDistance.GetDistance(event.notificationLat, event.notificationLog, binfo.lat, binfo.log);
					}
					
					// 999999.0 marks "no position": notificationMsg shows it as "-", and it is far
					// beyond any usual alert distance.
					if (binfo.lat == 0 || binfo.log == 0) {
						_distance = 999999.0;
					}
					
					event.stopInfo = finalsi;
					event.distance = _distance;
					event.lat = binfo.lat;
					event.log = binfo.log;
					event.speed = binfo.speed;
					event.azimuth= binfo.azimuth;
					
					// Saved so the next pass can compare the old and new distance to the stop.
					String gps = event.lat + ":" + event.log;
					lastCarLocation.put(event.plateNum, gps);
	
					break; // already find the same bus															
				}		
			}
		} catch(Exception e) {			
		}
	}
				
			
	/**
	 * A Handler created without a Looper binds to the thread that builds the service, the main
	 * thread, so refresh runs there and can show dialogs and post notifications.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refresh();
		}
	};

	
	/**
	 * Runs on the Timer's thread or the screen-on thread: it rebuilds and fills the events there,
	 * then hands refresh to the main thread.
	 */
	public class timerRefresh extends TimerTask {
		@Override
		public void run() {
			carTrackingToCarEvent();
			refreshBusLocationInfo(true);
			refreshHandler.obtainMessage(1).sendToTarget();
		}
	}
	
	/**
	 * Nulls the field even after a failed cancel, so setupRefreshTimer can always create a new
	 * timer.
	 */
	public void cancelTimer() {
		try {
			if(timer1!=null) {
				timer1.cancel();
				timer1.purge();
			}
			timer1 = null;
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * The first pass comes after 10 s and the next ones every 15 s; a call while a timer exists
	 * does nothing.
	 */
	public void setupRefreshTimer() {
		if(timer1==null) {
			timer1 = new Timer();
			timer1.schedule(new timerRefresh(), 10000, 15000);
		}
	}
	
	/**
	 * Alerts run first because they remove events that reached their target; the second empty
	 * check covers events dropped by sendNotifyListNotification.
	 */
	public void refresh() {
		showBusGetOffAlert();

		if (carEventList.size() == 0) {
			NotificationManager managerNotification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			managerNotification.cancel(ONGOING_NOTIFICATION_ID);
			stopSelf();
			cancelTimer();
			return;
		}

		sendNotifyListNotification();
		if (carEventList.size() == 0) {
			NotificationManager managerNotification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			managerNotification.cancel(ONGOING_NOTIFICATION_ID);
			stopSelf();
			cancelTimer();
		}
		
	}
	
	/**
	 * Events whose notificationMsg returns false are gathered first and removed afterwards; the
	 * index loop steps back after each removal so the next element is not skipped.
	 */
	public synchronized void sendNotifyListNotification() {
		Set<String> noShowSet = new HashSet<String>();
		for (CarEvent cevent : carEventList) {
			// Bus events without a stop are posted every pass, so checkNotExistCount keeps
			// counting until the event is dropped.
			if(cevent.bNeedUpdate == true || (cevent.stopInfo == null && TrainActivity.getTrainType(cevent.routeId) < 0)) {
				System.out.println("Send notification: "+ cevent.routeIdPlateNum);
				if (notificationMsg(cevent) == false) {
					noShowSet.add(cevent.routeIdPlateNum);
				}
			}
		}

		for (int i = 0; i < carEventList.size(); i++) {
			CarEvent cevent = carEventList.get(i);
			if (noShowSet.contains(cevent.routeIdPlateNum)) {
				carEventList.remove(i);
				removeKeyFromHashMap(cevent);
				i--;
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Called for every start command; it reloads config, then runs one pass without forcing
	 * downloads and starts the timer if none is running.
	 */
	public void handleCommand() {
		try {
			System.out.println("handlecommand is called");
			
			try {
				HMAC_SHA1.init();
				Config.enableAPI(false);
				DBResource.readConfig(getApplicationContext(), false);
				mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
			} catch(Exception e) {				
			}
			
			
			// The route database is initialized again if it is not loaded or has no routes, as can
			// happen when the system restarts the sticky service.
			if(ReadBusInfoDB.bInitialized==false || ReadBusInfoDB.allRouteIdList.size()==0) { // Re-initialize if the database is not ready
				System.out.println("Rea-initializ DBResource");
				DBResource.initialAll(getApplicationContext(), mLanguage);
			}
			carTrackingToCarEvent();
			refreshBusLocationInfo(false);
			refresh();
			setupRefreshTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand();
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs handleCommand again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		// Each receiver is unregistered inside one try, so an exception skips the remaining
		// unregistrations but not the cleanup that follows.
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}

			ServiceUtil.unRegisterReceiver(getApplicationContext(),
					receiverCancel);
			receiverCancel = null;
			
			ServiceUtil.unRegisterReceiver(getApplicationContext(),
					receiverStartTracking);
			receiverStartTracking = null;
			
			ServiceUtil.unRegisterReceiver(getApplicationContext(),
					receiverSayStopName);
			receiverSayStopName = null;
			
		} catch (Exception e) {
		}

		cancelAlarmManager();
		
		cancelTimer();
		
		if(tts!=null) {
			tts.shutDown();
			tts = null;
		}
		
		// Cancels the notifications of all keys still in storage, then removes the foreground
		// header.
		clearAllNotification();
		stopForeground(true);

		System.out.println("CarTrackingNotification Server is destroyed!!!");
		super.onDestroy();
	}

	/**
	 * Removes every map entry tied to the event, using the same keys the fill step uses; the train
	 * entry is keyed by route, so it is shared by all events on that route.
	 */
	private void removeKeyFromHashMap(CarEvent cevent) {
		if (trainLastStopName != null) {
			trainLastStopName.remove(cevent.routeId);
		}

		if (plateNumLastStopName != null) {
			plateNumLastStopName.remove(cevent.plateNum + "_" + cevent.notificationStopName);			
		}

		if (lastPlateNumTtsStopName != null) {
			lastPlateNumTtsStopName.remove(cevent.plateNum);
		}

		if (plateNumNotExistCount != null) {
			plateNumNotExistCount.remove(cevent.plateNum + "_" + cevent.notificationStopName);
		}
	}

	/**
	 * Shows a locked-screen-capable alert for each target event within its alert distance, plays
	 * the alarm, and then stops tracking that event: storage, list, maps and notification.
	 */
	private synchronized void showBusGetOffAlert() {		
		try {
			for (int i = 0; i < carEventList.size(); i++) {
				CarEvent cevent = carEventList.get(i);
				// Skips tracking-only events, events without a stop, and events still farther than
				// notificationDistance.
				if (cevent.notificationStopName == null || cevent.stopInfo == null || cevent.distance > cevent.notificationDistance) {
					continue;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
				String appName = DBResource.getAppName(getApplicationContext(), mLanguage); 
				
				String okTxt = "OK";
				
				if (mLanguage.equals("En")) {
					builder.setTitle(appName + " Bus Arrival Notification");
				} else {
					builder.setTitle(appName + "上下車提醒");
					okTxt = Translation.translation("確定");
				}

				String distance = "";
				String currentTime = "";
				
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(cevent.routeId);
				
				if (routeInfo == null) {
					continue;
				}
				
				Date currentDate = new Date();
				
				currentTime = Translation.translation(mLanguage, "目前時間", "Current Time");
				try {
					// Zero-padded hours and minutes, so 9:05 shows as "09:05".
					currentTime += " " + String.format("%02d", currentDate.getHours()) + ":" + String.format("%02d", currentDate.getMinutes());
				} catch (Exception e) {	
				}
				
								
				distance = Translation.translation(mLanguage, "距離", "Distance to ");				
				String distancePostfix = Translation.translation(mLanguage,"公尺", "m");
				String distanceNote = Translation.translation(mLanguage,"","");
				
				String middle = routeInfo.name + " " + ShowDetailInfo.getRouteDestinationFinal(cevent.stopInfo);
				// The distance is appended as a raw double, for example "123.456", not rounded as
				// in the notification.
				distance += " " + cevent.notificationStopName + " " + cevent.distance
						+ distancePostfix + distanceNote;

				builder.setMessage(middle + "\n\n" + distance + "\n\n" + "("
						+ currentTime + ")");

				builder.setPositiveButton(okTxt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									stopMusic();
								} catch (Exception e) {									
								}								
								dialog.dismiss();
							}
						});

				
				builder.setCancelable(false);
				try {						
					final AlertDialog alert = builder.create();

					// A window shown from a service needs the overlay window type for the API
					// level; if the app may not draw overlays, show throws BadTokenException,
					// which is logged and the alert is skipped.
					int type;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
					} else {
						type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
					}
					alert.getWindow().setType(type);

					alert.getWindow()
							.addFlags(
									WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
											| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
											| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

					alert.setCanceledOnTouchOutside(false);

					alert.setCancelable(false);

					alert.show();

					

					WindowManager.LayoutParams wmlp = alert.getWindow()
							.getAttributes();
					wmlp.dimAmount = 1.0f;

					alert.getWindow().setAttributes(wmlp);

					alert.getWindow()
							.addFlags(
									WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				} catch (Exception e) {					
				}
				
				try {					
					if (bSoundEffect) {
						Uri notification = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_ALARM);
						// Any ringtone still playing is stopped first, so only one alarm sounds at
						// a time.
						stopMusic();
						mRingTone = MediaPlayer.create(getApplicationContext(),
								notification);
						if (mRingTone != null) {
							mRingTone.start();
							mRingToneList.add(mRingTone);
						}
					}					
				} catch (Exception e) {					
				}

				// Removing the key from storage stops the next rebuild from bringing the event
				// back; the index step-back keeps the loop on the next element.
				CarTracking.remove(cevent.routeIdPlateNum);

				carEventList.remove(i);
				i--;

				removeKeyFromHashMap(cevent);
				// Remove the Notification

				NotificationManager managerNotification = (NotificationManager) getApplicationContext()
						.getSystemService(NOTIFICATION_SERVICE);

				ServiceUtil.getNotification(
						getApplicationContext(), managerNotification, "",
						cevent.notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
				managerNotification.cancel(cevent.notifyID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops every player started so far and empties the list; stop errors are swallowed.
	 */
	public void stopMusic() {
		try {
			for (MediaPlayer mp : mRingToneList) {
				mp.stop();
			}
			mRingToneList.clear();
		} catch(Exception e) {			
		}		
	}

	/**
	 * Counts misses per plate and target; calls one to four store the count, and the fifth returns
	 * true without storing, which tells notificationMsg to drop the event. Events that have a stop
	 * always return false.
	 */
	public boolean checkNotExistCount(CarEvent cevent) {
		if(cevent.stopInfo==null) {
			String plateNumStopName = cevent.plateNum + "_" + cevent.notificationStopName; // notificationstopName can be null here. 
			Integer count = plateNumNotExistCount.get(plateNumStopName);
			if(count==null) count = 1;
			else count++;
			if(count >= 5) {
				return true;
			} else {
				plateNumNotExistCount.put(plateNumStopName, count);
				return false;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns false when the caller should drop the event from its list, and true otherwise,
	 * including when posting fails with an exception.
	 */
	public boolean notificationMsg(CarEvent cevent) {
		try {
			// An event whose key is no longer in storage, such as one cancelled from its
			// notification, is dropped without posting.
			if (existEvent(cevent) == false)
				return false;

			if(ReadBusInfoDB.bInitialized==false || ReadBusInfoDB.allRouteIdList.size()==0) { // Re-initialize if the database is not ready
				DBResource.readConfig(getApplicationContext(), false);
				mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
				System.out.println("Rea-initializ DBResource");
				DBResource.initialAll(getApplicationContext(), mLanguage);
			}		
			
			StopInfo finalsi = cevent.stopInfo;
			String routeId = cevent.routeId;
			 
			String content="";
			String titleContent="";
			String stopNameText="";
			int notifyID = 0;
			long when = 0;
			int icon = 0;
			NotificationManager managerNotification = null;
			
			if(TrainActivity.getTrainType(routeId) < 0) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				// A route unknown to the database is removed from storage and its notification is
				// cancelled.
				if (routeInfo == null) {
					CarTracking.remove(cevent.routeIdPlateNum);
	
					NotificationManager managerNotification2 = (NotificationManager) getApplicationContext()
							.getSystemService(NOTIFICATION_SERVICE);
					ServiceUtil.getNotification(
							getApplicationContext(), managerNotification2, "",
							cevent.notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
					managerNotification2.cancel(cevent.notifyID);
					return false;
				}
	
				notifyID = cevent.notifyID;
	
				String routeName = routeInfo.name;			
				
				String ticker = null;
				if(cevent.notificationStopName != null) {
					ticker = Translation.translation(mLanguage, "提醒", "Alarm ") + cevent.plateNum + ": " + routeName;
				} else {
					ticker = Translation.translation(mLanguage, "追蹤", "Track ") + cevent.plateNum + ": " + routeName;
				}
				
				
				// Rounds to whole units, so 123.6 becomes "124".
				String pattern = "%.0f";
				
				
				String distanceStr = String.format(pattern, cevent.distance);
				if(cevent.distance==999999.0) distanceStr = "-";
				
				String destinationTag = "";
				
				if(finalsi != null) { // find the correct one
					content = ticker + " " + ShowDetailInfo.getRouteDestinationFinal(finalsi);  
					
					String destination = finalsi.name();
					if(cevent.notificationStopName != null) {
						destination = cevent.notificationStopName;					
					}
						
					String postFix = "";
					if(cevent.notificationStopName != null) { // approach which stop 
						postFix = Translation.translation(mLanguage, "距離", " to target ") + destination;
						
						// add stop now. 
						int stops = getStopsToDistination(cevent, finalsi);
						if(stops >=0) { // available
							postFix =  Translation.translation(mLanguage, "還有", " ") + stops+Translation.translation(mLanguage, "站到", " stops to ") + destination;
						}
						
						// insert approach minute. times
						if(cevent.notifyStopInfo != null && cevent.stopIdArrivalTime != null) {
							Integer arrivalTime = cevent.stopIdArrivalTime.get(cevent.notifyStopInfo.stopId);
							if(arrivalTime != null) {							
								arrivalTime /= 60;
								String timeString = Translation.translation(mLanguage, "約", " ") + arrivalTime + Translation.translation(mLanguage, "分鐘", " min");
								destinationTag += timeString;
							}		
						}
						// The distance is shown only when no arrival time was found and a real
						// distance exists.
						if(destinationTag.isEmpty() && (distanceStr.equals("-")==false)) {
							destinationTag += distanceStr + Translation.translation(mLanguage,"公尺", " m");
						}
					} else {
						postFix = Translation.translation(mLanguage, "即將抵達", " approach ")+destination;
						if(distanceStr.equals("-")==false) {
							destinationTag += distanceStr + Translation.translation(mLanguage,"公尺", " m");
						}
					}
					stopNameText = postFix;
				} else {
					// no position for this car: drop it after repeated misses
					if(checkNotExistCount(cevent) == false) {
						return true;
					}
					Translation.translation(mLanguage, "目前查無此車輛的定位資訊", "No car information right now");
					CarTracking.remove(cevent.routeIdPlateNum);

					NotificationManager managerNotification2 = (NotificationManager) getApplicationContext()
							.getSystemService(NOTIFICATION_SERVICE);
					ServiceUtil.getNotification(
							getApplicationContext(), managerNotification2, "",
							cevent.notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
					managerNotification2.cancel(cevent.notifyID);
					return false;
				}
													
				// The offset per id orders vehicle notifications; id 312 adds 62,400 ms.
				when = System.currentTimeMillis() + notifyID * 200;
			
				managerNotification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				titleContent = "";
				if(finalsi != null) {					
					titleContent = (routeInfo!=null?routeInfo.name + " " : "") + Translation.translation(mLanguage, "即將抵達", "arrives ") + finalsi.name();
					
					if(cevent.notificationStopName != null) {
						// add stop now. 
						int stops = getStopsToDistination(cevent, finalsi);
						if(stops >=0) { // available
							titleContent +=  Translation.translation(mLanguage, "還有", " ") + stops + Translation.translation(mLanguage, "站到", " stops to ") + cevent.notificationStopName + destinationTag;
						}					
					}
				} else {
					titleContent = "公車定位";
				}
				icon = R.drawable.car56;
			} else { // Train Content
				try {
					try {
						// getTrainLocation sets speed "0" once the train's last stop time has
						// passed; the event is then removed from storage and its notification
						// cancelled.
						if (cevent.speed.equals("0")) { // avoid the already ended train
							removeNotification(cevent);
							return false;
						}
						stopNameText = getTrainnoStartEndInfo(cevent);
						titleContent = cevent.azimuth + " " + stopNameText;
						content = cevent.azimuth;
						
						Date currentDate = new Date();
						String currentTime = "";
						try {
							currentTime = String.format("%02d", currentDate.getHours()) + ":" + String.format("%02d", currentDate.getMinutes());
						} catch (Exception e1) {	
						}
						if(currentTime.isEmpty() == false && TrainActivity.getTrainType(cevent.routeId) == 0) {
							content += "[" + currentTime + "]";
						}
					} catch(Exception e2) {								
					}
					
					notifyID = cevent.notifyID;				
					when = System.currentTimeMillis() + notifyID * 200;
	
					managerNotification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					icon = R.drawable.train48;
				} catch (Exception e) {
					e.printStackTrace();
					// An exception here keeps the event without posting.
					return true;
				}
			}

			final Notification notification;
				
			notification = ServiceUtil.getNotification(getApplicationContext(), managerNotification, titleContent,
							notifyID, icon, when);

			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.custom_notification);

			String tabTitle = Translation.translation(mLanguage, "檢視公車位置", "View Bus Map"); 
			// Type 0 trains link to a map, type 1 to a schedule, and buses to a bus map.
			if(TrainActivity.getTrainType(cevent.routeId) == 0 ) {				
				tabTitle = Translation.translation(mLanguage, "檢視列車位置", "View Train Map");
			} else if(TrainActivity.getTrainType(cevent.routeId) == 1) {
				tabTitle = Translation.translation(mLanguage, "檢視時刻表", "View Schedule");  
			}
			
			contentView.setTextViewText(R.id.tvNotificationTitle, tabTitle);
			contentView.setTextViewText(R.id.tvNotificationContent, content);
			contentView.setTextViewText(R.id.tvNotificationStopName, stopNameText);
			
			contentView.setTextViewText(R.id.tvNotificationCarNo, cevent.plateNum);

			contentView.setViewVisibility(R.id.tvNotificationCarNo, View.GONE);
			contentView.setViewVisibility(R.id.tvNotificationNote, View.GONE);

			contentView.setViewVisibility(R.id.imgBtnNotificationHintIcon,
					View.GONE);
			contentView.setImageViewResource(R.id.imgBtnNotificationHintIcon,
					R.drawable.busmap48);
			
			// Only events with a target show the alarm icon and their alarm label.
			if(cevent.notificationStopName != null) {
				contentView.setViewVisibility(R.id.tvNotificationAlarm, View.VISIBLE);
				contentView.setViewVisibility(R.id.ivNotificationAlarm, View.VISIBLE);
				
				contentView.setTextViewText(R.id.tvNotificationAlarm, "<"+cevent.alarmDistance);
			}

			notification.contentView = contentView;

			Intent notificationIntent = getBusLocationMapIntent(getApplicationContext(), cevent);

			PendingIntent contentIntent;

			// Using notifyID as the request code keeps one PendingIntent per vehicle;
			// FLAG_UPDATE_CURRENT refreshes its extras with the latest position.
			if (notificationIntent != null) {
				contentIntent = PendingIntent.getActivity(
						getApplicationContext(), notifyID, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				notification.contentIntent = contentIntent;
			

				contentView.setOnClickPendingIntent(
						R.id.imgBtnNotificationHintIcon, contentIntent);
				contentView.setOnClickPendingIntent(R.id.imgBtnNotificationBusMap,
						contentIntent);
			}

			// The cancel broadcast carries the notification id, the full stored key and the plate,
			// so the receiver can find and remove this one vehicle.
			Intent intentCancel = new Intent(ACTION_CANCELCARTRACKING);
			intentCancel.setAction(ACTION_CANCELCARTRACKING);

			intentCancel.putExtra(CANCELCARTRACKING, notifyID);
			intentCancel.putExtra("RouteID", cevent.routeIdPlateNum);

			intentCancel.putExtra("StopID", cevent.plateNum);
			intentCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
			PendingIntent pintentCancel = PendingIntent.getBroadcast(
					getApplicationContext(), notifyID, intentCancel,
					PendingIntent.FLAG_CANCEL_CURRENT);

			contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete,
					pintentCancel);

			contentView.setViewVisibility(R.id.ivNotificationIcon, View.GONE);

			// Avoid the swap delete for the notification
			notification.flags |= Notification.FLAG_NO_CLEAR;

			// Posting with the same id replaces the vehicle's previous notification.
			managerNotification.notify(notifyID, notification);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Uses the same id formula as carTrackingToCarEvent, so every stored key's notification is
	 * cancelled; a non-numeric value ends the loop early.
	 */
	public void clearAllNotification() {
		try {
			HashMap<String, String> map = CarTracking.readBusArrivalStop();
			for (String key : map.keySet()) {
				String stopId = map.get(key);
				int notifyID = startNotificationID + Integer.parseInt(stopId);

				NotificationManager managerNotification2 = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
				ServiceUtil.getNotification(getApplicationContext(), managerNotification2, "", notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
				managerNotification2.cancel(notifyID);
				
				System.out.println("Remove notifyID-carTracking:"+notifyID);
			}			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Returns null for bus events without a stop, and when any step throws.
	 */
	public Intent getBusLocationMapIntent(Context context, CarEvent cevent) {
		Intent intent = null;
		try {

			intent = new Intent(context, BasicMapDemoActivity.class);
			ArrayList<BusLocationInfo> busLocationList = new ArrayList<BusLocationInfo>();
			String[] stopName;
			double[] lat;
			double[] log;
			String[] stopId;
			String providerRouteId=cevent.routeId;
			String title;
			String showInstruction="";

			if(TrainActivity.getTrainType(providerRouteId) >= 0) {
				busLocationList.add(new BusLocationInfo(cevent.plateNum, cevent.lat, cevent.log, 0, cevent.speed, "REALTIME"));
				stopName = new String[] {""};
				lat = new double[] { 0 };
				log = new double[] { 0 };
				stopId = new String[] {""};

				// The fourth "@@@" segment of a train's plate string is used as the title; a
				// shorter plate string throws, and the method returns null.
				title = getTrainTitle(cevent.routeId) + " " + cevent.plateNum.split("@@@")[3];
				intent.putExtra("Title", title);

				showInstruction =getTrainnoStartEndInfo(cevent);
			}else  {
				// non-train route.
				if (cevent.stopInfo == null)
					return null;
								
				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(providerRouteId);

				ArrayList<StopInfo> matchDirList = new ArrayList<StopInfo>();

				for (StopInfo si : stopInfoList) {
					if (si.goBack.equals(cevent.stopInfo.goBack)) {
						matchDirList.add(si);
					}
				}

				// goBack is parsed as an integer for the bus's direction.
				busLocationList.add(new BusLocationInfo(cevent.plateNum,
						cevent.lat, cevent.log,
						Integer.parseInt(cevent.stopInfo.goBack),
						cevent.speed, "REALTIME"));

				stopName = new String[matchDirList.size()];
				lat = new double[matchDirList.size()];
				log = new double[matchDirList.size()];
				stopId = new String[matchDirList.size()];

				for (int j = 0; j < matchDirList.size(); j++) {
					// Stops are labelled with their 1-based position in the direction, for example
					// "[3] name".
					stopName[j] = "[" + (j + 1) + "] "
							+ matchDirList.get(j).name();
					lat[j] = matchDirList.get(j).lat();
					log[j] = matchDirList.get(j).log();
					stopId[j] = matchDirList.get(j).stopId;
				}

				title = "";
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(providerRouteId);
				
				String routeName = routeInfo.name;
				
				
				String destination;
				// Direction "0" heads to the route's destination; any other direction heads to its
				// departure.
				if (cevent.stopInfo.goBack.equals("0")) {
					destination = routeInfo.destination;
				} else {
					destination = routeInfo.departure;
				}

				String preFix = "";
				if (destination.isEmpty() == false) {
					preFix = " " + Translation.translation("往") + " "
							+ destination + " ";
				}

				String postFix = Translation.translation(mLanguage, "公車位置", "Car Position");
				
				if (routeInfo != null) {
					title = routeName + preFix + postFix;
				} else {
					title = routeName + postFix;
				}
				intent.putExtra("Title", title);

				showInstruction = Translation.translation(mLanguage, "點站牌看附近可以轉乘的公車", "Click on stop name for other nearby buses");
			}

			intent.putExtra("StopName", stopName);
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", log);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("FocusLagitude", cevent.lat);
			intent.putExtra("FocusLogitude", cevent.log);
			intent.putExtra("DetailMarker", true);
			intent.putExtra("BusTracking", cevent.plateNum);
			intent.putExtra("KeepSnippet", true); 
			intent.putExtra("StopID", stopId);
			
			intent.putExtra("RouteID", providerRouteId);

			intent.putExtra("ShowInstruction", showInstruction);
			if(cevent.notifyStopInfo!=null && cevent.notificationStopName != null) {
				intent.putExtra("GetOnOffStopId", cevent.notifyStopInfo.stopId);
			}
			intent.putExtra("BusLocation", busLocationList);
		} catch (Exception e) {
			intent = null;
		}

		return intent;
	}
	
	/**
	 * The broadcast restarts tracking; the fixed request code and action let setAlaramManager and
	 * cancelAlarmManager build matching intents.
	 */
	public PendingIntent getAlarmPendingIntent() {
		Intent cancelAlarmIntent = new Intent(ACTION_STARTCARTRACKINGSERVICE);

		cancelAlarmIntent.setAction(ACTION_STARTCARTRACKINGSERVICE);
		cancelAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	

		PendingIntent pCancelAlarmIntent = PendingIntent.getBroadcast(
				getApplicationContext(), ALARMINTENTID, cancelAlarmIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
				
		return pCancelAlarmIntent;
	}
	
	public void setAlaramManager() {
		PendingIntent pCancelAlarmIntent = getAlarmPendingIntent();
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires from now, then every 30 s, even while the device sleeps.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				30 * 1000, pCancelAlarmIntent);

	}
	
	public void cancelAlarmManager() {
		if (alarmManager != null) {
			PendingIntent pCancelAlarmIntent = getAlarmPendingIntent();
			alarmManager.cancel(pCancelAlarmIntent);
			alarmManager = null;			
		}		
	}
	
	/**
	 * Returns at most one entry for the train: its status goes in the direction field, the station
	 * id in speed, and the station name in azimuth, which is the layout fillCarEvent reads back.
	 */
	public ArrayList<BusLocationInfo> getTrainLocation(CarEvent cevent, String trainNo) {
		ArrayList<BusLocationInfo> busLocationList = new ArrayList<BusLocationInfo>();
		
		try {
			JSONObject trainData= null;
			if(TrainActivity.getTrainType(cevent.routeId) == 0) {  // TRA				
				trainData = GetTRAInfo.getTrainPosition(trainNo);
			}
			
			String content = getTrainTitle(cevent.routeId);
			if(trainData==null || trainData.length()<=0) {
				// no train information. Just show the stop time				
			} else {
				// Data whose update time fails ShowDetailInfo.checkUpdateTime is dropped, and the
				// train is then handled as having no data.
				if(ShowDetailInfo.checkUpdateTime(trainData.getString("UpdateTime")) == false) {
					trainData = null;
				}
			}
			
			if(trainData!=null && trainData.length()>0) {
				String stopName = trainData.getJSONObject("StationName").getString("Zh_tw");
				if(mLanguage.toLowerCase().contains("en")) {
					stopName = trainData.getJSONObject("StationName").getString("En");
				}
				
				try {
					Integer.parseInt(trainData.get("DelayTime").toString());
				} catch(Exception e1) {					
				}

				String stopId = trainData.getString("StationID");
				int status = Integer.parseInt(trainData.get("TrainStationStatus").toString());

				// The routeId's first three characters, in lowercase, select the operator for the
				// station lookup.
				JSONObject tra = GetTRAInfo.getTrainStationInfo(cevent.routeId.toLowerCase().substring(0, 3), stopId);

				if(tra!=null) {
					double lat = 0;
					double log = 0;
					try {
						lat = Double.parseDouble(tra.getJSONObject("StationPosition").get("PositionLat").toString());
						log = Double.parseDouble(tra.getJSONObject("StationPosition").get("PositionLon").toString());
					} catch (Exception e) {						
					}
					
					// If the station position does not parse, the entry still goes in with zero
					// coordinates.
					busLocationList.add(new BusLocationInfo(content+trainNo, lat, log, status, stopId, stopName));
				}
				
			} else {			
				// With no live data, status 3 gives "no information" for type 0 trains and 4 gives
				// an empty phrase for type 1.
				int status = 3;
				if(TrainActivity.getTrainType(cevent.routeId) ==1) status = 4;
				
				String speed = "";
				// Force add to Map
				if(getLastStopTime(cevent.plateNum).compareTo(getPseudoCurrentTime(0)) < 0 ) { // last stop time already passed

					ToastCompat.makeText(this.getApplicationContext(), Translation.translation(mLanguage, statusText[5], statusTextEn[5]),		
						Toast.LENGTH_SHORT).show();
					status = 5;
					speed = "0";
				}
				busLocationList.add(new BusLocationInfo(content+trainNo, 0, 0, status, speed, ""));
			}				
		} catch(Exception e) {
		}			
		
		return busLocationList;	
	}
	
	/**
	 * The plate's second and third "@@@" segments are "station@time" with "#" in place of ":";
	 * they are joined as "station time - station time". Returns an empty string if the format does
	 * not match.
	 */
	public String getTrainnoStartEndInfo(CarEvent cevent) {
		try {
			String[] trainStr = cevent.plateNum.split("@@@");
			String[] s1 = trainStr[1].split("@");
			String[] s2 = trainStr[2].split("@");
			return s1[0] + " " + s1[1].replace("#", ":")+" - "+s2[0]+" "+s2[1].replace("#", ":");
		} catch(Exception e) {			
		}
		return "";
	}
	
	/**
	 * Formats the current time minus the given minutes as zero-padded "HH:mm".
	 */
	public String getPseudoCurrentTime(int minusMinute) {
		long current = Calendar.getInstance().getTimeInMillis();
		
		Date currentDate = new Date(current - minusMinute * 60 * 1000);
		
		String currentTime = "";
		try {
			currentTime = String.format("%02d", currentDate.getHours()) + ":" + String.format("%02d", currentDate.getMinutes());
		} catch (Exception e1) {	
		}	
		
		return currentTime;
	}
	
	/**
	 * Takes the last "@@" piece of the first "@@@" segment and returns its third "@" field with
	 * "#" turned into ":", or an empty string if the format does not match.
	 */
	public String getLastStopTime(String plateNum) {
		try {
			String[] s1 = plateNum.split("@@@")[0].split("@@");
			String[] s2 = s1[s1.length-1].split("@");
			String time = s2[2].replace("#", ":");
			return time;
		} catch(Exception e) {			
		}
		return "";
	}
	
	/**
	 * Returns an empty string for non-train routes.
	 */
	public String getTrainTitle(String routeId) {
		try {
			if(TrainActivity.getTrainType(routeId) == 0) { // 台鐵火車
				return Translation.translation(mLanguage, "台鐵", "TRA");
			} else if(TrainActivity.getTrainType(routeId) == 1) {  // 高鐵  THSR
				return Translation.translation(mLanguage, "高鐵", "THSR");
			}
		} catch(Exception e) {			
		}
		return "";
	}
	
	/**
	 * Removes the key from storage so the next rebuild skips it, then cancels the notification.
	 */
	public void removeNotification(CarEvent cevent) {
		try {
			CarTracking.remove(cevent.routeIdPlateNum);

			NotificationManager managerNotification2 = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
			ServiceUtil.getNotification(getApplicationContext(), managerNotification2,"", cevent.notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
			managerNotification2.cancel(cevent.notifyID);			
		} catch(Exception e) {			
		}		
	}
	
	/**
	 * Matches the event's full key against storage; when storage cannot be read, the event counts
	 * as present so that it is not dropped.
	 */
	public boolean existEvent(CarEvent cevent) {
		try {
			HashMap<String, String> map = CarTracking.readBusArrivalStop();		
			if (map == null || map.size() == 0)
				return false;
			for (String key : map.keySet()) {
				if (cevent.routeIdPlateNum.equals(key)) {
					return true;
				}
			}
		} catch (Exception e) {
			return true; // avoid removing the event when the stored tracking list cannot be read
		}
		return false;
	}

	
}
