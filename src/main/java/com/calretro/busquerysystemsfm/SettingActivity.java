/*
 * Shows a settings list whose rows open dialogs or flip stored display preferences, and runs bus
 * route database downloads. A tap on a row is sent by its position to a handler. Each toggle reads
 * a stored value, flips it, writes it back and calls notifyDataSetChanged so the adapter redraws.
 * Downloads go through a staging folder: files are fetched there, checked in some paths, copied
 * into the live bus or diff folder, and the staging folder is then deleted. The static sync
 * methods and the DownloadBusDB task share the static downloadDBComplete flag. It must be set true
 * before the copy step runs, and the copy step resets it together with Config's DB status.
 */
package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsfm.adaptor.AdaptorSetting;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemsfm.recentinfo.MaskedRouteId;
import com.calretro.busquerysystemsfm.recentinfo.NewMenuItem;
import com.calretro.busquerysystemsfm.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystemsfm.recentinfo.RecentArrivalTimeSortOrder;
import com.calretro.busquerysystemsfm.recentinfo.RecentAutoHorizontal;
import com.calretro.busquerysystemsfm.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemsfm.recentinfo.RecentClickStopButton;
import com.calretro.busquerysystemsfm.recentinfo.RecentDisplayUnit;
import com.calretro.busquerysystemsfm.recentinfo.RecentFavoriteStopServiceAlert;
import com.calretro.busquerysystemsfm.recentinfo.RecentFeedbackAlertMsg;
import com.calretro.busquerysystemsfm.recentinfo.RecentFilterOutRoute;
import com.calretro.busquerysystemsfm.recentinfo.RecentFont;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentLanguage;
import com.calretro.busquerysystemsfm.recentinfo.RecentLocation;
import com.calretro.busquerysystemsfm.recentinfo.RecentNearStopSortOrder;
import com.calretro.busquerysystemsfm.recentinfo.RecentQuery;
import com.calretro.busquerysystemsfm.recentinfo.RecentRoute;
import com.calretro.busquerysystemsfm.recentinfo.RecentRouteColor;
import com.calretro.busquerysystemsfm.recentinfo.RecentSayStopName;
import com.calretro.busquerysystemsfm.recentinfo.RecentSearchStop;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowArrivalTimePredictionHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowBusCompany;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowClickPlateNumHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowEstimateTimeType;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowFavoriteStopHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowFavoriteStopOnMain;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowFilterRouteHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowHorizontalHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowMainSubFunc;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowMask;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowNextBusHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowPredictLastDepart;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowScheduleHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowSpeechRecognitionHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowTrainLogAlert;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowTravelTimeHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentTrainTrackingServiceAlert;
import com.calretro.busquerysystemsfm.recentinfo.RecentXiaoMiServiceAlert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingActivity extends Activity
{
	/**
	 * Set to this activity in onCreate; every AlertDialog builder below uses it as its context.
	 */
	Context mContext;	
	/**
	 * mLanguage comes from the launching Intent and falls back to Zh_tw. Only that exact value
	 * selects the base raw resource; any other value selects the "en" variant.
	 */
	String mLanguage,mCopyRight,mDMResponse;
	ListView lvDetailInfo;
	int mClickIntroCount;
	/**
	 * Overwritten by countBusInfo, so it ends up holding the name of the last flagged city
	 * reported.
	 */
	String mCityName = "";
		
	ArrayList<Integer> recentQueryIndex;
	ArrayList<String> recentQuery;
	AdaptorSetting adapter;
	
	/**
	 * Shown only by a non-silent DownloadBusDB task and dismissed in its onPostExecute.
	 */
	ProgressDialog barProgressDialog;

	/**
	 * Staging folder under Config.rootPath. Every download path deletes and recreates it before
	 * fetching, so files from an earlier run never mix with new ones.
	 */
	static String downloadDBtmpFolder = Config.rootPath+"/downloadtmp";
	/**
	 * Static flag shared by every download path. checkAndCopyDBData and checkAndCopyDiffDBData act
	 * only while it is true, and they set it back to false.
	 */
	public static boolean downloadDBComplete = false;		
	/**
	 * Set true when a silent download starts; while it is true, downloadBusDBInSilentMode starts
	 * no new task.
	 */
	public static boolean bDownloadingDB = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_introduction);
		
    	// Colors the title bar from Config and replaces the icon with a transparent drawable. The
    	// up arrow this enables is handled in onOptionsItemSelected.
    	android.app.ActionBar ab = getActionBar();    	
    	ab.setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		ab.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		ab.setDisplayHomeAsUpEnabled(true);
				
		mContext = this;
		lvDetailInfo = (ListView)findViewById(R.id.lvIntroductionDetailInfo);
		
		mLanguage = getIntent().getStringExtra("Language");
		if( mLanguage == null )
			mLanguage = "Zh_tw";
		
		// Builds the list once the ListView and language are known, since showSetting needs both.
		showSetting();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	   // The up arrow closes this screen and returns to whatever activity launched it.
	   if (item.getItemId() == android.R.id.home) 
	   {
	      finish();
	      return true;
	   } 
	   else 
	   {
	      return super.onOptionsItemSelected(item);
	   }
	}		
	
	/**
	 * Collects the non-blank lines of the stream in order. An IOException stops reading and
	 * returns the lines gathered so far; both reader and stream are closed only when reading
	 * finishes normally.
	 */
	public ArrayList<String> readFile( InputStream inputStream )
	{
        ArrayList<String> items = new ArrayList<String>();	
		
	    try 
	    {		        
	        BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
	        String line;
	        while( ( line = reader.readLine() ) != null) 
	        {
	        	if( line.isEmpty() == false )
	        		items.add(line);	        	
	        }
	        reader.close();
	        inputStream.close();
	    } 
	    catch (IOException e) 
	    {
	    }
		
		return items;		
	}
	
	public void showSetting()
	{
		// Names the raw resource to load: "setting" for Zh_tw, or "settingen" otherwise.
		String type = "setting";		
		getActionBar().setTitle(Translation.translation("設定"));
		
		InputStream inputStream;		
		if( mLanguage.equals("Zh_tw") == true )
			inputStream = getResources().openRawResource(getResources().getIdentifier(type, "raw", getPackageName()));
		else
			inputStream = getResources().openRawResource(getResources().getIdentifier(type + "en", "raw", getPackageName()));
		
		// If FileUtil.readLine gives null, the method returns early, so no adapter or click
		// listener is attached.
		String[] menuStr = FileUtil.readLine(inputStream);
		if( menuStr == null )
			return;
		
		// Arrays.asList gives a fixed-size view; copying it into an ArrayList hands the adapter a
		// resizable list.
		ArrayList<String> items = new ArrayList<String>( Arrays.asList(menuStr) );
		
		adapter = new AdaptorSetting(this,this,items,mLanguage);
		lvDetailInfo.setAdapter( adapter );		
		lvDetailInfo.setOnItemClickListener( lvclickSetting );
	}	

	/**
	 * Maps a row position to its handler, so the line order in the raw setting file must match
	 * these indexes. Positions 10 and above do nothing. Example: tapping the fourth row (position
	 * 3) opens the font size demo.
	 */
	AdapterView.OnItemClickListener lvclickSetting = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{			
			if( position == 0 )
				clearDB();
			else if( position == 1 )				
				downloadDB();
			else if( position == 2 )
				clearSettings();
			else if( position == 3 )
				setFontSize();
			else if( position == 4 )
				setDisplayUnit();
			else if( position == 5 )
				setDisplayFont();
			else if( position == 6 )
				setRouteColor();
			else if( position == 7 )
				setShowFavoriteStopOnMain();
			else if( position == 8 )
				setAutoHorizontal();
			else if( position == 9 )
				setShowMainSubFunc();
		}
	};
	
	/**
	 * For each city flagged in Config.bHasNewDB, appends the city name, then the route and stop
	 * counts. These are the line counts of the route and stoplocation files under
	 * Config.rootBusPath. Example: two flagged cities give "A\nlabel: 120\nlabel: 900\n\nB\n…".
	 */
	public String countBusInfo()
	{
		StringBuilder InfoStr = new StringBuilder();
		for( int i=0;i<Config.bHasNewDB.size();++i )
		{
			if( Config.bHasNewDB.get(i) == true )
			{
				String cityId = Config.cityId.get(i);
				String mainFile = Config.dbMainFile.get(i);
				mCityName = Config.cityName.get(i);
				
				// Each block already ends in "\n", so this extra newline puts an empty line
				// between cities.
				if( InfoStr.toString().isEmpty() == false )
					InfoStr.append( "\n" );
				InfoStr.append( mCityName+"\n" );
				
				String[] routeStr = FileUtil.readLine( Config.rootBusPath+"/" + mainFile + "/route" );				
				InfoStr.append( Translation.translation("路線")+": " );
				InfoStr.append( routeStr.length );		
		    	InfoStr.append( "\n" );
				
				String[] stopStr = FileUtil.readLine( Config.rootBusPath+"/" + mainFile + "/stoplocation" );				
				InfoStr.append( Translation.translation("站牌")+": " );
				InfoStr.append( stopStr.length );		
				InfoStr.append( "\n" );
			}
		}
		
		return InfoStr.toString();
	}
	
	/**
	 * Non-silent mode: shows a spinner, copies without the count check, and reports before and
	 * after counts.
	 */
	public void downloadRouteDB()
	{
		new DownloadBusDB(false).execute();		
	}
	
	/**
	 * A full download takes precedence over a diff download. When neither status is set, nothing
	 * is downloaded and false is returned.
	 */
	public static boolean downloadDBSync()
	{
		boolean result = false;
		if( Config.getDBAllStatus() )
			result = downloadDBAllSync();
		else
		{			
			if( Config.getDBDiffStatus() )
				result = downloadDBDiffSync();
		}
		
		return result;
	}
	
	/**
	 * Downloads every city flagged in Config.bHasNewDB into the staging folder, stopping at the
	 * first failure, then copies through checkAndCopyDBData. If an exception is thrown, it is
	 * logged and the last value of bResult is returned.
	 */
	public static boolean downloadDBAllSync()
	{
		Boolean bResult = true;
		try
		{
			FileUtil.delete(downloadDBtmpFolder,true);
			
			File extDir = new File(downloadDBtmpFolder);    	
			if(!extDir.exists())
				extDir.mkdirs();	 		

			for( int i=0;i<Config.bHasNewDB.size();++i )
			{
				if( Config.bHasNewDB.get(i) == true )
				{
					String cityId = Config.cityId.get(i);	 						
					bResult = BusQueryFacade.downloadBusDB( Config.dbMainFile.get(i), downloadDBtmpFolder );
					if( bResult == false )
						break;
				}
			}	
		
			// downloadDBComplete must be set first, because checkAndCopyDBData does nothing while
			// the flag is false.
			if( bResult )
			{
				downloadDBComplete = true;
				checkAndCopyDBData();
			}
			
			// Covers paths where checkAndCopyDBData did not already remove the staging folder,
			// such as a failed download or a failed check.
			FileUtil.delete(downloadDBtmpFolder,true);
		}
		catch(Exception exp )
		{			
			exp.printStackTrace();
		}			
		
		return bResult;
	}	
	
	/**
	 * Downloads diff databases for cities flagged in Config.bHasNewDiffDB. Each download name is
	 * dbMainFile plus Config.dbRouteInfo of that city's sqlDBFile. Only a limited number of
	 * downloads runs per call.
	 */
	public static boolean downloadDBDiffSync()
	{
		Boolean bResult = true;
		try
		{
			FileUtil.delete(downloadDBtmpFolder,true);
			
			File extDir = new File(downloadDBtmpFolder);    	
			if(!extDir.exists())
				extDir.mkdirs();	 		

			int downloadCount = 0;
			// The first configured city id decides how many diffs one call may download.
			String selectedCityId = Config.cityId.get(0);					
			for( int i=0;i<Config.bHasNewDiffDB.size();++i )
			{
				if( Config.bHasNewDiffDB.get(i) == true )
				{
	 				bResult = BusQueryFacade.downloadDiffBusDB( Config.dbMainFile.get(i)+Config.dbRouteInfo(Config.sqlDBFile.get(i)), downloadDBtmpFolder );
					if( bResult == false )
						break;
					else
					{
						// Counts only successful downloads, because a failure has already left the
						// loop.
						++downloadCount;
						
						// With "any" or "twn" as the first city id, the loop stops after one diff.
						// Otherwise it stops at Config.maxDBUpdateAtOneTime. Example: with a limit
						// of 3 and five flagged cities, only the first three are fetched in this
						// call.
						if( ( selectedCityId.equals( "any" ) == true || selectedCityId.equals( "twn" ) == true ) && downloadCount >= 1 )
							break;
						else if( downloadCount >= Config.maxDBUpdateAtOneTime )
							break;
					}
				}
			}

			// Same order as the full download: set the flag first, or checkAndCopyDiffDBData skips
			// the copy.
			if( bResult )
			{
				downloadDBComplete = true;
				checkAndCopyDiffDBData();
			}			
			
			FileUtil.delete(downloadDBtmpFolder,true);
		}
		catch(Exception exp )
		{			
			exp.printStackTrace();
		}			
		
		return bResult;
	}		
	
	/**
	 * The dialog cannot be cancelled, so only its buttons close it. Confirming starts the
	 * non-silent DownloadBusDB task.
	 */
	public void downloadDB()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(Translation.translation("下載資料庫"));
		alertDialogBuilder.setMessage(Translation.translation("請按確定後開始下載"));
		alertDialogBuilder.setPositiveButton( Translation.translation("確定"),new DialogInterface.OnClickListener()
		{							
			public void onClick(DialogInterface dialog,int id)
			{
				downloadRouteDB();
				dialog.cancel();
			}
		});

		alertDialogBuilder.setNegativeButton( Translation.translation("取消"),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});

		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();						
	}
	
	public void clearDB()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(Translation.translation("重整路線資料庫"));
		alertDialogBuilder.setMessage(Translation.translation("請按確定後開始重整路線資料庫"));
		alertDialogBuilder.setPositiveButton( Translation.translation("確定"),new DialogInterface.OnClickListener()
		{							
			public void onClick(DialogInterface dialog,int id)
			{
				// Deletes Config.versionFile and clears all diff databases. The dialog that
				// follows says the change applies on the next launch of the app.
				File desFile = new File(Config.versionFile);
				if(desFile .exists())
				{
					desFile.delete();
				}
				
				Config.clearAllDiffDB();
				dialog.cancel();

				restartApp( Translation.translation("重整完成") );
			}
		});

		alertDialogBuilder.setNegativeButton( Translation.translation("取消"),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});

		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();						
	}	
	
	/**
	 * Only shows an information dialog: the given message plus a note that new settings apply
	 * after the app restarts. It does not restart anything itself.
	 */
	public void restartApp( String msg )
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(Translation.translation("完成"));
		alertDialogBuilder.setMessage(msg+"\n"+Translation.translation("下次再重啟APP時,新的設定才會生效"));
		alertDialogBuilder.setPositiveButton( Translation.translation("確定"),new DialogInterface.OnClickListener()
		{							
			public void onClick(DialogInterface dialog,int id)
			{
				dialog.cancel();
			}
		});

		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();						
	}		
	
	/**
	 * A generic one-button notice dialog, used for failures and confirmations.
	 */
	public void showMsg( String msg )
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(Translation.translation("注意"));
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton(Translation.translation("確定"),new DialogInterface.OnClickListener()
		{							
			public void onClick(DialogInterface dialog,int id)
			{
				dialog.cancel();
			}
		});

		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();						
	}	
		
	/**
	 * Copies recursively. Directories are created with mkdir, which makes one level only, so the
	 * parent of targetLocation must already exist. Files overwrite any existing target file, and
	 * target files absent from the source are left in place.
	 */
	public static void copyDirectory(File sourceLocation , File targetLocation) throws IOException
	{
		if (sourceLocation.isDirectory()) 
	    {
	    	if (!targetLocation.exists()) 
	    	{
	    		targetLocation.mkdir();
	    	}
	    	
	        String[] children = sourceLocation.list();
	        for (int i=0; i<children.length; i++) 
	        {
	        	copyDirectory(new File(sourceLocation, children[i]),new File(targetLocation, children[i]));
	        }
	    } 
	    else 
	    {
	        InputStream in = new FileInputStream(sourceLocation);
	        OutputStream out = new FileOutputStream(targetLocation);
	        
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of file, so the loop copies up to 1024 bytes per pass until
	        // the source is exhausted.
	        while ((len = in.read(buf)) > 0) 
	        {
	            out.write(buf, 0, len);
	        }
	        
	        in.close();
	        out.close();
	    }
	}	
	
	/**
	 * Deletes each stored preference file one by one; FavoriteTrain's file is chosen by the
	 * current language. The notice is shown after all deletions.
	 */
	public void clearSettings()
	{
		FavoriteStop.deleteSettingFile();
		FavoriteTrain.deleteSettingFile(mLanguage);
		RecentLanguage.deleteSettingFile();
		RecentLocation.deleteSettingFile();
		RecentQuery.deleteSettingFile();
		RecentRoute.deleteSettingFile();
		RecentFontSize.deleteSettingFile();
		RecentFont.deleteSettingFile();
		RecentRouteColor.deleteSettingFile();
		RecentDisplayUnit.deleteSettingFile();		
		RecentShowScheduleHint.deleteSettingFile();
		RecentShowPredictLastDepart.deleteSettingFile();
		RecentShowFavoriteStopHint.deleteSettingFile();
		RecentFavoriteStopServiceAlert.deleteSettingFile();
		RecentArrivalServiceAlert.deleteSettingFile();
		RecentXiaoMiServiceAlert.deleteSettingFile();
		RecentShowEstimateTimeType.deleteSettingFile();
		MaskedRouteId.deleteSettingFile();
		RecentShowFavoriteStopOnMain.deleteSettingFile();
		RecentShowNextBus.deleteSettingFile();
		RecentShowHorizontalHint.deleteSettingFile();
		RecentShowNextBusHint.deleteSettingFile();
		RecentShowArrivalTimePredictionHint.deleteSettingFile();
		RecentShowTravelTimeHint.deleteSettingFile();
		RecentAutoHorizontal.deleteSettingFile();
		RecentShowTrainLogAlert.deleteSettingFile();
		RecentFilterOutRoute.deleteSettingFile();
		RecentShowClickPlateNumHint.deleteSettingFile();
		RecentBoldFace.deleteSettingFile();
		RecentArrivalTimeSortOrder.deleteSettingFile();
		RecentNearStopSortOrder.deleteSettingFile();
		RecentShowMainSubFunc.deleteSettingFile();
		RecentShowFilterRouteHint.deleteSettingFile();
		RecentShowMask.deleteSettingFile();
		RecentSearchStop.deleteSettingFile();
		RecentSayStopName.deleteSettingFile();
		RecentShowSpeechRecognitionHint.deleteSettingFile();
		RecentTrainTrackingServiceAlert.deleteSettingFile();
		RecentShowBusCompany.deleteSettingFile();
		RecentFeedbackAlertMsg.deleteSettingFile();
		RecentClickStopButton.deleteSettingFile();
		
		showMsg( Translation.translation("個人設定已清除") );
	}	
	
	public void downloadBusDBInSilentMode()
	{
		if( bDownloadingDB == false )
		{
			// The flag is cleared before the task starts, so only this new download can set it
			// again.
			downloadDBComplete = false;
			bDownloadingDB = true;			
			new DownloadBusDB(true).execute();
		}		
	}	
	
	/**
	 * Copies staged full databases into Config.rootBusPath only if isValidDownloadedDB passes. For
	 * each flagged city it then writes a time tag and clears that city's diff folder. The flag and
	 * Config DB status are reset even when the check fails or an exception is thrown, so a
	 * rejected download is discarded.
	 */
	private static void checkAndCopyDBData()
	{
		if( downloadDBComplete == true )
		{			
			try
			{
				if( isValidDownloadedDB( downloadDBtmpFolder ) )
				{
					File srcFolder = new File(downloadDBtmpFolder);	
	  				File desFolder = new File(Config.rootBusPath);
					copyDirectory( srcFolder, desFolder );
					FileUtil.delete(downloadDBtmpFolder,true);
					
					for( int i=0;i<Config.bHasNewDB.size();++i )
					{
						if( Config.bHasNewDB.get(i) == true )
						{
			  				String mainFile = Config.dbMainFile.get(i);
	  						Config.writeTimeTag( Config.rootBusPath+"/"+mainFile );
							// The diff folder path is rootDiffBusPath plus mainFile plus
							// dbRouteInfo read from the newly copied live database.
							BusQueryFacade.clearValidDiffFolder( Config.rootDiffBusPath + "/" + mainFile + Config.dbRouteInfo( Config.rootBusPath+"/"+mainFile ) );
						}						
					}
				}
			}
			catch( Exception exp )
			{
				exp.printStackTrace();
			}
			
			downloadDBComplete = false;
			Config.clearDBStatus();
		}		
	}	
	
	/**
	 * Copies staged diff files into Config.rootDiffBusPath without the count check. For each
	 * flagged city it writes a time tag on the base database and calls setValidDiffFolder to pair
	 * the base path with its diff folder path.
	 */
	private static void checkAndCopyDiffDBData()
	{
		if( downloadDBComplete == true )
		{			
			try
			{
				File srcFolder = new File(downloadDBtmpFolder);	
  				File desFolder = new File(Config.rootDiffBusPath);
				copyDirectory( srcFolder, desFolder );
				FileUtil.delete(downloadDBtmpFolder,true);
				
				for( int i=0;i<Config.bHasNewDiffDB.size();++i )
				{
					if( Config.bHasNewDiffDB.get(i) == true )
					{
		  				String mainFile = Config.dbMainFile.get(i);
  						Config.writeTimeTag( Config.rootBusPath+"/"+mainFile );
  						String sqlDbFile = Config.rootBusPath+"/"+mainFile;
  						String diffSqlDbFile = Config.rootDiffBusPath+"/"+mainFile + Config.dbRouteInfo(sqlDbFile);
						BusQueryFacade.setValidDiffFolder( sqlDbFile, diffSqlDbFile );		
					}						
				}
			}
			catch( Exception exp )
			{
				exp.printStackTrace();
			}
			
			downloadDBComplete = false;
			Config.clearDBStatus();
		}		
	}
	
	/**
	 * Returns "routes-stoplocations-stops" line counts, for example "120-900-1500". If a read
	 * fails, counts already taken are kept and the rest stay 0; a missing stop file gives
	 * "120-900-0". The result is never empty.
	 */
	public static String countDBInfo( String root )
	{
		StringBuilder version = new StringBuilder();
		
		int count0 = 0;
		int count1 = 0;
		int count2 = 0;
		try
		{
			String[] routeStr = FileUtil.readLine(root+"/route");				
			count0 = routeStr.length;
			
			String[] stopStr = FileUtil.readLine(root+"/stoplocation");				
			count1 = stopStr.length;
			
			String[] stopStr2 = FileUtil.readLine(root+"/stop");				
			count2 = stopStr2.length;			
		}
		catch( Exception exp )
		{
			exp.printStackTrace();
		}
		
		version.append( count0 );
		version.append( "-" );
		version.append( count1 );
		version.append( "-" );
		version.append( count2 );
		return version.toString();
	}	
	
	/**
	 * For each flagged city, compares countDBInfo on the staged copy with the text of its
	 * routecount.txt, using exact string equality. It returns true when nothing is flagged.
	 */
	public static boolean isValidDownloadedDB( String rootDBPath )
	{
		for( int i=0;i<Config.bHasNewDB.size();++i )
		{
			if( Config.bHasNewDB.get(i) == true )
			{
  				String mainFile = Config.dbMainFile.get(i);						
				String root = rootDBPath+"/"+mainFile;
				String newCount = countDBInfo( root );
				
				String downloadCount = "";
				try
				{
					downloadCount = FileUtil.read( root+"/routecount.txt", "UTF-8" );
				}
				catch( Exception edxp )
				{					
				}
				
				// An unreadable routecount.txt leaves downloadCount empty, which fails the check.
				if( downloadCount.isEmpty() || newCount.isEmpty() )
					return false;
				
				if( downloadCount.equals( newCount ) == false )
					return false;
			}
		}
		
		return true;
	}
	
	public void setFontSize()
	{		
		// Font size is picked inside the demo dialog; onDismissListener refreshes the list when
		// that dialog closes.
		showRouteDemo();
	}
	
	public void setDisplayUnit()
	{
		// A missing value counts as "meter", so the first tap stores "mile".
		String language = RecentDisplayUnit.readRecentLanguage();		
		if( language == null )
			language = "meter";
		
		if( language.equals("meter") == true )
			language = "mile";
		else
			language = "meter";
		
		RecentDisplayUnit.writeRecentLanguage(language);
		adapter.notifyDataSetChanged();
	}	
	
	public void setRouteColor()
	{
		String showRouteColor = RecentRouteColor.readRecentLanguage();		
		if( showRouteColor == null )
			showRouteColor = "colorful";
		
		if( showRouteColor.equals("colorful") == true )
			showRouteColor = "blackandwhite";
		else
			showRouteColor = "colorful";
		
		// Config is updated right away as well as the stored file, so the new color is used
		// without reloading it from disk.
		Config.setRouteColorSetting(showRouteColor);
		RecentRouteColor.writeRecentLanguage(showRouteColor);
		adapter.notifyDataSetChanged();
	}		
	
	public void setDisplayFont()
	{
		// Removes the display-font entry from NewMenuItem's set, then has FontFace advance to the
		// next font for this language.
		NewMenuItem.remove( NewMenuItem.DISPLAYFONT );
		
		FontFace.getNextFont(this.mLanguage);
		adapter.notifyDataSetChanged();
	}
	
	public void setShowFavoriteStopOnMain()
	{
		String showFavoriteStop = RecentShowFavoriteStopOnMain.readRecentLanguage();
		// A missing value counts as "0", so the first tap stores "1". A toast then says the change
		// needs a restart.
		if( showFavoriteStop == null )
			showFavoriteStop = "0";
		
		if( showFavoriteStop.equals("0") == true )
			showFavoriteStop = "1";
		else
			showFavoriteStop = "0";
		
		RecentShowFavoriteStopOnMain.writeRecentLanguage(showFavoriteStop);

		String msg = "請注意,重啟APP後才會生效!";
		ToastCompat.makeText( this, Translation.translation(mLanguage,msg,"Take effect after restart the APP!"), Toast.LENGTH_SHORT ).show();

		adapter.notifyDataSetChanged();
	}	
	
	public void setAutoHorizontal()
	{
		String showHorizontal = RecentAutoHorizontal.readRecentMode();
		// A missing value counts as "1" (on), so the first tap stores "0".
		if( showHorizontal == null )
			showHorizontal = "1";
		
		if( showHorizontal.equals("1") == true )
			showHorizontal = "0";
		else
			showHorizontal = "1";
		
		RecentAutoHorizontal.writeRecentMode(showHorizontal);
		adapter.notifyDataSetChanged();
	}

	public void setShowMainSubFunc()
	{
		String showMainSubFunc = RecentShowMainSubFunc.readRecentLanguage();
		// Same pattern: a missing value counts as "1", so the first tap stores "0".
		if( showMainSubFunc == null )
			showMainSubFunc = "1";
		
		if( showMainSubFunc.equals("1") == true )
			showMainSubFunc = "0";
		else
			showMainSubFunc = "1";
		
		RecentShowMainSubFunc.writeRecentLanguage(showMainSubFunc);
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Only changes the field; the list already shown is not rebuilt.
	 */
	public void SetLanguage( String language )
	{
		mLanguage = language;
	}
	
	/**
	 * Any exception from the demo is swallowed, so the settings list stays usable.
	 */
	public void showRouteDemo()
	{
		try
		{
			ShowRouteStopExample RouteStopExample = new ShowRouteStopExample();
			RouteStopExample.showRouteDemo( this,mContext,mLanguage, onDismissListener );
		}
		catch( Exception exp )
		{
		}
	}	
	
	DialogInterface.OnDismissListener onDismissListener = 
	new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// The adapter is set only when showSetting loaded its resource, hence the null check.
			if( adapter != null )
				adapter.notifyDataSetChanged();
		}
	};	
	
	/**
	 * Both modes download flagged cities into the staging folder. Non-silent mode copies them
	 * straight into the live folder and builds a before/after report. Silent mode goes through
	 * checkAndCopyDBData's count check. An empty result string means failure.
	 */
	public class DownloadBusDB extends AsyncTask<Void, Void, String>
	{
		private boolean mSilentMode = false;
		
		public DownloadBusDB( boolean silentMode )
		{
			mSilentMode = silentMode;
		}
		
		@Override
		protected void onPreExecute()
		{			
			if( mSilentMode == false )
			{
				// Shows an indeterminate dialog with a transparent window and the custom
				// progress_bar layout.
				barProgressDialog = ProgressDialog.show(SettingActivity.this, null, null , true );
				barProgressDialog.getWindow().setBackgroundDrawable( new ColorDrawable(android.graphics.Color.TRANSPARENT) );
				barProgressDialog.setContentView(R.layout.progress_bar);
			}
		}

		@Override
		protected String doInBackground(final Void... params)
		{
			Boolean bResult = true;
			StringBuilder Info = new StringBuilder();
			
			try
			{				
				FileUtil.delete(downloadDBtmpFolder,true);
				
				File extDir = new File(downloadDBtmpFolder);    	
				if(!extDir.exists())
					extDir.mkdirs();	 		
				
				// The counts before the update are captured so the final report can show before
				// and after.
				Info.append( "=== "+Translation.translation("更新前")+" ===\n" );
				Info.append( countBusInfo() );
				
				int updateCount = 0;
				for( int i=0;i<Config.bHasNewDB.size();++i )
				{
					if( Config.bHasNewDB.get(i) == true )
					{
						String cityId = Config.cityId.get(i);	 						
						bResult = BusQueryFacade.downloadBusDB( Config.dbMainFile.get(i), downloadDBtmpFolder );
						if( bResult == false )
							break;
						
						++updateCount;
					}
				}
				
				if( bResult )
				{
					if( mSilentMode == false )
					{
						// With no city flagged, returns the "already latest" text. onPostExecute
						// treats that non-empty string like a success and shows it in the
						// completion dialog.
						if( updateCount == 0 )
							return Translation.translation("已是最新路線");
					
						File srcFolder = new File(downloadDBtmpFolder);	
		  				File desFolder = new File(Config.rootBusPath);
						copyDirectory( srcFolder, desFolder );	
						
						Info.append( "=== " +Translation.translation("更新後")+ " ===\n" );
						Info.append( countBusInfo() );
					}
					else
					{
						// Silent path: the flag is set so checkAndCopyDBData will check and copy.
						downloadDBComplete = true;
						checkAndCopyDBData();
					}
				}
				
				FileUtil.delete(downloadDBtmpFolder,true);
			}
			catch( Exception ex )
			{				
				ex.printStackTrace();
				bResult = false;
			}
			
			// An empty string tells onPostExecute the download failed.
			if( bResult == false )
				return "";
			else
				return Info.toString();
		}
		
		@Override
		protected void onPostExecute(final String result)
		{
			try
			{
				if( mSilentMode == false )
				{
					try
					{
						if( barProgressDialog != null )
						{
							if( barProgressDialog.isShowing() )
								barProgressDialog.dismiss();
						}
					}
					catch( Exception exp )
					{						
					}
					
					// A non-empty result shows the report, clears Config's DB status and refreshes
					// the main activity's menu icon.
					if( result.isEmpty() == false )
					{
						restartApp( result + "\n" + Translation.translation("下載完成") );
						Config.clearDBStatus();
						MainActivity.changeMenuIcon();
					}
					else
						showMsg( Translation.translation("更新失敗!") );
				}
				else
				{
					// Silent mode shows a scrolling notice only when Config.mFinished is "1" and
					// bDirectlyReloadDB is false. Both texts go to Translation.translation with
					// mLanguage. Otherwise it marks bReDownloadDBCompleted.
					if( Config.mFinished != null )
					{
						if( Config.mFinished.equals("1") == true )							
						{
							if( Config.bDirectlyReloadDB == false )
							{
								String msg = "<font color=#ffff00>有新版本路線資料，重新開啟APP後即可使用</font>";
								ShowEventAndMotcSourceType.startScrollText( Translation.translation(mLanguage,msg,"<font color=#ffff00>Bus data has been updated, please restart this App to use the new bus data!</font>") );
							}
							else
								Config.bReDownloadDBCompleted = true;
						}
					}
				}
			}
			catch( Exception ex )
			{				
			}
		}
	}	
}
