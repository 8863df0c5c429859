/*
 * Lists the routes for the stops passed in the "StopInfoList" extra and keeps their arrival times
 * fresh. onCreate queues those routes in Config.downloadEstimateTime, schedules a one-shot banner
 * task, builds the list and starts two timers. timer1 refreshes every Config.RefreshTime seconds
 * and resets the countdown. timer2 ticks every second, updating the countdown label and refreshing
 * until downloads complete, then once more. Pause and resume are forwarded to the downloader,
 * destroy cancels both timers, and tapping a row opens RouteStopActivity for that route.
 */
package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemsfm.adaptor.AdaptorRouteList;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RouteListActivity extends Activity {
ListView lv;
Button btnRouteStopToDeparture;
Button btnRouteStopToDestination;

public double lag;
public double log;
public String mRouteId;

Timer timer1 = null;
Timer timer2 = null;
/**
 * Seconds until the next scheduled refresh, counted down by refreshMsgHandler and reset by
 * refreshHandler and cancelTimer.
 */
int refreshTimer;

public String mQuery;

public Activity mActivity;
public Context mContext;
public ArrayList<String> stopLocationId;
AdaptorRouteList adapterRouteList;
int mGoBack = 0;

ArrayList<StopInfo> mStopInfoList = null;

/**
 * Allows exactly one extra refresh after downloads report complete, so the last fetched times are
 * shown.
 */
boolean bFirstTime = true;

public String mLanguage = "Zh_tw";

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_show_info);

	getActionBar().setBackgroundDrawable( new ColorDrawable( Config.getTitleColor(this) ) );
	getActionBar().setIcon( new ColorDrawable( getResources().getColor( android.R.color.transparent )));
	getActionBar().setDisplayHomeAsUpEnabled(true);


	mContext = this;
	mActivity = this;

	lv = (ListView) findViewById(R.id.lvShowInfoDetaiInfo);

	Intent intent = getIntent();
	mStopInfoList = (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList");


	bFirstTime = true;

	Config.downloadEstimateTime.addRouteIdToQueue( mStopInfoList );


	// These extra keys must match the sender's spelling; a missing value defaults to 0.
	lag = intent.getDoubleExtra("Lagitude", 0);
	log = intent.getDoubleExtra("Logitude", 0);
	mLanguage = intent.getStringExtra("Language");
	
	if ( mLanguage == null )
		mLanguage = "Zh_tw";
	
	mQuery = intent.getStringExtra("Query");
	
	if ( mQuery != null )
	{
		getActionBar().setTitle(mQuery);
	}

	setupTimerShowADS();


	showRouteList(mStopInfoList, lag, log, false);

	setupRefreshTimer();
}

@Override
public void onPause() {
	super.onPause();
	
	if ( Config.downloadEstimateTime != null )
		Config.downloadEstimateTime.pauseDownload();
}

@Override
public void onResume() {
	super.onResume();
	
	if ( Config.downloadEstimateTime != null )
		Config.downloadEstimateTime.resumeDownload();

}

public boolean onCreateOptionsMenu(Menu menu) {

	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.routelistmenu, menu);
	return true;
}


public boolean onOptionsItemSelected(MenuItem item) {
	int id = item.getItemId();

	switch(id)
	{
	case android.R.id.home:
		finish();
	break;
	case R.id.routelistmenu_map:
		clickMap();
	break;
	}

	return true;
}

public void clickMap()
{
	String newName = ShowDetailInfo.reformQueryForDirectionMap(mQuery);
	if ( newName != null )
	{
		ShowDetailInfo.showLocationRoute(this.mContext, mLanguage, MainActivity.mAddress, lag, log, null, null, newName);
	}

}


@Override
public void onDestroy() {
	super.onDestroy();
	cancelTimer();
}


public void showRouteList(ArrayList<StopInfo> aStopInfoList, double myLat, double myLog, boolean isREfresh) {

	if(aStopInfoList == null) {
		aStopInfoList = new ArrayList<StopInfo>();
	}

	// The first call creates the adapter; refresh calls reuse it through setData, so they depend
	// on an earlier non-refresh call.
	if ( !isREfresh )
	{
		adapterRouteList = new AdaptorRouteList(mContext, mActivity, aStopInfoList, mLanguage);
		lv.setAdapter(adapterRouteList);
	}
	else
	{
		adapterRouteList.setData(aStopInfoList);
		adapterRouteList.notifyDataSetChanged();
	}

	if ( lv.getAdapter() != adapterRouteList )
		lv.setAdapter(adapterRouteList);

	lv.setOnItemClickListener(lvclickRouteList);

	lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE); 
	lv.setItemsCanFocus(true);	
}

