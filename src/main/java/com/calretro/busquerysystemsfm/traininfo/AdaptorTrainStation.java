/*
 * Turns a JSON timetable of trains or flights into TrainStation rows for an Android list, and
 * draws each row. The constructor that takes an index builds origin-to-destination journeys
 * through setDataTwoStation, which calls addOneJsonObject for each element and again for each
 * nested "TF" transfer segment. The constructor that takes delay, direction and country arguments
 * parses a flat per-station array through setData. Both fill itemInfo, which getCount and getView
 * read, and in air modes they also fill trainStationMap keyed by flight number; then they sort.
 * Later calls patch rows in place (delays, live flight data, seats, prices) or filter them through
 * the itemStore snapshot; getView caches each row's views in a ViewHolder.
 */
package com.calretro.busquerysystemsfm.traininfo;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.train.FlightInfo;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystemsfm.R;
import com.calretro.busquerysystemsfm.ShowDetailInfo;
import com.calretro.busquerysystemsfm.Translation;
import com.calretro.busquerysystemsfm.recentinfo.RecentFontSize;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorTrainStation extends BaseAdapter {
    Context mContext = null;
    Activity activity;
    public TrainActivity trainActivity;

    public String mLanguage;
    public String scheduleDate;


    /**
     * Rows currently shown by the list. setData, setDataTwoStation and filterAirline each replace
     * it with a new ArrayList rather than clearing it, so a reference taken earlier keeps pointing
     * at the old rows.
     */
    public ArrayList<TrainStation>  itemInfo ;

    /**
     * JSON key names read by addOneJsonObject and isValidTrainClassName. setDataTwoStation resets
     * them to the full names and switches them to short keys for the abbreviated format, so they
     * must be set before those two methods run. setData declares locals with the same names and
     * does not read these fields.
     */
    String OriginStopTime        ="OriginStopTime";
    String DestinationStopTime   ="DestinationStopTime";
    String StationName           ="StationName";
    String DailyTrainInfo        ="DailyTrainInfo";
    String TrainClassificationID ="TrainClassificationID";
    String DepartureTime         ="DepartureTime";
    String ArrivalTime           ="ArrivalTime";
    String TrainNo               ="TrainNo";
    String Direction             ="Direction";
    String Note                  ="Note";
    String Line                  ="Line";
    String Date                  ="Date";
    // 用來比對飛機資料和機場時間
    HashMap<String, TrainStation> trainStationMap = new HashMap<String, TrainStation>();

    /**
     * A row passes this filter when its class name contains at least one entry; an empty list
     * turns the filter off.
     */
    public ArrayList<String> specifiedTrainClassName; // 指定要顯示的車種名稱
    /**
     * Maps a train number to an integer. Only the second constructor sets it. setData passes the
     * value into TrainStation as its seat argument, and updateTrainnoDelayInfo takes its own map
     * argument, which hides this field.
     */
    public HashMap<String, Integer> delayInfo;

    /**
     * Indexed by the integers parsed in updateSeatStatus, so only 0, 1 and 2 name an entry.
     */
    public String       SeatStatusText[]    = {"尚有座位", "座位有限", "已無座位"};
    /**
     * Sunday comes first. getView marks day i when the row's date string contains the digit i.
     */
    public String       weekdayText[] = {"日", "一", "二", "三", "四", "五", "六"};
    public String       weekdayTextEn[] = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};

    /**
     * Some checks test this case-insensitively for "air" and others case-sensitively for "AIR" or
     * "THSR". A lower-case "air" value passes the first kind of check but not the second.
     */
    public String mTrailType = "";
    /**
     * Empty means no direction filter. Otherwise setData keeps only rows whose direction, written
     * as a decimal string after the THSR flip, equals this value.
     */
    String mDirectionType = "";
    /**
     * Empty turns off the country filter in setData. "0" and "1" choose which country pairs are
     * dropped.
     */
    String mCountryType = "";

    /**
     * Read once in the constructor, so a font size changed later does not affect this adapter.
     */
    int mRecentFontIndex;
    boolean bBoldFace = false;
    /**
     * Full row list saved by the first filterAirline call so that later filters start again from
     * every row. The constructors reset it to null.
     */
    ArrayList<TrainStation> itemStore = null;

    /**
     * Builds rows for journeys between two stations. aTrainClassName is a "|"-separated list of
     * class-name fragments, and an empty string means no class filter. delayInfo, mDirectionType
     * and mCountryType keep their defaults (null and empty).
     */
    public AdaptorTrainStation(Context   context,
                               Activity  aActivity,
                               String    aScheduleDate,
                               JSONArray jsonArrayTrains,
                               int    index,
                               String aTrailType,
                               String aTrainClassName,
                               String aLanguage){
        mContext = context;
        activity = aActivity;
        // aActivity must be a TrainActivity, or this cast throws ClassCastException and no adapter
        // is made.
        trainActivity = (TrainActivity) aActivity;

        scheduleDate = aScheduleDate;
        mTrailType = aTrailType;

        mRecentFontIndex = com.calretro.busquerysystemsfm.recentinfo.RecentFontSize.getFontIndex();
        bBoldFace = com.calretro.busquerysystemsfm.recentinfo.RecentBoldFace.getBoldFace();
        if (!aTrainClassName.isEmpty()) {
            // The pipe is escaped because split takes a regular expression. For example, "A|B"
            // gives ["A", "B"], and either fragment matches any class name that contains it.
            String[] aTrainClassNameList = aTrainClassName.split("\\|");
            specifiedTrainClassName = new ArrayList<>(Arrays.asList(aTrainClassNameList));
        } else {
            specifiedTrainClassName = new ArrayList<>();
        }
        // Clears any earlier filter snapshot, so filterAirline will snapshot the newly parsed
        // rows.
        itemStore = null;
        setDataTwoStation(jsonArrayTrains, aTrailType, aLanguage);
    }

    /**
     * Builds rows from a flat list and applies the optional delay map, the direction filter ("0"
     * or "1") and the country filter ("0" or "1"). Empty strings turn those filters off.
     */
    public AdaptorTrainStation(Context             context,
                               Activity            aActivity,
                               String              aScheduleDate,
                               JSONArray           jsonArrayTrains,
                               String              aTrailType,
                               String              aTrainClassName,
                               String              aLanguage,
                               HashMap<String, Integer> aDelayInfo,
                               String               aDirectionType,
                               String               aCountryType) {
        mContext = context;
        activity = aActivity;
        trainActivity = (TrainActivity) aActivity;
        scheduleDate = aScheduleDate;
        mTrailType = aTrailType;
        delayInfo = aDelayInfo;
        mDirectionType = aDirectionType;
        mCountryType = aCountryType;


        mRecentFontIndex = com.calretro.busquerysystemsfm.recentinfo.RecentFontSize.getFontIndex();
        bBoldFace = com.calretro.busquerysystemsfm.recentinfo.RecentBoldFace.getBoldFace();
        if (!aTrainClassName.isEmpty()) {
            String[] aTrainClassNameList = aTrainClassName.split("\\|");
            specifiedTrainClassName = new ArrayList<>(Arrays.asList(aTrainClassNameList));
        } else {
            specifiedTrainClassName = new ArrayList<>();
        }
        itemStore = null;
        setData(jsonArrayTrains, aTrailType, aLanguage);
    }

    /**
     * Parses a flat JSON array into rows. It filters by class fragment, direction and country, and
     * in air modes adds scheduled times to the note. The rows are then sorted by departure time. A
     * missing required key (station, train number, departure time, direction) throws, which ends
     * parsing: the rows added so far stay, the trace is printed, and sorting and the empty-result
     * placeholder are skipped.
     */
    public void setData(JSONArray jsonArrayTrains, String aTrailType, String aLanguage){
        mLanguage = aLanguage;

        trainStationMap = new HashMap<String, TrainStation>();
        itemInfo = new ArrayList<TrainStation>();
        try {
            // Only element 0 is checked for "St", so the whole array is taken to use one format.
            boolean bSimpleApi = false;
            if (jsonArrayTrains.length() > 0) {
                if (jsonArrayTrains.getJSONObject(0).has("St")) {
                    bSimpleApi = true;
                }
            }

            // These locals hide the fields of the same name, so calling setDataTwoStation earlier
            // has no effect on the keys used here.
            String StartingStationName       = bSimpleApi?  "St" : "StartingStationName";
            String EndingStationName         = bSimpleApi? "Ed" : "EndingStationName";
            String TrainNo                   = bSimpleApi? "TN" : "TrainNo";
            String TrainClassificationName   = bSimpleApi? "TC" : "TrainClassificationName";
            String Note                      = bSimpleApi? "N" : "Note";
            String NoteEng                   = bSimpleApi? "NE" : "NoteEng";
            String DepartureTime             = bSimpleApi? "DT" : "DepartureTime";
            String Direction                 = bSimpleApi? "D" : "Direction";
            String Line                      = bSimpleApi? "L" : "Line";
            String ArrivalTime               = bSimpleApi? "AT" : "ArrivalTime";
            String Date                      = bSimpleApi? "Da" : "Date";

            for (int i = 0; i < jsonArrayTrains.length(); i++) {
                JSONObject jsonObject = jsonArrayTrains.getJSONObject(i);
                String startStation   = jsonObject.getString(StartingStationName);
                // Station names are translated only when the language is exactly "En". That
                // translated name is also what the country-code lookup below receives.
                if (mLanguage.equals("En")) {
                    startStation = GetTRAInfo.getStationTranslation(startStation);
                }
                String endStation     = jsonObject.getString(EndingStationName);
                if (mLanguage.equals("En")) {
                    endStation = GetTRAInfo.getStationTranslation(endStation);
                }
                String trainId        = jsonObject.getString(TrainNo);
                String trainClassName = "";
                // With no classification object, the class name stays "". Under a non-empty filter
                // such a row is then dropped, unless a fragment is itself empty, because
                // "".contains("") is true.
                try {
                    trainClassName = jsonObject
                            .getJSONObject(TrainClassificationName)
                            .getString("Zh_tw");
                } catch (Exception e) {
                }
                // 不符合者不插入
                if (specifiedTrainClassName.size()>0) {
                    boolean bFind = false;
                    for (int k=0; k < specifiedTrainClassName.size(); k++) {
                        if (trainClassName.contains(specifiedTrainClassName.get(k))) {
                            bFind = true;
                            break;
                        }
                    }
                    if (!bFind) {
                        continue;
                    }
                }

                String  note = "";
                try {
                    // Exactly "Zh_tw" reads the Chinese note; any other language reads the English
                    // key. A missing note leaves "".
                    note = mLanguage.equals("Zh_tw")?
                            jsonObject.getString(Note) :
                            jsonObject.getString(NoteEng);
                } catch (Exception e) {
                }
                String  departureTime = jsonObject.getString(DepartureTime);
                int direction = jsonObject.getInt(Direction);
                // THSR direction values are swapped (0 becomes 1, 1 becomes 0) before filtering
                // and display. This test uses the aTrailType parameter, not the field.
                if (aTrailType.equals("THSR")) {
                    direction = 1 - direction;
                }

                // The value looked up in delayInfo by train number goes into TrainStation's seat
                // argument. Rows with no entry, or when there is no map, get 0.
                int seat = 0;
                String arrivalTime;
                try {
                    if (delayInfo != null) {
                        Integer delayValue = delayInfo.get(trainId);
                        if (delayValue != null) {
                            seat = delayValue;
                        }
                    }
                    // A missing arrival key yields "" rather than throwing, so rows without an
                    // arrival time are still kept.
                    arrivalTime = jsonObject.has(ArrivalTime) ? jsonObject.getString(ArrivalTime) : "";
                } catch (Exception e) {
                    arrivalTime = "";
                }
                int line = 0;
                try {
                    line = jsonObject.getInt(Line);
                } catch (Exception e) {
                    // 沒有這個欄位就是 0
                }
                {
                    // Air rows record the time they do not show in the time column: arrival for
                    // direction 0 and departure for direction 1. For example, for direction 0 in
                    // English with arrival "14:30", "Scheduled Arrival: 14:30" is appended to the
                    // note.
                    if (mTrailType.toLowerCase().contains("air")) {
                        if (direction == 0) {
                            note = note +
                                    (arrivalTime.isEmpty()? "" : Translation.translation(mLanguage, "預計抵逹: ", "Scheduled Arrival: ")+ arrivalTime);
                        } else {
                            note = note +
                                    (departureTime.isEmpty()? "" : Translation.translation(mLanguage, "出發時間: ", "Depart at: ") + departureTime);
                        }
                    }
                    // The direction is written as a string so it can be compared with
                    // mDirectionType. For example, "1" keeps only rows whose direction after the
                    // THSR flip is 1.
                    if (mDirectionType.isEmpty() || ((""+direction).equals(mDirectionType))) {
                        if (!mCountryType.isEmpty()) {
                            try {
                                String startCountryCode = GetTRAInfo.getStationCountryCode(startStation);
                                String endCountryCode   = GetTRAInfo.getStationCountryCode(endStation);
                                // Mode "0" drops rows whose two known codes differ. Its second
                                // test also drops rows with "TW" at just one end, which covers a
                                // "TW" start with an unknown ("") end. Mode "1" drops rows whose
                                // two codes are equal, unless the start code is empty. A lookup
                                // exception keeps the row.
                                if (mCountryType.equals("0")) {
                                    // 0: 兩端國家不同者不插入
                                    if (!startCountryCode.isEmpty() && !endCountryCode.isEmpty() && !startCountryCode.equals(endCountryCode)) {
                                        continue;
                                    }
                                    if ((startCountryCode.equals("TW") || endCountryCode.equals("TW")) &&
                                            !startCountryCode.equals(endCountryCode)) {
                                        continue;
                                    }
                                } else if (mCountryType.equals("1")) {
                                    // 1: 兩端同一國家者不插入
                                    if (!startCountryCode.isEmpty() && startCountryCode.equals(endCountryCode)) {
                                        continue;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        // Flat-list rows pass 0 as the last constructor argument, while journey
                        // rows in addOneJsonObject pass 1.
                        TrainStation trainStation = new TrainStation(startStation, endStation, trainId, trainClassName, direction, line, departureTime, arrivalTime, note, seat, 0);
                        {
                            // The operating-days string is optional. getView reads it to highlight
                            // weekdays.
                            try {
                                if (jsonObject.has(Date)) {
                                    trainStation.date = jsonObject.getString(Date);
                                }
                            } catch (Exception e) {
                            }
                        }
                        itemInfo.add(trainStation);
                        // Keyed by the raw train number, which mergeRealtimeFlightInfo must match.
                        // If two rows share a number, the later row replaces the earlier one here,
                        // so only that later row gets live flight updates.
                        if (mTrailType.toLowerCase().contains("air")) {
                            trainStationMap.put(trainId, trainStation);
                        }
                    }
                }
            }
            // An air result with no rows gets one placeholder row. The message sits in the
            // departure-time slot so it shows in the time view, and the note "xxx" tells getView
            // to hide the note. This check is case-sensitive, and a non-air empty result stays
            // empty here.
            if (itemInfo.size()==0 && mTrailType.contains("AIR")) {
                TrainStation trainStation = mLanguage.equals("Zh_tw") ?
                        new TrainStation("", "", "", "", 0, 0, "查無航班", "", "xxx", 0, 0) :
                        new TrainStation("", "", "", "", 0, 0, "No available Airline", "", "xxx", 0, 0);
                itemInfo.add(trainStation);
            }
            // Type 1 orders non-air rows by departure time alone.
            sortItem(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reports whether a journey passes the class filter. It is true when there is no class ID, no
     * filter, or a fragment matches. If nothing matches, it checks the nested "TF" segment
     * recursively, and it is false when there is no such segment. So a journey is kept when any
     * segment in its TF chain matches. An exception keeps the current result.
     */
    public boolean isValidTrainClassName(JSONObject jsonObject) {
        boolean bRet = true;
        String trainClassName = "";
        String trainClassificationID = "";
        try {
            trainClassificationID  = jsonObject.getJSONObject(DailyTrainInfo).
                    getString(TrainClassificationID);
        } catch (Exception e) {
        }


        try {
            // Some feeds carry "TrainTypeID" instead of TrainClassificationID, so that key is
            // tried when the first one is missing or empty.
            if (trainClassificationID.isEmpty()) {
                try {
                    trainClassificationID = jsonObject
                            .getJSONObject(DailyTrainInfo).
                            getString("TrainTypeID");
                } catch (Exception ex) {
                }
            }

            if (!trainClassificationID.isEmpty()) {
                // The class ID is mapped to a name, and a null result becomes "" so the contains
                // checks below do not throw.
                trainClassName = GetTRAInfo.getTrainClassName(trainClassificationID);
                if (trainClassName == null) {
                    trainClassName = "";
                }
                if (specifiedTrainClassName.size() > 0) {
                    boolean bFind = false;
                    for (int k = 0; k < specifiedTrainClassName.size(); k++) {
                        if (trainClassName.contains(specifiedTrainClassName.get(k))) {
                            bFind = true;
                            break;
                        }
                    }
                    if (!bFind) {
                        // 進去複次車次找看看
                        if (jsonObject.has("TF")) {
                            bRet = isValidTrainClassName(jsonObject.getJSONObject("TF"));
                        } else {
                            bRet = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return bRet;
    }
    /**
     * Adds one journey row. If trainStationParent is null, the object is a top-level journey and
     * must pass isValidTrainClassName. Otherwise it is a "TF" transfer segment, and a copy of the
     * parent is added with childItem pointing to the segment's row. A journey with one transfer
     * therefore gives two rows: the parent itself, then the parent copy that carries the transfer.
     * A missing required key throws, and the error is swallowed, so the row is not added.
     */
    public void addOneJsonObject(TrainStation trainStationParent, JSONObject jsonObject) {
        try {
            // Exactly "Zh_tw" reads the Chinese station name; any other language reads "En".
            String startStation   = mLanguage.equals("Zh_tw")?
                    jsonObject
                    .getJSONObject(OriginStopTime)
                    .getJSONObject(StationName)
                    .getString("Zh_tw") :
                    jsonObject
                    .getJSONObject(OriginStopTime)
                    .getJSONObject(StationName)
                    .getString("En");
            String endStation     = mLanguage.equals("Zh_tw")?
                    jsonObject
                    .getJSONObject(DestinationStopTime)
                    .getJSONObject(StationName)
                    .getString("Zh_tw") :
                    jsonObject
                    .getJSONObject(DestinationStopTime)
                    .getJSONObject(StationName)
                    .getString("En");
            String trainId        = jsonObject
                    .getJSONObject(DailyTrainInfo)
                    .getString(TrainNo);

            String trainClassificationID  = "";
            try {
                trainClassificationID  = jsonObject.getJSONObject(DailyTrainInfo).
                        getString(TrainClassificationID);
            } catch (Exception e) {
            }


            if (trainClassificationID.isEmpty()) {
                try {
                    trainClassificationID = jsonObject
                            .getJSONObject(DailyTrainInfo).
                            getString("TrainTypeID");
                } catch (Exception ex) {
                }
            }
            String   trainClassName ="";
            if (!trainClassificationID.isEmpty()) {
                trainClassName = GetTRAInfo.getTrainClassName(trainClassificationID);
                if (trainClassName == null) {
                    trainClassName = "";
                }
            }

            // Only top-level journeys are filtered. Transfer segments reach this point only when
            // their parent has already passed.
            if (trainStationParent==null) {
                // 跳複次班也不在預選車次中
                if (!isValidTrainClassName(jsonObject)) {
                    return;
                }
            }


            String  departureTime = jsonObject
                    .getJSONObject(OriginStopTime)
                    .getString(DepartureTime);

            String  arrivalTime = jsonObject
                    .getJSONObject(DestinationStopTime)
                    .getString(ArrivalTime);
            int     direction     = jsonObject
                    .getJSONObject(DailyTrainInfo)
                    .getInt(Direction);
            // THSR swaps 0 and 1. For transfer segments this value is replaced below.
            if (mTrailType.equals("THSR")) {
                direction = 1-direction;
            }


            String  note = "";
            try {
                note = mLanguage.equals("Zh_tw")?
                        jsonObject
                                .getJSONObject(DailyTrainInfo)
                                .getJSONObject(Note)
                                .getString("Zh_tw") :
                        jsonObject
                                .getJSONObject(DailyTrainInfo)
                                .getJSONObject(Note)
                                .getString("En");
            } catch (Exception e) {
            }

            int     line     = 0;
            try {
                line     = jsonObject
                            .getJSONObject(DailyTrainInfo)
                            .getInt(Line);
            } catch (Exception e) {
                // 沒有這個欄位就是 0
            }
            TrainStation trainStation = null;
            {
                // A transfer segment takes the opposite direction of its parent. For example,
                // under a parent with direction 0 the segment gets 1, so getView draws it with the
                // "Down" layout.
                direction = (trainStationParent==null)? direction:1-trainStationParent.direction;
                // 先加入自己
                trainStation = new TrainStation(startStation, endStation, trainId, trainClassName, direction, line, departureTime, arrivalTime, note, 0, 1);
                {
                    try {
                        if (jsonObject
                                .getJSONObject(DailyTrainInfo)
                                .has(Date)){
                            String date  = jsonObject
                                    .getJSONObject(DailyTrainInfo)
                                    .getString(Date);
                            if (!date.isEmpty()) {
                                trainStation.date = date;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

            }
            if (trainStationParent!=null) {
                // The parent is copied rather than reused, so the parent row already in itemInfo
                // stays without a child and a separate transfer row appears. The copy gets seat 0,
                // and the parent's date is not passed to it.
                TrainStation trainStationParent1 = new TrainStation(trainStationParent.startStation, trainStationParent.endStation, trainStationParent.trainId, trainStationParent.trainClassName,
                        trainStationParent.direction, trainStationParent.line, trainStationParent.departureTime, trainStationParent.arrivalTime, trainStationParent.note, 0, 1);
                trainStationParent1.childItem = trainStation;
                itemInfo.add(trainStationParent1);
                if (mTrailType.toLowerCase().contains("air")) {
                    // The map key is the segment's flight number, but the value is the parent
                    // copy, so live updates for that segment go to the copy.
                    trainStationMap.put(trainId, trainStationParent1);
                }
            } else {
                itemInfo.add(trainStation);
                if (mTrailType.toLowerCase().contains("air")) {
                    trainStationMap.put(trainId, trainStation);
                }
            }


            {
                // 再來看有沒有 台鐵複次
                if (jsonObject.has("TF")) {
                    // Recursion follows the TF chain: each level passes its own segment row as the
                    // parent of the next.
                    addOneJsonObject(trainStation, jsonObject.getJSONObject("TF"));
                }
            }
        } catch (Exception e) {
        }

    }
    /**
     * Parses an array of origin-to-destination journeys. It chooses full or abbreviated key names
     * by checking element 0 for "OS", adds rows through addOneJsonObject, and adds a placeholder
     * row when nothing was kept. Rows are sorted by departure time, then arrival time.
     */
    public void setDataTwoStation(JSONArray jsonArrayTrains, String aTrailType, String aLanguage){
        mLanguage = aLanguage;

        itemInfo = new ArrayList<TrainStation>();
        trainStationMap = new HashMap<String, TrainStation>();


        try {
            boolean bSimpleApi = false;
            if (jsonArrayTrains.length() > 0) {
                if (jsonArrayTrains.getJSONObject(0).has("OS")) {
                    bSimpleApi = true;
                }
            }
            {
                // The fields are reset on every call. Without this, a full-format call made after
                // an abbreviated one would look for the short keys.
                OriginStopTime        = "OriginStopTime";
                DestinationStopTime   = "DestinationStopTime";
                StationName           = "StationName";
                DailyTrainInfo        = "DailyTrainInfo";
                TrainClassificationID = "TrainClassificationID";
                DepartureTime         = "DepartureTime";
                ArrivalTime           = "ArrivalTime";
                TrainNo               = "TrainNo";
                Direction             = "Direction";
                Note                  = "Note";
                Line                  = "Line";
                Date                  = "Date";

                // DepartureTime and Direction both become "D", but they are read from different
                // parent objects (OS and DT), so the two do not clash.
                if (bSimpleApi) {
                    OriginStopTime         = "OS";
                    DestinationStopTime    = "DS";
                    StationName            = "SN";
                    DailyTrainInfo         = "DT";
                    TrainClassificationID  = "TC";
                    DepartureTime          = "D";
                    ArrivalTime            = "A";
                    TrainNo                = "TN";
                    Direction              = "D";
                    Note                   = "N";
                    Line                   = "L";
                    Date                   = "Da";
                }
            }

            for (int i = 0; i < jsonArrayTrains.length(); i++) {
                JSONObject jsonObject = jsonArrayTrains.getJSONObject(i);
                addOneJsonObject(null, jsonObject);
            }
            // Unlike setData, this adds a placeholder in every mode, using a flight or train
            // message. The "xxx" note is hidden by getView.
            if (itemInfo.size()==0) {
                TrainStation trainStation;
                if (mTrailType.contains("AIR")) {
                    trainStation = mLanguage.equals("Zh_tw") ?
                            new TrainStation("", "", "", "", 0, 0, "查無航班", "", "xxx", 0, 0) :
                            new TrainStation("", "", "", "", 0, 0, "No available Airline", "", "xxx", 0, 0);
                } else {
                    trainStation = mLanguage.equals("Zh_tw") ?
                            new TrainStation("", "", "", "", 0, 0, "查無車次", "", "xxx", 0, 0) :
                            new TrainStation("", "", "", "", 0, 0, "No available train", "", "xxx", 0, 0);
                }
                itemInfo.add(trainStation);
            }
            // Type 0 compares departure and arrival joined into one string, so rows that leave at
            // the same time are ordered by arrival.
            sortItem(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sorts itemInfo in place. Air rows are ordered by the time each one displays: departure for
     * direction 0 and arrival for direction 1. Mixed pairs compare an outbound departure with an
     * inbound arrival, so the two directions interleave in time order. Equal times fall back to
     * station names and then line. Non-air rows use `type`. Times compare as strings, which gives
     * time order only for zero-padded "HH:MM" values.
     */
    public void sortItem(int type) {
        try {
            Collections.sort(itemInfo, new Comparator<TrainStation>() {
                @Override
                public int compare(TrainStation obj1, TrainStation obj2) {
                    if (mTrailType.toLowerCase().contains("air")) {
                        // 兩個都是去程
                        if (obj1.direction ==0 && obj2.direction==0) {
                            // Only obj1's departure is checked. An outbound flight with no
                            // departure time is placed by its arrival time.
                            if (obj1.departureTime.isEmpty()) {
                                // 飛機出發時間是空的先比到達時間
                                if (obj1.arrivalTime.equals(obj2.arrivalTime)) {
                                    if (!obj1.endStation.equals(obj2.endStation)) {
                                        return obj1.endStation.compareTo(obj2.endStation);
                                    }
                                    // 再比 line
                                    return (""+obj1.line).compareTo(""+obj2.line);
                                }
                                return obj1.arrivalTime.compareTo(obj2.arrivalTime);
                            }
                            if (obj1.departureTime.equals(obj2.departureTime)) {
                                if (!obj1.endStation.equals(obj2.endStation)) {
                                    return obj1.endStation.compareTo(obj2.endStation);
                                }
                                // 時刻與終點站一樣時, 再比 line
                                return (""+obj1.line).compareTo(""+obj2.line);
                            }
                            return obj1.departureTime.compareTo(obj2.departureTime);
                        } else if (obj1.direction ==0 && obj2.direction==1) {
                            // For equal times the outbound row's destination is compared with the
                            // inbound row's origin, which are the stations shown for each row.
                            if (obj1.departureTime.equals(obj2.arrivalTime)) {
                                // 出發時間等於抵逹時間, 比終點站與起點站
                                return obj1.endStation.compareTo(obj2.startStation);
                            }
                            return obj1.departureTime.compareTo(obj2.arrivalTime);
                        } else if (obj1.direction ==1 && obj2.direction==0) {
                            if (obj1.arrivalTime.equals(obj2.departureTime)) {
                                // 抵逹時間等於出發時間, 比起點站與終點站
                                return obj1.startStation.compareTo(obj2.endStation);
                            }
                            return obj1.arrivalTime.compareTo(obj2.departureTime);
                        } else {
                            if (obj1.arrivalTime.equals(obj2.arrivalTime)) {
                                if (!obj1.startStation.equals(obj2.startStation)) {
                                    return obj1.startStation.compareTo(obj2.startStation);
                                }
                                // 再比 line
                                return (""+obj1.line).compareTo(""+obj2.line);
                            }
                            return obj1.arrivalTime.compareTo(obj2.arrivalTime);
                        }
                    }


                    // For example, departure "08:15" with arrival "09:40" gives "08:1509:40",
                    // which sorts before "08:1510:05" because the departures match.
                    if (type == 0) {
                        return (obj1.departureTime + obj1.arrivalTime).compareTo(obj2.departureTime + obj2.arrivalTime);
                    } else {
                        // 根據 type 決定要比較哪個欄位
                        return obj1.departureTime.compareTo(obj2.departureTime);
                    }
                }
            });
        } catch (Exception e) {
        }
    }
    /**
     * Clears every row's delay, then sets a non-zero delay from the map only on rows whose arrival
     * time (or departure time, when arrival is empty) is within the 5-minute threshold of now. A
     * null map just clears all delays. "Now" is the device's local time, written as "HH:MM".
     */
    public void updateTrainnoDelayInfo(HashMap<String, Integer> delayInfo) {
        try {
            java.util.Date date = new java.util.Date();

            // Padded to two digits so the format matches the timetable's "HH:MM" strings given to
            // diffHHMMReal.
            String nowDate = "" + String.format("%02d", date.getHours()) +
                    ":" + String.format("%02d", date.getMinutes());
            for (int i=0; i<itemInfo.size(); i++) {
                TrainStation busStation = itemInfo.get(i);
                String trainno = busStation.trainId;
                busStation.iDelay = 0;
                if (delayInfo != null) {
                    // 與現在時間相差不超過 5 分鐘
                    String targetHHMM = busStation.arrivalTime;
                    if (targetHHMM.isEmpty()) {
                        targetHHMM = busStation.departureTime;
                    }
                    int diffTime = ShowDetailInfo.diffHHMMReal(targetHHMM, nowDate);
                    // The threshold is applied to the value diffHHMMReal(target, now) returns.
                    // Rows outside it keep the 0 set above.
                    if (diffTime <= 5) {
                        Integer isval = delayInfo.get(trainno);
                        if (isval!=null && isval.intValue()!=0) {
                            busStation.iDelay = isval;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Adds live flight data to the matching rows. Each FlightInfo is matched through
     * trainStationMap, and its mark, terminal, gate, actual-time and belt text are appended to
     * sDelay, price and note. Its times replace the scheduled ones, and the list is then
     * re-sorted. The text is appended, not replaced, so running this twice adds the same lines
     * twice.
     */
    public void mergeRealtimeFlightInfo(ArrayList<FlightInfo> flightInfos) {
        try {
            for (FlightInfo flightInfo : flightInfos) {
                // The lookup tries airline ID plus flight number first, then the flight number
                // alone, so rows keyed either way are found.
                TrainStation trainStation = trainStationMap.get(flightInfo.airLineId + flightInfo.flightNo);
                if (trainStation == null) {
                    trainStation = trainStationMap.get(flightInfo.flightNo);
                    if (trainStation == null)
                        continue;
                }
                // 多一層保護
                try {
                    String departure = GetTRAInfo.getStationIdName(flightInfo.departureAirport);
                    String arrival = GetTRAInfo.getStationIdName(flightInfo.arrivalAirport);
                    // An airport that resolves to a non-empty name must equal the row's station,
                    // so a flight number reused on another route is not merged. An empty name does
                    // not filter.
                    if (!departure.isEmpty() && (!trainStation.startStation.equals(departure))) {
                        continue;
                    }
                    if (!arrival.isEmpty() && (!trainStation.endStation.equals(arrival))) {
                        continue;
                    }
                } catch (Exception e) {

                }
                // Outbound rows (direction 0) and journey rows (type 1) take departure-side data.
                // Inbound rows and journey rows take arrival-side data.
                if (!flightInfo.departureMark.isEmpty() && (trainStation.direction==0 || trainStation.type==1)) {
                    trainStation.sDelay += ((trainStation.sDelay.isEmpty())?  "" : "\n") +
                            flightInfo.departureMark;
                }
                // On a type 1 row, which receives both marks, an arrival mark equal to the
                // departure mark is skipped so the same text does not appear twice.
                if (!flightInfo.arrivalMark.isEmpty() && (!flightInfo.arrivalMark.equals(flightInfo.departureMark) || trainStation.type==0) && (trainStation.direction==1 || trainStation.type==1)) {
                    trainStation.sDelay += ((trainStation.sDelay.isEmpty())? "" : "\n") +
                            flightInfo.arrivalMark;
                }
                if (!flightInfo.departureTerminal.isEmpty() && (trainStation.direction==0 || trainStation.type==1)) {
                    // Type 0 rows show one side only, so a plain label is enough. Type 1 rows show
                    // both sides, so the label says depart or arrival.
                    trainStation.price += ((trainStation.price.isEmpty())?  "" : "\n") +
                            ((trainStation.type==0)? Translation.translation(mLanguage, "航夏: ", "Terminal: ") : Translation.translation(mLanguage, "出發航夏: ", "Depart Terminal: "))
                            +
                            flightInfo.departureTerminal;
                }
                if (!flightInfo.departureGate.isEmpty() && (trainStation.direction==0 || trainStation.type==1)) {
                    trainStation.price += ((trainStation.price.isEmpty())?  "" : "\n") +
                            ((trainStation.type==0)? Translation.translation(mLanguage, "登機門: ", "Gate: ") : Translation.translation(mLanguage, "出發登機門: ", "Depart Gate: "))
                            +
                            flightInfo.departureGate;
                }
                if (!flightInfo.arrivalTerminal.isEmpty() && (trainStation.direction==1 || trainStation.type==1)) {
                    trainStation.price += ((trainStation.price.isEmpty())?  "" : "\n") +
                            ((trainStation.type==0)? Translation.translation(mLanguage, "航夏: ", "Terminal: ") : Translation.translation(mLanguage, "抵達航夏: ", "Arrival Terminal: "))
                            +
                            flightInfo.arrivalTerminal;
                }
                if (!flightInfo.arrivalGate.isEmpty() && (trainStation.direction==1 || trainStation.type==1)) {
                    trainStation.price += ((trainStation.price.isEmpty())?  "" : "\n") +
                            ((trainStation.type==0)? Translation.translation(mLanguage, "登機門: ", "Gate: ") : Translation.translation(mLanguage, "抵達登機門: ", "Arrival Gate: "))
                            +
                            flightInfo.arrivalGate;
                }
                // An actual time is added only when it differs from the row's time, so an on-time
                // flight adds no line.
                if (!flightInfo.actualDeparture.isEmpty() && !flightInfo.actualDeparture.equals(trainStation.departureTime) && (trainStation.direction==0 || trainStation.type==1)) {
                    trainStation.note += ((trainStation.note.isEmpty())?  "" : "\n") +
                            (Translation.translation(mLanguage, "實際出發: ", "Actual departure: "))
                            +
                            flightInfo.actualDeparture;
                }
                if (!flightInfo.actualArrival.isEmpty() && !flightInfo.actualArrival.equals(trainStation.arrivalTime) && (trainStation.direction==1 || trainStation.type==1)) {
                    trainStation.note += ((trainStation.note.isEmpty())?  "" : "\n") +
                            (Translation.translation(mLanguage, "實際抵達: ", "Actual arrival: "))
                            +
                            flightInfo.actualArrival;
                }
                if (!flightInfo.belt.isEmpty()) {
                    trainStation.note += ((trainStation.note.isEmpty())?  "" : "\n") +
                            (Translation.translation(mLanguage, "行李盤: ", "Belt: "))
                            +
                            flightInfo.belt;
                }
                // These replace the displayed times after the comparisons above, and the
                // sortItem(0) call below reorders rows by the new times.
                if (!flightInfo.arrivalTime.isEmpty()) {
                    trainStation.arrivalTime = flightInfo.arrivalTime;
                }
                if (!flightInfo.departureTime.isEmpty()) {
                    trainStation.departureTime = flightInfo.departureTime;
                }
            }
            sortItem(0);
        } catch (Exception e) {
        }
    }
    /**
     * Sets each row's seat text from a map keyed by train number. Rows with no entry keep their
     * current text. A null map throws, and the trace is printed.
     */
    public void setSeatInfo(HashMap<String, String> seatInfo) {
        try {
            for (int i=0; i<itemInfo.size(); i++) {
                String seat = seatInfo.get(itemInfo.get(i).trainId);
                if (seat != null) {
                    itemInfo.get(i).seat = seat;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each row's time is compared as the string scheduleDate + " " + time, so nowDate must use
     * that same format and itemInfo must already be sorted. Air rows use departure for direction 0
     * (arrival when departure is empty) and arrival for direction 1.
     */
    public int getNearNowTrainIndex(String nowDate) {
        // 找出第一班時間不早於 nowDate 的車次, 都沒有則傳回筆數
        int nearTrainIndex = itemInfo.size();

        java.util.Calendar today = java.util.Calendar.getInstance();

        for (int i=0; i<itemInfo.size(); i++) {
            TrainStation trainStation = itemInfo.get(i);
            String nowTrainTime = (mTrailType.toLowerCase().contains("air"))?
                    ((trainStation.direction==0)?  (trainStation.departureTime.isEmpty()? scheduleDate+" "+trainStation.arrivalTime : scheduleDate+" "+trainStation.departureTime) : scheduleDate+" "+trainStation.arrivalTime) :
                    scheduleDate+" "+trainStation.departureTime;
            if (nowTrainTime.compareTo(nowDate) >= 0) {
                nearTrainIndex = i;
                break;
            }
        }
        return nearTrainIndex;
    }
    /**
     * "tra" (any case) sets seat text through setSeatInfo. Other modes expect values shaped
     * "standard@business", two integers where a negative number means no data, and the result
     * replaces the row's note. For example, "0@2" gives the standard-car text for
     * SeatStatusText[0], a line break, and the business-car text for SeatStatusText[2]. If a value
     * fails to parse, the outer catch ends the update at that row.
     */
    public void updateSeatStatus(String which, HashMap<String, String>seatInfo) {
        try {
            if (which.toLowerCase().equals("tra")) {
                setSeatInfo(seatInfo);
            } else {
                for (int i = 0; i < itemInfo.size(); i++) {
                    TrainStation trainStation = itemInfo.get(i);
                    String trainId = trainStation.trainId;
                    String status = "";

                    StringBuilder stringBuilder = new StringBuilder();
                    if (trainId != null) {
                        status = seatInfo.get(trainId);
                        if (status != null) {
                            String statuss[] = status.split("@");
                            if (statuss.length == 2) {
                                int standing_num = Integer.parseInt(statuss[0]);
                                int bu_club_num = Integer.parseInt(statuss[1]);
                                if (standing_num >= 0) {
                                    stringBuilder.append(Translation.translation("標準車廂") + ":" + Translation.translation(SeatStatusText[standing_num]));
                                }


                                // The line break goes between the two car descriptions and is
                                // added only when the standard-car text was written.
                                if (!stringBuilder.toString().isEmpty()) {
                                    stringBuilder.append("\n");
                                }
                                if (bu_club_num >= 0) {
                                    stringBuilder.append(Translation.translation("商務車廂") + ":" + Translation.translation(SeatStatusText[bu_club_num]));
                                }
                            }
                        }
                    }
                    // 座位狀態放在 Note
                    if (!stringBuilder.toString().isEmpty()) {
                        trainStation.note = stringBuilder.toString();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Sets each row's price to the normal fare for its class. For a transfer row whose segment
     * class differs and costs more, that higher fare goes on both this row and the row before it.
     * The row before is also given a route label, "start-end-segmentEnd". This relies on the
     * parent's own row sitting just before its transfer copy, as addOneJsonObject adds them.
     */
    public void updateTicketInfo(JSONArray jsonArrayPrice) {
        try {
            for (int i = 0; i < itemInfo.size(); i++) {
                TrainStation trainStationItem = itemInfo.get(i);
                String normalPromPrice = TrainActivity.getNormalPrice(jsonArrayPrice, mTrailType, trainStationItem.trainClassName, false);
                try {
                    // 可能會從莒光升成太魯閣, 也可能會降成區間車
                    if (trainStationItem.childItem != null && !normalPromPrice.isEmpty()) {
                        if (!trainStationItem.trainClassName.equals(trainStationItem.childItem.trainClassName)) {
                            String childNormalPromPrice = TrainActivity.getNormalPrice(jsonArrayPrice, mTrailType, trainStationItem.childItem.trainClassName, false);
                            if (!normalPromPrice.equals(childNormalPromPrice)) {
                                // The first character of each price string is dropped before
                                // parsing, so a value like "X120" becomes 120. A non-numeric rest
                                // throws, and the inner catch keeps the parent fare.
                                int parentPrice = Integer.parseInt(normalPromPrice.substring(1));
                                int childPrice = Integer.parseInt(childNormalPromPrice.substring(1));
                                // For transfer rows, only the higher fare replaces the parent's
                                // fare.
                                if (childPrice > parentPrice) {
                                    if (i > 0) {
                                        itemInfo.get(i - 1).price = childNormalPromPrice;
                                    }
                                    normalPromPrice = childNormalPromPrice;
                                }
                            }
                        }
                    }
                    try {
                        // 轉乘時在前一筆顯示轉乘路線
                        if (trainStationItem.childItem != null) {
                            if (i>0) {
                                itemInfo.get(i-1).seat = trainStationItem.startStation + "-" + trainStationItem.endStation + "-" + trainStationItem.childItem.endStation;
                            }
                        }
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }

                // An empty or null fare leaves any existing price, such as terminal text from
                // mergeRealtimeFlightInfo, in place.
                if (normalPromPrice != null && !normalPromPrice.isEmpty()) {
                    trainStationItem.price = normalPromPrice;
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Keeps the rows whose class name, start station, end station or train number contains the
     * keyword. Only the keyword is converted with s2t; the row fields are only lowercased. The
     * first call saves the full list, and later calls filter that saved copy, so filters do not
     * stack. An empty keyword matches every row and so restores the full list.
     */
    public void filterAirline(String keyword) {
        try {
            // 轉成繁體小寫再比對
            keyword = Translation.s2t(keyword.toLowerCase());
            // clone is a shallow copy, so itemStore and the filtered list share the same
            // TrainStation objects, and in-place updates show in both.
            if (itemStore==null) {
                itemStore = (ArrayList<TrainStation>) itemInfo.clone();
            }
            // The else-if chain adds each row at most once, even when several fields match.
            itemInfo = new ArrayList<>();
            // 遍歷資料源中的每個元素
            for (TrainStation trainStation : itemStore) {
                // 車種、起訖站或班次包含關鍵字者加入篩選後的列表
                if (trainStation.trainClassName.toLowerCase().contains(keyword)) {
                    itemInfo.add(trainStation);
                }
                else if (trainStation.startStation.toLowerCase().contains(keyword)) {
                    itemInfo.add(trainStation);
                }
                else if (trainStation.endStation.toLowerCase().contains(keyword)) {
                    itemInfo.add(trainStation);
                }
                else if (trainStation.trainId.toLowerCase().contains(keyword)) {
                    itemInfo.add(trainStation);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a duration label from departure to arrival. The diffHHMM result is divided by 60
     * before splitting into hours and minutes. For example, 5400 gives 90, which becomes "1h30m"
     * in English; 3600 gives "1h", because zero parts are left out. An exception returns "".
     */
    public String getTravelTime(TrainStation trainStation) {
        String   strTime = "";
        try {
            int diffTime = ShowDetailInfo.diffHHMM(trainStation.departureTime, trainStation.arrivalTime);
            int travelTime = diffTime / 60;

            // 計算小時和剩餘的分鐘
            int hours = travelTime / 60;

            int minutes = travelTime % 60;


            if (hours != 0) {
                strTime += (hours + Translation.translation(mLanguage, "時", "h"));
            }
            if (minutes != 0) {
                strTime += (minutes + Translation.translation(mLanguage, "分", "m"));
            }
        } catch (Exception e) {
        }
        return strTime;
    }





    //-----------------------------------------------------------------------------
    //-----------------------------------------------------------------------------
    @Override
    public int getCount() {
        // Reflects the current itemInfo, so after filterAirline it counts only the rows that
        // matched.
        return itemInfo.size();
    }
    /**
     * For a transfer row this returns the parent copy, not the child segment that getView draws.
     */
    @Override
    public Object getItem(int position) {
        return itemInfo.get(position);
    }
    @Override
    public long getItemId(int arg0) {
        return arg0;
    }
    /**
     * Draws one row. A transfer row draws its child segment. A recycled view is reused only if it
     * was built for the same direction, because direction 0 and direction 1 use different layouts
     * and view IDs. Fields are set or reset on every call, so state left by a recycled row does
     * not carry over.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = convertView;
        boolean isTransfer = false;
        TrainStation trainStation = itemInfo.get(position);
        // recentSize is a dimension resource ID, and it is compared with a resource ID below, not
        // with a pixel size.
        int recentSize = com.calretro.busquerysystemsfm.recentinfo.RecentFontSize.getTrainFontSize(mRecentFontIndex);
        Integer stopNameColor = com.calretro.busquerysystemsfm.recentinfo.RecentFontSize.getStopNameColor(mRecentFontIndex);

        com.calretro.busquerysystemsfm.recentinfo.RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex);
        {
            // From here on trainStation is the segment, so layout, times and stations come from
            // the transfer leg. isTransfer switches the background and the seat label.
            if (trainStation.childItem != null) {
                isTransfer = true;
                trainStation = trainStation.childItem;
            }
            if (rowView != null) {
                // 方向不同時版面不同, 要重新產生一個 rowView
                ViewHolder oriHolder = (ViewHolder) rowView.getTag();
                // holder.item is set only when the view is inflated, which is enough here because
                // only its direction is compared.
                if (oriHolder.item.direction != trainStation.direction) {
                    rowView = null;
                }
            }
            if (rowView == null) {
                if (mTrailType.toLowerCase().contains("air")) {
                    rowView = (trainStation.direction==0)?  inflater.inflate(R.layout.adaptor_trainairportstationinfo, null) :  inflater.inflate(R.layout.adaptor_trainairportstationinfodown, null);
                } else {
                    rowView = (trainStation.direction==0)?  inflater.inflate(R.layout.adaptor_trainstationinfo, null) :  inflater.inflate(R.layout.adaptor_trainstationinfodown, null);
                }
                ViewHolder holder = new ViewHolder();
                // Seven slots, Sunday first. They are filled only for air layouts; for other
                // layouts the array stays empty of views.
                holder.mWeekday = new TextView[7];

                {
                    if (trainStation.direction==0) {
                        holder.mTrainClassName      = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationClassName);
                        holder.mTrainId             = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationClassId);
                        holder.mDestination         = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationDestination);
                        holder.mTime                = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationTime);
                        holder.mNote                = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationNote);
                        holder.mPrice               = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationPrice);
                        holder.mSeat                = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationSeat);
                        holder.mDelay               = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationDelay);
                    } else {
                        holder.mTrainClassName      = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationClassNameDown);
                        holder.mTrainId             = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationClassIdDown);
                        holder.mDestination         = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationDestinationDown);
                        holder.mTime                = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationTimeDown);
                        holder.mNote                = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationNoteDown);
                        holder.mPrice               = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationPriceDown);
                        holder.mSeat                = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationSeatDown);
                        holder.mDelay               = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationDelayDown);
                    }
                    // When the chosen size is the biggest headline size, the destination text is
                    // set one step smaller (the "largest" size) instead.
                    holder.mTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getTrainFontSize(mContext, mRecentFontIndex));
                    // 太大了
                    if (recentSize==R.dimen.abc_text_size_bigheadline_material) {
                        try {
                            holder.mDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_largest_material));
                        } catch (Exception e) {
                        }
                    }
                    com.calretro.busquerysystemsfm.FontFace.setFont(mLanguage, mContext, holder.mTime, bBoldFace);
                    com.calretro.busquerysystemsfm.FontFace.setFont(mLanguage, mContext, holder.mDestination, bBoldFace);
                    // Air layouts have no travel-time view, so mTravelTime stays null for them.
                    if (!mTrailType.toLowerCase().contains("air")) {
                        if (trainStation.direction==0) {
                            holder.mTravelTime         = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationTravelTime);
                        } else {
                            holder.mTravelTime         = (TextView)rowView.findViewById(R.id.tvAdaptorTrainStationTravelTimeDown);
                        }
                    }

                    if (mTrailType.toLowerCase().contains("air")) {
                        if (trainStation.direction==0) {
                            holder.mAirportType = (TextView)rowView.findViewById(R.id.tvAdaptorAirportStationType);
                            holder.mAirportCountry = (TextView)rowView.findViewById(R.id.tvAdaptorAirportStationCountry);
                            holder.mAirlineLogo    = (ImageView)rowView.findViewById(R.id.ivAdaptorAirlineLogo);
                            holder.mllAirportWeekday    = (LinearLayout)rowView.findViewById(R.id.llAdaptorAirportWeekday);
                            holder.mWeekday[0] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday0);
                            holder.mWeekday[1] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday1);
                            holder.mWeekday[2] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday2);
                            holder.mWeekday[3] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday3);
                            holder.mWeekday[4] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday4);
                            holder.mWeekday[5] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday5);
                            holder.mWeekday[6] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday6);
                        } else {
                            holder.mAirportType = (TextView)rowView.findViewById(R.id.tvAdaptorAirportStationTypeDown);
                            holder.mAirportCountry = (TextView)rowView.findViewById(R.id.tvAdaptorAirportStationCountryDown);
                            holder.mAirlineLogo    = (ImageView)rowView.findViewById(R.id.ivAdaptorAirlineLogoDown);
                            holder.mllAirportWeekday    = (LinearLayout)rowView.findViewById(R.id.llAdaptorAirportWeekdayDown);
                            holder.mWeekday[0] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday0Down);
                            holder.mWeekday[1] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday1Down);
                            holder.mWeekday[2] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday2Down);
                            holder.mWeekday[3] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday3Down);
                            holder.mWeekday[4] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday4Down);
                            holder.mWeekday[5] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday5Down);
                            holder.mWeekday[6] = (TextView)rowView.findViewById(R.id.tvAdaptorAirportWeekday6Down);
                        }
                    }
                }
                holder.item = trainStation;
                rowView.setTag(holder);
            }
        }
        ViewHolder holder = (ViewHolder)rowView.getTag();
        // Names containing a known long class name are cut to that name. For example, any name
        // containing "太魯閣" becomes "太魯閣". Other non-air names are cut to their first two
        // characters, so "ABCD" shows as "AB". The shortened name is also the key for colour and
        // English translation below.
        String trainClassName = trainStation.trainClassName;
        if (trainClassName.contains("區間快")) {
            trainClassName = "區間快";
        } else if (trainClassName.contains("普悠瑪")) {
            trainClassName = "普悠瑪";
        } else if (trainClassName.contains("太魯閣")) {
            trainClassName = "太魯閣";
        } else if (!mTrailType.toLowerCase().contains("air") && trainClassName.length()>=2) {
            // 只顯示兩個字
            trainClassName = trainClassName.substring(0,2);
        }

        if (mTrailType.contains("AIR")) {
            if (trainStation.line==1) {
                trainClassName = "*" + trainClassName;
            }
        }
        // 站名顏色
        try {
            if (stopNameColor !=null) {
                holder.mDestination.setTextColor(stopNameColor);
            } else {
                holder.mDestination.setTextColor(Color.BLACK);
            }
        } catch (Exception e) {

        }

        // The default background is set first so that a recycled view from a transfer row loses
        // the transfer background.
        holder.mTime.setBackground(activity.getResources().getDrawable(R.drawable.roundcornerforbusdirection));
        if (isTransfer) {
            holder.mTime.setBackground(activity.getResources().getDrawable(R.drawable.roundcornerfortraintransfer));
        }
        holder.mTrainClassName.setVisibility(View.VISIBLE);
        holder.mTrainId.setVisibility(View.VISIBLE);
        holder.mDestination.setVisibility(View.VISIBLE);
        holder.mTime.setVisibility(View.VISIBLE);
        // "xxx" is the placeholder marker used for empty-result rows, so those rows show no note.
        if (!trainStation.note.equals("") && !trainStation.note.equals("xxx")) {
            holder.mNote.setVisibility(View.VISIBLE);
        } else {
            holder.mNote.setVisibility(View.GONE);
        }


        if (mLanguage.equals("En") && !trainClassName.isEmpty()) {
            // Non-air names are looked up with an "EN" prefix; air names are looked up as they
            // are.
            String translatedClassName = TrainActivity.translation(((mTrailType.toLowerCase().contains("air"))? "" : "EN") + trainClassName);
            holder.mTrainClassName.setText(translatedClassName);
        } else {
            holder.mTrainClassName.setText(Translation.translation(mLanguage, trainClassName, trainClassName));
        }

        holder.mTrainId.setText(trainStation.trainId);
        holder.mTrainId.setTextColor(Color.parseColor("#aa0000"));
        if (mTrailType.toLowerCase().contains("air")) {
            GetTRAInfo.getTrainStationId(trainStation.endStation);
            GetTRAInfo.getTrainStationId(trainStation.startStation);
            mLanguage.toLowerCase().contains("en");
            // Air rows name the far airport: the destination for outbound rows and the origin for
            // inbound rows. Other rows show "start - end".
            if (trainStation.direction==0) {
                holder.mDestination.setText("" + TrainActivity.abbrevAirport(mTrailType, trainStation.endStation));
            } else {
                holder.mDestination.setText("" + TrainActivity.abbrevAirport(mTrailType, trainStation.startStation));
            }
        } else {
            holder.mDestination.setText(TrainActivity.abbrevAirport(mTrailType, trainStation.startStation) + " - " + TrainActivity.abbrevAirport(mTrailType, trainStation.endStation));
        }

        String departureTime = trainStation.departureTime;
        // Flat air rows (type 0) show one time, chosen by direction. Other rows show a range: for
        // example "08:00-09:30", or "→09:30" when there is no departure time.
        if (mTrailType.toLowerCase().contains("air") && trainStation.type==0) {
            // 去程就只放出發時間, 回程只放抵逹時間
            if (trainStation.direction==0)
                departureTime = trainStation.departureTime;
            else
                departureTime = trainStation.arrivalTime;
        } else {
            if (!trainStation.arrivalTime.isEmpty()) {
                if (departureTime.isEmpty()) {
                    departureTime += "→" + trainStation.arrivalTime;
                } else {
                    departureTime += "-" + trainStation.arrivalTime;
                }
            }
        }
        // A non-air row with no start station is the empty-result placeholder. Its time view is
        // widened so the message fits.
        if (!mTrailType.contains("AIR") && trainStation.startStation.isEmpty()) {
            holder.mTime.setWidth(600);
        }
        holder.mTime.setText(""+ departureTime);
        // Travel time is shown only for non-air journey rows (type 1), and only when getTravelTime
        // returns text.
        if (!mTrailType.contains("AIR") && trainStation.type==1) {
            holder.mTravelTime.setVisibility(View.GONE);
            String strTravelTime = getTravelTime(trainStation);
            if (!strTravelTime.isEmpty()) {
                strTravelTime = Translation.translation(mLanguage, "費時:", "Take:") + strTravelTime;
                if (holder.mTravelTime !=null) {
                    holder.mTravelTime.setVisibility(View.VISIBLE);
                    holder.mTravelTime.setText(""+strTravelTime);
                }
            }
        }
        String space = "";
        if (mTrailType.contains("AIR")) {

        } else {
            if (trainStation.line == 0) {
            } else if (trainStation.line == 1) {
                space += Translation.translation(mLanguage, "(山)", "(Mountain)");
            } else if (trainStation.line == 2) {
                space += Translation.translation(mLanguage, "(海)", "(Sea)");
            }
        }

        holder.mNote.setText(Translation.translation(mLanguage, space+trainStation.note, space+trainStation.note));
        {
            // The colour is chosen from the shortened class name, not the full name.
            int   color = TrainColor.getTrainColor(trainClassName);
            holder.mTrainClassName.setTextColor(color);



            // Non-air rows fade once "scheduleDate HH:MM" sorts before now in Asia/Taipei time
            // ("yyyy-MM-dd HH:mm"), so scheduleDate must use the same "yyyy-MM-dd" form. If
            // formatting fails, nowTime stays "", no non-empty string sorts before it, and the row
            // stays fully opaque.
            String checkTrainTime        = scheduleDate+" "+(trainStation.departureTime);

            if (!mTrailType.toLowerCase().contains("air")) {
                String nowTime  = "";
                try {
                    java.util.Date date = new java.util.Date();

                    java.text.DateFormat simpleDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
                    java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone("Asia/Taipei");
                    simpleDateFormat.setTimeZone(timeZone);

                    nowTime = simpleDateFormat.format(date);
                } catch (Exception i) {
                }

                // 已開出的車次變淡
                if (checkTrainTime.compareTo(nowTime)<0) {
                    rowView.setAlpha((float)0.7);
                } else {
                    rowView.setAlpha(1);
                }
            }
        }
        // An empty or null price is set to "" so that text from a recycled row does not remain.
        holder.mPrice.setVisibility(View.VISIBLE);
        String price = trainStation.price;
        if(price == null || price.isEmpty() ) {
            holder.mPrice.setText("");
        } else {
            holder.mPrice.setText(""+price);
        }

        // The seat view is hidden and its icons cleared first. A transfer label takes priority
        // over seat text, and its icon sits on the left for direction 0 and on the right for
        // direction 1.
        holder.mSeat.setVisibility(View.GONE);
        try {
            holder.mSeat.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            if (isTransfer) {
                holder.mSeat.setVisibility(View.VISIBLE);
                holder.mSeat.setText(Translation.translation(mLanguage, "轉乘", "Transfer"));
                holder.mSeat.setTypeface(null, Typeface.BOLD_ITALIC);
                holder.mSeat.setTextColor(Color.parseColor("#a276eb"));
                if (trainStation.direction ==0) {
                    holder.mSeat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transfer32, 0, 0, 0);
                } else {
                    holder.mSeat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.transfer32, 0);
                }
            } else if (trainStation.seat!=null && !trainStation.seat.isEmpty()) {
                String seat = trainStation.seat;
                holder.mSeat.setVisibility(View.VISIBLE);
                holder.mSeat.setText(Translation.translation(mLanguage, seat, seat));
            }
        } catch (Exception i) {

        }

        // When both are set, the sDelay text is applied after the minute delay and replaces it.
        holder.mDelay.setVisibility(View.GONE);
        if (trainStation.iDelay != 0) {
            String delay = Translation.translation(mLanguage, "誤點", "Delay ") + trainStation.iDelay + Translation.translation(mLanguage, "分", "m");
            holder.mDelay.setVisibility(View.VISIBLE);
            holder.mDelay.setText(""+delay);
        }
        if (!trainStation.sDelay.isEmpty()) {
            holder.mDelay.setVisibility(View.VISIBLE);
            holder.mDelay.setText(""+Translation.translation(mLanguage, trainStation.sDelay, trainStation.sDelay));
        }
        // 飛機
        try {
            // For air rows: the airline logo is hidden until setLogo finds an image, the country
            // line reads "startCountry→endCountry", and the weekday strip shows only when the row
            // has a date string.
            if (mTrailType.toLowerCase().contains("air")) {
                holder.mAirlineLogo.setVisibility(View.GONE);
                setLogo(trainStation, holder.mAirlineLogo);

                String endCountry = GetTRAInfo.getAirportCountry(mLanguage, trainStation.endStation);
                String startCountry = GetTRAInfo.getAirportCountry(mLanguage, trainStation.startStation);
                String country = startCountry + "→" + endCountry;
                holder.mAirportCountry.setVisibility(View.VISIBLE);
                if (trainStation.direction==0) {
                    // 目的地
                    holder.mAirportType.setText(Translation.translation(mLanguage, "目的地", "landing"));
                    holder.mAirportCountry.setText(Translation.translation(mLanguage, country, country));
                } else {
                    {
                        // 出發地
                        holder.mAirportType.setText(Translation.translation(mLanguage, "出發地", "depart"));
                        holder.mAirportCountry.setText(Translation.translation(mLanguage, country, country));
                    }
                }
                holder.mAirportType.setVisibility(View.GONE);

                // Each digit in the date string marks that weekday in bold, with Sunday (0) in
                // red. For example, "135" marks Mo, We and Fr. Unmarked days are drawn grey.
                holder.mllAirportWeekday.setVisibility(View.GONE);
                if (!trainStation.date.isEmpty()) {
                    holder.mllAirportWeekday.setVisibility(View.VISIBLE);
                    for (int i=0; i<7; i++) {
                        if (mLanguage.toLowerCase().contains("en")) {
                            holder.mWeekday[i].setText(weekdayTextEn[i]);
                        } else {
                            holder.mWeekday[i].setText(Translation.translation(mLanguage, weekdayText[i], weekdayText[i]));
                        }
                        holder.mWeekday[i].setTextColor(Color.parseColor("#cccccc"));
                        holder.mWeekday[i].setTypeface(null, Typeface.NORMAL);
                        if (trainStation.date.contains(""+i)) {
                            if (i==0) {
                                holder.mWeekday[i].setTextColor(Color.parseColor("#ff0000"));
                            } else {
                                holder.mWeekday[i].setTextColor(Color.parseColor("#000000"));
                            }
                            holder.mWeekday[i].setTypeface(null, Typeface.BOLD);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }



        return rowView;
    }
    /**
     * Loads the logo from the asset "drawable-gif/" plus the first two characters of the train
     * number plus ".gif". A number shorter than two characters, or a missing asset, leaves the
     * logo hidden, as getView set it.
     */
    private void setLogo(TrainStation trainStation, ImageView ivLogo) {
        try {
            String imageString = "drawable-gif/" + trainStation.trainId.substring(0, 2) + ".gif";
            Bitmap bp = getBitmapFromAsset(mContext, imageString);
            if (bp != null) {
                ivLogo.setVisibility(View.VISIBLE);
                ivLogo.setImageBitmap(bp);
            }
        } catch (Exception e) {

        }
    }
    /**
     * Returns null when the asset cannot be opened, and passes on the null BitmapFactory returns
     * for data it cannot decode. The caller treats null as "no logo".
     */
    private Bitmap getBitmapFromAsset(Context context, String strName)
    {
        try {
            AssetManager assetManager = context.getAssets();
            InputStream istr = assetManager.open(strName);
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Holds the views found when a row is inflated, so getView does not repeat findViewById. item
     * records the row used at inflation, and its direction decides whether the view can be reused.
     */
    private class  ViewHolder {
        TrainStation item;
        TextView mTrainClassName;
        TextView mTrainId;
        TextView mDestination;
        TextView mTravelTime;
        TextView mTime;
        TextView mNote;
        TextView mPrice;
        TextView mSeat;
        TextView mDelay;
        // 飛機才有
        TextView mAirportType;
        TextView mAirportCountry;
        // 飛機
        LinearLayout mllAirportWeekday;
        TextView     mWeekday[];
        ImageView mAirlineLogo;
    }
}
