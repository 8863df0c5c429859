/*
 * Prepares the app's bus data at startup. It reads the bundled config, picks a server host, and
 * decides whether the bundled data differs from what is installed. It unpacks bundled zip archives
 * into the bus folder and points the per-city record stores at their files. initialAll runs the
 * steps in the needed order: readConfigAndNewVersion sets bNewVersion, which installResource
 * (called from initialKernel) reads to decide whether to wipe and re-extract the data, and then it
 * waits for the loaders to report ready. Smaller helpers copy streams, extract zip archives,
 * choose the language and app title, and move an old config file to a new name.
 */
package com.calretro.busquerysystemsfm;

import android.content.Context;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemsfm.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystemsfm.recentinfo.CarTracking;
import com.calretro.busquerysystemsfm.recentinfo.FavoriteStop;
import com.calretro.busquerysystemsfm.recentinfo.HostList;
import com.calretro.busquerysystemsfm.recentinfo.MaskedRouteId;
import com.calretro.busquerysystemsfm.recentinfo.NewMenuItem;
import com.calretro.busquerysystemsfm.recentinfo.NextServer;
import com.calretro.busquerysystemsfm.recentinfo.RecentLanguage;
import com.calretro.busquerysystemsfm.recentinfo.RecentMode;
import com.calretro.busquerysystemsfm.recentinfo.RecentUseDiffDB;
import com.calretro.busquerysystemsfm.recentinfo.RecentXiaoMiServiceAlert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBResource {

    /**
     * Set only by readConfigAndNewVersion. installResource returns right after the low-floor and
     * operator data when this is false, so it must be set before initialKernel runs.
     */
    public static boolean bNewVersion = false;

    /**
     * Reads the config, sets the host list and server index, and returns whether the installed
     * data version differs from the bundled one. A testing server from RecentMode takes precedence
     * over the one saved by NextServer, and with neither a random server is chosen. Each server
     * number is reduced modulo the host count, so a saved 7 with 5 hosts gives server 2.
     */
    public static boolean readConfigAndNewVersion(Context context) {
        readConfig(context, true);
        boolean testing = false;
        // initialize server
        try {
            // The saved host list is space-separated, and each entry gets a fixed suffix before
            // replacing Cc's hosts. Any failure here leaves Cc's hosts as they were.
            String svrStr = HostList.read();
            if (svrStr!=null) {
                String[] svrs = svrStr.split(" ");
                for(int i=0;i<svrs.length;i++){
                    svrs[i] = svrs[i]+"yy*";
                }
                Cc.resetHosts(svrs);
            }
        } catch (Exception e) {
        }
        try {
            // A non-numeric testing value throws, is swallowed, and leaves testing false, so the
            // saved server is used instead.
            String testsvr = RecentMode.getTestingServer();
            if (testsvr != null) {
                int isvr = Integer.parseInt(testsvr);
                Cc.setSvr(isvr % Cc.getNumHosts());
                testing = true;
            }
        } catch (Exception e) {
        }
        if (!testing) {
            String svr = NextServer.read();
            if (svr == null) {
                Cc.setSvr(Cc.getRandomSvr());
            } else {
                // A non-numeric saved value is ignored, and Cc keeps whatever server it already
                // had.
                try {
                    int isvr = Integer.parseInt(svr);
                    Cc.setSvr(isvr % Cc.getNumHosts());
                } catch (Exception e) {
                }
            }
        }

        bNewVersion = isNewVersion(context);
        return bNewVersion;
    }

    /**
     * Loads the raw resource named by the config_file string and hands it to Config, passing
     * bDataRemovable through unchanged. An IOException is printed and leaves Config unread.
     */
    public static void readConfig(Context context, boolean bDataRemovable){
        try {
            String filename = context.getResources().getString(R.string.config_file);
            int id = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
            InputStream config = context.getResources().openRawResource(id);
            Config.readConfig(context, config, bDataRemovable);
            config.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the version text stored at Config.versionFile with the bundled version resource. A
     * missing file or any difference counts as new, so a first install always extracts.
     */
    private static boolean isNewVersion(Context context) {
        File fLatestVersion = new File(Config.versionFile);
        if (fLatestVersion.exists()) {
            String pLatestVersion = FileUtil.readBig5File(Config.versionFile);
            String pAppVersion = FileUtil.readBig5Stream(context.getResources().openRawResource(context.getResources().
                    getIdentifier("version", "raw", context.getPackageName())));
            if (pLatestVersion.equals(pAppVersion)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Installs bundled data if needed, then builds the list of database files and loads them
     * through ReadBusInfoDB. It binds the per-city stores to files named with the first city id,
     * recreates the arrival download folder and schedules arrival downloads. Any Throwable is
     * printed and skips the remaining steps.
     */
    public static void initialKernel(Context context, String favorFileInDiffServerIfBis) {
        // install resource before read in dbs
        installResource(context, favorFileInDiffServerIfBis);
        try {
            ReadBusInfoDB.enableLog = Config.bDEBUG;
            ReadBusInfoDB.logFolder = Config.externalStorageRootPath;
            final String diff = RecentUseDiffDB.readRecentMode();
            // Diff databases are used unless RecentUseDiffDB holds exactly "0"; a null value also
            // enables them.
            boolean bDiff =  !((diff!=null) && (diff.equals("0")));
            ArrayList<String> files = new ArrayList<String>();
            for (int i = 0;i<Config.sqlDBFile.size();i++) {
                String pFile = Config.sqlDBFile.get(i);
                // Entries whose path contains /any are left out of the list.
                if (pFile.contains("/any")) {
                    continue;
                }
                // diffBusFolders is read at the same index as sqlDBFile, so the two lists must
                // stay in step.
                String pDiffFolder = Config.diffBusFolders.get(i) +
                        Config.dbRouteInfo(pFile);
                // When the diff folder is valid it is joined to the file with a semicolon, so a
                // file and its folder become "file;folder"; otherwise the file is added alone.
                if (bDiff && Cc.isValidDiffFolder(pDiffFolder)) {
                    pFile = pFile+";"+pDiffFolder;
                }
                files.add(pFile);
            }
            ArrayList<String> maId = MaskedRouteId.readFile();
            // An empty masked-route list is passed on as null rather than as an empty list.
            if (maId == null || maId.size() == 0) {
                maId = null;
            }
            // When the city id list contains the entry wil, the list from GetWillingtonBusData
            // replaces whatever was read from file.
            if (Config.cityId.contains("wil")) {
               maId = GetWillingtonBusData.getMaskedRouteIdToday();
            }
            ReadBusInfoDB.clear();
            ReadStopInfo.clear();
            ReadBusInfoDB.initialize(files, favorFileInDiffServerIfBis, maId);
            FavoriteStop.setfile(Config.favoriteStopFile+Config.cityId.get(0));
            try {
                // Copies the old favorite-stop file to the new name only when the new one is
                // absent; failures are ignored so startup continues.
                importOldConfigFile(Config.favoriteStopFileOld+Config.cityId.get(0),
                        Config.favoriteStopFile+Config.cityId.get(0));
            } catch (Exception e) {
            }
            BusArrivalTimeStop.setfile(Config.busArrivalAlertFile+Config.cityId.get(0));
            CarTracking.setfile(Config.carTackeringFile+Config.cityId.get(0));
            RecentXiaoMiServiceAlert.setfile(Config.recentXiaoMiServiceAlertFile+Config.cityId.get(0));
            // The arrival folder is deleted with its contents and recreated empty on each start,
            // so estimates from a prior run are not kept.
            String actualBusArrivalPath = Config.busArrivalZipFile.get(0);
            if (new File(actualBusArrivalPath).exists()){
                FileUtil.delete(actualBusArrivalPath, true);
            }
            new File(actualBusArrivalPath).mkdirs();
            Config.downloadEstimateTime.scheduleDownloadArrivalInfo(Config.cityId.get(0),
                    Config.busArrivalZipFile.get(0)+"/estimate", Config.RefreshTime);
            Config.getDBOldStatus();
            // city center for nearby search
            try {
                // A line read from the citycenter resource is passed to NearbyAPI; if reading
                // fails, the city center is left unset.
                NearbyAPI.setCityCenter(FileUtil.readLine(context.getResources().openRawResource(context.getResources().
                        getIdentifier("citycenter", "raw", context.getPackageName()))));
            } catch (Exception ex) {
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Low-floor and operator data are read on every start; a failure in that block skips the rest
     * of it, including operator names if the low-floor read failed. Only when bNewVersion is true
     * does it wipe rootBusPath, extract each main zip, and write the version, intro and new-menu
     * files.
     */
    private static void installResource(Context context, String favorFileInDiffServerIfBis) {
        // low floor bus info
        try {
            InputStream is = context.getResources().openRawResource(context.getResources().
                    getIdentifier("lowfloorbus", "raw", context.getPackageName()));
            LowFloorBus.readLowFloorBus(is);
            is.close();
            // operator info
            is = context.getResources().openRawResource(context.getResources().
                    getIdentifier("operatorinfo", "raw", context.getPackageName()));
            LowFloorBus.readOperatorName(is, favorFileInDiffServerIfBis);
            is.close();
        } catch(Exception e) {
        }
        // main
        if (!bNewVersion) {
            return;
        }
        try {
            if (new File(Config.rootBusPath).exists()) {
                FileUtil.delete(Config.rootBusPath, true);
            }
            File fBusPath = new File(Config.rootBusPath);
            fBusPath.mkdirs();
            String sBusPath = fBusPath.getCanonicalPath();
            boolean extracted = true;
            for (int i=0;i<Config.dbMainFile.size(); i++) {
                // extracted stays true only if every archive extracts, and &= still runs each
                // later extraction after a failure.
                extracted &= extractZipFile(context, Config.dbMainFile.get(i),
                        sBusPath);
            }
            // version
            File fVersion = new File(Config.versionFile);
            FileOutputStream out = new FileOutputStream(fVersion);
            InputStream in = context.getResources().openRawResource(context.getResources().
                    getIdentifier("version", "raw", context.getPackageName()));
            copyStream(in, out);
            out.close();
            in.close();
            // The version file is deleted when any extraction failed, so isNewVersion reports new
            // on the next start and extraction is tried again.
            if (!extracted) {
                fVersion.delete();
            }
            // intro file
            File fIntro = new File(Config.introFile);
            out = new FileOutputStream(fIntro);
            in = context.getResources().openRawResource(context.getResources().
                    getIdentifier(Config.introMainFile, "raw", context.getPackageName()));
            copyStream(in, out);
            out.close();
            in.close();
            // new menu item
            File fNew = new File(Config.newmenuitemfile);
            out = new FileOutputStream(fNew);
            in = context.getResources().openRawResource(context.getResources().
                    getIdentifier(Config.newmenuitemMainFile, "raw", context.getPackageName()));
            copyStream(in, out);
            out.close();
            in.close();
            NewMenuItem.setfile(Config.newmenuitemfile);
            // reset db time tag and status
            Config.writeTimeTag();
            Config.clearDBStatus();
            Config.resetfile();
            // clear diff files
            Config.clearAllDiffDB();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies until read returns -1, writing only the count read each time. It closes neither
     * stream, so callers must close them. An IOException is printed and rethrown.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            int bufferSize = 1024;
            while (true) {
                byte[] buffer = new byte[bufferSize];
                int ret = in.read(buffer);
                if (ret == -1) {
                    break;
                }
                out.write(buffer, 0, ret);
            }
        } catch(IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Extracts the raw resource named resid into outpath. A missing resource counts as success and
     * returns true; only an exception during extraction returns false, which installResource uses
     * to decide whether to keep the version file.
     */
    public static boolean extractZipFile(Context context, String resid, String outpath) {
        int id = -1;
        try {
            id = context.getResources().getIdentifier(resid, "raw", context.getPackageName());
        } catch (Exception ex) {}
        if (id<=0) {
            return true;
        }
        InputStream in = context.getResources().openRawResource(id);
        if (in == null) {
            return true;
        }
        try {
            ZipInputStream zipIn = new ZipInputStream(in);
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String filePath = entry.getName();
                File f = new File(outpath, filePath);
                // Entries whose canonical path doesn't start with outpath are skipped, so names
                // containing .. cannot write outside the target. The comparison needs a canonical
                // outpath, which installResource passes in.
                if (!f.getCanonicalPath().startsWith(outpath)) {
                    System.out.println("Not Correct Path");
                    entry = zipIn.getNextEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                } else {
                    // Parent folders are created first, because an archive can list a file before
                    // its directory entry.
                    File parent = new File(f.getParent());
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    FileOutputStream out2 = new FileOutputStream(f);
                    // ZipInputStream returns -1 at the end of the current entry, so copyStream
                    // copies just that entry before getNextEntry moves on.
                    copyStream(zipIn, out2);
                    out2.close();
                }
                entry = zipIn.getNextEntry();
            }
            zipIn.close();
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Extracts a zip file on disk at resid into outpath with the same path check; any error ends
     * extraction silently and no result is returned.
     */
    public static void extractZipFile(String resid, String outpath) {
        try {
            FileInputStream in = new FileInputStream(resid);
            ZipInputStream zipIn = new ZipInputStream(in);
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String filePath = entry.getName();
                File f = new File(outpath, filePath);
                if (!f.getCanonicalPath().startsWith(outpath)) {
                    System.out.println("Not Correct Path");
                    entry = zipIn.getNextEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                } else {
                    File parent = new File(f.getParent());
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    FileOutputStream out2 = new FileOutputStream(f);
                    copyStream(zipIn, out2);
                    out2.close();
                }
                entry = zipIn.getNextEntry();
            }
            zipIn.close();
        } catch(Exception ex) {
        }
    }


    /**
     * Reads the config before initialKernel because installResource depends on bNewVersion. After
     * starting the config download, it polls every 100 ms, up to 200 times (about 20 s) for
     * ReadBusInfoDB and up to 20 times (about 2 s) for the source type, and returns even if
     * neither is ready.
     */
    public static void initialAll(Context context, String favorFileInDiffServerIfBis) {
        try {
            // read config first
            readConfigAndNewVersion(context);
            initialKernel(context, favorFileInDiffServerIfBis);
            ShowEventAndMotcSourceType source = new ShowEventAndMotcSourceType();
            source.downloadConfigOnly(context, favorFileInDiffServerIfBis);
            int i = 0;
            while ((!ReadBusInfoDB.isInitialized()) && (i<200)) {
                i++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            i = 0;
            while ((!ShowEventAndMotcSourceType.bInitialized)&&(i<20)) {
                i++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

        } catch(Exception ex) {
        }

    }

    /**
     * Returns the saved language or, if none is saved, the language string resource; "Zh_tw" is
     * kept only if reading throws first. The configured translation dictionary is tried first,
     * with translationglobal as the fallback when the name is blank or the load fails.
     */
    public static String getLanguageAndSetTranslationEncoding(Context context) {
        String recentLanguage = "Zh_tw";
        try {
            recentLanguage = RecentLanguage.readRecentLanguage();
            if (recentLanguage==null) {
                String defaultLanguage = context.getResources().getString(R.string.language);
                recentLanguage = defaultLanguage;
            }
            String translationFile = context.getResources().getString(R.string.translation);
            if (translationFile!=null && !translationFile.isEmpty()) {
                if (!Translation.readDict(context, translationFile)) {
                    Translation.readDict(context, "translationglobal");
                }
            } else {
                Translation.readDict(context, "translationglobal");
            }
            Translation.setLanguage(recentLanguage);
            String encoding = context.getResources().getString(R.string.chineseencoding);
            // The encoding is changed only when the resource is non-empty; otherwise Translation
            // keeps its current one.
            if (encoding!=null && !encoding.isEmpty()) {
                Translation.setEncoding(encoding);
            }
        } catch (Exception e) {
        }
        return recentLanguage;
    }

    /**
     * Only the exact value "En" selects the English title, and any other language gets the Chinese
     * title. A null language throws.
     */
    public static String getAppName(Context context, String recentLanguage) {
        if (recentLanguage.equals("En")) {
            return context.getResources().getString(R.string.languagetitleen);
        } else {
            return context.getResources().getString(R.string.languagetitlezh);
        }
    }

    /**
     * Moves oldFile to newFile by copying and then deleting. Nothing happens if newFile already
     * exists or oldFile is missing, so a repeat call never overwrites migrated data.
     */
    public static void importOldConfigFile(String oldFile, String newFile) {
        try {
            File f = new File(oldFile);
            File fNew = new File(newFile);
            if (fNew.exists()) {
                return;
            }
            if (!f.exists()) {
                return;
            }
            FileInputStream is = new FileInputStream(f);
            FileOutputStream os = new FileOutputStream(fNew);
            copyStream(is, os);
            is.close();
            os.close();
            f.delete();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