AdapterView.OnItemClickListener lvclickRouteList = new AdapterView.OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		StopInfo stopInfo = (StopInfo) parent.getItemAtPosition(position);
		
		showRouteStopActivity(mContext, stopInfo.routeId, stopInfo.lat(), stopInfo.log(), 0);
	}
};


public void showRouteStopActivity(Context context, String routeId, double lag, double log, int go_back)
{
	Intent routeStopIntent = new Intent(context, RouteStopActivity.class);
	routeStopIntent.putExtra("GoBack", go_back);
	routeStopIntent.putExtra("RouteID", routeId);
	routeStopIntent.putExtra("Lagitude", lag);
	routeStopIntent.putExtra("Logitude", log);
	routeStopIntent.putExtra("Language", mLanguage);
	context.startActivity(routeStopIntent);	
}

public void cancelTimer() {
	// The countdown is reset along with cancelling, so a value left over from before is not shown.
	refreshTimer = Config.RefreshTime;
	if ( timer1 != null )
		timer1.cancel();

	if ( timer2 != null )
		timer2.cancel();
}

public void setupRefreshTimer() {
	refreshTimer = Config.RefreshTime;
	timer1 = new Timer();
	// Delay and period are in milliseconds. For example, RefreshTime 30 gives a first refresh
	// after 30000 ms, then one every 30000 ms.
	timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);

	timer2 = new Timer();
	timer2.schedule(new timerUpdateMsg(), 1000, 1000);

}


/**
 * The handlers are created with the activity on the main thread, so timer threads can post to them
 * to update views.
 */
public Handler refreshMsgHandler = new Handler() {
	public void handleMessage(Message msg) {

		TextView tvShowInfoUpdateMsg = (TextView) findViewById(R.id.tvShowInfoUpdateMsg);
		tvShowInfoUpdateMsg.setText(Translation.translation("離下次資料更新") + " " + refreshTimer + Translation.translation("秒"));

		if ( refreshTimer > 0 )
			refreshTimer--;
		
		// The listed cities check completion for this activity's stops only; other cities use the
		// global flag. Both paths read Config.cityId.get(0), so at least one city must be set.
		if ( DataDownloadFacade.isLOSGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("ptl") || Config.cityId.get(0).equals("sin") ||
		     DataDownloadFacade.isNYCGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
		     DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire") ||
		     Config.cityId.get(0).equals("wil") )
		{
			// While downloads are incomplete the list refreshes every second. After completion one
			// more refresh runs through bFirstTime, and from then on only timer1 refreshes.
			if ( Config.getDownloadComplete( mStopInfoList ) == false)
			{
	        	refresh();
			}
			else if ( bFirstTime )
			{
		    	refresh();
		    	bFirstTime = false;
			}
		}		
		else
		{
			if ( Config.getDownloadComplete() == false)
			{
	        	refresh();
			}
			else if ( bFirstTime )
			{
		    	refresh();
		    	bFirstTime = false;
			}
		}
	}
};

public Handler refreshHandler = new Handler() {
	public void handleMessage(Message msg) {

		refresh();
		// The countdown restarts only after a periodic refresh, not after the per-second refreshes
		// above.
		refreshTimer = Config.RefreshTime;
	}
};

public class timerAds extends TimerTask {
	@Override
	public void run() {
		
		// The TimerTask runs on the timer's thread, so the view work is moved to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showADS();
			}});
	}
}

public class timerRefresh extends TimerTask {
	@Override
	public void run() {
		refreshHandler.obtainMessage(1).sendToTarget();
	}
}

public class timerUpdateMsg extends TimerTask {
	@Override
	public void run() {
		refreshMsgHandler.obtainMessage(1).sendToTarget();
	}
}

public void refresh() {
	Util.refreshArrivalTime(mStopInfoList);
	showRouteList(mStopInfoList, lag, log, true);
}

public void setupTimerShowADS() {
	Timer timer = new Timer();
	// A one-shot task fires 50 ms after scheduling.
	timer.schedule(new timerAds(), 50);
}

public void showADS() {
	// The banner loads only when the showads resource is "1" and Config.SHOWADS is on; after a
	// rewarded video, RewardAdsDialog turns SHOWADS off, so the banner is hidden here.
	if ( getResources().getString(R.string.showads).equals("1") && Config.SHOWADS )
	{
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(Config.getAdquest());
	}
	else
    {
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setVisibility(View.GONE);
    }
}
}
