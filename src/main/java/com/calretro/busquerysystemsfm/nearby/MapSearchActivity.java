/*
 * Shows places of one chosen kind around a start point on a Google map, and queries again and
 * redraws whenever the camera moves. onCreate reads the query type, language, city and start
 * coordinates from the launching intent. onMapReady attaches the camera, marker and info-window
 * listeners, and each camera change calls refreshCamera, which asks NearbyAPI for the visible
 * radius and adds markers whose snippet packs the place's fields joined by "@@". In "BusPosition"
 * mode a Timer posts through refreshMsgHandler every ten seconds to redraw vehicles, and a route
 * filter box narrows which vehicles appear. Clicking a vehicle either opens RouteStopActivity at
 * the nearest stop or draws that route's path and its stops. The lists existMarkers, routeShapes
 * and stopMarkers record what is on the map so later steps can remove it.
 */
package com.calretro.busquerysystemsfm.nearby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyDetailInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.prepareData.BusRouteFacade;
import com.calretro.busquery.prepareData.DataDownloadFacade;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquerysystemsfm.Config;
import com.calretro.busquerysystemsfm.LowFloorBus;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.RouteStopActivity;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.ToastCompat;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.image.IconGenerator;
import com.calretro.busquerysystemsfm.maputil.PolyUtil;
import com.calretro.busquerysystemsfm.recentinfo.RecentShowFilterRouteHint;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map to onMapReady. Most
 * state sits in package-private fields that the anonymous listeners below read and change on the
 * UI thread.
 */
