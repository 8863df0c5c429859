/*
 * Fetches a remote configuration for the first configured city, applies its many keys to static
 * settings used across the app, and shows a scrolling HTML message banner on the main screen.
 * showEventAndSetDownloadSourceType starts a background task that first compares the installed
 * version with the Play Store listing, then calls downloadConfig. onPostExecute then updates the
 * banner, the menu icon and the reward-ads button on the UI thread. downloadConfigOnly runs the
 * same config path synchronously with app type -1, with no version check and no UI. The static
 * fields mContext, mActivity2, mCurVersion and bInitialized are shared by these calls and by the
 * static helpers startScrollText, logout and getPackageName, so callers can poll bInitialized to
 * learn when a run has finished.
 */
package com.calretro.busquerysystemsfm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.StreetViewAPI;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystemsfm.recentinfo.HostList;
import com.calretro.busquerysystemsfm.recentinfo.NextServer;
import com.calretro.busquerysystemsfm.recentinfo.RecentBoldFace;
import com.calretro.busquerysystemsfm.recentinfo.RecentCustomColor;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;
import com.calretro.busquerysystemsfm.recentinfo.RecentMode;
import com.calretro.busquerysystemsfm.recentinfo.RecentNotificationSound;
import com.calretro.busquerysystemsfm.recentinfo.RecentRewardAds;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowMask;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowPnameHint;
import com.calretro.busquerysystemsfm.recentinfo.RecentUseDiffDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Instance fields such as hasNewVersion and mInitialMobileAds carry results between the background
 * task and downloadConfig. Context, activity, version and the finished flag are static, so a later
 * run on any instance overwrites them.
 */
public class ShowEventAndMotcSourceType
{
    /**
     * Sent as the User-Agent header on the HTTPS GET that fetches the Play Store page in
     * downloadBusInfoInsideHttps.
     */
    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * Set in the background task from checkNewPackage before downloadConfig runs. downloadConfig
     * may clear it when the config sets "checkpackageversion" to "0", and reads it to prepend the
     * upgrade hint. onPostExecute reads it to make the banner clickable.
     */
    public boolean hasNewVersion = false;
    /**
     * Cleared at the start of each run and set back to true when the run ends: in onPostExecute on
     * every path, in the main method when no city is configured, and in downloadConfigOnly after
     * downloadConfig returns.
     */
    public static boolean bInitialized = false;
    /**
     * Context of the latest run, used by the upgrade click listener and by logout through
     * getPackageName.
     */
    public static Context mContext;
    /**
     * Activity of the latest run, used only by the static startScrollText to find the banner
     * views.
     */
    public static Activity mActivity2;

    public static final String UTF8_BOM = "\uFEFF";
    /**
     * Installed versionName, filled by checkNewPackage or downloadConfigOnly and sent with every
     * config request and with logout. It stays empty until one of those has run.
     */
    public static String mCurVersion = "";
    public RewardAdsDialog mRewardAdsDlg;
    /**
     * The task constructor sets this to true. The "initialads" key in downloadConfig can set it
     * either way, and onPostExecute initializes ads only when it is still true.
     */
    public boolean mInitialMobileAds = false;
    /**
     * Convenience overload that passes no reward-ads dialog.
     */
    public void showEventAndSetDownloadSourceType(Context context, Activity activity, int appType, String language)
    {
        showEventAndSetDownloadSourceType(context, activity, appType, language, null);
    }

    /**
     * Records the context and activity in the static fields and starts the background config task
     * for the first entry of Config.cityId. The call returns at once, and bInitialized tells when
     * the work is done. The search values 0.0, 0.0 and 7000.0 passed to the task are stored there
     * but are not read by the task code.
     */
    public void showEventAndSetDownloadSourceType(Context context, Activity activity, int appType, String language, RewardAdsDialog rewardAdsDialog)
    {
        mContext = context;
        mActivity2 = activity;
        // Cleared before the task starts, so anyone polling the flag waits for this run and not
        // for an earlier one.
        bInitialized = false;

        mRewardAdsDlg = rewardAdsDialog;
        try
        {
            // With no configured city no task is started, and the flag is set at once so pollers
            // do not wait forever. Any exception here is swallowed, and in that case the flag
            // stays false.
            if(Config.cityId != null && Config.cityId.size() > 0)
            {
                String cityCode = Config.cityId.get(0);
                // Only the first configured city code is sent to the server, even when several are
                // configured.
                TrafficEventAndDownloadSourceTypeTask task = new TrafficEventAndDownloadSourceTypeTask(context, activity, appType, cityCode, 0.0d, 0.0d, 7000.0d, language);
                task.execute();
            }
            else
                bInitialized = true;
        }
        catch(Exception e)
        {
        }
    }

