/*
 * Runs a foreground Android service that watches the bus stops a user asked to be alerted for,
 * keeps one notification per stop current, and raises an alarm dialog with a ringtone when a bus
 * comes within the chosen number of minutes. onCreate sets up the wake lock, the broadcast
 * receivers, the ongoing header notification and a 30-second repeating alarm. Each onStartCommand
 * runs handleCommand, which builds StopEvent objects from the stored stopId:routeId entries and
 * starts two timers. The timer threads only post messages to two handlers, so refresh() runs on
 * the handlers' thread and rebuilds events, queues estimate downloads, alerts buses that are close
 * enough and reposts notifications. The stored entry set is the shared state: alerting removes an
 * entry, and the service stops itself once none remain.
 */
package com.calretro.busquerysystemsfm.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.DBResource;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ShowEventAndMotcSourceType;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.BusArrivalTimeStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BusArrivalNotification extends Service {
    /**
     * Broadcast action names. setActionName prefixes them with the package name in onCreate, so
     * the receivers registered and the PendingIntents built afterwards use the same strings.
     */
    public static String ACTION_CALCELSTOP = "CANCEL2";
    public static String ACTION_CANCELALL = "CANCELALL2";
    public static String ACTION_SOUND = "SOUND2";

    public static String ACTION_STARTBUSARRIVALSERVICE = "STARTBUSARRIVALSERVICE";
    /**
     * Request code of the repeating alarm's PendingIntent. setAlaramManager and cancelAlarmManager
     * both use it, so the cancel matches the alarm that was set.
     */
    public static int ALARMINTENTID = 88888;
    /**
     * The header notification uses this ID with startForeground. Per-stop IDs are
     * startNotificationID plus the number stored in each entry, e.g. stored value "10:3" gives
     * 59999 + 3 = 60002.
     */
    final public static int ONGOING_NOTIFICATION_ID = 99999, startNotificationID = 59999;

    /**
     * Extra keys placed on the cancel and sound broadcast intents.
     */
    final public static String CANCELSTOP = "CANCELSTOP";
    final public static String CANCELSALL = "CANCELALL";
    final public static String SOUND = "SOUND";

    /**
     * Receiver arrays returned by ServiceUtil.registerReceiver in onCreate and released in
     * onDestroy.
     */
    NotificationActionReceiver2[] receiverCancel = null, receiverAlarm = null;
    public MediaPlayer mRingTone;

    public static String mLanguage = "Zh_tw";
    /**
     * While true, the once-a-second handler forces one more refresh even after downloads report
     * complete; setupRefreshTimer and screen-on set it again.
     */
    boolean bFirstTime = true;

    /**
     * Stops matched to stored entries, rebuilt by arrivalStopToStopEvent and handed to the
     * arrival-time refresh and the download queue.
     */
    public ArrayList<StopInfo> notifyStopInfoList = new ArrayList<>();
    /**
     * Every ringtone player started by an alert is kept here, so stopMusic can stop them all.
     */
    public ArrayList<MediaPlayer> mRingToneList = new ArrayList<>();
    PowerManager.WakeLock wakeLock = null;
    BroadcastReceiver receiver = null;
    /**
     * Seconds left until the next periodic refresh; refreshMsgHandler counts it down and it is
     * reset to Config.RefreshTime.
     */
    int refreshTimer;
    /**
     * timer1 drives refreshHandler every Config.RefreshTime seconds and timer2 drives
     * refreshMsgHandler every second; null means the timer is not running.
     */
    Timer timer1, timer2;
    /**
     * Static flag: when set, arrival text is spoken through TTS, and the header shows the sound
     * icon instead of the mute icon.
     */
    static public boolean bSoundEffect = false;

    AlarmManager alarmManager = null;

    public static String appName = "";
    TTS tts = null;
    /**
     * Last spoken text per routeId_stopId key. A notification is reposted only when the new text
     * differs, so an unchanged estimate does not alert again.
     */
    HashMap<String, String> lastRouteIdStopIdArrivalTime = null;

    /**
     * Events still waiting to alert; showBusArrivalAlert removes the ones it alerts.
     */
    public ArrayList<StopEvent> stopEventList = new ArrayList<>();

    /**
     * One watched stop: its stopId:routeId key, notification ID, threshold in minutes and matched
     * StopInfo.
     */
    public class StopEvent {
        public boolean soundFlag = false;
        public String stopIdRouteId;
        public String stopId;
        public String routeId;
        public int notifyTime;
        public int notifyID;
        public StopInfo stopInfo;

        public StopEvent(String stopIdRouteId, StopInfo stopInfo, int notifyID, int notifyTime) {
            String[] terms = stopIdRouteId.split(":");
            // A key that does not split into exactly two parts leaves every field at its default,
            // null for the strings.
            if (terms.length != 2) return;
            this.stopIdRouteId = stopIdRouteId;
            this.routeId = terms[1];
            this.stopId = terms[0];
            this.notifyID = notifyID;
            this.notifyTime = notifyTime;
            this.stopInfo = stopInfo;
        }
    }

    /**
     * Rebuilds stopEventList and notifyStopInfoList from the stored entries. Each entry maps a
     * stopId:routeId key to a value whose first field is the alert threshold in minutes and whose
     * second is the notification offset. The stop is found by loading the route's stops and
     * matching stopId. An entry whose stop is not found is skipped but stays in storage.
     */
    public synchronized void arrivalStopToStopEvent() {
        stopEventList.clear();
        notifyStopInfoList.clear();
        try {
            HashMap<String, String> stopIdRouteIdList = BusArrivalTimeStop.readBusArrivalStop();
            // With nothing stored there is nothing to watch, so the service stops and the timers
            // are cancelled.
            if (stopIdRouteIdList.size() == 0) {
                System.out.println("No remaining stopIdRouteId ");
                stopSelf();
                cancelTimer();
                return;
            }
            int notifyTime;
            int notifyId;
            for (String key : stopIdRouteIdList.keySet()) {
                String stopIdRouteId = stopIdRouteIdList.get(key);
                String[] terms = stopIdRouteId.split(":");
                if (terms.length != 2) continue;
                String str = terms[0];
                // 99999 marks an unparsable threshold. A stored threshold that really is 99999 is
                // also treated as invalid and dropped from storage.
                notifyTime = 99999;
                try {
                    notifyTime = Integer.parseInt(str);
                } catch (Exception e2) {
                }
                if (notifyTime == 99999) {
                    //Invalid data, remove
                    BusArrivalTimeStop.remove(key);
                    continue;
                }
                // A non-numeric second field throws here and lands in the outer catch, which ends
                // the scan with whatever lists were built so far.
                notifyId = startNotificationID + Integer.parseInt(terms[1]);
                // The key, not the value, holds stopId and routeId.
                terms = key.split(":"); //stopId:routeId
                if (terms.length != 2) continue;
                ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(terms[1]);
                if (stopList == null) continue;
                StopInfo destStopInfo = null;
                for (int i = 0; i < stopList.size(); i++) {
                    StopInfo stopInfo = stopList.get(i);
                    if (stopInfo.stopId.equals(terms[0])) {
                        destStopInfo = stopInfo;
                        break;
                    }
                }
                if (destStopInfo != null) {
                    notifyStopInfoList.add(destStopInfo);
                    StopEvent stopEvent = new StopEvent(key, destStopInfo, notifyId, notifyTime);
                    this.stopEventList.add(stopEvent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts or updates one notification per pending event; notificationMsg itself decides whether
     * the text changed enough to post.
     */
    public synchronized void sendNotifyListNotification() {
        for (StopEvent stopEvent : this.stopEventList) {
            System.out.println("Send notification: " + stopEvent.stopIdRouteId);
            notificationMsg(stopEvent, stopEvent.notifyID, stopEvent.notifyTime, stopEvent.routeId, stopEvent.stopInfo);
        }
    }

    static public void startService(Context context) {
        Intent intent = new Intent(context, BusArrivalNotification.class);
        context.startService(intent);
    }

    /**
     * Runs on a Timer thread, so it only posts to refreshHandler; the refresh work happens on that
     * handler's thread.
     */
    public class timerRefresh extends TimerTask {
        public void run() {
            refreshHandler.obtainMessage(1).sendToTarget();
        }

    }

    /**
     * Also runs on a Timer thread and only posts to refreshMsgHandler.
     */
    public class timerUpdateMsg extends TimerTask {
        public void run() {
            refreshMsgHandler.obtainMessage(1).sendToTarget();
        }

    }

    /**
     * Turning the screen on sets bFirstTime and refreshes at once, so the shown times are current.
     * Screen-off is ignored. The receiver is unregistered in onDestroy.
     */
    public void onScreenOn() {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        System.out.println("Screen on bus arrival");

                        bFirstTime = true;
                        refresh();
                    }
                }
            };
            registerReceiver(receiver, filter);
        } catch (Exception ee) {
        }


    }

    /**
     * Must run before any receiver is registered or PendingIntent built, since both match on these
     * action strings. The static fields stay rewritten for the whole process.
     */
    public void setActionName() {
        try {
            ACTION_CANCELALL = getPackageName() + ".CANCELALL2";
            ACTION_SOUND = getPackageName() + ".SOUND2";
            ACTION_CALCELSTOP = getPackageName() + ".CANCEL2";
            ACTION_STARTBUSARRIVALSERVICE = getPackageName() + "." + "STARTBUSARRIVALSERVICE";
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        try {
            setActionName();

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A full wake lock that turns the screen on when acquired and keeps it lit briefly
            // after release. It is held for the life of the service and released in onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getPackageName() + ":busarrivaltimenotification");
            wakeLock.acquire();
        } catch (Exception e2) {
        }

        super.onCreate();

        try {
            HMAC_SHA1.init();
            Config.enableAPI(false);
            DBResource.readConfig(getApplicationContext(), false);
            mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
            appName = DBResource.getAppName(getApplicationContext(), mLanguage);
            new ShowEventAndMotcSourceType().downloadConfigOnly(getApplicationContext(), mLanguage);
        } catch (Exception ee) {
        }
        // If the map already exists it is kept, so text recorded earlier still suppresses repeats.
        if (lastRouteIdStopIdArrivalTime == null) {
            lastRouteIdStopIdArrivalTime = new HashMap<>();
        }

        // Receivers for the notification buttons and for the alarm broadcast. They are registered
        // after setActionName so the prefixed actions are used.
        receiverCancel = ServiceUtil.registerReceiver(getApplicationContext(), new String[]{ACTION_CALCELSTOP, ACTION_CANCELALL, ACTION_SOUND});
        receiverAlarm = ServiceUtil.registerReceiver(getApplicationContext(), new String[]{ACTION_STARTBUSARRIVALSERVICE});


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // If the header notification cannot be built, the service is not moved to the foreground.
        Notification notification = BusArrivalNotification.prepareNotificationHead(getApplicationContext(), notificationManager);
        if (notification != null) {
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }

        onScreenOn();
        setAlaramManager();
    }

    //Ongoing head notification with cancel-all and say-time buttons
    public static Notification prepareNotificationHead(Context context, NotificationManager notificationManager) {
        Notification notification = null;
        try {
            // If getNotification returns null, the next dereference throws, the catch swallows it
            // and null is returned; onCreate checks for that.
            notification = ServiceUtil.getNotification(context, notificationManager, "公車何車來 到站提醒", ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher, 2L * System.currentTimeMillis());
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_title);
            contentView.setTextViewText(R.id.tvNotificationTitle, Translation.translation(mLanguage, "到站提醒", "Bus arrival notification"));
            contentView.setTextViewText(R.id.tvNotificationContent, appName);
            contentView.setTextViewText(R.id.tvNotificationNote, Translation.translation(mLanguage, "全部取消", "Cancel All"));
            contentView.setTextViewText(R.id.tvNotificationSayStopNameNote, Translation.translation(mLanguage, "播報時間", "Say Time"));
            contentView.setImageViewResource(R.id.ivNotificationIcon, R.drawable.bus56);
            notification.contentView = contentView;
            // Plain assignment replaces any flags already set on the object instead of adding to
            // them.
            notification.flags = Notification.FLAG_HIGH_PRIORITY;

            Intent intentCancelAll = new Intent(ACTION_CANCELALL);
            intentCancelAll.setAction(ACTION_CANCELALL);
            intentCancelAll.putExtra(CANCELSTOP, ONGOING_NOTIFICATION_ID);
            intentCancelAll.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Both header buttons use request code ONGOING_NOTIFICATION_ID. They stay distinct
            // PendingIntents because their actions differ, and FLAG_CANCEL_CURRENT replaces any
            // earlier one with the same action.
            PendingIntent pendingIntentCancelAll = PendingIntent.getBroadcast(context, ONGOING_NOTIFICATION_ID, intentCancelAll, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent intentSound = new Intent(ACTION_SOUND);
            intentSound.setAction(ACTION_SOUND);
            intentSound.putExtra(SOUND, ONGOING_NOTIFICATION_ID);
            intentSound.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntentSound = PendingIntent.getBroadcast(context, ONGOING_NOTIFICATION_ID, intentSound, PendingIntent.FLAG_CANCEL_CURRENT);

            // The plain sound button is hidden and the say-time group is shown. Its icon reflects
            // bSoundEffect as it is when the header is built.
            contentView.setViewVisibility(R.id.imgBtnNotificationSound, View.GONE);
            contentView.setViewVisibility(R.id.llNotificationSayStopName, View.VISIBLE);
            if (bSoundEffect)
                contentView.setImageViewResource(R.id.imgBtnNotificationSayStopName, R.drawable.sound48);
            else
                contentView.setImageViewResource(R.id.imgBtnNotificationSayStopName, R.drawable.soundmute48);

            // The delete icon and its label both send cancel-all; the say-time icon and its label
            // both send the sound action.
            contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, pendingIntentCancelAll);
            contentView.setOnClickPendingIntent(R.id.tvNotificationNote, pendingIntentCancelAll);
            contentView.setOnClickPendingIntent(R.id.imgBtnNotificationSayStopName, pendingIntentSound);
            contentView.setOnClickPendingIntent(R.id.tvNotificationSayStopNameNote, pendingIntentSound);
        } catch (Exception e) {
        }
        return notification;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again with a null intent, which handleCommand never reads.
        handleCommand();
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    //Refresh timer:running every 1s
    public Handler refreshMsgHandler = new Handler() {
        // Runs once a second. For the listed cities, estimates are fetched per stop, so
        // completeness is checked against notifyStopInfoList; other cities use the global download
        // state. It calls refresh every second until downloads complete, then once more while
        // bFirstTime is set, and after that leaves refreshing to refreshHandler.
        public void handleMessage(Message msg) {
            try {
                // Counts down toward the next refreshHandler tick and never goes below zero.
                if (refreshTimer > 0) refreshTimer--;
                if (Pd.isLOSGroupCity(Config.cityId.get(0))
                        || Config.cityId.get(0).equals("ptl")
                        || Config.cityId.get(0).equals("sin")
                        || Pd.isNYCGroupCity(Config.cityId.get(0))
                        || Config.cityId.get(0).equals("bru")
                        || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0))
                        || DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
                        || Config.cityId.get(0).equals("bar")
                        || Config.cityId.get(0).equals("ire")
                        || Config.cityId.get(0).equals("wil")
                ) {
                    //message are retrieved by every stop
                    if (!Config.getDownloadComplete(notifyStopInfoList)) refresh();
                    else if (bFirstTime) {
                        refresh();
                        bFirstTime = false;
                    }
                }
                else
                    //Refresh all data from estimated time
                    if (!Config.getDownloadComplete()) refresh();
                else if (bFirstTime) {
                    refresh();
                    bFirstTime = false;
                }
            } catch (Exception e) {
            }

        }
    };


    //Refresh timer:running every refreshTimer seconds
    public Handler refreshHandler = new Handler() {
        // Periodic refresh from timer1; it resets the countdown to line up with the next tick.
        public void handleMessage(Message msg) {
            refresh();
            refreshTimer = Config.RefreshTime;
        }
    };

    /**
     * Cancelling both timers and nulling them lets setupRefreshTimer create fresh ones later,
     * because a cancelled java.util.Timer cannot be scheduled again.
     */
    public void cancelTimer() {
        refreshTimer = Config.RefreshTime;
        try {
            if (timer1 != null) {
                timer1.cancel();
                timer1.purge();
            }
            if (timer2 != null) {
                timer2.cancel();
                timer2.purge();
            }
            timer1 = null;
            timer2 = null;
        } catch (Exception ee) {
        }
    }

    /**
     * Called from each handleCommand. Existing timers are kept so repeated starts do not stack
     * extra timers, but the countdown and bFirstTime are reset. timer1 first fires after
     * Config.RefreshTime seconds (e.g. 30 gives ticks at 30 s, 60 s and so on); timer2 first fires
     * after one second and then every second.
     */
    synchronized public void setupRefreshTimer() {
        bFirstTime = true;
        refreshTimer = Config.RefreshTime;

        //Do not cancel timer1 if timer exist
        if (timer1 == null) {
            timer1 = new Timer();
            timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
        }

        if (timer2 == null) {
            timer2 = new Timer();
            timer2.schedule(new timerUpdateMsg(), 1 * 1000, 1000);
        }
    }

    /**
     * Order matters. Events are rebuilt first so deleted entries drop out; arrival times are
     * refreshed and downloads queued; alerts fire and remove their events; only the events still
     * left get notifications. If no event remains after alerting, the header is cancelled and the
     * service stops.
     */
    public void refresh() {
        arrivalStopToStopEvent();
        if (notifyStopInfoList.size() > 0) {//Refresh all data, to be sure
            Util.refreshArrivalTime(notifyStopInfoList);
            addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList);
        }

        showBusArrivalAlert();

        if (stopEventList.size() == 0) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(ONGOING_NOTIFICATION_ID);
            stopSelf();
            cancelTimer();
            return;
        }

        sendNotifyListNotification();
    }

    //Show bus arrival alert dialog
    private synchronized void showBusArrivalAlert() {
        // Shows a blocking overlay dialog and plays the alarm ringtone for every event whose bus
        // is within its threshold, then forgets that event.
        try {
            for (int j = 0; j < this.stopEventList.size(); j++) {
                StopEvent stopEvent = stopEventList.get(j);
                StopInfo stopInfo = stopEvent.stopInfo;

                int estimateTime = 0;
                // -98 marks an estimate given as a clock time in platform, and timeDiff turns it
                // into minutes from now: now 08:10 with platform "08:25" gives 15. Other negative
                // values carry no usable time and are skipped. Non-negative values are seconds,
                // truncated to whole minutes, so 330 s becomes 5.
                if (stopInfo.estimateTime == -98)
                    estimateTime = timeDiff(stopInfo.platform);
                else {
                    if (stopInfo.estimateTime < 0) continue;
                    estimateTime = stopInfo.estimateTime / 60;
                }

                // Alerts when the estimate is at or below the threshold; threshold 5 fires at 5
                // minutes but not at 6.
                if (estimateTime > stopEvent.notifyTime) continue;
                AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
                String appName = DBResource.getAppName(getApplicationContext(), mLanguage);
                String btnOK;
                if (mLanguage.equals("En")) {
                    alert1.setTitle(appName + " Bus Arrival Notification");
                    btnOK = "OK";
                } else {
                    alert1.setTitle(appName + "到站提醒");
                    btnOK = Translation.translation("確定");
                }

                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
                // Dialog, ringtone and removal all sit inside this check, so an event whose route
                // info is missing stays listed and is tried again on the next refresh.
                if (routeInfo != null) {
                    Date d = new Date();
                    String date = "";
                    String currentTime = Translation.translation(BusArrivalNotification.mLanguage, "目前時間", "Current Time");
                    try {
                        date = String.format("%02d", d.getHours()) + ":" + String.format("%02d", d.getMinutes());
                    } catch (Exception ee0) {
                    }

                    //route名稱:目的  還有多久: 目前時間
                    String s1 = "", s2 = "";
                    // The prefix and suffix apply only to real countdown estimates; for -98 the
                    // platform time is shown alone.
                    if (stopInfo.estimateTime >= 0) {
                        s1 = Translation.translation(BusArrivalNotification.mLanguage, "", "Arrives in ");
                        s2 = Translation.translation(BusArrivalNotification.mLanguage, " 後到站", "");
                    }

                    String estimateTimeStr = ShowDetailInfo.convertEstimateTimeService(stopInfo.estimateTime, stopInfo.routeId);
                    if (stopInfo.estimateTime == -98 && stopInfo.platform != null)
                        estimateTimeStr = stopInfo.platform;

                    String s;
                    // Message layout: route and destination, a blank line, stop name with the
                    // time, then the current HH:mm in parentheses.
                    s = routeInfo.name + " " + ShowDetailInfo.getRouteDestinationFinal(stopInfo);
                    s = s + "\n\n" + stopInfo.name() + " " + s1 + estimateTimeStr;
                    s += s2;
                    s += "\n\n(" + currentTime + " " + date + ")";
                    alert1.setMessage(s);

                    alert1.setPositiveButton(btnOK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                stopMusic();
                            } catch (Exception ee) {

                            }
                            dialog.dismiss();
                        }
                    });
                    try {
                        // The dialog cannot be cancelled by back or outside touch. Only the OK
                        // button closes it, which also stops the ringtone.
                        alert1.setCancelable(false);//No cancel
                        AlertDialog dlg = alert1.create();
                        // A service has no activity window, so the dialog needs an overlay window
                        // type: TYPE_APPLICATION_OVERLAY from Android O on, TYPE_SYSTEM_ALERT
                        // before. If the window cannot be added, show() can throw
                        // BadTokenException, caught below; the ringtone and removal still run.
                        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        dlg.getWindow().setType(layoutType);
                        // These flags let the dialog turn the screen on and appear over the lock
                        // screen.
                        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                        dlg.setCanceledOnTouchOutside(false);
                        dlg.setCancelable(false);//   防止其他地方被點了會被取消

                        dlg.show();
                        // Window attributes are adjusted after show(); a dimAmount of 1.0 fully
                        // darkens what is behind the dialog.
                        WindowManager.LayoutParams layoutparams = dlg.getWindow().getAttributes();
                        layoutparams.dimAmount = 1.0f;//調整透明度
                        dlg.getWindow().setAttributes(layoutparams);
                        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);//背景模糊
                    } catch (WindowManager.BadTokenException ee1) {
                        ee1.printStackTrace();
                    } catch (Exception eee) {

                    }

                    //鈴聲
                    try {
                        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        // Earlier players are stopped first, so only the latest alert's ringtone
                        // plays.
                        stopMusic();
                        mRingTone = MediaPlayer.create(getApplicationContext(), notificationSound);
                        // MediaPlayer.create returns null when it cannot prepare the URI; in that
                        // case no sound plays and nothing is recorded.
                        if (mRingTone != null) {
                            mRingTone.start();
                            mRingToneList.add(mRingTone);
                        }
                    } catch (Exception ee2) {

                    }

                    // Removing the stored entry makes the alert one-shot, because the next
                    // arrivalStopToStopEvent no longer sees it. j is decremented after removing
                    // from the list so the event that shifts into index j is not skipped.
                    BusArrivalTimeStop.remove(stopInfo.stopId + ":" + stopInfo.routeId);
                    stopEventList.remove(j);
                    Context context = getApplicationContext();
                    NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager2.cancel(stopEvent.notifyID);
                    j--;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops every recorded player and empties the list; an exception from one stop call leaves the
     * list uncleared.
     */
    public void stopMusic() {
        try {
            for (MediaPlayer mp : mRingToneList) {
                mp.stop();
            }
            mRingToneList.clear();
        } catch (Exception ee) {

        }
    }

    /**
     * Stops of city "rom" are queued by stop location ID; every other city is queued by route ID.
     */
    synchronized public void addRouteIdToDownloadEstimateTimeQueue(ArrayList<StopInfo> stopInfoList) {
        //Add download queue
        try {
            if (Config.cityId.get(0).equals("rom"))
                Config.downloadEstimateTime.addStopLocationIdToQueue(stopInfoList);
            else
                Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
        } catch (Exception ee) {

        }
    }

    /**
     * Reloads config and language on each start and reloads the bus database if it is empty, then
     * rebuilds events. With nothing to watch it removes the header and stops. Otherwise it posts
     * notifications, queues estimate downloads and starts the timers.
     */
    public void handleCommand() {
        try {
            System.out.println("handlecommand is called");

            try {
                HMAC_SHA1.init();
                Config.enableAPI(false);
                DBResource.readConfig(getApplicationContext(), false);
                mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
            } catch (Exception ui) {

            }

            // Notifications and route lookups need the route database, so it is loaded again if it
            // is not initialized or holds no routes.
            if (!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0) {
                System.out.println("Rea-initializ DBResource");
                DBResource.initialAll(getApplicationContext(), mLanguage);
            }

            arrivalStopToStopEvent();

            if (notifyStopInfoList.size() == 0) {
                Context mContext = getApplicationContext();
                NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                ServiceUtil.getNotification(getApplicationContext(), mNotificationManager, "", ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher, System.currentTimeMillis());
                mNotificationManager.cancel(ONGOING_NOTIFICATION_ID);
                stopSelf();
                cancelTimer();
                System.out.println("Service Stoped");

                return;
            }
            sendNotifyListNotification();
            addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList);
            setupRefreshTimer();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        try {
            // Releases everything onCreate acquired: wake lock, receivers, TTS, alarm and timers.
            // It then cancels the per-stop notifications still in storage.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception ex) {
        }
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
            ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverCancel);
            receiverCancel = null;

            ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverAlarm);
            receiverAlarm = null;

            if (tts != null) {
                tts.shutDown();
                tts = null;
            }
        } catch (Exception e) {
        }
        cancelAlarmManager();
        cancelTimer();
        clearAllNotification();

        // Passing true also removes the header notification.
        stopForeground(true); //Stop foreground after clearAllNotification
        System.out.println("BusArrivalNotification Server is destroyed!!!");
        super.onDestroy();
    }

    //Notification Message
    public void notificationMsg(StopEvent event, int notifyId, int notifyTime, String routeID, StopInfo stopInfo) {
        // Posts the per-stop notification only when a countable minute estimate exists and its
        // text differs from the last one recorded for that route and stop. Otherwise the
        // notification already shown stays as it is.
        try {
            String notificationText = "";
            // An event whose key is no longer stored gets no notification.
            if (!existEvent(event)) return;

            if (!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0) {

                DBResource.readConfig(getApplicationContext(), false);
                mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());

                System.out.println("Rea-initializ DBResource");
                DBResource.initialAll(getApplicationContext(), mLanguage);
            }


            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeID);
            if (routeInfo == null) return;

            int estimatedTime = 0;
            String routeID2 = stopInfo.routeId;
            String routeDest = ShowDetailInfo.getRouteDestinationFinal(stopInfo);

            String appName = Translation.translation(mLanguage, "到站提醒: ", "Arr.Alarm: ") + routeInfo.name;
            String eventStr2 = ShowDetailInfo.convertEstimateTimeService(stopInfo.estimateTime, routeID2);
            // For -98, the title shows the platform clock time and the minutes come from timeDiff.
            if (stopInfo.estimateTime == -98) {
                eventStr2 = stopInfo.platform;
                estimatedTime = timeDiff(stopInfo.platform);
            }

            String eventStr = appName + " " + routeDest;

            String stopName = stopInfo.name();
            try {
                // For nyc routes, only the part of the stop name before '#' is shown.
                if (routeID.startsWith("nyc")) {
                    stopName = stopName.split("#")[0];
                }
            } catch (Exception ee) {

            }
            eventStr2 = " " + eventStr2;
            try {
                // Minutes are whole: 330 s gives 5. An estimate of 0, or any negative other than
                // -98, gives -1. So does a -98 time of zero minutes or an unparsable one (9999).
                // With -1 no text is built.
                if (stopInfo.estimateTime > 0) {
                    estimatedTime = stopInfo.estimateTime / 60; //minute
                } else if (stopInfo.estimateTime == -98) {
                    if (estimatedTime <= 0 || estimatedTime == 9999) estimatedTime = -1;
                } else
                    estimatedTime = -1;
                String sayText = null;
                if (estimatedTime >= 0) {
                    String sayStopName = stopInfo.name();
                    try {
                        if (stopInfo.routeId.startsWith("nyc")) {
                            sayStopName = sayStopName.split("#")[0] + ",";
                        }
                    } catch (Exception e3) {

                    }
                    // Example: 5 minutes at stop Main gives " arrives at Main 5 minutes later"
                    // when the language contains "en", or "5分鐘後抵達Main" otherwise.
                    if (mLanguage.toLowerCase().contains("en"))
                        sayText = " arrives at " + sayStopName + " " + estimatedTime + " minutes later";
                    else
                        sayText = estimatedTime + "分鐘後抵達" + sayStopName;
                }
                String keyStr = stopInfo.routeId + "_" + stopInfo.stopId;
                String eventSayText = null;
                boolean bShowNotification = false;
                if (lastRouteIdStopIdArrivalTime != null) {
                    eventSayText = lastRouteIdStopIdArrivalTime.get(keyStr);//If not first time and event text changed, play sound
                }
                if (sayText != null) {

                    // A first sighting or a changed minute count shows the notification. If
                    // bSoundEffect is on, it also speaks the route prefix plus the text; the TTS
                    // object is created once and then reused.
                    if (eventSayText == null || !eventSayText.equals(sayText)) {
                        bShowNotification = true;
                        if (bSoundEffect) {
                            String speakText = ServiceUtil.composeRouteSayText(mLanguage, stopInfo.routeId) + sayText;
                            if (tts == null)
                                tts = new TTS(getApplicationContext(), speakText, mLanguage);
                            else
                                tts.speak(speakText);
                        }
                        notificationText = routeInfo.name + " : " + sayText;
                    }

                }

                if (lastRouteIdStopIdArrivalTime != null) {
                    if (sayText != null) {
                        // Recording the text after the comparison is what suppresses repeats on
                        // the next refresh.
                        lastRouteIdStopIdArrivalTime.put(keyStr, sayText);
                    }

                }

                // An exception inside this block skips this return, so the code falls through to
                // posting.
                if (!bShowNotification) return;


            } catch (Exception ee) {

            }

            // Each ID gets its own 'when' value, offset by 200 ms per ID unit; ID 60002 adds
            // 12,000,400 ms.
            long wd = System.currentTimeMillis() + notifyId * 200;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String tickerText = notificationText.isEmpty() ? "公車何時來到站提醒" : notificationText;
            Notification notification = ServiceUtil.getNotification(getApplicationContext(), notificationManager, tickerText, notifyId, R.drawable.alarm48, wd);

            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
            contentView.setTextViewText(R.id.tvNotificationTitle, eventStr2);
            contentView.setTextViewText(R.id.tvNotificationContent, eventStr);
            contentView.setTextViewText(R.id.tvNotificationStopName, stopName);
            contentView.setViewVisibility(R.id.tvNotificationNote, View.GONE);
            contentView.setViewVisibility(R.id.tvNotificationCarNo, View.GONE);

            contentView.setImageViewResource(R.id.imgBtnNotificationHintIcon, R.drawable.busroute56);
            contentView.setViewVisibility(R.id.tvNotificationAlarm, View.VISIBLE);
            contentView.setViewVisibility(R.id.ivNotificationAlarm, View.VISIBLE);
            // Shows the threshold, e.g. threshold 10 shows "<10" followed by the minute unit.
            contentView.setTextViewText(R.id.tvNotificationAlarm, "<" + notifyTime + Translation.translation(mLanguage, "分鐘", "min"));

            notification.contentView = contentView;

            // Tapping the notification or its icons opens the route and stop view when an intent
            // is available. Request code notifyId keeps each stop's intent separate, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            Intent notificationIntent = ServiceUtil.getRouteStopIntent(getApplicationContext(), mLanguage, routeID, stopInfo.goBack, stopInfo.stopId, stopInfo.stopLocationId, "1");
            if (notificationIntent != null) {
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notifyId,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = contentIntent;
                contentView.setOnClickPendingIntent(R.id.imgBtnNotificationHintIcon, contentIntent);
                contentView.setOnClickPendingIntent(R.id.imgBtnNotificationBusMap, contentIntent);
            }


            // The delete button broadcasts the cancel action with the notification ID, route and
            // stop. Request code notifyId keeps one PendingIntent per stop.
            Intent intentCancel = new Intent(ACTION_CALCELSTOP);
            intentCancel.setAction(ACTION_CALCELSTOP);
            intentCancel.putExtra(CANCELSTOP, notifyId);
            intentCancel.putExtra("RouteID", routeID);
            intentCancel.putExtra("StopID", stopInfo.stopId);
            intentCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


            PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(getApplicationContext(), notifyId, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT);
            contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, pendingIntentCancel);

            contentView.setViewVisibility(R.id.ivNotificationIcon, View.GONE);


            // FLAG_NO_CLEAR keeps the notification through the user's clear-all; it goes away only
            // through cancel calls in this service.
            notification.flags |= Notification.FLAG_NO_CLEAR; //Not removed by clear all

            System.out.println("Send Notify ID: " + notifyId);
            notificationManager.notify(notifyId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Recomputes each stored entry's notification ID the same way arrivalStopToStopEvent does and
     * cancels it. Entries already alerted were removed from storage, and their notifications were
     * cancelled at that time.
     */
    public void clearAllNotification() {
        try {
            HashMap<String, String> stopIdRouteIdList = BusArrivalTimeStop.readBusArrivalStop();

            for (String key : stopIdRouteIdList.keySet()) {
                String stopIdRouteId = stopIdRouteIdList.get(key);
                String[] terms = stopIdRouteId.split(":");
                if (terms.length != 2) continue;
                int notifyId = startNotificationID + Integer.parseInt(terms[1]);
                Context context = getApplicationContext();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                ServiceUtil.getNotification(getApplicationContext(), notificationManager, "", notifyId, R.drawable.ic_launcher, System.currentTimeMillis());
                notificationManager.cancel(notifyId);
                System.out.println("Remove notifyID:" + notifyId);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Whole minutes from time2 to time1, truncated toward zero: 10:00 to 10:14:59 gives 14. The
     * result is negative when time1 is earlier.
     */
    public static int timeDiff(Date time1, Date time2) {
        long old = time2.getTime();////起始時間的毫秒數
        long now = time1.getTime();////結束時間的毫秒數

        long newTime = (now - old) / (1000 * 60); ////除以1000是為了轉換成秒 ,* 60,最後得到的就是 分
        return (int) newTime;
    }

    /**
     * Minutes from now until the HH:mm clock time in platform, with today's date assumed. Both
     * times are built on the same date with seconds set to :00, so only hours and minutes count. A
     * time earlier than now wraps to the next day: now 23:50 with platform "00:10" gives -1420 +
     * 1440 = 20. A parse failure, including a null platform, leaves 9999.
     */
    public int timeDiff(String platform) {
        int diffTime = 9999;

        try {
            Date now = new Date();
            String yyyyMMdd = String.format("%04d", 1900 + now.getYear()) + "/" + String.format("%02d", now.getMonth() + 1) + "/" + String.format("%02d", now.getDate());
            String HHMM = String.format("%02d", now.getHours()) + ":" + String.format("%02d", now.getMinutes());
            SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            Date d1 = sdf.parse(yyyyMMdd + " " + HHMM + ":00");
            Date d2 = sdf.parse(yyyyMMdd + " " + platform + ":00");
            diffTime = timeDiff(d2, d1);
            if (diffTime < 0) diffTime += 24 * 60; //One day minutes
        } catch (Exception ee) {

        }
        return diffTime;
    }

    /**
     * Set and cancel each rebuild this intent the same way. The same action and request code give
     * the same PendingIntent identity, so cancel removes the alarm set earlier.
     */
    public PendingIntent getAlarmPendingIntent() {
        Intent intent = new Intent(ACTION_STARTBUSARRIVALSERVICE);
        intent.setAction(ACTION_STARTBUSARRIVALSERVICE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), ALARMINTENTID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    //每間隔30秒後執行
    public void setAlaramManager() {
        PendingIntent pendingIntent = getAlarmPendingIntent();
        alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        // Fires at once and then every 30 s, waking the device. Repeating alarms have been inexact
        // since Android 4.4, so the real interval may be longer.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30000, pendingIntent);
    }

    public void cancelAlarmManager() {
        if (alarmManager != null) {
            PendingIntent pendingIntent = getAlarmPendingIntent();
            alarmManager.cancel(pendingIntent);
            alarmManager = null;
        }

    }

    /**
     * True while the event's key is still stored. An empty or missing store gives false. An error
     * while reading gives true, so the notification still goes out.
     */
    public boolean existEvent(StopEvent event) {
        try {
            HashMap<String, String> stopIdRouteIdList = BusArrivalTimeStop.readBusArrivalStop();
            if (stopIdRouteIdList == null || stopIdRouteIdList.size() == 0) return false;
            for (String key : stopIdRouteIdList.keySet()) {
                if (event.stopIdRouteId.equals(key)) return true;
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }
}