public class MapSearchActivity extends FragmentActivity
        implements OnMapReadyCallback {
    
    
    //////////////////
    // define const
    //////////////////
	final static int RESULT_SPEECH = 1;
    
    
    //////////////////
    // define variable
    //////////////////
    Button btnResetBusStation,btnShowStopGo,btnShowStopBack;
    /**
     * Place and vehicle markers added by refreshCamera. removeNonVisibleMarkers prunes this list,
     * and showStartMap empties it together with the map.
     */
    ArrayList<Marker> existMarkers=new ArrayList<Marker>();
    /**
     * Also receives the congestion segments from DownloadTrafficCongestionTask; clearPolyLines
     * removes every entry from the map and empties the list.
     */
    ArrayList<Polyline> routeShapes=new ArrayList<Polyline>(); // 在公車定位時，呈現的路線
    /**
     * Filled by showStopMarkers and emptied by clearStopMarkers, which clearPolyLines also calls.
     */
    ArrayList<Marker> stopMarkers=new ArrayList<Marker>();       // 在公車定位時，呈現的站點
        
    
    Context mContext;
    /**
     * Holds the dialog from showFilterRouteAlertMessage so that the OK button's handler can
     * dismiss it.
     */
    AlertDialog  dialogHint; // 一些簡短訊息通知
    /**
     * Created in DownloadTrafficCongestionTask.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog barProgressDialog; // 長時間的等待訊息

    
    /////////////////
    //將輸入的Title,經緯度,語言放在這幾個變數中
    /////////////////
    public boolean 		 bShowDetailMarker=false;          // 是否顯示商店詳細資訊marker
    /**
     * Set by clickMarker after it shows a place's info window; clickShowHideInfo toggles that
     * window. showStartMap resets it to null because map.clear() removes the marker.
     */
    private Marker       lastMarker=null;                 // 上一個被clicked的marker
    /**
     * Updated on every camera change. Timer ticks and filter edits query again around this point,
     * and the timer path skips the refresh while it is still null.
     */
    private LatLng       mCenter=null;                    // map的中心點
    /**
     * Non-null only while a bus-position timer is scheduled. setupDownloadBusPositionTimer will
     * not start a second timer while this is set, and cancelTimer sets it back to null.
     */
    Timer                refreshTimer=null;               // 定時更新公車位置
    /**
     * Stays false until the first camera change; that first change calls refreshCamera with true
     * so that bus mode asks for a fresh parameter.
     */
    boolean              bOnMapReady=false;               // onMapReady被呼叫過
    /**
     * Guards afterTextChanged against nested calls while one is still running.
     */
    boolean              skipOnChange=false;              // 避免onchange event被多次呼叫
    /**
     * Lets the first onResume after onCreate skip starting the timer, because setupTimerShowADS
     * has already scheduled it with a 10 s delay.
     */
    boolean              onCreateFlag=true;               // 看是否要setupTimer
    /**
     * Route names passed to NearbyAPI.filterNearbyInfoByNear on each refresh. getPossibleRoute or
     * a vehicle click replaces the contents.
     */
    HashSet<String>      filteredRouteName=new HashSet<String>();        // 篩選車輛的路線
    /**
     * Route ids that match the filtered names; a vehicle click narrows this to one id and hands it
     * to downloadRoutePath.
     */
    HashSet<String>      filteredRouteId=new HashSet<String>();        // 篩選車輛的路線
    /**
     * Makes showFilterRouteAlertMessage do its work at most once per activity instance.
     */
    boolean              bFirstTime=true;
    private String       mCityCode;                       // 城市代號
    
    /**
     * Null until onMapReady assigns it. Handlers that touch the map assume the map is ready.
     */
    private GoogleMap 	 mMap ;
    /**
     * Used as the start marker's label, the title-bar prefix and the "query" extra passed to the
     * detail screen.
     */
    private String       mTitle;
    /**
     * Start point from the intent, defaulting to 0. Distances in marker titles are measured from
     * this point, not from the map center.
     */
    private double       mLat; 
    private double       mLog;
    private String       mTypeName;                       // 搜尋類型名稱
    /**
     * Selects the mode ("BusPosition", "MASK", "bike", "highwaycamera" and others). A speech
     * result replaces it with the spoken text.
     */
    private String       mType;                           // 搜尋類型
    /**
     * Passed as the last argument of queryNearbyInfo. In bus mode each refresh overwrites it with
     * "1" or "0".
     */
    private String       mNearbyParameter;                // 附近搜尋參數
    private String       mLanguage;
    private String       mInstruction;
    private String       mShowMap;
    Activity             mActivity;   
    /**
     * The choice of what a vehicle click does. It is only assigned in the bus-mode branch of
     * onCreate.
     */
    RadioGroup           rgGroupBusPosition;		
    EditText             edRouteFilter;
    /**
     * -1 when no stops are drawn, 0 for go stops, 1 for back stops.
     */
    int                  nowShowStopDirection=-1;                 // 現在是否有正在顯示站點
    /**
     * Route whose stops showStopMarkers draws; set when a vehicle is clicked in route mode.
     */
    String               mClickedRouteId="";                 // 點到車輛時，路線ID
    /**
     * While true in highwaycamera mode, refreshCamera returns at once so that only the congestion
     * lines stay on the map.
     */
    boolean              bShowedTrafficCongestion=false;
    
    /**
     * Toggles the info window of the last clicked place marker. It does nothing until clickMarker
     * has set lastMarker.
     */
    View.OnClickListener clickShowHideInfo=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try{
                if(lastMarker==null) return;
                // The flag flips before it is read, so the first press after a click (flag true)
                // hides the window.
                bShowDetailMarker=!bShowDetailMarker;
                if(bShowDetailMarker)
                    lastMarker.showInfoWindow();
                else lastMarker.hideInfoWindow();
            } catch(Exception e){}
        }
    };
    
    // 當站牌被點到時,顯示所有的路線
    GoogleMap.OnMarkerClickListener clickMarker=new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            NearbyInfo  info;
            try{
                String snippet=marker.getSnippet();
                // The start marker carries an empty snippet. Returning true consumes the tap, so
                // no window opens and the camera stays put.
                if(snippet.isEmpty()) return true;
                // Decodes the vehicle's fields and acts on them. Returning false then lets the map
                // run its default tap handling as well.
                if(mType.equals("BusPosition"))
                {
                	info=decomposeSnippet(snippet);
                    showRouteStopActivity(info);
                    return false;
                   
                }
                // 若還沒有取得商店的詳細資訊
                // 重新取商店詳細資訊
                if(marker.getTitle().isEmpty()){
                	String placeId=decomposeSnippet(snippet).placeId;
                	// 取得商店的詳細資訊
                	NearbyAPI    nearbyAPI=new NearbyAPI(mLanguage,mCityCode);
                	JSONObject   data=nearbyAPI.queryPlaceDetail(placeId);
                	if(data!=null){
                		// Passes the first configured city id, or an empty string when the list is
                		// missing or empty, together with Config.mSerialNo.
                		NearbyDetailInfo nInfo=nearbyAPI.parseNearbyDetailInfo((Config.cityId!=null&&Config.cityId.size()>0)?Config.cityId.get(0):"",data,Config.mSerialNo);
                		if(nInfo!=null){
                			// The rebuilt snippet keeps the first photo reference of the detail
                			// record, so the info window can show a picture.
                			marker.setSnippet(composeSnippet(nInfo));
                			marker.setTitle(nInfo.name);
                			marker.showInfoWindow();
                		}
                	}
                } else {
                	// 顯示商店的資訊訊息窗
                	marker.showInfoWindow();
                }
                
                // Records the marker so clickShowHideInfo can toggle it; the flag matches the
                // window that is now open.
                bShowDetailMarker=true;
                lastMarker=marker;
            } catch (Exception e){}
            // Returning true suppresses the default camera move and window, because the window was
            // already shown explicitly above.
            return true;
        }
    };
    
    /**
     * Tapping an info window decodes the snippet back into a NearbyInfo and opens its detail or
     * booking screen through showNearbyDetail.
     */
    GoogleMap.OnInfoWindowClickListener clickInfoWindow=new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            NearbyInfo  info;
            try{
                // 開啟圖片介面
                String snippet=marker.getSnippet();
                if(snippet.isEmpty()) return;
                info=decomposeSnippet(snippet);
                showNearbyDetail(info);
            } catch (Exception e){}
        }
    };
    
    /**
     * Supplies the inner view of info windows. getInfoWindow returns null, so the map keeps its
     * default frame and calls getInfoContents.
     */
    GoogleMap.InfoWindowAdapter adapter=new GoogleMap.InfoWindowAdapter() {
        
        // 自訂Info window
        @Override
        public View getInfoContents(Marker marker) {
            NearbyInfo info;
            
            // A new view is inflated on every call and filled from the marker's title and snippet.
            View view = getLayoutInflater().inflate(R.layout.adaptor_infowindow, null);
            
            try{
            TextView tvTitle = ((TextView)view.findViewById(R.id.tvMapSearch));
            tvTitle.setText(marker.getTitle());
            LinearLayout layoutImage=(LinearLayout)view.findViewById(R.id.layoutMapSearchImage);
            ImageView    imageView=(ImageView) view.findViewById(R.id.ivMapSearch);
            
            String snippet=marker.getSnippet();
            // Markers with an empty snippet get a window showing only their title.
            if(snippet.isEmpty()) return view;
            info=decomposeSnippet(snippet);
            // May download the place photo before returning. downloadImageAsync waits for the
            // result, so the window appears only after the fetch ends.
            showImageIcon(layoutImage,imageView,info);
            
            // 顯示星號
            ImageView ivStar[]=new ImageView[5];
            ivStar[0]=(ImageView)view.findViewById(R.id.ivNearbyRating1);
            ivStar[1]=(ImageView)view.findViewById(R.id.ivNearbyRating2);
            ivStar[2]=(ImageView)view.findViewById(R.id.ivNearbyRating3);
            ivStar[3]=(ImageView)view.findViewById(R.id.ivNearbyRating4);
            ivStar[4]=(ImageView)view.findViewById(R.id.ivNearbyRating5);
            // The rating is rounded to whole stars; for example, 3.6 gives 4 filled stars and 1
            // hollow star.
            int star=(int)Math.round(info.rating);
            // Entries without a place id show no filled stars.
            if(info.placeId.isEmpty()) star=0;
            for(int i=0;i<5;i++) ivStar[i].setVisibility(View.GONE);
            
            // 填實心星星
            for(int i=0;i<star;i++)
            {
            	// Stars 0 to star-1 get the filled icon at full opacity.
            	ivStar[i].setImageResource(R.drawable.star32);
            	ivStar[i].setAlpha(1f);

            }
            // 填空心星星
            for(int i=star;i<5;i++)
            {
            	// The remaining stars get the hollow icon at 30 percent opacity.
            	ivStar[i].setAlpha(0.30f);
            	ivStar[i].setImageResource(R.drawable.starempty32);
            }
            	
            } catch (Exception e){}
            return view;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Null tells the map to draw its standard frame around the view from getInfoContents.
            return null;
        }
    };
  
    // 先解開所有的車輛，再將最新獲得的加上去
    public Handler refreshMsgHandler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Created on the main thread during activity construction, so timer messages redraw on
            // the UI thread. The true argument makes bus mode request parameter "1".
            if(mCenter!=null) refreshCamera(mCenter,true);            
        }
    };
    
    // 改變camera時，抓商店資料
    GoogleMap.OnCameraChangeListener onCameraChangeNow=new GoogleMap.OnCameraChangeListener() {
        
        @Override
        public void onCameraChange(CameraPosition position) {
            // The camera target becomes mCenter, which the timer and filter refreshes also query
            // around.
            LatLng  latLon=position.target;
            mCenter=latLon;
            if(!bOnMapReady)
            {
                bOnMapReady=true;
                // Only the first camera change passes true. refreshCamera never moves the camera;
                // the flag only selects the bus-mode parameter.
                refreshCamera(latLon,true);
            } else{
                refreshCamera(latLon,false);
            }
        }
    };
    
    // 當搜尋公車路線時,由所拿到的字串來顯示
    TextWatcher twChanged=new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        // Every edit recomputes filteredRouteName, queries again around mCenter and removes drawn
        // paths and stop markers. Clearing the text from the cancel or reset handlers also comes
        // through here.
        @Override
        public void afterTextChanged(Editable s) {
            // Nested calls return at once. The finally block resets the flag even if the refresh
            // throws.
            if(skipOnChange) return;
            skipOnChange=true;
            try{
            // 先取名稱，再推出Id
            String routeName=s.toString();
            // For example, "218;22" yields the names for route 218 and route 22; an empty box
            // yields an empty set.
            filteredRouteName=getPossibleRoute(routeName);            
            
            // 立刻刷新畫面
            refreshCamera(mCenter,false);
            
            // 將所有劃出的線刪除
            clearPolyLines();
            
            }catch (Exception e) { e.printStackTrace();
            }finally {
                skipOnChange=false;
            }
        }
    };
    /**
     * Hides the three route buttons and removes lines and stops. The setText("") call then fires
     * twChanged, which clears the filter and redraws.
     */
    View.OnClickListener  clickCancelFilter=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnResetBusStation.setVisibility(View.GONE);
            btnShowStopGo.setVisibility(View.GONE);
            btnShowStopBack.setVisibility(View.GONE);
            clearPolyLines();
            edRouteFilter.setText("");
        }
    };
    /**
     * Runs on both gaining and losing focus; showFilterRouteAlertMessage itself shows the hint at
     * most once.
     */
    View.OnFocusChangeListener clickEdRouteFilter=new View.OnFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            showFilterRouteAlertMessage();
        }
    };
    
    // 重新選取公車站牌
    View.OnClickListener clickResetBusPosition=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Has the same effect as the cancel icon: paths and stops are removed, the buttons are
            // hidden and the filter text is cleared, which redraws all vehicles.
            clearPolyLines();
            btnResetBusStation.setVisibility(View.GONE);
            btnShowStopGo.setVisibility(View.GONE);
            btnShowStopBack.setVisibility(View.GONE);
            edRouteFilter.setText("");
        }
    };
    

    // 在地圖上顯示站名
    View.OnClickListener clickShowStopGo=new View.OnClickListener() {
        // Cycles the go stops. From -1 it draws direction 0. From 0 it clears them and goes back
        // to -1. From 1 it clears the back stops first, then draws direction 0.
        @Override
        public void onClick(View v) {
               // 顯示去程站牌
               if(nowShowStopDirection==0) {
                   nowShowStopDirection=-1;
                   clearStopMarkers();
                   showStopButtonText();
                   return;
               }
               // Only one direction's stops are kept on the map at a time.
               if(nowShowStopDirection==1) clearStopMarkers();
               nowShowStopDirection=0;
               showStopButtonText();
               showStopMarkers(0);
        }   
    };
    
    /**
     * Mirror of clickShowStopGo for direction 1.
     */
    View.OnClickListener clickShowStopBack=new View.OnClickListener() {
        @Override
        public void onClick(View v) {   
            // 顯示回程站牌
            if(nowShowStopDirection==1) {
                nowShowStopDirection=-1;
                clearStopMarkers();
                showStopButtonText();
                return;
            }
            // Removes the go stops before the back stops are drawn.
            if(nowShowStopDirection==0) clearStopMarkers();
            nowShowStopDirection=1;
            showStopButtonText();
            showStopMarkers(1);
         }
    };
    /**
     * Turning congestion on clears the whole map, including the start marker, and starts the
     * download. Turning it off removes the lines and queries again at the current camera target.
     */
    View.OnClickListener clickShowHideTrafficCongestion=new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            bShowedTrafficCongestion=!bShowedTrafficCongestion;
            Button btnTemp=(Button)findViewById(R.id.imgShowInfo);
            
            // 若顯示交通狀況
            if(bShowedTrafficCongestion){
                // mMap.clear() removes the markers from the map but leaves existMarkers as it is.
                mMap.clear();
                btnTemp.setText(Translation.translation(mLanguage, "顯示攝影機","ShowCamera"));
                new DownloadTrafficCongestionTask().execute();
                
            } else {
                btnTemp.setText(Translation.translation(mLanguage, "顯示國道省道\n擁擠路段","ShowCongestion"));
                clearPolyLines();
                LatLng  latLon=mMap.getCameraPosition().target;
                // bShowedTrafficCongestion is already false here, so refreshCamera does not return
                // early.
                refreshCamera(latLon,false);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set so that the onResume following this onCreate does not also start the timer.
        onCreateFlag=true;                
        setContentView(R.layout.basic_demo);
        // set title
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mContext=this;
        mActivity=this;
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is delivered later to onMapReady; until then mMap is null.
        mapFragment.getMapAsync(this);
        
        // 取得前頁傳遞資料        
        Intent intent=getIntent();
        mTitle=intent.getStringExtra("Title");
        // Missing coordinates default to 0.
        mLat=intent.getDoubleExtra("lagitude",0);
        mLog=intent.getDoubleExtra("logitude",0);
        // The city code is read from the "address" extra.
        mCityCode=intent.getStringExtra("address");
        mLanguage =intent.getStringExtra("Language");
        mShowMap=intent.getStringExtra("ShowOnMap");
        mInstruction=intent.getStringExtra("showInstruction");
        mType=this.getIntent().getStringExtra("querytype");
        mTypeName=this.getIntent().getStringExtra("ALTERNATIVE");
        // The title combines the start label with the translated "nearby" text and the type's
        // display name.
        getActionBar().setTitle(mTitle+" - "+Translation.translation("附近的") + " "+mTypeName);
        
        // The search parameter comes from NearbyActivity for this city and type, and is recomputed
        // if speech changes the type.
        mNearbyParameter=NearbyActivity.getNearbySearchParameter(mContext,mCityCode,mType);
        
        // 顯示instruction
        TextView tvTemp=(TextView)findViewById(R.id.tvMapInstruction);
        // The instruction row is hidden when no text was passed.
        if(mInstruction!=null) tvTemp.setText(mInstruction);
        else tvTemp.setVisibility(View.GONE);
        
        // 若為公共自行車，需改變條件
        if(mType!=null&&mType.equals("bike")){
            // The bike legend explains the four station colors chosen later in refreshCamera.
            LinearLayout llTemp=(LinearLayout)findViewById(R.id.LinearLayoutBikeHint);
            llTemp.setVisibility(View.VISIBLE);
            TextView tvBikeNormal=(TextView)findViewById(R.id.tvBikeNormal);
            tvBikeNormal.setText(Translation.translation(mLanguage,  "可借可還", "Normal"));
            TextView tvBikeNoBike=(TextView)findViewById(R.id.tvBikeNoBike);
            tvBikeNoBike.setText(Translation.translation(mLanguage,  "無車可借", "No Bike"));
            TextView tvBikeNoSpace=(TextView)findViewById(R.id.tvBikeNoSpace);
            tvBikeNoSpace.setText(Translation.translation(mLanguage,  "已無空位", "No Space"));
            TextView tvBikeNoService=(TextView)findViewById(R.id.tvBikeNoService);
            tvBikeNoService.setText(Translation.translation(mLanguage,  "停止服務", "No Service"));
            getActionBar().setTitle(mTitle+" - "+Translation.translation(mLanguage, "附近的腳踏車租借站","Nearby Bike Station"));
        }
        
        
// 若為口罩地圖，需改變條件
        if(mType!=null&&mType.equals("MASK")){
            // MASK mode reuses the bike legend layout, hides its four color icons and puts mask
            // icons beside the labels instead.
            LinearLayout llTemp=(LinearLayout)findViewById(R.id.LinearLayoutBikeHint);
            llTemp.setVisibility(View.VISIBLE);
            
            ImageView iTemp=(ImageView)findViewById(R.id.imageView1);
            iTemp.setVisibility(View.GONE);
             iTemp=(ImageView)findViewById(R.id.imageView2);
            iTemp.setVisibility(View.GONE);
             iTemp=(ImageView)findViewById(R.id.imageView3);
            iTemp.setVisibility(View.GONE);
             iTemp=(ImageView)findViewById(R.id.imageView4);
            iTemp.setVisibility(View.GONE);

            TextView tvBikeNormal=(TextView)findViewById(R.id.tvBikeNormal);
            tvBikeNormal.setText(Translation.translation(mLanguage,  "成人兒童", "Both"));
            tvBikeNormal.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maskall,0,0,0);
            
            TextView tvBikeNoBike=(TextView)findViewById(R.id.tvBikeNoBike);
            tvBikeNoBike.setText(Translation.translation(mLanguage,  "僅剩成人", "Adult"));
            tvBikeNoBike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maskadult,0,0,0);
            TextView tvBikeNoSpace=(TextView)findViewById(R.id.tvBikeNoSpace);
            tvBikeNoSpace.setText(Translation.translation(mLanguage,  "僅剩兒童", "Child"));
            tvBikeNoSpace.setCompoundDrawablesWithIntrinsicBounds(R.drawable.maskchild,0,0,0);
            TextView tvBikeNoService=(TextView)findViewById(R.id.tvBikeNoService);
            tvBikeNoService.setText(Translation.translation(mLanguage,  "全數售完", "Sold out"));
            tvBikeNoService.setCompoundDrawablesWithIntrinsicBounds(R.drawable.masknone,0,0,0);
            getActionBar().setTitle(mTitle+" - "+Translation.translation(mLanguage, "附近的口罩地圖","Nearby Bike Station"));
        }
        
        
        // 是否顯示google map
        RadioGroup   radioMapGroup=(RadioGroup)findViewById(R.id.radioMapGroup);
        // The map-type radio group is always hidden in this screen.
        radioMapGroup.setVisibility(View.GONE);
        // Defaults the language when the extra is absent; translations above this line received
        // the raw extra.
        if(mLanguage==null) mLanguage="Zh_tw";
        
        // show bus position
        if(mType.equals("BusPosition"))
        	NearbyAPI.busPositionCache=null;
        
        // Schedules the ad load after 50 ms and, in bus mode, the first vehicle refresh after 10
        // s.
        setupTimerShowADS();  // show ADs
        
        // 顯示站牌名稱
        Button btnTemp=(Button)findViewById(R.id.imgShowInfo);
        // Hidden by default and wired to the info toggle; the block below repurposes it for
        // congestion only in certain cases.
        btnTemp.setVisibility(View.GONE);
        btnTemp.setOnClickListener(clickShowHideInfo);
        btnTemp.setText(Translation.translation(mLanguage, "顯示站名","ShowName"));
        
        // 若是在臺灣縣市,顯示攝影機路況按鈕
        try{
            // The button appears only when the first configured city id is in the list below and
            // the type is "highwaycamera". An exception, such as a missing list, leaves it hidden.
            String city=Config.cityId.get(0);
            boolean bTmp=false;
            if(city.equals("kee")) bTmp=true;
            if(city.equals("tpe")) bTmp=true;
            if(city.equals("tao")) bTmp=true;
            if(city.equals("hsn")) bTmp=true;
            if(city.equals("tch")) bTmp=true;
            if(city.equals("tan")) bTmp=true;
            if(city.equals("ksn")) bTmp=true;
            if(city.equals("yil")) bTmp=true;
            if(city.equals("int")) bTmp=true;
            if(city.equals("any")) bTmp=true;
            if(city.equals("twn")) bTmp=true;
            if(city.equals("kin")) bTmp=true; // Kinmen
            if(bTmp&&mType.equals("highwaycamera")){
            btnTemp.setVisibility(View.VISIBLE);
            btnTemp.setOnClickListener(clickShowHideTrafficCongestion);
            btnTemp.setText(Translation.translation(mLanguage, "顯示國道省道\n擁擠路段","ShowCongestion"));
           }
        } catch (Exception e){}
        
        /*
         * 顯示過濾路線
         */
        edRouteFilter=(EditText)findViewById(R.id.edRouteFilter);
        // The filter box and its cancel icon stay hidden except in bus mode.
        edRouteFilter.setVisibility(View.GONE);
        
        // 顯示刪除按鈕
        final ImageView ivRouteFilterCancel=(ImageView)findViewById(R.id.ivRouteFilterCancel);
        ivRouteFilterCancel.setVisibility(View.GONE);
        
        if(mType.equals("BusPosition")){
            edRouteFilter.setVisibility(View.VISIBLE);
            edRouteFilter.setHint(Translation.translation(mLanguage, "篩選公車路線","Filtered Route"));
            // Every edit of the box reaches twChanged, and every focus change reaches
            // clickEdRouteFilter.
            edRouteFilter.addTextChangedListener(twChanged);
            edRouteFilter.setOnFocusChangeListener(clickEdRouteFilter);
            
            {
                ivRouteFilterCancel.setVisibility(View.VISIBLE);
                ivRouteFilterCancel.setOnClickListener(clickCancelFilter);
            }    
            
            // 顯示GPS動畫
            try{
                TextView tvBlink=(TextView)findViewById(R.id.tvMapBlinkCircle);
                tvBlink.setVisibility(View.VISIBLE);
                // The animated background marks live tracking; the fades between frames last 10 ms
                // each.
                tvBlink.setBackground(getResources().getDrawable(R.drawable.animationgreen));
                
                AnimationDrawable frameAnimation = (AnimationDrawable) tvBlink.getBackground();
                frameAnimation.setEnterFadeDuration(10);
                frameAnimation.setExitFadeDuration(10);
                frameAnimation.start();
                
                
                // 顯示點選公車後要做什麼選項
                LinearLayout  llTmp=(LinearLayout)findViewById(R.id.llMapGroupBusPostion);
                llTmp.setVisibility(View.VISIBLE);
                
                TextView tmpBusPositionInstruction=(TextView)findViewById(R.id.tvMapGroupBusPostionInstruction);
                tmpBusPositionInstruction.setText(Translation.translation(mLanguage, "點選公車後", "Action after bus clicked"));
                tmpBusPositionInstruction.setPaintFlags(tmpBusPositionInstruction.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                
                // showRouteStopActivity reads the checked button here to decide between opening
                // arrival times and drawing the route.
                rgGroupBusPosition=(RadioGroup)findViewById(R.id.radioMapGroupBusPostion);
                
                RadioButton rbTmp;
                rbTmp=(RadioButton)findViewById(R.id.radioMapGroupBusPositionShowSchedule);
                rbTmp.setText(Translation.translation(mLanguage, "顯示到站時間", "show arrival time"));
                
                rbTmp=(RadioButton)findViewById(R.id.radioMapGroupBusPositionShowRoute);
                rbTmp.setText(Translation.translation(mLanguage, "顯示行駛路線", "show bus directions"));
                
                btnResetBusStation=(Button)findViewById(R.id.btnMapGroupBusPositionReset);
                btnResetBusStation.setOnClickListener(clickResetBusPosition);
                btnResetBusStation.setText(Translation.translation(mLanguage, "重新選擇","Reset"));
                // Reset and the stop buttons stay hidden until a vehicle click in route mode shows
                // them.
                btnResetBusStation.setVisibility(View.GONE);
                
                // 完成滿意的路線規劃後，允許顯示該條路線的站牌
                llTmp=(LinearLayout)findViewById(R.id.llMapGroupBusPostionShowStop);
                llTmp.setVisibility(View.VISIBLE);

                btnShowStopGo=(Button)findViewById(R.id.btnMapGroupBusPositionShowStopGo);
                btnShowStopGo.setText(Translation.translation(mLanguage, "去程站牌","Go-Stops"));
                btnShowStopGo.setOnClickListener(clickShowStopGo);
                btnShowStopGo.setVisibility(View.GONE);
                
                btnShowStopBack=(Button)findViewById(R.id.btnMapGroupBusPositionShowStopBack);
                btnShowStopBack.setText(Translation.translation(mLanguage, "回程站牌","Back-stops"));
                btnShowStopBack.setOnClickListener(clickShowStopBack);
                btnShowStopBack.setVisibility(View.GONE);
                
                // Starts with no stops drawn, which matches the button text set by
                // showStopButtonText.
                nowShowStopDirection=-1;
                
            } catch(Exception e){            	
            }
            
        }
    }

    /**
     * Hides voice search in bus mode. If mType is null, the exception is swallowed and the item
     * stays visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mapsearch, menu);
        
        // 若是點公車，不顯示語音辨識
        try{
            if(mType.equals("BusPosition")){
                MenuItem  speech=menu.findItem(R.id.mapsearchmenu_speechrecognition);
                if(speech!=null) speech.setVisible(false);
            }
        }
        catch(Exception e){
            
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen; the speech item starts recognition.
        switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.mapsearchmenu_speechrecognition:
            speechRecognition();
            return true;
        default:
            break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    /**
     * Stops the vehicle timer while the screen is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelTimer();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Skips the first resume, whose timer was already scheduled from onCreate. Later resumes
        // restart polling after 3 s.
        if(onCreateFlag){
            onCreateFlag=false;	
            return;
        }
        
        // 開始定時更新車輛狀況
        setupDownloadBusPositionTimer(3000);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer so it does not keep posting to the handler after the screen is gone.
        cancelTimer();
        
    }

    //////////////////////////////////////////////////////////////////////////////
    // google map 的程式都寫在下面這幾個function
    //////////////////////////////////////////////////////////////////////////////
    
    /** Manipulates the map when it's available.
     * Sets the map style, the listeners and the info window adapter,
     * then shows the starting location.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map for every later draw. The listeners are attached before showStartMap so
        // that its camera move triggers the first query.
        mMap = googleMap;
        
        // 把公車定位改一下style
        try{
            // Bus and mask modes load a custom style from a raw resource; a failure leaves the
            // default style.
            if(mType.equals("BusPosition") || mType.equals("MASK")){
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstylebuslocation));
            }
        } catch (Exception e){
        }
        
        // 先設定又是到change, 看是否swipe起來，放開後要refresh google map
        mMap.setOnCameraChangeListener(onCameraChangeNow);    
        mMap.setOnMarkerClickListener(clickMarker);
        mMap.setOnInfoWindowClickListener(clickInfoWindow);
        mMap.setInfoWindowAdapter(adapter);
        
        // Moves to the start point at zoom 17. The resulting camera change fires onCameraChange,
        // which runs the first refreshCamera.
        showStartMap(googleMap,true);
    }
    
    // 畫出starting location
    // bUpdateMapZoom 為true,顯示地圖並且移動地圖與縮放地圖大小
    // bUpdateMapZoom 為false,顯示地圖但不移動地圖與縮放地圖大小
    public void showStartMap(GoogleMap  googleMap,boolean bUpdateMapZoom)
    {
        // Resets the info-toggle state because clear() removes the marker it refers to.
        bShowDetailMarker=false;         // 是否顯示商店詳細資訊marker
        lastMarker=null;
        
        // Empties the list and the map together, so the list does not keep markers that have
        // already been removed.
        existMarkers.clear();
        googleMap.clear();
        LatLng  latLng=new LatLng(mLat,mLog);

        // 移動到我現在的位置
        if(bUpdateMapZoom) googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,17)); 
        // The start marker is redrawn after every clear, because clear() removes it too.
        setCurrentLocationMarker(googleMap,latLng);
    }
    
    // 畫出starting location
    public void setCurrentLocationMarker(GoogleMap  googleMap,LatLng  latLng)
    {
        // Draws the start point as a text bubble labelled with mTitle.
        MarkerOptions options = new MarkerOptions();
        IconGenerator tc=new IconGenerator(mContext);
        tc.setStyle(3);
        tc.setContentPadding(2,0,2,0);
        tc.setTextSize(10);
        BitmapDescriptor bd=BitmapDescriptorFactory.fromBitmap(tc.makeIcon(mTitle));
        options.position(latLng);
        options.icon(bd);
        options.title(mTitle);
        // The empty snippet lets the click and info-window handlers recognize this marker and
        // ignore it.
        options.snippet("");
        googleMap.addMarker(options);
    }    

    // 開始顯示車輛位置
    public void setupDownloadBusPositionTimer(int delay)
    {
    	try{
	        // Polling runs only in bus mode and only when no timer exists. The first tick comes
	        // after delay ms, then every 10 000 ms. A null mType raises an exception here, which
	        // is ignored.
	        if(mType.equals("BusPosition")&&refreshTimer==null)
	        {
	            refreshTimer=new Timer();
	            refreshTimer.schedule(new timerRefreshPosition(),delay,10000);
	        }
    	}catch (Exception e){}
    }
    
    // 停止更新車輛位置
    public void cancelTimer()
    {
        // Cancelling stops future ticks; setting the field to null lets
        // setupDownloadBusPositionTimer schedule again.
        if(refreshTimer!=null){
            refreshTimer.cancel();
        	refreshTimer=null;	
        }
        
    }

    // 每十秒更新一次車輛狀態
    public class timerRefreshPosition extends TimerTask
    {
        public timerRefreshPosition()
        {
        }
        @Override
        public void run() {
            // Runs on the Timer's own thread, so it only posts a message; the handler then redraws
            // on the UI thread.
            refreshMsgHandler.obtainMessage(1).sendToTarget();
        }
    }
    
    ////////////////////
    //  顯示廣告
    ////////////////////
    public void setupTimerShowADS()
    {
        //show ADs
        Timer  timerAds = new Timer();
        // A one-shot task 50 ms later loads the ad on the UI thread.
        MapSearchActivity.timerAds timerTaskAds = new MapSearchActivity.timerAds();
        timerAds.schedule(timerTaskAds ,50);
        // Also schedules vehicle polling after 10 s; outside bus mode this has no effect.
        setupDownloadBusPositionTimer(10000);
    }  
    
    // Show ADS        
    public class timerAds extends TimerTask{
        @Override
        public void run() {
            // The ad view is a UI object, so the work is posted to the main thread.
            runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    showADS();
                }
            });
        }
    }
    
    // 設定是否要顯示廣告
    public void showADS(){
        // The ad loads only when the "showads" string resource is "1" and Config.SHOWADS is true;
        // otherwise the ad view is hidden.
        if(mContext.getResources().getString(R.string.showads).equals("1")&&Config.SHOWADS){
            AdView mAdView = (AdView)findViewById(R.id.adView);
            mAdView.loadAd(Config.getAdquest());
        }
        else{
            AdView mAdView = (AdView)findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        }
    }

    // snippet以@@分隔各欄位
    public String composeSnippet(NearbyInfo info)
    {
        // Field order is name, lat, log, photoReference, placeId, rating, address.
        // decomposeSnippet reads them back by these positions, so both methods must change
        // together.
        return info.name+"@@"+ info.lat +"@@"+info.log+"@@"+info.photoReference +"@@"+info.placeId +"@@"+info.rating+"@@"+info.address;
    }
    
    /**
     * Same layout as above, with the first photo reference or an empty string when the detail has
     * none.
     */
    public String composeSnippet(NearbyDetailInfo info)
    {
        String photo="";
        if(info.photoReference.size()>0) photo=(String)info.photoReference.get(0);
        return info.name+"@@"+ info.lat +"@@"+info.log+"@@"+photo +"@@"+info.placeId +"@@"+info.rating+"@@"+info.address;
    }
    
    public NearbyInfo decomposeSnippet(String snippet)
    {
        // String.split drops trailing empty parts, so a snippet ending in an empty address splits
        // into six parts, not seven.
        String[] words=snippet.split("@@");
        String  address="";
        // 避免無地址的情況
        if(words.length > 6) address=words[6];
        // A non-numeric lat, log or rating throws NumberFormatException; every caller in this
        // class wraps the call in try.
        NearbyInfo info= new NearbyInfo(Double.parseDouble(words[1]),Double.parseDouble(words[2]),words[0],words[3],words[4],Double.parseDouble(words[5]),address);
        return  info;
    }
    
    // 由layout產生bitmap
    public static Bitmap createDrawableFromView(Context context, View view) {
        // Renders an inflated layout into a bitmap for use as a marker icon. The context must be
        // an Activity, because it is cast to read the display size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics );
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measures against the screen size, then lays the view out at that size before drawing.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the measured size of the view, so the icon grows with its text.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }
    
    @SuppressWarnings("deprecation")
    public void refreshCamera(LatLng  latLon,boolean  bMoveCamera)
    {
        // While congestion is shown in highwaycamera mode, no places are queried or drawn.
        if(mType!=null&&mType.equals("highwaycamera")&&bShowedTrafficCongestion) return ;
        // The type's icon is used, or gps32 when NearbyTypes returns -1. Display names containing
        // "bike" or "luggage" then override that choice.
        int typeIcon=NearbyTypes.getTypeIcon(mType);
        NearbyInfo info;
        BitmapDescriptor   bdStop;
        if(typeIcon==-1)
            bdStop=BitmapDescriptorFactory.fromResource(R.drawable.gps32);
        else
            bdStop=BitmapDescriptorFactory.fromResource(typeIcon);
        
        // 若為腳踏車或行李寄放，改不同圖
        if(mTypeName.toLowerCase().contains("bike"))
        	bdStop=BitmapDescriptorFactory.fromResource(R.drawable.bike32);
        else if(mTypeName.toLowerCase().contains("luggage"))
            bdStop=BitmapDescriptorFactory.fromResource(R.drawable.luggage32);

        // The visible rectangle is used both to prune old markers and to keep only new results
        // that fall on screen.
        VisibleRegion visibleRegion=mMap.getProjection().getVisibleRegion();
        LatLngBounds  bounds=visibleRegion.latLngBounds;
        
        // 刪除不再範圍內的marker，節省系統資源
        removeNonVisibleMarkers(bounds);
        
        // The query radius is half the smaller visible span; for example, an 800 m by 1400 m view
        // queries 400 m.
        double radius = calculateVisibleRadius(visibleRegion);        
		NearbyAPI nearbyApi=new NearbyAPI(mLanguage,mCityCode);
		
		// 若mType為query type, 需帶key word查詢
		String  queryType=NearbyTypes.getName(mType);
		// Types that NearbyTypes has no name for are sent as "KEYWORD:" plus the raw text, so a
		// spoken word such as "bakery" becomes a keyword search.
		if(queryType==null||queryType.isEmpty()) queryType="KEYWORD:"+mType;
		else queryType=mType;
		
		// bus position need refresh parameter every time
		if(mType.equals("BusPosition"))
		{
			// "1" on timer ticks and on the first camera change, "0" on later camera moves and
			// filter edits.
			if(bMoveCamera) mNearbyParameter="1"; // refresh parameter
			else            mNearbyParameter="0";
		}
		NearbyQueryInfo infoTemp= nearbyApi.queryNearbyInfo(latLon.latitude, latLon.longitude,queryType,radius,null,2,mNearbyParameter);        	

		// A null result or a missing list leaves the markers already on the map unchanged.
		if(infoTemp==null||infoTemp.nearbyInfoList==null) return;  // no data found
		
        // 只保留在畫面範圍內的項目
		ArrayList<NearbyInfo> arrayTmp=new ArrayList<NearbyInfo>();		
		// Keeps only results inside the visible rectangle, even though the query was made by
		// radius.
		for(int i=0;i<infoTemp.nearbyInfoList.size();i++)
		{
			info=(NearbyInfo)infoTemp.nearbyInfoList.get(i);
			LatLng latLngTemp=new LatLng(info.lat,info.log);
			if(bounds.contains(latLngTemp))
			{
				arrayTmp.add(info);
			}
		}
		
		
        // 如果是公車定位或口罩地圖，依篩選的路線與距離過濾
		ArrayList<NearbyInfo> infoList=arrayTmp;
		if(mType.equals("BusPosition")||mType.equals("MASK")) 
			infoList=NearbyAPI.filterNearbyInfoByNear(arrayTmp,filteredRouteName,latLon.latitude, latLon.longitude);
		
        // Each result is drawn in one of three ways chosen by its placeId prefix: "MASK",
        // "BusPosition", or any other type.
        for(NearbyInfo  i:infoList)
        {
        	MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(i.lat,i.log));
            String title=i.name;
            
            // 若是口罩地圖,顯示自定義
	        if(i.placeId.startsWith("MASK"))
	        {
	            // get custom marker view
	            View marker = ((LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_icon_buslocation, null);
	            // Mask counts are drawn into a custom view that becomes the icon bitmap.
	            TextView numTxt = (TextView) marker.findViewById(R.id.tvBusLocationPlatenum);
	            // The address is "@@"-joined. Parts 2 and 3 are the adult and child counts shown
	            // on the icon, and with fewer than 4 parts the icon text is blank.
	            String[]  platenum=i.address.split("@@");
	            String language=mLanguage;
	            if(platenum.length<4)
	            	numTxt.setText("");
	            else if(language.toLowerCase().contains("en"))
	            	numTxt.setText("Adult"+":"+platenum[2]+"\nChild"+":"+platenum[3]);
	            else
	            	numTxt.setText("成人"+":"+platenum[2]+"\n兒童"+":"+platenum[3]);
	            // Yellow text at the platform's small material text size, the same as the vehicle
	            // icons.
	            numTxt.setTextColor(Color.parseColor("#ffff00"));
	            numTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
	            ImageView iTemp=(ImageView)marker.findViewById(R.id.ivBusLocationIcon);
	            
	            String  snippetTitle="";
	            String[] addrTemp=i.address.split("@@");
	            String addr0=addrTemp[0];
	            // Only exactly five parts choose an icon. "0" adult with a non-zero child gives
	            // the child icon, the reverse gives the adult icon, both non-zero gives the both
	            // icon, and both "0" gives the sold-out icon. For example,
	            // "addr@@tel@@0@@12@@9-18" gives the child icon.
	            if(addrTemp.length==5){
	            	if(addrTemp[2].equals("0")&&!addrTemp[3].equals("0")) iTemp.setImageDrawable(getResources().getDrawable(R.drawable.maskchildsmall));
	                else if(!addrTemp[2].equals("0")&&addrTemp[3].equals("0")) iTemp.setImageDrawable(getResources().getDrawable(R.drawable.maskadultsmall));
	                else if(!addrTemp[2].equals("0")&&!addrTemp[3].equals("0")) iTemp.setImageDrawable(getResources().getDrawable(R.drawable.maskallsmall));
	                else iTemp.setImageDrawable(getResources().getDrawable(R.drawable.masknonesmall));
	            }
	            // The snippet still carries all fields, so a tap on the info window can decode
	            // them.
	            options.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mContext,marker)));
	            options.snippet(composeSnippet(i));
	            String  openTime="";
	            // Part 4 is the opening time. "-" means none; any other value is placed on its own
	            // line after the name.
	            if(addrTemp.length==5)
	            {
	            	openTime=addrTemp[4];
	            	if(openTime.equals("-")) openTime="";
	            	else                     openTime="\n"+openTime;
	            	// This test needs exactly "En", while the icon label above accepts any
	            	// language containing "en".
	            	if(mLanguage.equals("En"))
	            		snippetTitle="Adult:"+addrTemp[2]+"\nChildren:"+addrTemp[3]+"\nAddress:"+addr0+"\nTel:"+addrTemp[1]+"\n(Street View)";
	            	else
	            		snippetTitle="成人口罩:"+addrTemp[2]+"\n兒童口罩:"+addrTemp[3]+"\n地址:"+addr0+"\n電話:"+addrTemp[1]+"\n(街景)";
	            } else
	            {
	            	// Without five parts the title shows only the first address part.
	            	snippetTitle=addr0;
	            }
	            
            	// The distance is from the start point and shown in whole metres; for example,
            	// 123.6 becomes "124".
            	Double dEndA=GPSDistance.GetDistance(i.lat, i.log,mLat, mLog);
                String dMessage=String.format("%.0f",dEndA);
                String disStr=Translation.translation(mLanguage,"距離:","Distance:")+dMessage+Translation.translation(mLanguage,"公尺","m");                
                snippetTitle="\n"+disStr+"\n"+snippetTitle;
                // The whole description sits in the title, which the default info window displays.
                options.title(title+openTime+snippetTitle);
            	            	
            	// Tracked in existMarkers so the next refresh removes it.
            	Marker m = mMap.addMarker(options);
                existMarkers.add(m);
            	
	        } else if(i.placeId.startsWith("BusPosition"))
            {
                // get custom marker view
                String[]  goback=i.placeId.split(":");
                if(goback.length<3||(ReadBusInfoDB.getRouteInfo(goback[1])!=null))
                {
                    options.title(title);
                    boolean  bLowFloor=false;
                    try{
                        // The second line of the name is the plate number when present, otherwise
                        // the first line is used; LowFloorBus decides which icon set applies.
                        String[] busname= i.name.split("\n");
                        String   platenum= busname.length >= 2 ? busname[1] : busname[0];
                        if(LowFloorBus.isLowFloorBus(platenum)) bLowFloor=true;                        
                    } catch (Exception e) {}

                    View marker = ((LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_icon_buslocation, null);
                    TextView numTxt = (TextView) marker.findViewById(R.id.tvBusLocationPlatenum);
                    // The icon shows the full vehicle name, including every line.
                    numTxt.setText(i.name);

                    numTxt.setTextColor(Color.parseColor("#ffff00"));
                    numTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                    ImageView iTemp=(ImageView)marker.findViewById(R.id.ivBusLocationIcon);
                    // The address holds the heading in degrees. Empty or unparsable text gives 0,
                    // and "87.9" gives 87.
                    int    nRotation;
                    try{
                        nRotation=0;
                        if(!i.address.isEmpty()) nRotation= (int)Double.parseDouble(i.address);
                    }catch (Exception e){ nRotation=0; }
                    // NearbyAPI.getDrawable picks one of two car images from the address value;
                    // low-floor vehicles use the low-floor pair.
                    if(bLowFloor)
                    	iTemp.setImageDrawable(getResources().getDrawable(NearbyAPI.getDrawable(i.address,new int[]{R.drawable.carlow4218090,R.drawable.carlow4290})));
                    else
                    	iTemp.setImageDrawable(getResources().getDrawable(NearbyAPI.getDrawable(i.address,new int[]{R.drawable.car4218090,R.drawable.car4290})));
                    // The marker is rotated by the parsed heading.
                    options.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mContext,marker))).rotation(nRotation);
                    options.snippet(composeSnippet(i));            
                    Marker m = mMap.addMarker(options);
                    existMarkers.add(m);
                } 
            } else {
                // 顯示腳踏車租借各別狀態
                if(i.placeId.startsWith("bike"))
                {
                    // Five parts are address, then index 2 available bikes, 3 free spaces and 4
                    // the service flag. Two parts are address and total bikes.
                    String[] addr=i.address.split("@@");
                    String addr0=addr[0];
                    if(addr.length==5){
                        String space=addr[3];
                        // Zero free spaces is shown as "-".
                        if(space.equals("0")) space="-";
                        if(mLanguage.equals("En")) addr0="Available Bike:"+addr[2]+"\nAvailable Space:"+space+"\n"+addr0+"\n(Street View)";
                        else addr0="可借車輛:"+addr[2]+"\n剩餘空位:"+space+"\n"+addr0+"\n(按此查看街景)";
                        // Reset here because bdStop is shared across loop iterations. The checks
                        // below give gray for no service first, then orange for no space, then
                        // yellow for no bike. For example, "addr@@x@@0@@5@@1" gives yellow.
                        bdStop=BitmapDescriptorFactory.fromResource(R.drawable.bike32);
                        if(addr[4].equals("0"))  // no service
                        {
                            bdStop=BitmapDescriptorFactory.fromResource(R.drawable.bike32gray);
                        }
                        else
                        if(addr[3].equals("0"))  // no space
                        {
                            bdStop=BitmapDescriptorFactory.fromResource(R.drawable.bike32orange);
                        }
                        else
                        if(addr[2].equals("0"))  // no bike
                        {
                            bdStop=BitmapDescriptorFactory.fromResource(R.drawable.bike32yellow);
                        }
                        
                    } else if(addr.length==2)
                    {
                        // Stations with two parts show only the total bike count, with the plain
                        // bike icon.
                        if(mLanguage.equals("En")) addr0="Total Bikes:"+addr[1]+"\n"+addr0+"\n(Street View)";
                        else addr0="全部車輛:"+addr[1]+"\n"+addr0+"\n(查看街景)";
                        bdStop=BitmapDescriptorFactory.fromResource(R.drawable.bike32);
                        
                    }                	
                    // 加上距離資訊
                	Double dEndA=GPSDistance.GetDistance(i.lat, i.log,mLat, mLog);
                    String  d=String.format("%.0f",dEndA);
                    String  disStr=Translation.translation(mLanguage,"距離:","Distance:")+d+Translation.translation(mLanguage,"公尺","m");
                    title=title+"\n"+disStr;
                    title=title+"\n"+addr0;
                }
	            if(i.placeId.startsWith("luggage"))
	            {
	                // Luggage titles get the distance, the address and a booking hint, since
	                // showNearbyDetail opens booking for these places.
	                String   addr0=i.address;
	                	
                	Double dEndA=GPSDistance.GetDistance(i.lat, i.log,mLat, mLog);
                    String  d=String.format("%.0f",dEndA);
                    String  disStr=Translation.translation(mLanguage,"距離:","Distance:")+d+Translation.translation(mLanguage,"公尺","m");
                    title=title+"\n"+disStr;
                    title=title+"\n"+addr0+"\n"+Translation.translation(mLanguage, "(點此預約行李寄放櫃)","(Click for booking)");
	            }
                if(i.placeId.startsWith("highwaycamera")||i.placeId.startsWith("trafficcamera"))
                {
                    // Camera places get a hint that tapping shows the live view.
                    title=title+Translation.translation(mLanguage,"\n(點此看即時路況)","\n(view realtime camera))");
                }
                if(i.placeId.startsWith("TAXISTAND")) 
                {
                    title=title+ Translation.translation(mLanguage,"\n(點此看街景)","\n(Street View)");
                }
                // Other places use the shared icon and a title built from the name plus any hints
                // above.
                options.title(title);
                options.snippet(composeSnippet(i));
                options.icon(bdStop);
                
                Marker m = mMap.addMarker(options);
                existMarkers.add(m);
            }  
        }
    }
    
    // 移除不再範圍內的marker,避免佔用資源
    // 若是公車定位或口罩地圖,全部移除
    // 若不在范圍內, 移除
    public void removeNonVisibleMarkers(LatLngBounds  bounds)
    {
        // Bus and mask markers are always removed, because each refresh redraws them from fresh
        // data. Other markers are removed only when they fall outside bounds.
        for(int i=0;i<existMarkers.size();i++)
        {
            Marker  m=existMarkers.get(i);
            
            if(mType.equals("BusPosition")||
            	mType.equals("MASK"))
            {
                m.remove();
                existMarkers.remove(i);
                // Stepping the index back keeps the element that shifted into slot i from being
                // skipped; for example, removing index 2 moves index 3 into 2.
                i=i-1;
                continue;
            }
            if(!bounds.contains(m.getPosition()))
            {
                m.remove();
                existMarkers.remove(i);
                i=i-1;
                continue;
            }
        }
    }
    
    // 計算map的半徑,取寬與高中較小者的一半
    private double calculateVisibleRadius(VisibleRegion  visibleRegion) {

        // One-element arrays receive the results of Location.distanceBetween.
        float[] distanceWidth = new float[1];
        float[] distanceHeight = new float[1];

        LatLng farRight = visibleRegion.farRight;
        LatLng farLeft = visibleRegion.farLeft;
        LatLng nearRight = visibleRegion.nearRight;
        LatLng nearLeft = visibleRegion.nearLeft;

        // Width is measured from the left edge to the right edge at each edge's average latitude.
        Location.distanceBetween((farLeft.latitude + nearLeft.latitude)/2,
                farLeft.longitude,
                (farRight.latitude + nearRight.latitude)/2,
                farRight.longitude,
                distanceWidth
        );

        // Height is measured from the far edge to the near edge at the average longitude.
        Location.distanceBetween(
                farRight.latitude,
                (farRight.longitude + farLeft.longitude)/2,
                nearRight.latitude,
                (nearRight.longitude + nearLeft.longitude)/2,
                distanceHeight
        );
        // Taking the smaller span keeps the circle inside the shorter side of the view; half of it
        // is the radius.
        double radius=distanceWidth[0] < distanceHeight[0] ? distanceWidth[0] : distanceHeight[0];
        return radius/2;
    }
    
    // 若是不在個人範圍內,直接把它拿掉
    public void filterNearbyInfoByDistance( double lat,double log,double distance,NearbyQueryInfo infoTemp)
    {
        // Changes the query result in place. It drops entries farther than distance from the point
        // and clears nextToken once any entry is dropped.
        ArrayList<NearbyInfo> nearbyInfoList=infoTemp.nearbyInfoList;
        for(int i=0;i<nearbyInfoList.size();i++){
            NearbyInfo info = (NearbyInfo)nearbyInfoList.get(i);
            // 過遠的從nearbyinfo list中拿掉
            double dEndA=GPSDistance.GetDistance(lat, log,info.lat, info.log);
            if(dEndA>distance){
            	infoTemp.nextToken=null;
                nearbyInfoList.remove(i);
                // The index steps back so the entry that shifted into i is still checked.
                i=i-1;
            }
        }
    }
    
    // 若點選該商店，會出現什麼
    public void showNearbyDetail(NearbyInfo address)
    {
        // Luggage places open booking directly. Other places open NearbyDetailActivity with the
        // start point, the place coordinates, its placeId under "speechinput", and the whole
        // NearbyInfo under "address".
        Intent  intent;
        try{
            if(address.placeId.startsWith("luggage"))
            {
                ShowDetailInfo.bookingLuggage(mContext, mLanguage, address.placeId, mLat, mLog);
                return;
            }
            intent=new Intent(mContext, NearbyDetailActivity.class);  
            intent.putExtra("lagitude"  , mLat);   
            intent.putExtra("logitude"  , mLog);   
            intent.putExtra("placelagitude", address.lat);
            intent.putExtra("placelogitude", address.log);
            intent.putExtra("speechinput", address.placeId);
            intent.putExtra("Title", address.name);
            intent.putExtra("address", address);
            intent.putExtra("Language", mLanguage);
            intent.putExtra("querytype", mType);                	
            // An empty title is replaced with fixed "current location" text. A null title throws,
            // which the catch below swallows, so nothing opens.
            if(!mTitle.isEmpty()) 
        		intent.putExtra("query", mTitle);
        	else
        		intent.putExtra("query","目前位置");
	        startActivity(intent);
        } catch(Exception e){
        }	
    }
    
    // 顯示商店圖片，無圖時顯示noimage256
    public void showImageIcon( LinearLayout  layout ,ImageView  imageView,NearbyInfo info){
        // Taxi stands and cameras get no image area at all.
        try{
            if(info.placeId.startsWith("TAXISTAND")||info.placeId.startsWith("highwaycamera")||info.placeId.startsWith("trafficcamera"))
            {
                layout.setVisibility(View.GONE);
                return;
            }
            // Luggage places, and places without a photo reference other than speed cameras,
            // toilets and parking lots, hide the image and stop here.
            if(info.placeId.startsWith("luggage")||(info.photoReference.isEmpty()&&
            		!(info.placeId.startsWith("speedcamera")||info.placeId.startsWith("toilet")||info.placeId.startsWith("parkinglot"))))
            {
                layout.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.noimage256);
                return;
            }
            
            // AdaptorNearby.getImageUrl builds the address; the call blocks until the download
            // ends or fails.
            Bitmap bmp=downloadImageAsync(AdaptorNearby.getImageUrl(info));
            if(bmp!=null){
                imageView.setImageBitmap(bmp);
            } else{
                // A failed or empty download shows the placeholder image.
                imageView.setImageResource(R.drawable.noimage256);
            }
        }
        catch(Exception e){
            
        }
    }
    
    /**
     * Runs the download on a one-thread executor but waits on get(), so the caller blocks until it
     * finishes. Any exception gives null.
     */
    public Bitmap downloadImageAsync(String  imageIconURL  )
    {
        Bitmap bmp=null;
        try{
            // 以單一執行緒下載圖片並等待結果
            ExecutorService executor = Executors.newFixedThreadPool(1);
            MyDownloadThread  downloadThread= new  MyDownloadThread(imageIconURL);
            
            Future<Bitmap> data = executor.submit(downloadThread);
            bmp=data.get();
            executor.shutdown();
        }
        catch(Exception e)
        {
        }
        return bmp;
    }
    /**
     * Opens the URL and decodes the stream into a bitmap. A null or empty URL, or any Throwable,
     * gives null.
     */
    public class  MyDownloadThread  implements Callable<Bitmap>
    {
        String  imageUrl;
        public MyDownloadThread( String  url )
        {
            imageUrl=url;
        }
        @Override
        public Bitmap call() throws Exception {
            Bitmap icon=null;
            try{
                if(imageUrl==null||imageUrl.isEmpty()) return null;
                InputStream in = new URL(imageUrl).openStream();
                icon=BitmapFactory.decodeStream(in);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                icon=null;
            }
            return icon;
        }
    }
    
    
    ////////////////////////
    // 以下為語音辨識部份
    ////////////////////////
    public void speechRecognition(){
        try {
            // Uses "en-us" when the language is exactly "En", otherwise "zh-tw". The web-search
            // model asks for up to three results.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            if (mLanguage.equals("En")) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                        "en-us");
            } else {
                // collect shop name
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                            "zh-tw");
            }
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            int max_result = 3;
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, max_result);
            if(mLanguage.equals("En"))
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    "Say shop name or keywords\nExample\n\nMcDonald\nBakery");
            else intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation("請說出商店名稱或關鍵字(例如)\n\n麥當勞\n麵包店"));
            // The result arrives in onActivityResult under RESULT_SPEECH.
            startActivityForResult(intent, RESULT_SPEECH);

        } catch (ActivityNotFoundException e) {
            // Devices without a recognizer get a short toast; other failures are ignored or
            // printed.
            ToastCompat.makeText(getApplicationContext(), "Recognizer not present", Toast.LENGTH_SHORT).show();            		
        } catch (Exception  e) {
        } catch (Throwable  e) {
        	e.printStackTrace();
        } 
    }
    
    
    /**
     * The first recognized phrase becomes the new type and display name. The search parameter is
     * recomputed, and showStartMap recentres, which fires a camera change and queries again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 取得語音辨識結果
        switch (requestCode) {
        case RESULT_SPEECH: {
            if (resultCode == RESULT_OK) {

                ArrayList<String> text = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Uses only the first recognized phrase; the others are ignored.
                String currentquiery = text.get(0);
                ToastCompat.makeText(mContext, currentquiery, Toast.LENGTH_SHORT).show();
                
                mType=currentquiery;
                mTypeName=mType;
                getActionBar().setTitle(mTitle+" - "+Translation.translation("附近的") + " "+mTypeName);
                mNearbyParameter=NearbyActivity.getNearbySearchParameter(mContext,mCityCode, mType);
                // The map is cleared and recentred at zoom 17, so old markers of the previous type
                // disappear.
                showStartMap(mMap,true);
                
            }
            break;
        }

        }
    }
    
    //////////////////////////////
    // 分析filter  route的選用
    //////////////////////////////
    // get route id via filtered route name
    public HashSet<String> getPossibleRoute(String routeName)
    {
        // Turns a ";"-separated filter into route names and ids. For each token an exact key
        // match, ignoring case, is used; only when there is none are prefix matches used. For
        // example, "2;218" with keys "2" and "218" gives exactly those two routes.
        HashSet<String> routeFound=new HashSet<String>();
        HashSet<String> routeFoundId=new HashSet<String>();
        try{
            // Ids are cleared first; empty input returns here and leaves both sets empty.
            filteredRouteId.clear();
            if(routeName.isEmpty()) return routeFound;
            
            // Full-width semicolons are turned into ASCII ones before splitting, so both
            // separators work.
            String[]  timeA=routeName.toLowerCase().replace("；",";").split(";");
            HashMap<String, ArrayList<RouteInfo>> routeInfoMap=ReadBusInfoDB.routeInfoMapByName;
            for(int i=0;i<timeA.length;i++)
            {
                // 先找一樣的有哪個
                ArrayList<RouteInfo>  rArr=new ArrayList<RouteInfo>();
                ArrayList<RouteInfo>  rArrSimilar=new ArrayList<RouteInfo>();
                String name=timeA[i];
                // Scans every route name key for each token.
                for(String key:routeInfoMap.keySet()){
                    ArrayList<RouteInfo>  rTmp=routeInfoMap.get(key);
                    if(rTmp!=null&&key.toLowerCase().equals(name)) rArr.addAll(rTmp); 
                    else if(rTmp!=null&&key.toLowerCase().startsWith(name))
                        rArrSimilar.addAll(rTmp);
                }
                for(RouteInfo info:rArr){
                    routeFound.add(info.name);
                    routeFoundId.add(info.routeId);
                }
                // 若有類似的，顯示類似的
                if(rArr.size()==0)
                for(RouteInfo info:rArrSimilar)
                {
                    routeFound.add(info.name);
                    routeFoundId.add(info.routeId);
                }
            }
        } catch (Exception e){
        }
        
        // A non-empty input always returns a non-empty set; "xxx" stands for "no match".
        if(routeFound.isEmpty()) routeFound.add("xxx");  // mark 目前沒有的路線
        // The ids gathered in this pass replace the shared id set after the loop.
        filteredRouteId=routeFoundId;
        return routeFound;
    }
    
    /**
     * Scans linearly for the stop closest to the given point whose goBack string equals goback. It
     * returns null when none matches or when the list is null and the exception is swallowed.
     */
    public StopInfo findNearestStopInfo(ArrayList<StopInfo> stopInfoArr, double lat,double log,String goback)
    {
        StopInfo  staionStop=null;
        // The large start value makes the first matching stop win at once.
        double    nearestDistance=999999999;
        
        // 找出最近車站
        try{
        for(StopInfo info:stopInfoArr)
        {
            if(!info.goBack.equals(goback)) continue;
            double    distance = GPSDistance.GetDistance(info.lat(), info.log(), lat, log);
            if(distance < nearestDistance)
            {
                staionStop=info;
                nearestDistance=distance;
            }
        }
        
        } catch(Exception e)
        {
            
        }
        return staionStop;
    }
    
    // 已知routeId,bus station id , goback, show the activity
    public void showRouteStopActivity(Context context,String routeId, String stationId,String highlightStationLocationId,double lat,double log,int goback)
    {
        // Optional extras are left out when goback is -1 or the ids are null.
        Intent   newIntent =new Intent( context, RouteStopActivity.class);
        if(goback!=-1)
            newIntent.putExtra("GoBack",goback);
        newIntent.putExtra("RouteID",routeId);
        if(stationId!=null) newIntent.putExtra("StopID",stationId);
        if(highlightStationLocationId!=null)
            newIntent.putExtra("HIGHLIGHTSTOPLO",highlightStationLocationId);
        newIntent.putExtra("Lagitude",lat);
        newIntent.putExtra("Logitude",log);		
        newIntent.putExtra("Language",mLanguage);
        context.startActivity (newIntent);
    }
    
    // 透過點選資訊顯示窗，顯示最近的站牌，以及路線
    public  void showRouteStopActivity(NearbyInfo  info)
    {
        try{
            // Vehicle ids look like "BusPosition:<routeId>:<direction>"; ids with fewer than three
            // parts are ignored.
            String[]  placeId=info.placeId.split(":");
            if(placeId.length<3) return;	     	
            
            // 若是要顯示車輛路線
            // 則在附近顯示此路線的車輛
            if(rgGroupBusPosition.getCheckedRadioButtonId()==R.id.radioMapGroupBusPositionShowRoute)
            {
                RouteInfo  routeInfo=ReadBusInfoDB.getRouteInfo(placeId[1]);
                if(routeInfo!=null){	    	    		
                    mClickedRouteId=placeId[1];
		    	    // The shared sets are cleared and refilled rather than replaced, so
		    	    // downloadRoutePath receives the live id set holding one route.
		    	    filteredRouteName.clear();
		    	    filteredRouteId.clear();
		    	    filteredRouteId.add(routeInfo.routeId);
		    	    filteredRouteName.add(routeInfo.name);
		    	    refreshCamera(mCenter,false);
		    	    btnResetBusStation.setVisibility(View.VISIBLE);
		    	    btnShowStopGo.setVisibility(View.VISIBLE);
		    	    btnShowStopBack.setVisibility(View.VISIBLE);
		    	    nowShowStopDirection=-1;
		    	    showStopButtonText();
		    	    new downloadRoutePath(filteredRouteId).execute();
		    	}
            }
            else {
                // In arrival-time mode the stop of this route nearest to the vehicle, in the
                // vehicle's direction, opens RouteStopActivity.
                ArrayList<StopInfo>  stopInfoArr=ReadStopInfo.getStopInfoByRouteId(placeId[1]);
                if(stopInfoArr==null||stopInfoArr.size()<=0) return ;
                StopInfo  stopInfo=findNearestStopInfo(stopInfoArr,info.lat,info.log,placeId[2]);
	        	
                if(stopInfo!=null)
                    showRouteStopActivity(mContext, placeId[1], stopInfo.stopId, stopInfo.stopLocationId, info.lat, info.log,Integer.parseInt(placeId[2]));
            }
        }catch (Exception e) {return;}
    }
	
    // 下次不再顯示
    public void showFilterRouteAlertMessage(){
        // Shows the filter hint once per instance, and never again once a stored value exists.
        try{
            if(!bFirstTime) return;
            bFirstTime=false;
            if(RecentShowFilterRouteHint.readRecentLanguage()!=null) return;
            
            AlertDialog.Builder  builder=new AlertDialog.Builder(mContext);
            LayoutInflater inflator=getLayoutInflater();
            final View  dialogView;
            builder.setCancelable(false);
            dialogView=inflator.inflate(R.layout.adaptor_confirmdialog,null);
            builder.setView(dialogView);
        
            TextView tv=(TextView)dialogView.findViewById(R.id.tvAdaptorConfirmText);
            // The example lists two route numbers separated by ";", the format getPossibleRoute
            // expects.
            tv.setText(Translation.translation(mLanguage, "請輸入要顯示的公車的路線號碼,若要同時顯示多條路線的公車,請以分號(;)隔開,例如:218;223"
            		,"Input bus numer to select desired buses. Multiple bus numebrs are separated by semicolumn(;),ex:218;223" ));
            try{
                // The "nyc" city gets examples in its own route format.
                if(Config.cityId.get(0).equals("nyc")) tv.setText(Translation.translation(mLanguage, "請輸入要顯示的公車的路線號碼,若要同時顯示多條路線的公車,請以分號(;)隔開,例如:Bx46;Q25"
                		,"Input bus numer to select desired buses. Multiple bus numebrs are separated by semicolumn(;),ex: Bx46;Q25" ));	
            } catch (Exception e){}
	            
            CheckBox chkBox=(CheckBox)dialogView.findViewById(R.id.cbAdaptorConfigm);
            chkBox.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));
            
            Button btn=(Button)dialogView.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage, "知道了", "OK"));
            // The tag carries the checkbox to the click handler, which reads it from the button.
            btn.setTag(chkBox);
            // The box starts checked, so pressing OK stores "1" and suppresses future hints unless
            // the user unchecks it.
            chkBox.setChecked(true);
            btn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Button btn=(Button)v;
                    CheckBox  chkBox=(CheckBox)btn.getTag();
                    if(chkBox.isChecked()) RecentShowFilterRouteHint.writeRecentLanguage("1");
                    dialogHint.dismiss();
                }
            });
            LayoutInflater m_inflater2 = getLayoutInflater();
            View setImageMainView =  m_inflater2.inflate(R.layout.custom_dialog_title_main, null);
            ((TextView)setImageMainView.findViewById(R.id.tvCustomDialogTitleMain)).setText(Translation.translation( mLanguage, "🔔 溫馨小提示", "🔔 A little hint"));
            builder.setCustomTitle(setImageMainView);
            dialogHint=builder.show();
        } catch(Exception e){}
    }
    
    
	////////////////////////////////////
	//  下載車輛的路線路徑,畫在地圖上
	////////////////////////////////////
	public class downloadRoutePath extends AsyncTask<Void,Void,HashMap<String,ArrayList<LocationInfo>>> {
		/**
		 * Keeps the set it was given, not a copy, and draws only when it holds exactly one route.
		 */
		HashSet<String>  mRoutes=null;
		public downloadRoutePath(HashSet<String>   routes )
		{
			mRoutes=routes;
		}
		
        protected void onPreExecute() {
        }
        
        // 下載單一路線的路徑
        protected HashMap<String,ArrayList<LocationInfo>> doInBackground(Void ... v) {
            // Zero or several routes give an empty map, so nothing is drawn.
            if(mRoutes.size()>1||mRoutes.size()==0) return new HashMap<String, ArrayList<LocationInfo>>();
            try{ 
	            ArrayList<String>  routeList=new ArrayList<String>();
	            routeList.addAll(mRoutes);
	            
	            // Ids starting with "nyc" come as encoded polylines from BusRouteFacade. Each one
	            // is decoded and stored under key "0", "1" and so on.
	            if(routeList.get(0).startsWith("nyc")){
	            	ArrayList<String>   strArr= BusRouteFacade.getRouteShape(routeList.get(0));
	            	HashMap<String,ArrayList<LocationInfo>>  hm=new HashMap<String,ArrayList<LocationInfo>>();
	            	int index=0;
	            	for(String s:strArr)
	            	{
	            		List<LatLng>   arrLatLon=PolyUtil.decode(s);
	            		ArrayList<LatLng> arrLatLonTmp=new ArrayList<LatLng>();
	            		arrLatLonTmp.addAll(arrLatLon);
	            		ArrayList<LocationInfo> locinfoArr=new ArrayList<LocationInfo>();
	            		for(int i=0;i<arrLatLonTmp.size();i++)
	            		{
	            			locinfoArr.add(new LocationInfo(arrLatLonTmp.get(i).latitude,arrLatLonTmp.get(i).longitude));
	            		}
	            		hm.put(""+(index++), locinfoArr);
	            	}
	            	return hm;
	            }
            } catch (Exception e){}
            // Other ids, or a failure above, fall back to NearbyAPI.downloadRoutePath.
            return NearbyAPI.downloadRoutePath(mRoutes);
        }
        
        // 依據下載資料把路線畫上去
        protected void onPostExecute(HashMap<String,ArrayList<LocationInfo>>  routePath)
        {
            try{
                // Android 7 and later draw each segment with an arrow cap; older versions draw one
                // plain polyline per path.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                	drawLineWithArrow(routePath);
                	return;
                }
                // Colors cycle by path index, so a fifth path reuses the first color.
                String colorArr[]=new String[]{"00ff00","00ffff","FFA500","aaffdd"};
                
                // 先清除所有的線
                clearPolyLines();
                int  index=0;
                
	            for(String key:routePath.keySet()){
	                // 將路線順暢的畫上
	                String color=colorArr[index%colorArr.length];
	                index=index+1;
	                ArrayList<LatLng>  latLonList = new ArrayList<LatLng>();
	                ArrayList<LocationInfo>  routePathInfo=routePath.get(key);
	                for(int j=0;j<routePathInfo.size();j++)
	                    latLonList.add(new LatLng(routePathInfo.get(j).latitude,routePathInfo.get(j).longitude));
	                PolylineOptions options=new PolylineOptions();
			        options.addAll(latLonList);
			        // Thin 2 px lines keep the vehicle icons readable.
			        options.width(2); 
			        color="#"+color;
			        options.color(Color.parseColor(color));
			        Polyline  routeShape=mMap.addPolyline(options);
			        routeShapes.add(routeShape);	                
	            }
            } catch (Exception e){}
        }
        
        
        // on android 7 and later
        protected void drawLineWithArrow(HashMap<String,ArrayList<LocationInfo>>  routePath)
        {
        	try{
        	String colorArr[]=new String[]{"00ff00","00ffff","FFA500","aaffdd"};
        	
            // 先把舊線路清除再畫新線路
            clearPolyLines();
            int  index=0;
            
            for(String key:routePath.keySet()){
                // 將路線順暢的畫上
        		String color=colorArr[index%colorArr.length];
        		index=index+1;
        		ArrayList<LatLng>  latLonList = new ArrayList<LatLng>();
        		ArrayList<LocationInfo>  routePathInfo=routePath.get(key);
        		// 用arrow icon在終點
        		BitmapDescriptor endCapIcon=getEndCapIcon(mContext, Color.parseColor("#"+color)); 
        		// Each pair of neighbouring points becomes its own polyline so every segment ends
        		// in an arrow; n points give n-1 polylines.
        		for(int j=0;j<routePathInfo.size()-1;j++){
        		    PolylineOptions options=new PolylineOptions();
        		    options.add(new LatLng(
        		            routePathInfo.get(j).latitude,
        		            routePathInfo.get(j).longitude),new LatLng(routePathInfo.get(j+1).latitude,routePathInfo.get(j+1).longitude));
        		    options.width(2);
        		    options.color(Color.parseColor("#"+color));
        		    options.startCap(new RoundCap());
        		    // CustomCap's reference width of 4 sets the stroke width at which the arrow
        		    // bitmap is drawn at its own size.
        		    options.endCap(new CustomCap(endCapIcon,4));
        		    options.jointType(JointType.ROUND);
        		    Polyline  routeShape=mMap.addPolyline(options);
		    	    // Each segment is tracked so clearPolyLines can remove it.
		    	    routeShapes.add(routeShape);
        		}
        	}
        	} catch (Exception e) {}
        }
	}
	

	// 清掉舊的路線跟站牌資料	
	public void clearPolyLines()
	{
	    try{
	        // Removes each line from the map before dropping it from the list, then clears the
	        // stop markers too.
	        while(routeShapes.size()>0)
	        {
	            routeShapes.get(0).remove();  
	            routeShapes.remove(0);
	        }
	        clearStopMarkers();
	    } catch (Exception e)
	    {
	    }
	}
	
    public BitmapDescriptor getEndCapIcon(Context context, int color) 
    {
        // Draws the end-cap drawable into a bitmap at its natural size. MULTIPLY tints it, so
        // white areas take on the given color.
        Drawable shape = ContextCompat.getDrawable(context, R.mipmap.endcap);
        shape.setBounds(0, 0, shape.getIntrinsicWidth(), shape.getIntrinsicHeight());
        shape.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        Bitmap bitmap = Bitmap.createBitmap(shape.getIntrinsicWidth(), shape.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        shape.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
	
	/////////////////////////////////////
	// 顯示公車站名 
	/////////////////////////////////////
	// 清掉站牌資料	
	public void clearStopMarkers()
	{
	    try{
            // Each marker is removed from the map, then from the list.
            while(stopMarkers.size()>0)
            {
                stopMarkers.get(0).remove();  
                stopMarkers.remove(0);
            }
        } catch (Exception e)
        {}
	}

	// 選取正確的站名,將站名秀上地圖
	// direction: 0 or 1
	public void showStopMarkers(int direction)
	{
	        try{
	    	    // Returns without drawing when no route has been clicked or the route has no stop
	    	    // data.
	    	    if(mClickedRouteId==null||mClickedRouteId.isEmpty()) return;
	    	    
	    	    ArrayList<StopInfo>  stopInfoArr=ReadStopInfo.getStopInfoByRouteId(mClickedRouteId);
	    		if(stopInfoArr==null) return;
	    	    // Sorting a copy leaves the list held by ReadStopInfo in its own order.
	    	    ArrayList<StopInfo>  stopInfoArrCopy=new ArrayList<StopInfo>();
	    	    stopInfoArrCopy.addAll(stopInfoArr);
	    	    
	    	    // 排序stop seqeuence
	    	    Collections.sort(stopInfoArrCopy,new Comparator<StopInfo>() {
	    			@Override
	    			public int compare(StopInfo lhs, StopInfo rhs) {
	    				if(lhs.sequenceNo<rhs.sequenceNo) return -1;
	    				if(lhs.sequenceNo>rhs.sequenceNo) return 1;
	    				return 0;
	    			}
	    	    });
	    	    
	    	   // 顯示站牌
	    	   int index=1;
	    	   // Only stops whose goBack equals "0" or "1" for the direction are drawn, numbered
	    	   // from 1 in sequence order. For example, go stops with sequence 3, 5 and 8 get
	    	   // labels 1, 2 and 3.
	    	   for(int i=0;i<stopInfoArrCopy.size();i++){
	    		   StopInfo  stopInfo=stopInfoArrCopy.get(i);
	    		   if(!stopInfo.goBack.equals(""+direction)) continue;
		           MarkerOptions options = new MarkerOptions();
		           options.position(new LatLng(stopInfo.lat(),stopInfo.log()));
		           IconGenerator tc=new IconGenerator(mContext);
		           tc.setStyle(6);
		           tc.setContentPadding(2,0,2,0);
		           tc.setTextSize(10);
		           BitmapDescriptor bd=BitmapDescriptorFactory.fromBitmap(tc.makeIcon((index++)+" "+stopInfo.name()));
		           options.icon(bd);
		           options.title(stopInfo.name());
		           // Stop markers have no snippet and are kept apart from existMarkers, so
		           // refreshes do not remove them.
		           Marker	m = mMap.addMarker(options);
		           stopMarkers.add(m);
	    	   }
	        } catch (Exception e)
	        {}
		
	}
	
	// 依據目前顯示的方向來顯示按鈕資訊
	public void showStopButtonText()
	{
	    // Only the button for the direction now shown reads "hide"; with -1 both read "show".
	    if(nowShowStopDirection==-1)
	    {
	        btnShowStopGo.setText(Translation.translation(mLanguage,"顯示去程站牌","show Go-Stops"));
		    btnShowStopBack.setText(Translation.translation(mLanguage,"顯示回程站牌","show Back-Stops"));	   
	    }
	    if(nowShowStopDirection==0)
	    {
	        btnShowStopGo.setText(Translation.translation(mLanguage,"隱藏去程站牌","hide Go-Stops"));
		    btnShowStopBack.setText(Translation.translation(mLanguage,"顯示回程站牌","show Back-Stops"));	    	
	    }
	    if(nowShowStopDirection==1)
	    {
	        btnShowStopGo.setText(Translation.translation(mLanguage,"顯示去程站牌","show Go-Stops"));
		    btnShowStopBack.setText(Translation.translation(mLanguage,"隱藏回程站牌","hide Back-Stops"));	    	
	    }    
	}

    //////////////////////////////////////////////
    ////  download traffic congestion 
    //////////////////////////////////////////////
    
    public class DownloadTrafficCongestionTask extends AsyncTask<Void,Void,ArrayList<ArrayList<LocationInfo>>>  {

        @Override
        protected void onPreExecute() {
            // A transparent, indeterminate dialog with a custom progress layout covers the screen
            // while downloading.
            barProgressDialog = ProgressDialog.show(mContext, null, null,true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); 
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        // 下載擁擠路段資料
        @Override
        protected ArrayList<ArrayList<LocationInfo>> doInBackground(Void... params) {
            // Runs off the UI thread; each inner list is one congested stretch of road as ordered
            // points.
            return DataDownloadFacade.downloadTrafficCongestion();
        }

        @Override
        protected void onPostExecute(ArrayList<ArrayList<LocationInfo>> locationInfo){
            try{
                // The dialog is closed first, so it goes away even when no map exists.
                if(barProgressDialog!=null&&barProgressDialog.isShowing()) 
                    barProgressDialog.dismiss();
                if(mMap==null) return;

                ArrayList<LatLng>  latLonList = new ArrayList<LatLng>();
                for(ArrayList<LocationInfo>  locInfo:locationInfo){
                    // Each stretch of n points becomes n-1 thick red segments with rounded starts.
                    int nMax=locInfo.size()-1;
                    for(int i=0;i<nMax;i++){
                        PolylineOptions options=new PolylineOptions();
                        options.add(new LatLng(locInfo.get(i).latitude,locInfo.get(i).longitude),new LatLng(locInfo.get(i+1).latitude,locInfo.get(i+1).longitude));
                        options.width(15);
                        options.color(Color.parseColor("#ff0000"));
                        options.startCap(new RoundCap());
                        Polyline  route=mMap.addPolyline(options);
                        // Added to routeShapes so that turning congestion off removes them through
                        // clearPolyLines.
                        routeShapes.add(route);
                    } 
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
}
