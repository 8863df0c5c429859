/*
 * Loads a train detail CSV into a MySQL database and writes a station list file. main opens a
 * connection from the fixed host, port and database settings, turns clearTables off and calls
 * importSchedules, which in that mode only collects stations and writes the list; with clearTables
 * on it also empties and refills the timeinfo and traininfo tables. main then commits if
 * autocommit was off and closes the connection.
 */
package com.calretro.busquery.train;

import com.calretro.busquery.util.FileUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class TrainDbImporter {

    /** BOM (Byte Order Mark) 標記 */
    public final static String byteOrderMark = "\uFEFF";
    /** HTTP 請求的 User-Agent */
    private static final String userAgent = "Mozilla/5.0";
    /** 資料庫使用者名稱 */
    private static String dbUser = "train_user";
    /** 資料庫密碼 */
    private static String dbPassword = "<DB_PASSWORD>";
    /** 資料庫連接埠 */
    private static String dbPort = "3306";
    /** 資料庫主機位址 */
    private static String dbHost = "127.0.0.1";
    /** 資料庫名稱 */
    private static String dbName = "train_ind";
    /** 是否輸出除錯訊息至標準輸出 */
    public static boolean debug = false;

    /** 是否在匯入前清空對應資料表並寫入資料 */
    public static boolean clearTables = true;

    /** 停站時間資訊表名稱 */
    public static String timeInfoTable = "timeinfo";

    /** 車種名稱列表 */
    public static String[] trainClassNames = {
            "普通", "直達"
    };

    /** 票種名稱列表 */
    public static String[] ticketKindNames = {
            "單程票", "來回票/IC卡", "電子票證", "回數票", "定期票(30天期)", "定期票(60天期)",
    };

    /** 乘車人種類名稱列表 (成人/學生/孩童/敬老/愛心/愛心孩童/愛心優待/團體) */
    public static String[] passengerKindNames = {
            "成人", "學生", "孩童", "敬老", "愛心", "愛心孩童", "愛心優待", "團體"
    };

    /**
     * 開啟 MySQL 資料庫連線。
     * 使用 UTF-8 編碼並啟用自動重連，autoCommit 預設為 true。
     *
     * @return Connection 物件，連線失敗時回傳 null
     */
    private static Connection openConnection() {
        // Returns null when the driver or connection fails, after printing the trace;
        // importSchedules then fails at createStatement and prints that error too.
        Connection connect = null;
        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance();


            connect = DriverManager
                    .getConnection("jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName + "?" + "autoReconnect=true&useUnicode=true&characterEncoding=UTF-8",
                            dbUser, dbPassword);
            connect.setAutoCommit(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return connect;
    }

    /**
     * 讀取列車明細 CSV，寫入 timeinfo 與 traininfo 資料表（clearTables 為 true 時），
     * 並輸出車站代碼與名稱的對照檔。
     *
     * @param connect 資料庫連線
     */
    public static void importSchedules(Connection connect)
    {
        try {
            // Each element is handled as one line of the file; element 0 is the header and is
            // skipped below.
            String [] data = FileUtil.readBig5String("IndiaTrain/Train_details_22122017.csv");
            HashMap<String, TrainRecord> trains = new HashMap<>();
            HashMap<String, String> stations = new HashMap<>();
            Statement statement = connect.createStatement();
            // Deletes run before any insert, so with clearTables on the tables end up holding only
            // this file's rows.
            if (clearTables) {
                statement.executeUpdate("delete from traininfo");
                statement.executeUpdate("delete from timeinfo");
            }
            for (int i=0;i<data.length;i++)
            {
                if (i==0) // header
                    continue;
                String s[] = data[i].split(",");
                // Only rows with exactly twelve fields are used; a row whose text holds an extra
                // comma splits into more fields and is skipped without notice.
                if (s.length==12)
                {
                    String trainno = s[0];
                    String trainclass = s[1];
                    String seq = s[2];
                    String station = s[3];
                    String longstation = s[4].replace(",", " ");
                    String arrtime = s[5];
                    String deptime = s[6];
                    String headdir = s[7];
                    String headstation = s[8];
                    String headnote = s[9];
                    String endstation = s[10];
                    String endnote = s[11];
                    String carclass = trainclass;
                    if (clearTables) {
                        PreparedStatement insert = connect.prepareStatement("insert into timeinfo (trainno,date,station,seq,deptime,arrtime) values(?,?,?,?,?,?)");
                        insert.setString(1, trainno);
                        // Every row gets the same fixed date value "0123456".
                        insert.setString(2, "0123456");
                        insert.setString(3, station);
                        insert.setString(4, seq);
                        insert.setString(5, deptime);
                        insert.setString(6, arrtime);
                        insert.executeUpdate();
                        insert.close();
                    }

                    // The first row seen for a train number fixes its start, end and class; later
                    // rows reuse that record. The station map keeps the name from the last row for
                    // each code.
                    TrainRecord train = trains.get(trainno);
                    if (train==null)
                        train = new TrainRecord(trainno, headstation, endstation, carclass);
                    trains.put(trainno, train);
                    stations.put(station, longstation);
                }
            }

            // One traininfo row per train, in HashMap order, with type, dir and line set to "0"
            // and empty notes.
            for (String trainNo: trains.keySet())
            {
                TrainRecord record = trains.get(trainNo);
                if (clearTables) {
                    PreparedStatement insert = connect.prepareStatement("insert into traininfo (trainno,date,type,dir,line,carclass,start,end,note,noteend) " +
                            "values(?,?,?,?,?,?,?,?,?,?)");
                    insert.setString(1, trainNo);
                    insert.setString(2, "0123456");
                    insert.setString(3, "0");
                    insert.setString(4, "0");
                    insert.setString(5, "0");
                    insert.setString(6, record.carClass);
                    insert.setString(7, record.startStation);
                    insert.setString(8, record.endStation);
                    insert.setString(9, "");
                    insert.setString(10, "");
                    insert.executeUpdate();
                    insert.close();
                }
            }
            statement.close();

            StringBuilder builder = new StringBuilder();

            // Writes one "code,name" line per station in HashMap order, with newlines only between
            // lines.
            for (String s: stations.keySet())
            {
                if (!builder.toString().isEmpty())
                    builder.append("\n");
                builder.append(s+","+stations.get(s));
            }
            String csvFile = "IndiaTrain/indiatrainstationlist.csv";
            FileUtil.writeFile(csvFile, builder.toString());
            System.out.println("StationList file is written to "+csvFile);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    public static void main(String [] args)
    {

        ArrayList<String> stations = new ArrayList<>();

        Connection connect = openConnection();
        // Turning clearTables off skips the deletes and inserts, so this run only writes the
        // station list file.
        clearTables = false;
        importSchedules(connect);

        if (connect!=null)
        {
            try {
                // The commit only matters if autocommit was switched off; openConnection sets it
                // on.
                if (!connect.getAutoCommit())
                    connect.commit();
                connect.close();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