    //HttpsURLConnection
    private String downloadBusInfoInsideHttps(String url) {
        // Stays null unless the server answers 200 and the body is read without an exception.
        // Callers must treat null as "no page".
        String result = null;

        try
        {
            URL obj = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();

            // optional default is GET
            conn.setRequestMethod("GET");

            //add request header
            conn.setRequestProperty("User-Agent", USER_AGENT);

            // Reading the response code sends the request and blocks until the status line
            // arrives, so this method must run off the UI thread.
            int responseCode = conn.getResponseCode();

            // Any status other than 200, such as a redirect or an error page, leaves the result
            // null and skips reading the body.
            if(responseCode == 200)
            {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The body is copied into memory in chunks of 8192 bytes until read reports end of
                // stream.
                byte[] byteBuffer = new byte[8192];
                int byteRead;
                while(true)
                {
                    byteRead = is.read(byteBuffer);
                    // read returns -1 at end of stream. A return of 0 also ends the loop, which
                    // can only happen if the buffer length were 0.
                    if(byteRead <= 0)
                        break;
                    baos.write(byteBuffer, 0, byteRead);
                }

                byte data[] = baos.toByteArray();
                // The whole body is decoded as UTF-8 in one step, after all bytes are collected,
                // so multi-byte characters split across chunk boundaries still decode correctly.
                result = new String(data, "UTF-8");
                baos.close();

                is.close();
            }

            // Disconnects after a 200 or any other status. After an exception this line is skipped
            // and the exception is only printed.
            conn.disconnect();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Returns either the full page text or null. No exception reaches the caller.
        return result;
    }

    /**
     * Returns true only when the version scraped from the app's Play Store page is numerically
     * higher than the installed versionName. As a side effect it stores the installed version in
     * mCurVersion, which downloadConfig later sends to the server. Any failure, such as a missing
     * page or a page without the label, returns false.
     */
    public boolean checkNewPackage(Context context)
    {
        boolean bReturn = false;
        try
        {
            String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
            // Chained assignment: the installed version is kept locally for the comparison and
            // also published to the static mCurVersion.
            String myApkVersion = mCurVersion = pInfo.versionName;
            String googleApkVersion = "";

            // hl=en asks for the English page, so the English "Current Version" label can be
            // searched for.
            String urlPlayStore = "https://play.google.com/store/apps/details?id=" + appPackageName + "&hl=en";

            String string = downloadBusInfoInsideHttps(urlPlayStore);

            //try to find "Current Version</div><div class="content">" from string
            if (string != null && !string.isEmpty()) {
                String scuurentVersionString = "Current Version";
                // Finds the first occurrence of the label, and the version is searched only in the
                // text right after it.
                int scuurentVersionIndex = string.indexOf(scuurentVersionString);

                // A label found at index 0 is treated the same as a missing label.
                if (scuurentVersionIndex > 0) {
                    // A 100-character window starting at the label is assumed to contain the
                    // version value. Any exception thrown here is swallowed by the outer catch,
                    // leaving the result false.
                    String tempString = string.substring(scuurentVersionIndex, scuurentVersionIndex + 100);
                    // Takes the first "digits.digits" pair in the window. For example, "Current
                    // Version</div><div>3.12.1" yields "3.12", so only the first two parts are
                    // ever compared.
                    String versionRegex = "(\\d+\\.\\d+)";
                    Pattern versionPattern = Pattern.compile(versionRegex);
                    Matcher versionMatcher = versionPattern.matcher(tempString);
                    if(versionMatcher.find()) {
                        googleApkVersion = versionMatcher.group(1);
                    }

                    //fall back to the softwareVersion markup
                    if(googleApkVersion.isEmpty())
                    {
                        // Fallback used only when the numeric pattern found nothing. It takes the
                        // trimmed text between a softwareVersion marker and the next closing div,
                        // within the same window.
                        String versionRegex2 = "\"softwareVersion\">(.*?)<\\/div>";
                        Pattern versionPattern2 = Pattern.compile(versionRegex2);
                        Matcher versionMatcher2 = versionPattern2.matcher(tempString);
                        if(versionMatcher2.find())
                            googleApkVersion = versionMatcher2.group(1).trim();
                    }
                }
            }

            //compare google playstore version to check new
            if(googleApkVersion != null && !googleApkVersion.isEmpty() && mCurVersion != null && !mCurVersion.isEmpty())
            {
                // Both versions must be non-empty. A newer store version, for example "3.12"
                // against installed "3.9", gives a positive result and sets the flag.
                if(compareVersions(googleApkVersion, myApkVersion) > 0)
                    bReturn = true;
            }
        }
        catch(Exception e)
        {
        }

        // false unless the comparison above found the store version strictly newer.
        return bReturn;
    }

    /**
     * Compares dotted versions part by part as numbers and returns 1, -1 or 0. For example, "2.10"
     * against "2.9" splits into [2,10] and [2,9]; part 0 is equal, and part 1 gives 10 > 9, so the
     * result is 1. A missing part counts as 0, so "1.2" equals "1.2.0".
     */
    private static int compareVersions(String a, String b)
    {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for(int i = 0 ; i < Math.max(pa.length, pb.length) ; i++)
        {
            // Everything from the first non-digit onward is dropped, so "3b" becomes "3" and "rc1"
            // becomes "", which counts as 0.
            String da = i < pa.length ? pa[i].replaceAll("[^0-9].*", "") : "";
            String db = i < pb.length ? pb[i].replaceAll("[^0-9].*", "") : "";
            // Parsing as long avoids the int limit on long digit runs. A run longer than a long
            // can hold throws, and checkNewPackage's catch turns that into false.
            long va = da.isEmpty() ? 0 : Long.parseLong(da);
            long vb = db.isEmpty() ? 0 : Long.parseLong(db);
            // The first differing part decides the result, so later parts are never looked at.
            if(va != vb)
                return va > vb ? 1 : -1;
        }
        return 0;
    }

    /**
     * Reads an integer source type from fieldName in the config object, or -1 when the field is
     * absent, empty or not a number. When the showads resource is "0" or testing mode is on, a
     * field named fieldName + "developer" overrides the normal one if present. For example, given
     * {"motctype":"2","motctypedeveloper":"5"}, it returns 5 in testing mode and 2 otherwise.
     */
    public int getDownloadSourceType(Context context, JSONObject dbInfoJsonObject, String fieldName)
    {
        Integer downloadSourceType = null;
        try
        {
            String tmpString = null;
            // The normal value is read first, so the developer field below replaces it only when
            // both conditions hold.
            if(dbInfoJsonObject.has(fieldName)) //normal
                tmpString = dbInfoJsonObject.getString(fieldName);
            boolean bShowADS = true;
            try
            {
                // This inner catch keeps a failing resource lookup from losing the normal value
                // that was already read.
                if(context.getResources().getString(R.string.showads).equals("0") || RecentMode.isTestingMode())
                    bShowADS = false;

                if(!bShowADS) //developer mode
                {
                    if(dbInfoJsonObject.has(fieldName + "developer"))
                        tmpString = dbInfoJsonObject.getString(fieldName + "developer");
                }
            }
            catch(Exception e)
            {
            }

            // parseInt on a non-numeric string throws, is caught below, and leaves the result
            // null, which maps to -1.
            if(tmpString != null && !tmpString.isEmpty())
                downloadSourceType = Integer.parseInt(tmpString);
        }
        catch(Exception e)
        {
        }

        // -1 means "leave the current setting as it is" to setDownloadSourceType.
        if(downloadSourceType == null)
            return -1; //not update
        else
            return downloadSourceType;
    }

    /**
     * Copies up to four optional values from the config into the place, direction, street-view and
     * Singapore route helpers. A null config, a missing key or an empty string leaves the matching
     * helper untouched. An exception stops the remaining keys without reporting anything.
     */
    public void setAPI(JSONObject configJsonObject)
    {
        try
        {
            if(configJsonObject != null && configJsonObject.has("placeapi"))
            {
                String placeApi = configJsonObject.getString("placeapi");
                // Empty values are skipped so a blank config entry cannot replace a value already
                // set.
                if(placeApi != null && !placeApi.isEmpty())
                    NearbyAPI.setAPI(placeApi, true);
            }

            if(configJsonObject != null && configJsonObject.has("directionapi"))
            {
                String directionApi = configJsonObject.getString("directionapi");
                if(directionApi != null && !directionApi.isEmpty())
                    QueryDirection.setAPI(directionApi, true);
            }

            if(configJsonObject != null && configJsonObject.has("streetviewapi"))
            {
                String streetViewApi = configJsonObject.getString("streetviewapi");
                if(streetViewApi != null && !streetViewApi.isEmpty())
                    StreetViewAPI.setAPI(streetViewApi, true);
            }

            if(configJsonObject != null && configJsonObject.has("sgapi"))
            {
                String sgApi = configJsonObject.getString("sgapi");
                if(sgApi != null && !sgApi.isEmpty())
                    BusRouteFacade.setSingaporeAPI(sgApi);
            }
        }
        catch(Exception e)
        {
        }
    }


    /**
     * Updates the static source-type settings in DownloadEstimateTime from thirteen config keys,
     * each read through getDownloadSourceType. A key that is missing or invalid gives -1 and
     * leaves that static value unchanged, so older settings survive a partial config. It always
     * returns null.
     */
    public String setDownloadSourceType(Context context, JSONObject dbInfoJsonObject)
    {

        try
        {
            int downloadSourceType = 0;
            downloadSourceType = getDownloadSourceType(context, dbInfoJsonObject, "motctype");
            // Only non-negative values are applied, so 0 is a valid type that can be set, and -1
            // means no change.
            if(downloadSourceType >= 0)
                DownloadEstimateTime.downloadSourceType = downloadSourceType;

            int downloadSourceTypeTao = 0;
            downloadSourceTypeTao = getDownloadSourceType(context, dbInfoJsonObject, "motctypetao");
            if(downloadSourceTypeTao >= 0)
                DownloadEstimateTime.downloadSourceTypeTao = downloadSourceTypeTao;

            int downloadSourceTypeKs = 0;
            downloadSourceTypeKs = getDownloadSourceType(context, dbInfoJsonObject, "motctypeks");
            if(downloadSourceTypeKs >= 0)
                DownloadEstimateTime.downloadSourceTypeKs = downloadSourceTypeKs;

            int downloadSourceTypeTch = 0;
            downloadSourceTypeTch = getDownloadSourceType(context, dbInfoJsonObject, "motctypetch");
            if(downloadSourceTypeTch >= 0)
                DownloadEstimateTime.downloadSourceTypeTch = downloadSourceTypeTch;

            int downloadSourceTypeKee = 0;
            downloadSourceTypeKee = getDownloadSourceType(context, dbInfoJsonObject, "motctypekee");
            if(downloadSourceTypeKee >= 0)
                DownloadEstimateTime.downloadSourceTypeKee = downloadSourceTypeKee;

            int downloadSourceTypeTpe = 0;
            downloadSourceTypeTpe = getDownloadSourceType(context, dbInfoJsonObject, "motctypetpe");
            if(downloadSourceTypeTpe >= 0)
                DownloadEstimateTime.downloadSourceTypeTpe = downloadSourceTypeTpe;

            int downloadSourceTypeNtp = 0;
            downloadSourceTypeNtp = getDownloadSourceType(context, dbInfoJsonObject, "motctypentp");
            if(downloadSourceTypeNtp >= 0)
                DownloadEstimateTime.downloadSourceTypeNtp = downloadSourceTypeNtp;

            int downloadSourceTypeTan = 0;
            downloadSourceTypeTan = getDownloadSourceType(context, dbInfoJsonObject, "motctypetan");
            if(downloadSourceTypeTan >= 0)
                DownloadEstimateTime.downloadSourceTypeTan = downloadSourceTypeTan;

            int downloadSourceTypeKin = 0;
            downloadSourceTypeKin = getDownloadSourceType(context, dbInfoJsonObject, "motctypekin");
            if(downloadSourceTypeKin >= 0)
                DownloadEstimateTime.downloadSourceTypeKin = downloadSourceTypeKin;

            int downloadSourceTypeTRA = 0;
            // The "motctypetrain" key feeds downloadSourceTypeTrain. The key suffixes do not
            // always match the field names, as with "sch" below, which feeds the Schedule field.
            downloadSourceTypeTRA = getDownloadSourceType(context, dbInfoJsonObject, "motctypetrain");
            if(downloadSourceTypeTRA >= 0)
                DownloadEstimateTime.downloadSourceTypeTrain = downloadSourceTypeTRA;

            int downloadSourceTypeSch = 0;
            downloadSourceTypeSch = getDownloadSourceType(context, dbInfoJsonObject, "motctypesch");
            if(downloadSourceTypeSch >= 0)
                DownloadEstimateTime.downloadSourceTypeSchedule = downloadSourceTypeSch;

            int downloadSourceTypePen = 0;
            downloadSourceTypePen = getDownloadSourceType(context, dbInfoJsonObject, "motctypepen");
            if(downloadSourceTypePen >= 0)
                DownloadEstimateTime.downloadSourceTypePen = downloadSourceTypePen;

            int downloadSourceTypeMRT = 0;
            downloadSourceTypeMRT = getDownloadSourceType(context, dbInfoJsonObject, "motctypemrt");
            if(downloadSourceTypeMRT >= 0)
                DownloadEstimateTime.downloadSourceTypeMRT = downloadSourceTypeMRT;
            // The String return carries no information. Both the normal and the error path return
            // null.
            return null;
        }
        catch(Exception e)
        {
            return null;
        }
    }
    /**
     * Requests the city's config from the server, applies it to static settings, and builds the
     * HTML banner text. It returns null when there is nothing to show. The returned message starts
     * from the traffic event, and text is placed in front of it step by step: a Pname hint
     * replaces it, then the testing note, the test-server note and the upgrade hint are each
     * prepended. All later key handling sits in one try block, so the first exception stops the
     * remaining keys but the message built so far is still returned.
     */
    public String downloadConfig(Context context, String cityCode, int appType, String language)
    {
        String returnString1 = null;
        // Starts as an empty object, so the code below still runs even if both server requests
        // fail. The key checks then simply find nothing.
        JSONObject configJsonObject = new JSONObject();
        try
        {
            // The no-ads flag is sent to the server and covers three cases: the showads resource
            // is "0", testing mode is on, or a testing server is chosen.
            boolean bShowADS = true;
            if(context.getResources().getString(R.string.showads).equals("0"))
                bShowADS = false;

            if(RecentMode.isTestingMode())
                bShowADS = false;

            if(RecentMode.getTestingServer() != null)
                bShowADS = false;

            // A null stored value is sent as an empty string, so the request never carries null
            // for this argument.
            String tpass = RecentFontSize.readRecentLanguage2();
            if(tpass == null)
                tpass = "";

            long tstart = 0;
            String packageName = null;
            boolean bConfigReceived = false;
            try
            {
                // Timestamp for the first request, used below to decide whether the answer came
                // too slowly.
                tstart = System.currentTimeMillis();
                packageName = getPackageName(context);
                // App type -1 marks a run from a service. The server then receives "Service" in
                // place of the package name, and the traffic event is not fetched below.
                if(appType == -1) //Service
                    packageName = "Service";

                // First request, sent with flag 1; logout sends 0. If it throws, bConfigReceived
                // stays false, no retry is made, and the empty object from above is used.
                configJsonObject = BusQueryFacade.getConfigAndWriteLog(cityCode, mCurVersion, Config.mSerialNo, 1, Config.dbMainFile, Config.sn, packageName + Config.aName, !bShowADS, tpass, Config.getRouteCountList(), Config.getRouteTagList());
                bConfigReceived = true;
            }
            catch(Exception E)
            {
            }

            if(bConfigReceived)
            {
                try
                {
                    // Elapsed milliseconds of the first request, cast to int.
                    int tdiff = (int)(System.currentTimeMillis() - tstart);
                    // Default threshold of 2000 ms, unless the config supplies its own "timeout"
                    // value. A non-numeric value keeps 2000.
                    int configTimeOutValue = 2000;
                    try
                    {
                        if(configJsonObject != null && configJsonObject.has("timeout"))
                            configTimeOutValue = Integer.parseInt(configJsonObject.get("timeout").toString());
                    }
                    catch(Exception E)
                    {
                    }

                    // A slow answer, a null object or an empty object triggers a second request
                    // through the other facade call with the same arguments. For example, if the
                    // first call took 2500 ms and no timeout key is set, 2500 >= 2000 so the
                    // config is fetched again and replaces the first one.
                    if(tdiff >= configTimeOutValue || configJsonObject == null || configJsonObject.length() == 0) //timeout, need to use correct one
                    {
                        //second try, use correct config file, and then send log again
                        configJsonObject = BusQueryFacade.getConfigAndWriteLogCorrectOne(cityCode, mCurVersion, Config.mSerialNo, 1, Config.dbMainFile, Config.sn, packageName + Config.aName, !bShowADS, tpass, Config.getRouteCountList(), Config.getRouteTagList());
                    }
                }
                catch(Exception E)
                {
                }
            }
            // Source types are applied before anything else, so they take effect even if a later
            // step throws.
            setDownloadSourceType(context, configJsonObject);


            //prevent call in service
            if(appType != -1)
            {
                // Builds the event text from the config for this app type and language. An empty
                // result leaves the message null.
                String trafficEvent = BusQueryFacade.getRealTimeEvent(configJsonObject, appType, language);
                if(trafficEvent != null && !trafficEvent.isEmpty())
                    returnString1 = trafficEvent;
            }
        }
        catch(Exception e)
        {
            return null;
        }

        try
        {
            // A stored Pname hint replaces the traffic event text entirely and is not added to it.
            String pnameDebugMessage = RecentShowPnameHint.readRecentLanguage();
            if(pnameDebugMessage != null)
                returnString1 = "Pname: " + pnameDebugMessage;

            String testing = null;
            // This second no-ads check looks only at the resource and testing mode. Choosing a
            // testing server alone does not add the blue note here, although it is reported
            // separately below.
            boolean bShowADS = true;
            if(context.getResources().getString(R.string.showads).equals("0"))
                bShowADS = false;

            if(RecentMode.isTestingMode())
                bShowADS = false;

            if(!bShowADS)
            {
                // In testing mode the source-type note is replaced by a plain "TestingMode On"
                // note.
                testing = "<font color=\"#0000aa\">No ShowADS, DownloadSource: " + DownloadEstimateTime.downloadSourceType + "</font>";
                if(RecentMode.isTestingMode())
                    testing = "<font color=\"#0000aa\">TestingMode On</font>";

                // Notes are prepended and separated by four non-breaking spaces, so the most
                // recently added note appears first in the banner.
                if(returnString1 == null)
                    returnString1 = testing;
                else
                    returnString1 = testing + "&nbsp;&nbsp;&nbsp;&nbsp;" + returnString1;
            }

            try
            {
                // When a testing server is chosen, its name is prepended. A failure here is caught
                // on its own so the rest of the method still runs.
                if(RecentMode.getTestingServer() != null)
                {
                    String svrString = BusQueryFacade.getSvr();
                    if(returnString1 == null)
                        returnString1 = "testSvr:" + svrString;
                    else
                        returnString1 = "testSvr:" + svrString + "&nbsp;&nbsp;&nbsp;&nbsp;" + returnString1;
                }
            }
            catch(Exception E2)
            {

            }
        }
        catch(Exception e01)
        {
            // If building the notes fails, the method returns at once and none of the config keys
            // below are applied.
            return returnString1;
        }

        try
        {
            //special check for new version
            if(configJsonObject != null && configJsonObject.has("checkpackageversion"))
            {
                // The server can turn off the upgrade hint even when the store version is newer,
                // by setting this key to "0".
                String checkPackageString = configJsonObject.getString("checkpackageversion");
                if(checkPackageString.equals("0"))
                    hasNewVersion = false;
            }

            // The upgrade hint is prepended last, so it is the first thing shown. English is used
            // only when the language is "en", in any letter case; otherwise the Chinese text is
            // used.
            if(hasNewVersion)
            {
                String newVersionHint = "<font color=\"#ffffff\"><b>App有新版本! 可按此進行更新</b></font>";
                if(language.toLowerCase().equals("en"))
                    newVersionHint = "<font color=\"#ffffff\"><b>App has new version! Press here to upgrade.</b></font>";
                if(returnString1 == null)
                    returnString1 = newVersionHint;
                else
                    returnString1 = newVersionHint + "&nbsp;&nbsp;&nbsp;&nbsp;" + returnString1;
            }

            if(configJsonObject != null && configJsonObject.has("showads"))
            {
                String showADSString = configJsonObject.getString("showads");
                // The server can only turn ads off here, never back on.
                if(showADSString.equals("0"))
                    Config.SHOWADS = false;
            }

            //set customized data file
            if(configJsonObject != null && configJsonObject.has("busdata"))
                DataDownloadFacade.setBusData(configJsonObject.getString("busdata"));

            //update MOTC Root
            if(configJsonObject != null && configJsonObject.has("motcroot2"))
                DownloadEstimateTime.setMOTCRoot(configJsonObject.getString("motcroot2"));

            // Defaults to "0" when the config has no "finished" key, and is passed along with the
            // db info below.
            String finishedString = "0";
            if(configJsonObject != null && configJsonObject.has("finished") )
                finishedString = configJsonObject.getString("finished");

            //db information
            if(configJsonObject != null && configJsonObject.has("dbinfo") )
                Config.updateDBStatus(configJsonObject.getJSONArray("dbinfo"), finishedString);

            if(configJsonObject != null && configJsonObject.has("usediffdb") )
            {
                RecentUseDiffDB.writeRecentMode(configJsonObject.getString("usediffdb"));
            }

            if(configJsonObject != null && configJsonObject.has("dbdiff") )
            {
                Config.updateDBDiffStatus(configJsonObject.getJSONArray("dbdiff"));
            }

            // Without a "nextserver" key, the facade's current next-server value is written back,
            // turned into a string by appending "".
            if(configJsonObject != null && configJsonObject.has("nextserver"))
            {
                String nextServerString = configJsonObject.get("nextserver").toString();
                NextServer.write(nextServerString);
            }
            else
            {
                String nextServerString = BusQueryFacade.getNextSvr() + "";
                NextServer.write(nextServerString);
            }

            //set dd host list
            if(configJsonObject != null && configJsonObject.has("ddlist"))
            {
                // The raw space-separated list is stored first. Then each entry gets the fixed
                // suffix "yy*" before the host list is replaced with the result.
                String ddListString = configJsonObject.get("ddlist").toString();
                HostList.write(ddListString);
                String []ddListArray = ddListString.split(" ");
                for(int i = 0 ; i < ddListArray.length ; i++)
                    ddListArray[i] += "yy*";
                BusQueryFacade.resetHosts(ddListArray);
            }

            //server name -> server index
            if(configJsonObject != null && configJsonObject.has("server"))
            {
                String serverString = configJsonObject.getString("server");
                if(serverString != null)
                {
                    // An unknown server name gives -1 and leaves the current server unchanged.
                    int serverIndex = BusQueryFacade.getSvrIndex(serverString);
                    if(serverIndex != -1)
                        BusQueryFacade.setSvr(serverIndex);
                }
            }

            //keep config string when ads are off
            if(configJsonObject != null && context.getResources().getString(R.string.showads).equals("0"))
            {
                // The full config JSON is kept only in builds whose showads resource is "0".
                Config.configString = configJsonObject.toString();
            }

            // API keys are applied here in the middle of the sequence, so an exception thrown by
            // an earlier key stops them from being applied.
            setAPI(configJsonObject);

            if(configJsonObject != null && configJsonObject.has("fareroute"))
                Config.setFareRoutes(configJsonObject.getString("fareroute"));

            if(configJsonObject != null && configJsonObject.has("enableapi"))
            {
                String enableAPIString = configJsonObject.getString("enableapi");
                // Only "0" and "1" change the setting, and any other value is ignored.
                if(enableAPIString.equals("0"))
                    Config.enableAPI(false);
                else if(enableAPIString.equals("1"))
                    Config.enableAPI(true);
            }

            if(configJsonObject != null && configJsonObject.has("googlemaptype"))
            {
                String typeString = configJsonObject.getString("googlemaptype");
                // The value must be an integer string. Otherwise parseInt throws and every key
                // after this one is skipped for this run. The same holds for the two map-type keys
                // that follow.
                Config.setGoogleMapType(Integer.parseInt(typeString));
            }
            if(configJsonObject != null && configJsonObject.has("googledirectiontype"))
            {
                String typeString = configJsonObject.getString("googledirectiontype");
                Config.setGoogleDirectionType(Integer.parseInt(typeString));
            }

            if(configJsonObject != null && configJsonObject.has("googlestreetviewtype"))
            {
                String typeString = configJsonObject.getString("googlestreetviewtype");
                Config.setGoogleStreetViewType(Integer.parseInt(typeString));
            }

            if(configJsonObject != null && configJsonObject.has("forceupdatedb"))
            {
                String forceUpdateDBString = configJsonObject.getString("forceupdatedb");
                // Only "1" sets the forced db update flag. Other values do not clear a flag that
                // is already set.
                if(forceUpdateDBString.equals("1"))
                    Config.forceUpdateDBSync = true;
            }

            // "rinfo" is used twice: here as a raw string, and again further down, parsed as an
            // integer city code for GetCityBusInfo.
            if(configJsonObject != null && configJsonObject.has("rinfo"))
                Config.setRInfo(configJsonObject.getString("rinfo"));

            if(configJsonObject != null && configJsonObject.has("extramotckey"))
                BusQueryFacade.appendKey(configJsonObject.getString("extramotckey"));

            if(configJsonObject != null && configJsonObject.has("extractakey"))
                BusQueryFacade.appendCTAKey(configJsonObject.getString("extractakey"));

            if(configJsonObject != null && configJsonObject.has("routebuttontext"))
                Translation.updateDict(configJsonObject.getString("routebuttontext"));

            if(configJsonObject != null && configJsonObject.has("newsv"))
                BusQueryFacade.setSVInfo(configJsonObject.getString("newsv"));

            if(configJsonObject != null && configJsonObject.has("dns"))
                BusQueryFacade.setDNSTable(configJsonObject.getString("dns"));

            if(configJsonObject != null && configJsonObject.has("traversion"))
                GetTRAInfo.setBasicInfoVersion("TRA", configJsonObject.getString("traversion"));

            if(configJsonObject != null && configJsonObject.has("thsrversion"))
                GetTRAInfo.setBasicInfoVersion("THSR", configJsonObject.getString("thsrversion"));

            if(configJsonObject != null && configJsonObject.has("airlineversion"))
            {
                String airlineString = configJsonObject.getString("airlineversion");
                GetTRAInfo.setBasicInfoVersion(Config.airlineId, airlineString);
            }

            if(configJsonObject != null && configJsonObject.has("writelog"))
            {
                // Any value other than "0" turns logging on.
                if(configJsonObject.getString("writelog").equals("0"))
                    BusQueryFacade.setWriteLogFlag(false);
                else
                    BusQueryFacade.setWriteLogFlag(true);
            }

            if(configJsonObject != null && configJsonObject.has("extrabusdata"))
                DataDownloadFacade.setBusData2(configJsonObject.getString("extrabusdata"));

            if(configJsonObject != null && configJsonObject.has("shownextbus"))
                Config.showNextBus = configJsonObject.getString("shownextbus");

            if(configJsonObject != null && configJsonObject.has("smartguessnextbus"))
                Config.smartGuessNextBus = configJsonObject.getString("smartguessnextbus");

            if(configJsonObject != null && configJsonObject.has("showhorizontalhint"))
                Config.showHorizontalHint = configJsonObject.getString("showhorizontalhint");

            if(configJsonObject != null && configJsonObject.has("adjustplatenum"))
                DownloadEstimateTime.AdjustPlateNum = configJsonObject.getString("adjustplatenum");

            if(configJsonObject != null && configJsonObject.has("supporttimedestimatetime"))
                DownloadEstimateTime.SupportTimedEstimateTime = configJsonObject.getString("supporttimedestimatetime");

            if(configJsonObject != null && configJsonObject.has("nextbusmingap"))
            {
                String nextBusMinIntervalString = configJsonObject.getString("nextbusmingap");
                try
                {
                    // Integer keys like this one have their own try, so a bad value is skipped
                    // without stopping the keys after it.
                    Config.nextBusMinGap = Integer.parseInt(nextBusMinIntervalString);
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("enableintercitysmartguessnextbus"))
                Config.enableIntercitySmartGuessNextBus = configJsonObject.getString("enableintercitysmartguessnextbus");

            if(configJsonObject != null && configJsonObject.has("showstaticschedule"))
                Config.showStaticSchedule = configJsonObject.getString("showstaticschedule");

            if(configJsonObject != null && configJsonObject.has("showstaticscheduleroutes"))
                Config.setShowStaticScheduleRoute(configJsonObject.getString("showstaticscheduleroutes"));

            if(configJsonObject != null && configJsonObject.has("defaultfontindex"))
            {
                String fontIndexString = configJsonObject.getString("defaultfontindex");
                try
                {
                    RecentFontSize.defaultIndex = Integer.parseInt(fontIndexString);
                }
                catch (Exception e)
                {
                }
            }

            // Read after "defaultfontindex", so when both keys are present this one decides the
            // default font index.
            if(configJsonObject != null && configJsonObject.has("defaultfontindexv0124"))
            {
                String fontIndexString = configJsonObject.getString("defaultfontindexv0124");
                try
                {
                    RecentFontSize.defaultIndex = Integer.parseInt(fontIndexString);
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("defaulthkfontindex"))
            {
                String fontIndexString = configJsonObject.getString("defaulthkfontindex");
                try
                {
                    RecentFontSize.defaultHkWholeRouteIndex = Integer.parseInt(fontIndexString);
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("hkwholerouteid"))
            {
                String hkWholeRouteId = configJsonObject.getString("hkwholerouteid");
                try
                {
                    BusRouteFacade.setHKWholeRouteId(hkWholeRouteId);
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("showhkarrivaltime"))
            {
                String showArrivalTimeString = configJsonObject.getString("showhkarrivaltime");
                try
                {
                    // Any value other than "1" turns the arrival-time display off.
                    if(showArrivalTimeString.equals("1"))
                        Config.bShowHKArrivalTime = true;
                    else
                        Config.bShowHKArrivalTime = false;
                }
                catch (Exception e)
                {
                }
            }

            //defaultfontfaceindex
            if(configJsonObject != null && configJsonObject.has("defaultfontfaceindex"))
            {
                String fontIndexString = configJsonObject.getString("defaultfontfaceindex");
                try
                {
                    FontFace.setDefaultFontFaceIndex(fontIndexString);
                }
                catch (Exception e)
                {
                }
            }

            //setMOTCTRAVersion
            if(configJsonObject != null && configJsonObject.has("motctraversion"))
            {
                BusQueryFacade.setMOTCTRAVersion(configJsonObject.getString("motctraversion"));
            }

            //fullscreendialog
            if(configJsonObject != null && configJsonObject.has("fullscreendialog"))
            {
                // True only for the exact string "1".
                Config.bFullScreenDialog = configJsonObject.getString("fullscreendialog").equals("1");
            }

            if(configJsonObject != null && configJsonObject.has("buslocsrc"))
            {
                String busLocationSourceString = configJsonObject.getString("buslocsrc");
                try
                {
                    DownloadEstimateTime.downloadBusPosFromMOTCTpeNtp = Integer.parseInt(busLocationSourceString);
                }
                catch (Exception e)
                {
                }
            }

            // Second use of "rinfo": a non-numeric value is caught here, so only the city bus info
            // call is skipped.
            if(configJsonObject != null && configJsonObject.has("rinfo"))
            {
                String cityCodeIdString = configJsonObject.getString("rinfo");
                try
                {
                    BusQueryFacade.GetCityBusInfo(Integer.parseInt(cityCodeIdString));
                }
                catch (Exception e)
                {
                }
            }

            //extraoctkey
            if(configJsonObject != null && configJsonObject.has("extraoctkey"))
            {
                String extraMOTCKeyString = configJsonObject.getString("extraoctkey");
                BusQueryFacade.appendOCTKey(extraMOTCKeyString);
            }

            //extrasydkey
            if(configJsonObject != null && configJsonObject.has("extrasydkey"))
            {
                String extraMOTCKeyString = configJsonObject.getString("extrasydkey");
                BusQueryFacade.appendSYDKey(extraMOTCKeyString);
            }

            //extratoukey
            if(configJsonObject != null && configJsonObject.has("extratoukey"))
            {
                String extraMOTCKeyString = configJsonObject.getString("extratoukey");
                BusQueryFacade.appendTOUKey(extraMOTCKeyString);
            }

            if(configJsonObject != null && configJsonObject.has("ireserver")) //ireserver
            {
                String serverString = configJsonObject.getString("ireserver");
                DataDownloadFacade.setIREServerFlag(serverString);
            }

            if(configJsonObject != null && configJsonObject.has("useaddress"))
            {
                // Every value except "1" turns address use off.
                if(configJsonObject.getString("useaddress").equals("1"))
                    Config.bUseAddressInGoogleMap = true;
                else
                    Config.bUseAddressInGoogleMap = false;
            }

            if(configJsonObject != null && configJsonObject.has("routemapfromserver"))
            {
                String sourceString = configJsonObject.getString("routemapfromserver");
                Config.setRouteMapServerFlag(sourceString);
            }

            if(configJsonObject != null && configJsonObject.has("routeschedulefromserver"))
            {
                String sourceString = configJsonObject.getString("routeschedulefromserver");
                Config.setRouteScheduleServerFlag(sourceString);
            }

            if(configJsonObject != null && configJsonObject.has("refreshtimelist"))
            {
                String refreshTimeListString = configJsonObject.getString("refreshtimelist");
                Config.setRrefreshTime(refreshTimeListString);
            }

            if(configJsonObject != null && configJsonObject.has("enablegtfsrealtimetripupdate"))
            {
                String enable = configJsonObject.getString("enablegtfsrealtimetripupdate");
                BusRouteFacade.enableGTFSRealtimeTripUpdate(enable.equals("1"));
            }

            if(configJsonObject != null && configJsonObject.has("enablegtfsrealtimevehicleupdate"))
            {
                String enable = configJsonObject.getString("enablegtfsrealtimevehicleupdate");
                BusRouteFacade.enableGTFSRealtimeVehicleUpdate(enable.equals("1"));
            }

            if(configJsonObject != null && configJsonObject.has("boldface"))
            {
                String value = configJsonObject.getString("boldface");
                RecentBoldFace.setDefaultBoldFace(value);
            }

            if(configJsonObject != null && configJsonObject.has("adsrdp"))
            {
                String adsRDPString = configJsonObject.getString("adsrdp");
                Config.rdp = adsRDPString;
            }

            if(configJsonObject != null && configJsonObject.has("trainairusecsv"))
            {
                String trainAirUseCsvString = configJsonObject.getString("trainairusecsv");
                GetTRAInfo.setUseCsv(trainAirUseCsvString);
            }

            if(configJsonObject != null && configJsonObject.has("showtpentptraffic"))
            {
                String showTpeNtpTrafficString = configJsonObject.getString("showtpentptraffic");
                Config.showTpeNtpTraffic = showTpeNtpTrafficString.equals("1");
            }

            if(configJsonObject != null && configJsonObject.has("tratimeout"))
            {
                String traTimeOutString = configJsonObject.getString("tratimeout");
                BusRouteFacade.setTraTimeOut(traTimeOutString);
            }

            // getJSONObject throws if the value is not a JSON object, and the inner catch keeps
            // that from stopping the remaining keys.
            if(configJsonObject != null && configJsonObject.has("motcdownload"))
            {
                try
                {
                    Config.setDownloadEnableFlag(configJsonObject.getJSONObject("motcdownload"));
                }
                catch(Exception e)
                {

                }
            }

            if(configJsonObject != null && configJsonObject.has("nearstopsource"))
            {
                String nearStopUseOpenSourceString = configJsonObject.getString("nearstopsource");
                BusRouteFacade.setNearStopUseOpenSource(nearStopUseOpenSourceString);
            }

            if(configJsonObject != null && configJsonObject.has("buslocationsource"))
            {
                String busLocationUseOpenSourceString = configJsonObject.getString("buslocationsource");
                BusRouteFacade.setBusLocationUseOpenSource(busLocationUseOpenSourceString);
            }

            if(configJsonObject != null && configJsonObject.has("buslocationupdateinterval"))
            {
                BusRouteFacade.setBusLocationUpdateInterval(configJsonObject.getString("buslocationupdateinterval"));
            }

            if(configJsonObject != null && configJsonObject.has("trabasicformat"))
            {
                GetTRAInfo.setTrainBasicInfoFormat(configJsonObject.getString("trabasicformat"));
            }

            if(configJsonObject != null && configJsonObject.has("skipdefaultappkey"))
            {
                BusQueryFacade.setSkipDefaultAppKey(configJsonObject.getString("skipdefaultappkey"));
            }

            if(configJsonObject != null && configJsonObject.has("skipdefaultctaappkey"))
            {
                BusQueryFacade.setSkipDefaultCTAAppKey(configJsonObject.getString("skipdefaultctaappkey"));
            }

            if(configJsonObject != null && configJsonObject.has("enablemask"))
            {
                RecentShowMask.writeRecentLanguage(configJsonObject.getString("enablemask"));
            }

            if(configJsonObject != null && configJsonObject.has("maskdownloadsource"))
            {
                BusRouteFacade.setMaskDownloadSource(configJsonObject.getString("maskdownloadsource"));
            }

            if(configJsonObject != null && configJsonObject.has("maskversion"))
            {
                BusRouteFacade.setMaskVersion(configJsonObject.getString("maskversion"));
            }

            if(configJsonObject != null && configJsonObject.has("mapquestkey"))
            {
                BusRouteFacade.setMapQuestKey(configJsonObject.getString("mapquestkey"));
            }

            if(configJsonObject != null && configJsonObject.has("enablemapquest"))
            {
                if(configJsonObject.getString("enablemapquest").equals("0"))
                    Config.enableMapQuest = false;
                else
                    Config.enableMapQuest = true;
            }

            //customcolor
            if(configJsonObject != null && configJsonObject.has("customcolor"))
            {
                RecentCustomColor.setColor(configJsonObject.getString("customcolor"));
            }

            if(configJsonObject != null && configJsonObject.has("limittedads"))
            {
                Config.setLimittedAds(configJsonObject.getString("limittedads"));
            }

            if(configJsonObject != null && configJsonObject.has("defaultshowrouteschedule"))
            {
                Config.setDefaultShowRouteSchedule(configJsonObject.getString("defaultshowrouteschedule"));
            }

            if(configJsonObject != null && configJsonObject.has("rewardads"))
            {
                // The same string goes both to the live Config and to stored preferences.
                // onPostExecute later reads the stored copy to decide whether to hide the mask
                // button.
                String enableRewardAdsString = configJsonObject.getString("rewardads");
                Config.setRewardAdsEnable(enableRewardAdsString);
                RecentRewardAds.writeEnable(enableRewardAdsString);
            }

            if(configJsonObject != null && configJsonObject.has("rewardsec"))
            {
                String rewardDurationString = configJsonObject.getString("rewardsec");
                RecentRewardAds.setRewardDuraton(rewardDurationString);
            }

            if(configJsonObject != null && configJsonObject.has("initialads"))
            {
                String initialAdsString = configJsonObject.getString("initialads");
                // Only "1" leaves ad initialization on. Any other value clears the flag that the
                // task constructor set.
                if(initialAdsString != null && initialAdsString.equals("1"))
                    mInitialMobileAds = true;
                else
                    mInitialMobileAds = false;
            }

            if(configJsonObject != null && configJsonObject.has("directreloaddb"))
            {
                String directReloadDBString = configJsonObject.getString("directreloaddb");
                if(directReloadDBString != null && directReloadDBString.equals("1"))
                    Config.bDirectlyReloadDB = true;
                else
                    Config.bDirectlyReloadDB = false;
            }

            //nextbustimebadserver
            if(configJsonObject != null && configJsonObject.has("nextbustimebadserver"))
            {
                String nextBusDataBadServerString = configJsonObject.getString("nextbustimebadserver");
                BusRouteFacade.setNextBusTimeBadServer(nextBusDataBadServerString);
            }

            if(configJsonObject != null && configJsonObject.has("nousemotcasbackupcity"))
            {
                String noUseMOTCAsBackupCityString = configJsonObject.getString("nousemotcasbackupcity");
                DownloadEstimateTime.setNoUseMOTCBackupCity(noUseMOTCAsBackupCityString);
            }

            if(configJsonObject != null && configJsonObject.has("seatstatusversion"))
            {
                String string = configJsonObject.getString("seatstatusversion");
                GetTRAInfo.setSeatStatusVersion(string);
            }

            if(configJsonObject != null && configJsonObject.has("speechrecognitionhint"))
            {
                String speechRecognitionHintString = configJsonObject.getString("speechrecognitionhint");
                RouteInputActivity.setSpeechRecognitionHint(speechRecognitionHintString);
            }

            if(configJsonObject != null && configJsonObject.has("badlocationserver"))
            {
                String hasBadLocationServerString = configJsonObject.getString("badlocationserver");
                if(hasBadLocationServerString != null && hasBadLocationServerString.equals("1"))
                    Config.bBadLocationServer = true;
                else
                    Config.bBadLocationServer = false;
            }

            if(configJsonObject != null && configJsonObject.has("enablestoparrivaltime"))
            {
                String enableStopArrivalTimeString = configJsonObject.getString("enablestoparrivaltime");
                if(enableStopArrivalTimeString != null && enableStopArrivalTimeString.equals("1"))
                    Config.bEnableStopArrivalTime = true;
                else
                    Config.bEnableStopArrivalTime = false;
            }

            if(configJsonObject != null && configJsonObject.has("buslocationuseestimatetime"))
            {
                BusRouteFacade.setCityBusLocationUseEstimateTime(configJsonObject.getString("buslocationuseestimatetime"));
            }

            if(configJsonObject != null && configJsonObject.has("defaultcustomcolorset"))
            {
                RecentCustomColor.defaultCustomColorSet = configJsonObject.getString("defaultcustomcolorset");
            }

            if(configJsonObject != null && configJsonObject.has("supportedestimateddepart"))
            {
                Config.setSupportedEstimatedDepartRoute(configJsonObject.getString("supportedestimateddepart"));
            }
            if(configJsonObject != null && configJsonObject.has("notificationhintpic"))
            {
                Config.notificationHintPicture = configJsonObject.getString("notificationhintpic");
            }

            if(configJsonObject != null && configJsonObject.has("introvideo"))
            {
                Config.introducationVideo = configJsonObject.getString("introvideo");
            }

            if(configJsonObject != null && configJsonObject.has("notificationsound"))
            {
                RecentNotificationSound.writeRecentMode(configJsonObject.getString("notificationsound"));
            }

            if(configJsonObject != null && configJsonObject.has("cachetime"))
            {
                DownloadEstimateTime.setUseCachedArrivalTimeTW(configJsonObject.getString("cachetime"));
            }

            if(configJsonObject != null && configJsonObject.has("directionroute"))
            {
                DownloadEstimateTime.setDirectionRoute(configJsonObject.getString("directionroute"));
            }

            if(configJsonObject != null && configJsonObject.has("issuspendedislastbus"))
            {
                BusQueryFacade.setIsSuspendedAsIsLastBus(configJsonObject.getString("issuspendedislastbus"));
            }

            if(configJsonObject != null && configJsonObject.has("gobackcirclearrival"))
            {
                Config.setbShowGoBackCircleArrivalTime(configJsonObject.getString("gobackcirclearrival"));
            }

            if(configJsonObject != null && configJsonObject.has("gobackcirclenearstop"))
            {
                Config.setbShowGoBackCircleNearStop(configJsonObject.getString("gobackcirclenearstop"));
            }

            if(configJsonObject != null && configJsonObject.has("customfontsize"))
            {
                RecentFontSize.setCustomFontSize(configJsonObject.getString("customfontsize"));
            }

            if(configJsonObject != null && configJsonObject.has("customtrainfontsize"))
            {
                RecentFontSize.setCustomTrainFontSize(configJsonObject.getString("customtrainfontsize"));
            }

            if(configJsonObject != null && configJsonObject.has("customtimedigitfontsize"))
            {
                RecentFontSize.setCustomTimeDigitFontSize(configJsonObject.getString("customtimedigitfontsize"));
            }

            if(configJsonObject != null && configJsonObject.has("custombuttonfontsize"))
            {
                RecentFontSize.setCustomButtonFontSize(configJsonObject.getString("custombuttonfontsize"));
            }

            if(configJsonObject != null && configJsonObject.has("customcolorcarinfo"))
            {
                // This key sets the car-info custom color flag, which is true only for "1".
                String enableStopArrivalTimeString = configJsonObject.getString("customcolorcarinfo");
                Config.bShowCustomColorInCarInfo = enableStopArrivalTimeString != null && enableStopArrivalTimeString.equals("1");
            }

            if(configJsonObject != null && configJsonObject.has("maxintercityatnearstop"))
            {
                Config.setMaxIntercityAtNearStop(configJsonObject.getString("maxintercityatnearstop"));
            }

            if(configJsonObject != null && configJsonObject.has("downloadsourceedinburgh"))
            {
                String downloadSourceString = configJsonObject.getString("downloadsourceedinburgh");
                // Source types without a key in setDownloadSourceType are parsed here one by one,
                // and a non-numeric value keeps the old setting.
                try
                {
                    DownloadEstimateTime.downloadSourceTypeEdinburgh = Integer.parseInt(downloadSourceString);
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("setedbrewritedestinationset"))
            {
                BusQueryFacade.setEDBRewriteDestinationSet(configJsonObject.getString("setedbrewritedestinationset"));
            }

            if(configJsonObject != null && configJsonObject.has("maxdbupdateatonetime"))
            {
                String maxDBUpdateString = configJsonObject.getString("maxdbupdateatonetime");
                try
                {
                    Config.maxDBUpdateAtOneTime = Integer.parseInt(maxDBUpdateString);
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("preloadrouteestimatetime"))
            {
                String preLoadRouteEstimateTimeString = configJsonObject.getString("preloadrouteestimatetime");
                try
                {
                    Config.preLoadRouteEstimateTime = preLoadRouteEstimateTimeString;
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("directlyshowdeparturescheduledialog"))
            {
                String directlyShowDepartureScheduleDialog = configJsonObject.getString("directlyshowdeparturescheduledialog");
                try
                {
                    Config.directlyShowDepartureScheduleDialog = directlyShowDepartureScheduleDialog;
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("mapsearchtext"))
            {
                String mapSearchTextString = configJsonObject.getString("mapsearchtext");
                try
                {
                    // Turns each two-character sequence backslash-n from the config into a real
                    // newline. For example, "Line1\nLine2" written with a literal backslash
                    // becomes two lines.
                    Config.mapSearchText = mapSearchTextString.replace("\\n", "\n");
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("mapsearchtexten"))
            {
                String mapSearchTextEnString = configJsonObject.getString("mapsearchtexten");
                try
                {
                    Config.mapSearchTextEn = mapSearchTextEnString.replace("\\n", "\n");
                }
                catch (Exception e)
                {
                }
            }

            if(configJsonObject != null && configJsonObject.has("sinurlroot"))
            {
                String sinURLRootString = configJsonObject.getString("sinurlroot");
                BusRouteFacade.setSinURLRoot(sinURLRootString);
            }

            if(configJsonObject != null && configJsonObject.has("showsinglesgvehicle"))
            {
                String showSingleSGVehicleString = configJsonObject.getString("showsinglesgvehicle");
                Config.bShowSingleSGVehicle = showSingleSGVehicleString.equals("1");
            }

            if(configJsonObject != null && configJsonObject.has("allowsgshowallroutestops"))
            {
                String allowSGRouteStopsString = configJsonObject.getString("allowsgshowallroutestops");
                Config.bAllowSGShowAllRouteStops = allowSGRouteStopsString.equals("1");
            }

            // Runs last and receives the whole config object, which is the empty object created at
            // the top when no request succeeded.
            Config.setStatus(configJsonObject);
        }
        catch(Exception ex)
        {
        }

        // The banner text, or null when there was no event, no notes and no upgrade hint.
        return returnString1;
    }

    /**
     * Runs the config path synchronously on the calling thread, with app type -1 and without the
     * version check or any UI update. It refreshes mCurVersion first so the request carries the
     * installed version. If Config.cityId is empty or any call throws, the exception is swallowed
     * and bInitialized stays false.
     */
    public void downloadConfigOnly(Context context, String language)
    {
        try
        {
            bInitialized = false;

            // The version must be set here because checkNewPackage, which normally fills it, is
            // not called on this path.
            mCurVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            // Cleared so that the upgrade hint is never built on this path.
            hasNewVersion = false;

            // The returned banner text is discarded, and only the side effects on static settings
            // matter here.
            downloadConfig(context, Config.cityId.get(0), -1, language);
            bInitialized = true;
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Performs the network work off the UI thread and then updates the banner on the UI thread.
     * Its result is the banner HTML from downloadConfig, or null.
     */
    private class TrafficEventAndDownloadSourceTypeTask extends AsyncTask<Void, Void, String>
    {
        String mCityCode;
        double mLat, mLog;
        double mRadius;
        int mAppType;
        String mLanguage;
        Context mContext;
        Activity mActivity;

        public TrafficEventAndDownloadSourceTypeTask(Context context, Activity activity, int appType, String cityCode, double lat, double log, double radius, String language)
        {
            mCityCode = cityCode;
            mLat = lat;
            mLog = log;
            mRadius = radius;
            mAppType = appType;
            mLanguage = language;
            mContext = context;
            mActivity = activity;
            // Sets the outer instance's flag, which downloadConfig may change before onPostExecute
            // reads it.
            mInitialMobileAds = true;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected String doInBackground(Void ... params)
        {
            String result = null;
            try
            {
                // The version check must run first: it fills mCurVersion for the config request
                // and sets hasNewVersion, which downloadConfig reads.
                hasNewVersion = checkNewPackage(mContext);
                // An exception in either call leaves the result null, and the banner is then
                // hidden.
                result = downloadConfig(mContext, mCityCode, mAppType, mLanguage);
            }
            catch(Exception e)
            {
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result)
        {
            try
            {
                // Without an activity there are no views to update, so the run is only marked
                // finished.
                if(mActivity == null)
                {
                    bInitialized = true;
                    return;
                }

                MainActivity.changeMenuIcon();

                try
                {
                    // Ads are initialized only if the config did not turn this off through
                    // "initialads".
                    if(mInitialMobileAds)
                        RewardAdsDialog.initialAds(mContext);

                    // For cities with reward ads, the mask button is hidden when reward ads are
                    // off, either in the dialog or in the stored "0" setting. A failure here is
                    // caught on its own so the banner is still handled.
                    if(MainActivity.supportedRewardAdsCity(Config.cityId.get(0)))
                    {
                        Button maskButton = (Button)mActivity.findViewById(R.id.btnMainSubFuncMask);

                        String tmpString = RecentRewardAds.readEnable();

                        if(RewardAdsDialog.enableRewardAds == false || (tmpString != null && tmpString.equals("0")))
                            maskButton.setVisibility(View.GONE);
                    }
                }
                catch(Exception E2)
                {

                }


                LinearLayout llTrafficAccident = (LinearLayout)mActivity.findViewById(R.id.llTrafficAccident);

                // An empty or null message hides the banner container and finishes the run.
                if(result == null || result.isEmpty())
                {
                    llTrafficAccident.setVisibility(View.GONE);
                    bInitialized = true;
                    return;
                }

                //content is not null, set and start scroll
                llTrafficAccident.setVisibility(View.VISIBLE);
                ((HorizontalScrollView)mActivity.findViewById(R.id.svTrafficAccident)).setVisibility(View.VISIBLE);
                final TextView tvTrafficEvent = (TextView)mActivity.findViewById(R.id.tvTrafficAccident);

                // The result is HTML built from font tags and non-breaking spaces, so it is
                // rendered with Html.fromHtml.
                tvTrafficEvent.setText(Html.fromHtml(result));

                Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.longlefttoright);
                // The scroll time grows with message length: 10 s plus 200 ms per character beyond
                // 15. For example, a 40-character string gives 10000 + 25 * 200 = 15000 ms. The
                // length counts the HTML markup too.
                int textLength = result.length() - 15;
                if(textLength < 0)
                    textLength = 0;
                animation.setDuration(10000 + textLength * 200);
                tvTrafficEvent.startAnimation(animation);

                // The banner opens the store page when tapped only if a newer version was found
                // and the config did not clear the flag.
                if(hasNewVersion)
                    tvTrafficEvent.setOnClickListener(clickUpgrade);
            }
            catch(Exception finalE)
            {

            }

            // Reached after the catch as well, so a failure while updating views still marks the
            // run finished.
            bInitialized = true;
        }
    }

    /**
     * Opens the app's store page through a market: URI, using the static context of the latest
     * run.
     */
    View.OnClickListener clickUpgrade = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
            mContext.startActivity(goToMarket);
        }
    };





    /**
     * Shows a given HTML message in the banner of the activity recorded by the last
     * showEventAndSetDownloadSourceType call. It throws inside the try, and the error is printed,
     * if that call never ran.
     */
    public static void startScrollText(String rtMsg)
    {
        try
        {
            LinearLayout llTrafficAccident = (LinearLayout)mActivity2.findViewById(R.id.llTrafficAccident);

            // Unlike onPostExecute, an empty message returns without hiding a banner that is
            // already showing.
            if(rtMsg == null || rtMsg.isEmpty())
            {
                return;
            }

            //content is not null, set and start scroll
            llTrafficAccident.setVisibility(View.VISIBLE);
            ((HorizontalScrollView)mActivity2.findViewById(R.id.svTrafficAccident)).setVisibility(View.VISIBLE);
            final TextView tvTrafficEvent = (TextView)mActivity2.findViewById(R.id.tvTrafficAccident);

            tvTrafficEvent.setText(Html.fromHtml(rtMsg));

            Animation animation = AnimationUtils.loadAnimation(mActivity2, R.anim.longlefttoright);
            int textLength = rtMsg.length() - 15;
            if(textLength < 0)
                textLength = 0;
            // Shorter base time than at startup: 3 s plus 200 ms per character beyond 15. For
            // example, 20 characters give 3000 + 5 * 200 = 4000 ms.
            animation.setDuration(3000 + textLength * 200);
            tvTrafficEvent.startAnimation(animation);
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }

    /**
     * Sends a final log record for the first configured city. It does nothing when no city is
     * configured, and all errors are ignored.
     */
    public static void logout()
    {
        try
        {
            if(Config.cityId != null && Config.cityId.size() > 0)
            {
                String packageName;
                packageName = getPackageName(mContext);
                // Flag 0 here, against 1 at startup. The no-ads flag is false, and the remaining
                // text arguments are empty strings, with no route lists. The returned config is
                // ignored.
                BusQueryFacade.getConfigAndWriteLog(Config.cityId.get(0), mCurVersion, Config.mSerialNo, 0, Config.dbMainFile, Config.sn, packageName + Config.aName, false, "", "", "");
            }
        }
        catch (Exception E)
        {

        }
    }

    /**
     * Returns the stored Pname hint when one exists, otherwise the context's real package name. It
     * returns an empty string if either lookup throws.
     */
    public static String getPackageName(Context context)
    {
        String packageName = "";

        try
        {
            // A stored hint takes priority, so the server sees that name, and the "Pname:" banner
            // note appears alongside it in downloadConfig.
            String pnameString = RecentShowPnameHint.readRecentLanguage();
            if (pnameString != null)
                packageName = pnameString;
            else
                packageName = context.getPackageName();
        }
        catch(Exception E)
        {
        }

        return packageName;
    }
}
