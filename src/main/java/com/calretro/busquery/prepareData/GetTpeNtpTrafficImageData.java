package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpUploadUtil;
import com.calretro.busquery.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class GetTpeNtpTrafficImageData {
    
    public static String HKTRAFFICZIPFILE = "hktrafficimage.zip";
    public static String SPEEDCAMERAZIPFILE = "speedcamera.zip";
    public static String TRAFFICZIPFILE = "trafficimage.zip";
    public static String MOTCBIKEZIPFILE = "motcbikeimage.zip";
    public static final String UTF8_BOM = "\uFEFF";
    
    public boolean bHttpDownloadOk=false;
    public boolean DEBUG=false;
    
    private String parseSpeedCameraJson(String jsonstr)
    {
    	StringBuilder sb=new StringBuilder();
    	
    	try {
    	
    		//使用body生成 JSONObject
    		JSONObject jsonObject = new JSONObject(jsonstr);
    		
    		//解析success 看是否為True
    		Boolean success=jsonObject.getBoolean("success");
    		if (success==null || success==false) {
    			return sb.toString();
    		}
    		
    		JSONObject result=jsonObject.getJSONObject("result");
    		JSONArray records=result.getJSONArray("records");
    		for (int i=1;i<records.length();i++) {
    			
    			String cityName="";
    			String regionName="";
    			String jobNumber="";
    			String kind="";
    			String statisQuotaAddress="";
                String speedControlLimit="";
                String speedControlLocation;
                String name;

    			JSONObject speedcamera=records.getJSONObject(i);
    			cityName=String.valueOf(speedcamera.getString("CityName"));
    			regionName=speedcamera.getString("RegionName");
    			kind=String.valueOf(speedcamera.getString("DeptNm"));
    			jobNumber=speedcamera.getString("BranchNm");
    			statisQuotaAddress=speedcamera.getString("Address");
    			speedControlLimit=speedcamera.getString("limit");
                speedControlLocation=speedcamera.getString("direct");
				
                Double Lat=0.0,Lon=0.0;
                try {
                	Lat=Double.parseDouble(speedcamera.getString("Latitude"));
                } catch(Exception ex)
                {
                }
                try {
                	Lon=Double.parseDouble(speedcamera.getString("Longitude"));
                } catch(Exception ex)
                {
                }

                if (speedControlLocation.isEmpty()) speedControlLocation="雙向";
    		    name = speedControlLocation + " 速限:" + speedControlLimit;
    					
    			if (!sb.toString().isEmpty()) sb.append("\n");
			
    			if (!statisQuotaAddress.isEmpty() && !name.isEmpty()) {
                    statisQuotaAddress = statisQuotaAddress.replace(",", "");
                    statisQuotaAddress = statisQuotaAddress.replace("\n", "");
                    statisQuotaAddress = statisQuotaAddress.replace("\r", "");
                    name = name.replace(",", "");
                    name = name.replace("\n", "");
                    name = name.replace("\r", "");
    					
                    sb.append(statisQuotaAddress + "," + name+","+Lat+","+Lon);
    			}

    			
    		}
    		
      } catch (Exception ex)
      {
          ex.printStackTrace();
      }

      return sb.toString();

    }
    
    
    private String downloadToFileWithRetry(String fileUrl, String fileName, int nTry) {
        
        String bodyString = null;
		    while (nTry > 0) {
		        try {
		            if (DEBUG) System.out.println("[BUS] Downloading ...." + fileUrl);
		            
		            URL url = new URL(fileUrl);

		            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
		            int responseCode = 0;
		            
		            httpConn.setRequestMethod("GET");
		            httpConn.setRequestProperty("User-Agent", USER_AGENT);
		            responseCode = httpConn.getResponseCode();
		            // always check HTTP response code first
		            if (responseCode == HttpURLConnection.HTTP_OK ) {
		                
		                // opens input stream from the HTTP connection
		                InputStream inputStream = httpConn.getInputStream();
		                ByteArrayOutputStream bos = new ByteArrayOutputStream();
		                int bytesRead = -1;
		                byte[] buffer = new byte[8192];
		
		                while ((bytesRead = inputStream.read(buffer)) > 0) {
		                    bos.write(buffer, 0, bytesRead);
		                }
		                
		                byte[] array = bos.toByteArray();

		                bodyString = new String(array, "UTF-8");
		                bos.close();
		                inputStream.close();
		                if (DEBUG) System.out.println("File downloaded to "+fileName);
		
		            } else {
		                if (DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
		            }
		            
		            httpConn.disconnect();
		        } catch (MalformedURLException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		        catch (Exception ex)
		        {
		            ex.printStackTrace();
		        }
		        if (bodyString != null) break;
		        nTry--;
		        if (DEBUG) System.err.println("Retry downloading http, nTry=" + nTry);
		    }
		
		    if (bodyString == null) return null;
		
		//Write string to file
		    FileUtil.writeFile(fileName, bodyString);
		
		    return bodyString;
	   }
    
    public static String downloadHKTrafficFile(String fileDir) {
        String ret = downloadTrafficZipFile(fileDir, HKTRAFFICZIPFILE);
        return ret;
    }
    public static String downloadMOTCBikeFile(String fileDir) {
        String ret = downloadTrafficZipFile(fileDir, MOTCBIKEZIPFILE);
        return ret;
    }
    public static String downloadSpeedCameraFile(String fileDir) {
        String ret = downloadTrafficZipFile(fileDir, SPEEDCAMERAZIPFILE);
        return ret;
    }
    
    public static String downloadTrafficImageFile(String fileDir) {
        String ret = downloadTrafficZipFile(fileDir, TRAFFICZIPFILE);
        return ret;
    }
    
    public static String downloadTrafficZipFile(String fileDir, String zipFile) {
    	
        String result=null;
        
        try {
            File dir=new File(fileDir);
            if (!dir.exists())
                dir.mkdirs();
    	
            boolean bDownloadVersionOk=false;
            String version;
            String versionFile = fileDir + "/" + zipFile + ".version";
            String version0 = new File(versionFile).exists() ? FileUtil.read(versionFile,"UTF-8") : null;
            
            String trafficUrl =
                    "DownloadBusDatazz*" + zipFile + ".version";
            bDownloadVersionOk = BusDataFetcher6.downloadFile(trafficUrl, fileDir, false);
    	    
            if (bDownloadVersionOk) {
                version = FileUtil.read(versionFile,"UTF-8");
                boolean bNewVersion=true;
                if (version0!=null && version0.equals(version)) bNewVersion=false;
                
                boolean bDownload=bNewVersion;
                
                if (bDownload) {
                    /* delete all csv files */
                    File files[]=dir.listFiles();
                    for (int i=0;i<files.length;i++)
                    {
                        if (files[i].getName().contains(".csv"))
                        {
                            files[i].delete();
                        }
                    }
                    
                    trafficUrl =
                            "DownloadBusDatazz*" + zipFile;
                    bDownloadVersionOk = BusDataFetcher6.downloadFile(trafficUrl, fileDir, true);
                }
                
                if (bDownload == false ||
                        bDownload != false && bDownloadVersionOk==true) {
                    /* read all csv files and concat string */
                    File folder = new File(fileDir);
                    File[] listOfFiles = folder.listFiles();

                    /* read all files */
                    StringBuilder sb = new StringBuilder();
                    int nFile = 0;
                    for (int i = 0; i < listOfFiles.length; i++) {
                        if (listOfFiles[i].getName().contains(".csv"))
                        {
                            String file = fileDir + "/"+listOfFiles[i].getName();
                            String content = FileUtil.read(file,"UTF-8");
                            if (nFile > 0) sb.append("\n");
                            sb.append(content);
                            nFile++;
                        }
                    }

                    result = sb.toString();
                }
            }
        }
        catch (Exception ex) {
        	
        }
    	
        return result;
    }
    
    
    
    public static void getAllTrafficImage(String outDir)
    {
        GetTpeNtpTrafficImageData g = new GetTpeNtpTrafficImageData();
        g.DEBUG = true;
        
        File dir = new File(outDir);
        if (!dir.exists())
            dir.mkdirs();
        
        g.getKaoHsungTrafficImageData("tmp",outDir+"/kstrafficimage.csv");
        g.getTaiChungTrafficImageData("tmp",outDir+"/taichungtrafficimage.csv");
        TrafficDataFetcher.exportTrafficImage("Highway,Freeway", outDir+"/highwaytrafficimage.csv");
        g.getTainanTrafficImageData("tmp",outDir+"/tainantrafficimage.csv");
        TrafficDataFetcher.exportTrafficImage("tpe,ntp", outDir+"/tpentptrafficimage.csv");
        TrafficDataFetcher.exportTrafficImage("tao,pin,hsc,hsn,kee,yil,chc,hua",outDir+"/taopinhsctrafficimage.csv");
        g.getSpeedCameraData(outDir);
      
    }
    
    
    
    public static void main(String[] args) {
    	
        uploadTrafficData();
        
        System.exit(1);
        
        GetTpeNtpTrafficImageData g=new GetTpeNtpTrafficImageData();
        g.getKeelungTrafficImageData("tmp","tmp/keelungtrafficimage.csv");
        
        g.DEBUG = true;
        
        String outDir="alltracfficimagedata";
        
        File dir=new File(outDir);
        if (!dir.exists())
            dir.mkdirs();
        
        String tmpdir="tmp";
        
        dir=new File(tmpdir);
        if (!dir.exists())
            dir.mkdirs();
        
        /* 基隆 */
        g.getKeelungTrafficImageData(tmpdir,tmpdir+"/keelungtrafficimage.csv");
        
        
        
        outDir="KaoHsungTrafficImage";
        dir=new File(outDir);
        if (!dir.exists())
            dir.mkdirs();
        
        /* 高雄市 */
        g.getKaoHsungTrafficImageData(tmpdir,outDir+"/kstrafficimage.csv");
        
        outDir="CountryTrafficImagexxx";
        dir=new File(outDir);
        if (!dir.exists())
            dir.mkdirs();
        getAllTrafficImage(outDir);
        
    }

    public static String sortCSV(String input)
    {
        return input;
    }
    public static String uploadTrafficData(String trafficFile) {
        
        String errStr="";
        
        /* 儲存本地的檔案 */
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date date = new Date();
		String curTime = sdf.format(date);
        
		String updateTimeFile=trafficFile + ".version";
        
        FileUtil.writeFile(updateTimeFile,curTime);
        
        JSONArray servers = FtpUploadUtil.fetchServers();
        System.out.println(servers);
        
        
        FtpUploadUtil.runRemoteCommand("getlog");
        
        
        String arr[] = new String[servers.length()];
        for (int i=0;i<servers.length();i++)
        {
            JSONObject server=servers.getJSONObject(i);
            String domain=server.getString("domain");

            arr[i] = domain+"/";
        }

        ServerPool.setServers(arr);
        
        for (int i=0;i<servers.length();i++) {
        	
            ServerPool.setIndex(i);
        	
            JSONObject server=servers.getJSONObject(i);
            
            String ftptxt=server.getString("ftpserver");
            String user=server.getString("user");
            String password=server.getString("password");

            String ftpserverStr=ftptxt+","+user+","+password;
            System.out.println("Upload to " + ftpserverStr);

            ArrayList<String> arrUpload= new ArrayList<>();
            arrUpload.add(trafficFile);
            arrUpload.add(updateTimeFile);

            for (String newCsv : arrUpload)
            {
                boolean upload=false;
                String result="1";
                int nTry=4;
                while (nTry>0) {
                    System.out.println("Uploading " + newCsv);
                    result = FtpUploadUtil.uploadFile(ftpserverStr, newCsv, "/public_html/DownloadBusData");
                    if (!result.equals("1")) {
                        System.err.println("Upload " + newCsv + " to server " + i + " failed");
                        nTry--;
                        System.out.println("Retry: " + nTry);
                        continue;
                    }
                    upload=true;
                    break;
                }
        	
                if (!upload) {
                    String errMsg = "Still can not ftp " + newCsv + " to server " + i;
                    System.err.println(errMsg);
                    errStr += errMsg + "\n";
                }
            }
                
        }
        
        return errStr;
        
    }
    
    public static void uploadTrafficData() {
        String trafficImagePath=System.getProperty("busquery.trafficImagePath", "D:/ASUS/SVNHOME/BusQuerySystemAndroidStudio/BusQueryApp/BusQuerySystem/src/main/res/raw/");
        
        String arr[]={
                "highwaytrafficimage.csv",
                "kstrafficimage.csv",
                "taichungtrafficimage.csv",
                "tainantrafficimage.csv",
                "tpentptrafficimage.csv",
                "taopinhsctrafficimage.csv",
                };
        ArrayList<String> filelist=new ArrayList<String>();
        for (int i=0;i<arr.length;i++)
        {
            filelist.add(trafficImagePath+arr[i]);
        }
        String zipFile = TRAFFICZIPFILE;
        zipAndUploadTrafficData(zipFile,filelist);
        
        filelist= new ArrayList<>();
        String arr2[]={
                "motcbike.csv",
        };
        for (int i=0;i<arr2.length;i++)
        {
            filelist.add(trafficImagePath+arr2[i]);
        }
        zipFile=MOTCBIKEZIPFILE;
        zipAndUploadTrafficData(zipFile,filelist);

        filelist= new ArrayList<>();
        String arr3[]={
                "speedcameratw.csv",
        };
        for (int i=0;i<arr3.length;i++)
        {
            filelist.add(trafficImagePath+arr3[i]);
        }
        zipFile=SPEEDCAMERAZIPFILE;
        zipAndUploadTrafficData(zipFile,filelist);

        filelist= new ArrayList<>();
        String arr4[]={
                "hktrafficimage.csv",
        };
        for (int i=0;i<arr4.length;i++)
        {
            filelist.add(trafficImagePath+arr4[i]);
        }
        zipFile=HKTRAFFICZIPFILE;
        zipAndUploadTrafficData(zipFile,filelist);
    }
    
    public static void zipAndUploadTrafficData(String zipFile, ArrayList fileList) {
        File f=new File(zipFile);
        if (f.exists())
            f.delete();
        ArrayList<String> filelist=new ArrayList<String>();
        for (int i=0;i<fileList.size();i++)
        {
            filelist.add((String)fileList.get(i));
        }
        ZipUtil.zipFiles(filelist, zipFile);
        
        uploadTrafficData(zipFile);
    }

    
    public String getChiayiTrafficImageData(String outDir) {
        String chiayiCameraJsonFile = outDir+"/camerachiayi.json";
        downloadBusInfo("http://" + System.getProperty("busquery.fixedIpHost", "61.60.38.53") + "/xmlcenter/cctv_info.xml",chiayiCameraJsonFile);
        
        String cameraInfoCSV = parseChiayiCCTVFile(chiayiCameraJsonFile);
        return cameraInfoCSV;
    }
    
    public String composeTpeCameraCSV(JSONArray fileJson, String needInfo) {
        
        StringBuilder sb=new StringBuilder();
        
        try {
            for (int i = 0; i < fileJson.length(); i++) {
                
                JSONObject object = fileJson.getJSONObject(i);
                
                String name = object.getString("name");
                name = name.replace(",","");
                name = name.replace("\n","");
                name = name.replace("\r","");
                
                name=name.replaceAll("\\(.*?\\)", "");
                
                JSONObject points = object.getJSONObject("Point");
                String coordinates = points.getString("coordinates");
                String[] lonLat = coordinates.split(",");
                
                String longitude = lonLat[0];
                String latitude = lonLat[1];
                String description = object.getString("description");
                
                description = description.replaceAll(".*?cctvid=(\\d+).*", "$1");

                String cctvUrl=needInfo+description;
                
                if (!sb.toString().isEmpty()) sb.append("\n");
                
                sb.append(name+","+cctvUrl+","+latitude+","+longitude);
                
            }
        } catch(Exception ex)
        {
        }
        
        return sb.toString();
        
    }
    
    public String getKmlUrl(String jsonfile) {
        try {
            String lines[]=FileUtil.readLine(jsonfile);
            StringBuilder sb=new StringBuilder();
            for (int i=0;i<lines.length;i++)
            	sb.append(lines[i]);
            	
            Pattern pattern = Pattern.compile("originalCctvKml = \"(.*?)\"");

            Matcher matcher = pattern.matcher(sb.toString());

            if (matcher.find()) {
              return matcher.group(1);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
    
    public String getNeedInfo(String jsonfile) {
        try {
        	String lines[]=FileUtil.readLine(jsonfile);
            StringBuilder sb=new StringBuilder();
            for (int i=0;i<lines.length;i++)
            	sb.append(lines[i]);
            	
            Pattern pattern = Pattern.compile("else\\{\\t\\t\\t\\t\\tneedInfo = \"src=\\\\\"(.*?ccd_id=)\"");

            Matcher matcher = pattern.matcher(sb.toString());

            if (matcher.find()) {
              return matcher.group(1);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
    
      /**
      * 下載BusInfo（檔案）
      * */
    public boolean downloadBusInfo(String fileUrl, String fileName) {
        BusInfoDownloadThread l = new BusInfoDownloadThread(this, fileUrl, fileName);
          l.start();
          try {
            l.join();
          } catch (InterruptedException e) {
              e.printStackTrace();
          }
          return false;
    }

    private final static String USER_AGENT = "Mozilla/5.0";

    /**
      * 下載BusInfo（檔案）
      * */
    public boolean downloadBusInfoInside(String fileUrl, String fileName) {
          
      String httpUrl=fileUrl.replace("+","%20");
          
      URL url = null;
      HttpURLConnection httpConn = null;
    
      if (httpUrl.contains("https")){
          return downloadToFileWithRetry(fileUrl, fileName, 1) != null;
      }

      /* http: after a 301/302 reply the same url is requested again */
      boolean bRedirected = false;
      while (true) {
      try {
            if (DEBUG) System.out.println("[BUS] Downloading ...." + httpUrl);
      
            url = new URL(httpUrl);
      
            httpConn = (HttpURLConnection) url.openConnection();
            int responseCode = 0;
            
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("User-Agent", USER_AGENT);
            responseCode = httpConn.getResponseCode();
            // always check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    responseCode==HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode==HttpURLConnection.HTTP_MOVED_PERM) {
              
                // opens input stream from the HTTP connection
                InputStream inputStream = httpConn.getInputStream();

                // opens an output stream to save into file
                FileOutputStream outputStream = new FileOutputStream(fileName);

                int bytesRead = -1;
                byte[] buffer = new byte[8192];

                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.close();
                inputStream.close();
                
                if (DEBUG) System.out.println("File downloaded to "+fileName);
                if ((responseCode==HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode==HttpURLConnection.HTTP_MOVED_PERM) && !bRedirected) {
                    bRedirected = true;
                    httpConn.disconnect();
                    continue;
                }
            } else {
              if (DEBUG) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
              httpConn.disconnect();
              return bRedirected;
            }
            httpConn.disconnect();
            return true;
      } catch (MalformedURLException e) {
          e.printStackTrace();
          return bRedirected;
      } catch (IOException e) {
          e.printStackTrace();
          return bRedirected;
      }
      }
    }

      
    public String getCountryTrafficImageData(String outDir) {
          String tbCameraJsonFile = outDir+"/cameracountry.json";
          downloadBusInfo("https://thbapp.thb.gov.tw/opendata/cctv/info/cctvs.xml",tbCameraJsonFile);
          
          String cameraInfoCSV = parseCountryTrafficCCTVFile(tbCameraJsonFile);
          return cameraInfoCSV;
    }

    
      /**
    * 
     * @param jsonFile
    * @return 注意：有一些點位坐標-99
    */
    public String parseCountryTrafficCCTVFile(String jsonFile) {
          StringBuilder sb=new StringBuilder();
          try {
              String lines[]=FileUtil.readLine(jsonFile);
              for (int i=0;i<lines.length;i++)
                  sb.append(lines[i]);

              JSONObject obj =XML.toJSONObject(sb.toString());

                JSONArray cctvArr = obj.getJSONObject("CCTVList").getJSONObject("CCTVs").getJSONArray("CCTV");
            
                sb=new StringBuilder();
                for (int i = 0; i < cctvArr.length(); i++) {
                    JSONObject busStopObj =  cctvArr.getJSONObject(i);

                    double px = busStopObj.getDouble("PositionLon");
                    double py = busStopObj.getDouble("PositionLat");
                    String name = busStopObj.getString("SurveillanceDescription");
                    name=name.replace(",", "");
                    name=name.replace("\n", "");
                    name=name.replace("\r", "");
                    
                    
                    String id = busStopObj.getString("CCTVID");
                    String url = busStopObj.getString("VideoStreamURL");
                    
                    if (name.contains("-99") || url==null) {
                        continue;
                    }
                    
                    if (!sb.toString().isEmpty()) sb.append("\n");
                    String urlStr = url.replace(",", "@@");
                    sb.append(name+","+urlStr+","+py+","+px);
                }
          } catch(Exception ex) {
              ex.printStackTrace();
          }
          return sb.toString();
      }

      
      public HashMap parseHighwayDynamicCCTVFile(String inputFile, int unzipped) {
          HashMap camId2imgUrl=new HashMap();
          StringBuilder sb=new StringBuilder();
          try {
              // Decompressing the GZIP file
              String zipfile=inputFile;
              if (unzipped==0) {
                  String output = inputFile+"un";
                  gunzipIt(inputFile,output);
                  zipfile=output;
              }
        
              String lines[]=FileUtil.readLine(zipfile);
              for (int i=0;i<lines.length;i++)
                  sb.append(lines[i]);

              JSONObject obj =XML.toJSONObject(sb.toString());

              JSONArray cctvArr = obj.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
          
              sb=new StringBuilder();
              for (int i = 0; i < cctvArr.length(); i++) {
                  JSONObject busStopObj =  cctvArr.getJSONObject(i);
                  String strNo = busStopObj.getString("cctvid");
                  Object obj2 = busStopObj.get("url");
                  String imgUrl = obj2.toString();
                  if (imgUrl.equals("-99")) continue;
                  camId2imgUrl.put(strNo, imgUrl);
              }
          } catch(Exception ex) {
              ex.printStackTrace();
          }
          return camId2imgUrl;
      }

    public String parseHighwayStaticCCTVFile(HashMap camid2imgUrlMap,String jsonFile, int unzipped) {
          StringBuilder sb=new StringBuilder();
          try {
              // Decompressing the GZIP file
              String zipfile=jsonFile;
              if (unzipped==0) {
                  String output = jsonFile+"un";
                  gunzipIt(jsonFile,output);
                  zipfile=output;
              }

              String lines[]=FileUtil.readLine(zipfile);
              for (int i=0;i<lines.length;i++)
                  sb.append(lines[i]);

              JSONObject obj =XML.toJSONObject(sb.toString());

              JSONArray cctvArr = obj.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
          
            sb=new StringBuilder();
            for (int i = 0; i < cctvArr.length(); i++) {
                JSONObject busStopObj =  cctvArr.getJSONObject(i);

                double px = busStopObj.getDouble("px");
                double py = busStopObj.getDouble("py");
                String name = busStopObj.getString("roadsection");
                name=name.replace(",", "");
                name=name.replace("\n", "");
                name=name.replace("\r", "");

                String id = busStopObj.getString("cctvid");
                String url = (String) camid2imgUrlMap.get(id);
                
                if (name.contains("-99") || url==null) {
                    continue;
                }

                if (!sb.toString().isEmpty()) sb.append("\n");
                String urlStr = url.replace(",", "@@");
                
                sb.append(name+","+urlStr+","+py+","+px);
                
            }
          } catch(Exception ex) {
              ex.printStackTrace();
          }
          return sb.toString();
      }
    
    public boolean getTrafficImageData(String outDir, String outPathName) {
        String tbCameraJsonFile = outDir+"/cameratpe.json";
        String url = "http://tms.bote.taipei.gov.tw/ttc2/js/serverXml.js?v=20131125";
        downloadBusInfo(url,tbCameraJsonFile);
        
        String kmlUrl=getKmlUrl(tbCameraJsonFile);
        url=kmlUrl;
        
        String localFileKMLFileName = outDir+"/tpecamera.kml";
        downloadBusInfo(url,localFileKMLFileName);
        JSONArray tpecam = parsingKMLFile(localFileKMLFileName);
        
        String needInfoJsFile=outDir+"/needInfo.html";
        downloadBusInfo("http://tms.bote.taipei.gov.tw/ttc2/js/ttc2.js?ver=20131125",needInfoJsFile);

        String needInfo=getNeedInfo(needInfoJsFile);
        
        String tpeCsvStr=composeTpeCameraCSV(tpecam,needInfo);
        
        String ntpCameraJsonFile = outDir+"/camerantp.json";
        downloadBusInfo("http://atis.ntpc.gov.tw/api/ATMSDeviceVisible",ntpCameraJsonFile);
        String ntpCsvStr=parseNTPKMLFile(ntpCameraJsonFile);

        //Merge tpeCsvStr and ntpCsvStr
        FileUtil.writeFile(outPathName,tpeCsvStr + "\n" + ntpCsvStr);
        return true;
    }

      
    public JSONArray parsingKMLFile(String localFileKMLFileName) {
          JSONArray array=null;
          try {
              String lines[]=FileUtil.readLine(localFileKMLFileName);
              StringBuilder sb=new StringBuilder();
              for (int i=0;i<lines.length;i++)
                  sb.append(lines[i]);

              JSONObject kml = XML.toJSONObject(sb.toString());
              if (DEBUG) System.out.println(kml.toString());

              array = kml.getJSONObject("kml").getJSONObject("Document").getJSONObject("Folder").getJSONArray("Placemark");
              
          }
          catch(Exception ex) {
              ex.printStackTrace();
          }
          
          return array;
      }
    
      public NearbyQueryInfo parseTrafficImage(String stage1Result) {
          ArrayList<NearbyInfo> arr = new ArrayList<>();
          NearbyQueryInfo info=null;
          try {
              String os[]=stage1Result.split("\n");
              
              for (int i=0;i<os.length;i++) {
                  String cols[]=os[i].split(",");
                  int index=i+1;
                  String id=""+index;
                  double lat=Double.parseDouble(cols[2]);
                  double lon=Double.parseDouble(cols[3]);
                  String dataSource="trafficcamera:"+id;
                  String url=cols[1].replace("@@",",");
                  String nearByAddressName=cols[0];

                  NearbyInfo item=new NearbyInfo(lat, lon, nearByAddressName, url, dataSource, 0.0d, "");
                  arr.add(item);
              }

              info = new NearbyQueryInfo(null,arr);
          } catch(Exception ex)
          {
              ex.printStackTrace();
          }
          
          return info;
      }

      public NearbyQueryInfo parseHighwayImage(String stage1Result) {
          ArrayList<NearbyInfo> arr = new ArrayList<>();
          NearbyQueryInfo info=null;
          try {
              String os[]=stage1Result.split("\n");
              
              for (int i=0;i<os.length;i++) {
                  String cols[]=os[i].split(",");
                  int index=i+1;
                  String id=""+index;
                  double lat=Double.parseDouble(cols[2]);
                  double lon=Double.parseDouble(cols[3]);
                  String dataSource="highwaycamera:"+id;
                  String url=cols[1].replace("@@",",");
                  String nearByAddressName=cols[0];

                  NearbyInfo item=new NearbyInfo(lat, lon, nearByAddressName, url, dataSource, 0.0d, "");
                  arr.add(item);
              }

              info = new NearbyQueryInfo(null,arr);
          } catch(Exception ex)
          {
              ex.printStackTrace();
          }
          
          return info;
      }
      
      public String parseNTPKMLFile(String localFileKMLFileName) {
          StringBuilder sb=new StringBuilder();
          try {
              String lines[]=FileUtil.readLine(localFileKMLFileName);
              for (int i=0;i<lines.length;i++)
                  sb.append(lines[i]);

              JSONArray kml = new JSONArray(sb.toString());
              if (DEBUG) System.out.println(kml.toString());

              sb=new StringBuilder();
              for (int i=0;i<kml.length();i++) {
                  JSONObject obj=kml.getJSONObject(i);
                  String type=obj.getString("TYPE");
                  if (!type.equals("CCTV"))
                      continue;
                  
                  double lon=obj.getDouble("X");
                  double lat=obj.getDouble("Y");
                  String name = obj.getString("POSITION");
                  name = name.replace(",", "");
                  name = name.replace("\n", "");
                  name = name.replace("\r", "");
                  String id=obj.getString("ID");
                  String imgUrl = "http://atis.ntpc.gov.tw/ATIS/ShowFrame4CCTV/"+id;
                  if (!sb.toString().isEmpty()) sb.append("\n");
                  sb.append(name+","+imgUrl+","+lat+","+lon);
              }
          } catch(Exception ex) {
              ex.printStackTrace();
          }
          return sb.toString();
    }
      
    public boolean getTainanTrafficImageData(String outDir, String outPathName) {
        
        String tainanJsonFile=outDir+"/cameraks.json";
        downloadBusInfo("http://" + System.getProperty("busquery.fixedIpHost", "60.249.210.49") + "/opendata/pub/json/cctv/20170614/cctv_info.xml",tainanJsonFile);
        
        String tainanTrafficImageCSV=parseTainanCCTVFile(tainanJsonFile);
        String chiayiTrafficImageCSV=getChiayiTrafficImageData(outDir);
        if (!chiayiTrafficImageCSV.isEmpty())
            tainanTrafficImageCSV += "\n" + chiayiTrafficImageCSV;
        
        FileUtil.writeFile(outPathName,sortCSV(tainanTrafficImageCSV));
        
        return true;
    }
    
    public boolean getTaiChungTrafficImageData(String outDir, String outPathName) {
        
        String kstrafficImageJsonFile=outDir+"/cameraks.json";

        String url = "http://e-traffic.taichung.gov.tw/taichungexportxml/CCTV_Info.ashx";
        downloadBusInfo(url,kstrafficImageJsonFile);

        String taiChungTrafficImageCSV=parseTaiChungCCTVFile(kstrafficImageJsonFile);

        FileUtil.writeFile(outPathName,taiChungTrafficImageCSV);

        return true;
    }
    
    public boolean getKaoHsungTrafficImageData(String outDir, String outPathName) {
        
        String kstrafficImageJsonFile=outDir+"/cameraks.json";

        String url = "http://xml11.kctmc.nat.gov.tw:8080/XML/cctv_info.xml";
        downloadBusInfo(url,kstrafficImageJsonFile);

        FileUtil.writeFile(outPathName,parseKSCCTVFile(kstrafficImageJsonFile));

        return true;
    }
    
    public boolean getKeelungTrafficImageData(String outDir, String outPathName) {
        
        String keelungCameraJsonFile=outDir+"/camerakeelung.json";

        String url = "http://" + System.getProperty("busquery.fixedIpHost", "117.56.45.196") + "/exchange_data/kml/cctv.kml";
        downloadBusInfo(url,keelungCameraJsonFile);

        FileUtil.writeFile(outPathName,parseKeelungCCTVFile(keelungCameraJsonFile));

        return true;
    }
    
    public boolean getSpeedCameraData(String outDir) {
        
        String url = "https://data.moi.gov.tw/MoiOD/System/DownloadFile.aspx?DATA=951BCEB2-CE49-4E5A-A2BC-AECC2084D340";
        String speedCameraCSVFile = "tmp/speedCameraTw.csv";
        if (!downloadBusInfoInside(url,speedCameraCSVFile)) {
            System.out.println("Can't download " + url);
            return false;
        }

        FileUtil.writeFile(outDir+"/speedcameratw.csv",parseSpeedCameraFileNew(speedCameraCSVFile));

        return true;
    }
    
    public boolean getHighwayTrafficImageData(String outDir, String outPathName) {
        
        //Get dynamic url
        String highwayCameraDynamicFile=outDir+"/camerahighwayurl.json";

        String url = "http://tisvcloud.freeway.gov.tw/cctv_value.xml.gz";
        downloadBusInfo(url,highwayCameraDynamicFile);
        
        HashMap camid2imgUrlMap=parseHighwayDynamicCCTVFile(highwayCameraDynamicFile,0);
        
        //Get static info
        String highwayCameraStaticFile=outDir+"/camerahighway.json";

        url = "http://tisvcloud.freeway.gov.tw/cctv_info.xml.gz";
        downloadBusInfo(url,highwayCameraStaticFile);
        
        String highwayCameraStaticCSV=parseHighwayStaticCCTVFile(camid2imgUrlMap,highwayCameraStaticFile,0);

        //Get country traffic cameras
        String tbCameraCSV=getCountryTrafficImageData(outDir);
        
        FileUtil.writeFile(outPathName, sortCSV(highwayCameraStaticCSV+"\n"+tbCameraCSV));
        
        return true;
    }
    
    public String parseTaiChungCCTVFile(String jsonfile) {
          String result = "";
          StringBuilder sb=new StringBuilder();
          try {
              String lines[]=FileUtil.readLine(jsonfile);
              for (int i=0;i<lines.length;i++)
                  sb.append(lines[i]);

              JSONObject obj =XML.toJSONObject(sb.toString());

              if (DEBUG) System.out.println(obj.toString());

              JSONArray cctvArr = obj.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
          
              sb=new StringBuilder();
              
              for (int i = 0; i < cctvArr.length(); i++) {
                  JSONObject busStopObj =  cctvArr.getJSONObject(i);

                  double px = busStopObj.getDouble("px");
                  double py = busStopObj.getDouble("py");
                  String name = busStopObj.getString("roadsection");
                  name=name.replace(",", "");
                  name=name.replace("\n", "");
                  name=name.replace("\r", "");
                  String id = busStopObj.getString("cctvid");
                  String url = "http://e-traffic.taichung.gov.tw/ATIS_TCC/Device/Showcctv?id="+id.substring(5);
                  
                  if (!sb.toString().isEmpty()) sb.append("\n");
                  sb.append(name+","+url+","+py+","+px);

                  result=sortCSV(sb.toString());
              }
              
          } catch(Exception ex) {
              ex.printStackTrace();
          }
          return result;
      }
      
      public String parseTainanCCTVFile(String jsonfile) {
          StringBuilder sb=new StringBuilder();
          try {
              String lines[]=FileUtil.readLine(jsonfile);
              for (int i=0;i<lines.length;i++)
                sb.append(lines[i]);

              JSONArray array = new JSONArray(sb.toString());
              
              if (DEBUG) System.out.println(array);
              
            sb=new StringBuilder();
            for (int i=0;i<array.length();i++) {
                JSONObject obj = array.getJSONObject(i);
                String lon = obj.getString("經度");
                String lat = obj.getString("緯度");
                String loc = obj.getString("位置");
                loc=loc.replace(",", "");
                loc=loc.replace("\n", "");
                loc=loc.replace("\r", "");
                String url = obj.getString("網址");
                if (!sb.toString().isEmpty()) sb.append("\n");
                sb.append(loc+","+url+","+lat+","+lon);
            }
          } catch(Exception ex) {
              ex.printStackTrace();
          }
          return sb.toString();
      }
    
    public String parseKSCCTVFile(String jsonfile) {
          String result = "";
          StringBuilder sb=new StringBuilder();
          try {
              String lines[]=FileUtil.readLine(jsonfile);
              for (int i=0;i<lines.length;i++)
                  sb.append(lines[i]);

              JSONObject obj =XML.toJSONObject(sb.toString());

              if (DEBUG) System.out.println(obj.toString());

              JSONArray cctvArr = obj.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
          
              sb=new StringBuilder();
              
              for (int i = 0; i < cctvArr.length(); i++) {
                  JSONObject busStopObj =  cctvArr.getJSONObject(i);

                  double px = busStopObj.getDouble("px");
                  double py = busStopObj.getDouble("py");
                  String name = busStopObj.getString("roadsection");
                  name=name.replace(",", "");
                  name=name.replace("\n", "");
                  name=name.replace("\r", "");
                  String id = busStopObj.getString("cctvid");
                  String url = "http://traffic.kctmc.nat.gov.tw/CCTV/cctv_view_atis.jsp?cctv_id="+id.substring(5)+"&w=340&h=260";
                  
                  if (!sb.toString().isEmpty()) sb.append("\n");
                  sb.append(name+","+url+","+py+","+px);
              }

              result=sortCSV(sb.toString());
              
          } catch(Exception ex) {
              ex.printStackTrace();
          }
          return result;
      }
      
      
    public String parseChiayiCCTVFile(String jsonfile) {
          StringBuilder sb=new StringBuilder();
          try {
              String lines[]=FileUtil.readLine(jsonfile);
              for (int i=0;i<lines.length;i++)
                  sb.append(lines[i]);

              JSONObject obj =XML.toJSONObject(sb.toString());

              if (DEBUG) System.out.println(obj.toString());

              JSONArray cctvArr = obj.getJSONObject("XML_Head").getJSONObject("Infos").getJSONArray("Info");
          
              sb=new StringBuilder();
              
              for (int i = 0; i < cctvArr.length(); i++) {
                  JSONObject busStopObj =  cctvArr.getJSONObject(i);

                  double px = busStopObj.getDouble("px");
                  double py = busStopObj.getDouble("py");
                  String name = busStopObj.getString("roadsection");
                  name=name.replace(",", "");
                  name=name.replace("\n", "");
                  name=name.replace("\r", "");
                  String id = busStopObj.getString("cctvid");
                  
                  String url = "http://e-traffic.chiayi.gov.tw/ATIS_CYC/Device/Showcctv?id="+id.substring(5);
                  
                  if (!sb.toString().isEmpty()) sb.append("\n");
                  sb.append(name+","+url+","+py+","+px);
              }
              
          } catch(Exception ex) {
              ex.printStackTrace();
          }
          return sb.toString();
    }
      
    public String parseKeelungCCTVFile(String jsonfile) {
        String result="";
          StringBuilder sb=new StringBuilder();
          try {
              String lines[]=FileUtil.readLine(jsonfile);
              for (int i=0;i<lines.length;i++)
                  sb.append(lines[i]);

              JSONObject obj =XML.toJSONObject(sb.toString());

              if (DEBUG) System.out.println(obj.toString());

              JSONArray cctvArr = obj.getJSONObject("kml").getJSONObject("Document").getJSONObject("Folder").getJSONArray("Placemark");
          
            sb=new StringBuilder();
            for (int i = 0; i < cctvArr.length(); i++) {
                JSONObject busStopObj =  cctvArr.getJSONObject(i);
                String name = busStopObj.getString("name");
                String url = busStopObj.getString("description");
                JSONObject obj2 = busStopObj.getJSONObject("Point");
                
                String coordinates = obj2.getString("coordinates");
                
                String posArr[]=coordinates.split(",");
                
                double lat=0.0;
                double lon=0.0;
                if (posArr.length >= 2) {
                	lat = Double.parseDouble(posArr[1]);
					lon = Double.parseDouble(posArr[0]);
                }

                String imgUrl;
                Pattern pattern = Pattern.compile("href=\\\"(.*?)\\\"");

                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    imgUrl=matcher.group(1);
                } else {
                	continue;
                }
                
                imgUrl = imgUrl.replace(",", "@@");
                if (!sb.toString().isEmpty()) sb.append("\n");
                sb.append(name+","+imgUrl+","+lat+","+lon);
            }

            result=sortCSV(sb.toString());
              
          } catch(Exception ex) {
              ex.printStackTrace();
          }
          return result;
      }
      
    public String parseSpeedCameraFileNew(String speedCameraInfoCSVFile) 
    {
    	StringBuilder sb=new StringBuilder();
    	try {
            String lines[]=FileUtil.readLine(speedCameraInfoCSVFile);
    		
            for (int i=2;i<lines.length;i++) {
                String cols[]=lines[i].split(",");

                if (cols.length != 9) continue;

                String segment = cols[7];
                String limit = cols[8];
                String address = cols[2];
                String strLat = cols[6];
                String strLon = cols[5];
                
                if (segment.isEmpty()) segment="雙向";
                String nearByAddressName = segment + " 速限:" + limit;
    			
    			if (!sb.toString().isEmpty()) sb.append("\n");
			
    			if (!address.isEmpty() && !nearByAddressName.isEmpty()) {
                    address = address.replace(",", "");
                    address = address.replace("\n", "");
                    address = address.replace("\r", "");
                    nearByAddressName = nearByAddressName.replace(",", "");
                    nearByAddressName = nearByAddressName.replace("\n", "");
                    nearByAddressName = nearByAddressName.replace("\r", "");
    					
                    sb.append(address + "," + nearByAddressName+","+strLat+","+strLon);
    			}
                
    		}
    	} catch(Exception ex) {
           
      }
      
      return sb.toString();
   }

    public String parseSpeedCameraFile(String speedCameraInfoJsonFile) {
        StringBuilder sb=new StringBuilder();
          try {
              String lines[]=FileUtil.readLine(speedCameraInfoJsonFile);
              for (int i=0;i<lines.length;i++)
                    sb.append(lines[i]);
              
              String jsonStr = sb.toString();
              return parseSpeedCameraJson(jsonStr);
        } catch (Exception e) {
              e.printStackTrace();
              return "";
        }
    }
    
    public void gunzipIt(String inputFile, String gzipFile){

        byte[] buffer = new byte[1024];

        try{
            GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(inputFile));

            FileOutputStream out = new FileOutputStream(gzipFile);

            int len;
            while ((len = gzis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            gzis.close();
            out.close();

            System.out.println("Done");

        } catch(IOException ex){
            ex.printStackTrace(); 
        }
    }

}
