/*
 * Offers the user a rewarded video that suspends banner ads for a number of hours. A caller enters
 * through showRewardAdsAlertMessage(int, listener). If the rewarded ad or
 * ShowEventAndMotcSourceType is not ready yet, WaitRewardAdsLoadedTask polls behind a spinner
 * before the confirm dialog is built. The dialog's watch button records the choice and plays the
 * ad. Earning the reward records the watch, writes a route log, clears Config.SHOWADS and hides
 * the banner. The static rewardAdsLoaded flag is shared between the load callback, the close
 * callback and the polling task.
 */
package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquerysystemsfm.recentinfo.RecentRewardAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardAdsDialog {

	Context context;
	Activity activity;
	String mLanguage;
	AlertDialog dialogHint;
	AdView mAdView;
	/**
	 * Stays false until the first isLoaded call; that call only starts loading and reports false,
	 * whatever the ad's state.
	 */
	boolean bInitialLoaded = false;
	
	/**
	 * Dialog type from the latest showRewardAdsAlertMessage call: 0 records the user's choice on
	 * either button, 1 hides the checkbox and records nothing. It is also sent as text in the
	 * reward route log.
	 */
	int mType = 0;
	
	public RewardAdsDialog(Context pContext, Activity pActivity, String pLanguage, AdView pAdView) {
		this.context = pContext; 
		this.activity =pActivity;
		this.mLanguage = pLanguage;
		this.mAdView = pAdView;
		
		bInitialLoaded = false;
		// The static flag is cleared for every new instance, so the polling task waits for this
		// instance's own load rather than an earlier one.
		rewardAdsLoaded = false;
	}

	RewardedAd rewardedAd;
	boolean isRewardAdLoading = false;
	/**
	 * Static and shared by all instances: set by the load callback and cleared when a shown ad
	 * closes.
	 */
	static boolean rewardAdsLoaded = false;
	
	public static boolean enableRewardAds;

	public void loadRewardedAd() {
		try {
		    // A loaded ad is reused; a new RewardedAd is created only when there is none or the
		    // current one is not loaded.
		    if (rewardedAd == null || !rewardedAd.isLoaded()) {
		    	rewardedAd = new RewardedAd(context, context.getResources().getString(R.string.reward_ad_unit_id));
		    	
			    			isRewardAdLoading = true;
							RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
								 
							    @Override
							    public void onRewardedAdLoaded() {
							    	isRewardAdLoading = false;
							    	rewardAdsLoaded = true;
							    }

							    @Override
							    public void onRewardedAdFailedToLoad(int errorCode) {
							    	// On failure rewardAdsLoaded stays false, so a waiting task
							    	// runs its full polling time and the dialog then shows the
							    	// "preparing" toast.
							    	isRewardAdLoading = false;
							        // Ad failed to load.
							    }
							};
							
							rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
		    }
		} catch(Exception ex) {
			
		}
	}	
	
	
	public void showRewardedAds() {
		try {
			// The remote switch is checked again here because this method is also reachable
			// directly, not only through the dialog.
			if ( !Config.bShowRewardAds )
			{
				String hint = Translation.translation(mLanguage, "本功能暫時停止使用!", "This function is temporary suspended.");
				
				ToastCompat.makeText(context, hint, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (rewardedAd != null && rewardedAd.isLoaded()) {
			    RewardedAdCallback adCallback = new RewardedAdCallback() {
			        @Override
			        public void onRewardedAdOpened() {
			            // Ad opened.
			        }

			        @Override
			        public void onRewardedAdClosed() {		        	
			        	// Clearing the flag and preloading right after close lets the next dialog
			        	// find an ad ready without waiting.
			        	rewardAdsLoaded = false;	
			        	loadRewardedAd();
			        }

			        @Override
			        public void onUserEarnedReward(RewardItem reward) {


				    	int iHours = RecentRewardAds.getRewardDurationInHours();
				    	
				    	String msg = Translation.translation(mLanguage, "現在起" + iHours + "小時內不再播送廣告", "No Ads in " + iHours +" hours");
				    	ToastCompat.makeText(context, msg, Toast.LENGTH_SHORT ).show();
				    	// The reward is recorded before logging and hiding the banner, so a
				    	// failure in the log below cannot lose it.
				    	RecentRewardAds.addWatchRecord(1);
					    
						try {
							// The route log is written only when a city is configured. It carries
							// type 11, the first city, the serial number, the ad unit id, mType as
							// a string and zero coordinates. Errors are swallowed so the banner is
							// still hidden.
							if ( Config.cityId != null &&  Config.cityId .size() > 0 )
							{
								String sea_id = context.getResources().getString(R.string.reward_ad_unit_id);
								BusQueryFacade.writeRouteLog(11, Config.cityId.get(0), Config.mSerialNo, sea_id, "" + mType, (double)0, (double)0);		            	
							}
						}catch(Exception ex) {}
							
							
				            // Turning off SHOWADS makes later showADS calls, such as
				            // RouteListActivity's, hide the banner instead of loading it.
				            Config.SHOWADS = false;
					    	if ( mAdView != null)
					    	{
					    		mAdView.setVisibility(View.GONE);
					    	}

			        }

			        @Override
			        public void onRewardedAdFailedToShow(int errorCode) {
			            // Ad failed to display
			        }
			    };
			    
			    rewardedAd.show(activity, adCallback);
			}
			else
			{
				String text = Translation.translation(mLanguage, "廣告影片準備中，請稍後再試", "Ads is preparing, try again later.");
				ToastCompat.makeText(context, text, Toast.LENGTH_SHORT ).show();
			}
		}catch(Exception ex) {}
	}
	
	
	ProgressDialog barProgressDialog;

	private class WaitRewardAdsLoadedTask extends AsyncTask<Void, Void, Boolean> {
		public int type = 0;
		DialogInterface.OnDismissListener onDismissListener;
		
		public WaitRewardAdsLoadedTask( int type, DialogInterface.OnDismissListener onDismissListener ) {
			this.type = type;
			this.onDismissListener = onDismissListener;
		}
		
	    @Override
	    protected void onPreExecute() {
	    	// The spinner is kept in a field so onPostExecute can dismiss it; the transparent
	    	// background and custom layout show only the progress bar.
	    	barProgressDialog = ProgressDialog.show(context, null, null, true);
	    	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    	barProgressDialog.setContentView(R.layout.progress_bar);
	    }
	    
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The loop runs at most 100 × 50 ms, about 5 seconds, and stops early once both
				// the ad and the event source are ready. It returns true either way, and
				// showRewardAdsAlertMessageInside rechecks readiness itself.
				for( int i=0; i<100; i++ )
				{
					if ( rewardAdsLoaded && ShowEventAndMotcSourceType.bInitialized )
						break;
					
					try {
						Thread.sleep( 50 );
					}catch(Exception ex) {}
				}
			}catch(Exception ex) {}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if ( barProgressDialog != null &&  barProgressDialog.isShowing() )
					barProgressDialog.dismiss();
				
        		showRewardAdsAlertMessageInside(type, onDismissListener);
			}catch(Exception ex) {}
		}
	}	
	
	
	public void showRewardAdsAlertMessage(int type, DialogInterface.OnDismissListener onDismissListener ) {
		// Calling isLoaded here also triggers the first load, so the first call always goes
		// through the waiting task.
		if ( (!isLoaded()) || ! ShowEventAndMotcSourceType.bInitialized )
		{
			new WaitRewardAdsLoadedTask(type, onDismissListener).execute();
		}
		else
		{
			showRewardAdsAlertMessageInside(type, onDismissListener);
		}
	}	
	
	public void showRewardAdsAlertMessageInside(int type, DialogInterface.OnDismissListener onDismissListener )
	{
		// Rechecked because this runs after the wait, which may have timed out.
		if ( (!isLoaded()) || ! ShowEventAndMotcSourceType.bInitialized )
		{
			String hint = Translation.translation(mLanguage, "廣告影片準備中，請過幾秒鐘後再試", "Ads is preparing, please try again later.");
			
			ToastCompat.makeText(context, hint, Toast.LENGTH_SHORT ).show();
    		return;			
		}
		
		if ( !Config.bShowRewardAds )
		{
			String hint = Translation.translation(mLanguage, "本功能暫時停止使用!", "This function is temporary suspended.");
			
			ToastCompat.makeText(context, hint, Toast.LENGTH_SHORT).show();
			return;
		}
		
		int iHours = RecentRewardAds.getRewardDurationInHours();
		String lastedge_time = RecentRewardAds.getLatestNoAdsTime();
		String edge_text = "";
		// A null time means no earlier reward is on record, so no ending-time line is added.
		if ( lastedge_time != null )
		{
			String edge_time = "<br><font color=\"#0000ff\">" + lastedge_time + "</font>";
			edge_text =  "<br><font color=\"#0000dd\">" +
						 Translation.translation(mLanguage, "已獲得獎勵以下時間前不播廣告:", "Rewarded no ADs ending time:") +
						 "</font>" + 
						 edge_time;
		}
		
    	// The text is HTML because the dialog renders it with Html.fromHtml; the colored spans and
    	// the br line rely on that.
    	String msg = Translation.translation(mLanguage, "您可以選擇觀看一段<font color=\"#ff0000\">廣告影片</font>，觀看完畢您可獲得獎勵，<font color=\"#ff0000\">從現在起" + iHours + "小時內</font>，使用本App就不會再播放任何廣告，請問您是否要觀看此段影片？",
    										"You can select to watch an advertisement video. After that, we will not broadcast any advertisement in " + iHours +" hours.") + edge_text;

    	
		showRewardAdsAlertMessage( msg, type, onDismissListener);
	}
	
	public void showRewardAdsAlertMessage(String view_text, int type,  DialogInterface.OnDismissListener onDismissListener )
	{
		try
		{
	    	// Stored in a field because the click listeners read it later, when the dialog buttons
	    	// are pressed.
	    	mType = type;
	    	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = activity.getLayoutInflater();

			// Not cancelable, so only the two buttons dismiss the dialog and each path records its
			// choice.
			builder.setCancelable(false); 

			
			View dlgView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			
			builder.setView(dlgView);
			
			TextView textViewAdaptorSponsorText = (TextView) dlgView.findViewById(R.id.tvAdaptorConfirmText);
	    	textViewAdaptorSponsorText.setText(Html.fromHtml(view_text));     	  
	    	
	    	CheckBox cbAdaptorSponsorDontShowAgain = (CheckBox) dlgView.findViewById(R.id.cbAdaptorConfigm);
	    	String txt = Translation.translation(mLanguage, "下次不再顯示", "Don't show again");
	    	cbAdaptorSponsorDontShowAgain.setText(txt);

	    	Button btnAdaptorSponsorRemove= (Button) dlgView.findViewById(R.id.btnAdaptorConfirm);
	    	txt = Translation.translation(mLanguage, "下次再說", "Next Time");	    	
	    	btnAdaptorSponsorRemove.setText(txt);
			// The checkbox is attached as a tag to both buttons, so each click handler reads its
			// state through v.getTag().
			btnAdaptorSponsorRemove.setTag(cbAdaptorSponsorDontShowAgain);

	    	Button btnAdaptorSponsorWatchVideo= (Button) dlgView.findViewById(R.id.btnAdaptorAction);
	    	txt = Translation.translation(mLanguage, "觀看廣告影片", "Watch Ads");	    	
	    	btnAdaptorSponsorWatchVideo.setText(txt);
	    	btnAdaptorSponsorWatchVideo.setVisibility(View.VISIBLE);
	    	btnAdaptorSponsorWatchVideo.setTag(cbAdaptorSponsorDontShowAgain);
			
			btnAdaptorSponsorWatchVideo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if ( dialogHint != null )
						dialogHint.dismiss();

					CheckBox cb = (CheckBox) v.getTag();
			    	// In type 0 the choice is recorded as -9999 when "don't show again" is checked
			    	// and -1 otherwise. The dialog is dismissed before the ad is shown.
			    	if ( mType == 0 ) {
						if ( cb.isChecked() )
						{
							RecentRewardAds.addWatchRecord( -9999 );
						}
						else
						{
					    	RecentRewardAds.addWatchRecord( -1 );			    	
						}
			    	}
					showRewardedAds();
				}
			});
			
			cbAdaptorSponsorDontShowAgain.setChecked(false);
			
			if ( mType == 1 )			
				cbAdaptorSponsorDontShowAgain.setVisibility(View.GONE);
	    	
			btnAdaptorSponsorRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					CheckBox cb = (CheckBox) v.getTag();
			    	if ( mType == 0 ) {
						if ( cb.isChecked() )
						{
							RecentRewardAds.addWatchRecord( -9999 );
						}
						else
						{
					    	RecentRewardAds.addWatchRecord( -1 );
						}
			    	}
			    	
					if ( dialogHint != null )
						dialogHint.dismiss();
				}
			});
        
			
			//----------------------------
			LayoutInflater linflater = activity.getLayoutInflater();
			View titleview = linflater.inflate(R.layout.custom_dialog_title_main, null);
			
			
			txt = Translation.translation(mLanguage, "🔔 去除廣告", "🔔 No Advertisement");
	    	TextView tvCustomDialogTitleMain = (TextView) titleview.findViewById(R.id.tvCustomDialogTitleMain);
	    	tvCustomDialogTitleMain.setText(txt);
			
			builder.setCustomTitle(titleview);
			// The dialog is kept so the button handlers can dismiss it; the caller's dismiss
			// listener is attached only after show returns it.
			dialogHint = builder.show();
			
			if ( onDismissListener != null )
				dialogHint.setOnDismissListener(onDismissListener);
		}catch ( Exception ex  ) {};

		
	}
	
	public boolean isLoaded() {
		try {
			
			if ( bInitialLoaded == false )
			{
				String enable = RecentRewardAds.readEnable();
				// Loading starts when no setting is stored or it equals "1". With any other value
				// no ad is loaded, and because bInitialLoaded is still set, later calls keep
				// returning false.
				if ( enable == null || enable.equals("1"))
					loadRewardedAd();

				bInitialLoaded = true;
				
				return false;
			}
				
			if ( rewardedAd != null && rewardedAd.isLoaded() )
				return true;			
			
		}catch( Exception ex ) {};
		
		return false;
	}
	
	/**
	 * Starts the Mobile Ads SDK with an empty completion listener; any exception is swallowed.
	 */
	public static void initialAds( Context context ) {
		try {
	        {
		        MobileAds.initialize(context, new OnInitializationCompleteListener() {
		            @Override
		            public void onInitializationComplete(InitializationStatus initializationStatus) {}
		        });
	        }
		}catch(Exception ex) {}
	}	
}
