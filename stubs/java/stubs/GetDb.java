package stubs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/*
 * Stand-in for the maker's cgi-bin/getdb.pl (?sql=, "<s>" short for "select"): runs the query on an in-memory
 * SQLite database (sqlite-jdbc) holding the tables the clients ask, carinforealtime (routeid, platenum, direction,
 * seq, gpsdate MM-dd in Taipei, gpstime HH:MM) and platenumrouteid (platenum, routeid), filled from CarLog for each request,
 * and realtimemsg for the writes. Reply {"result":[{"data":[header]},{"data":[row]},...]}; {"result":[]} for
 * a query that fails.
 */
public class GetDb implements HttpHandler {

	CarLog carLog;

	public GetDb(CarLog carLog) {
		this.carLog = carLog;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String sql = ("" + OutsideServer.query(exchange).get("sql")).replace("<s>", "select");
		JSONArray result = new JSONArray();
		try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:")) {
			Statement statement = db.createStatement();
			statement.execute("create table carinforealtime (routeid text, platenum text, direction integer, seq integer, gpsdate text, gpstime text)");
			statement.execute("create table platenumrouteid (platenum text, routeid text, primary key (platenum, routeid))");
			statement.execute("create table realtimemsg (routeid text, msg text, msgtime text)");
			String today = LocalDate.now(BusEta.TAIPEI.toZoneId()).format(DateTimeFormatter.ofPattern("MM-dd"));
			PreparedStatement car = db.prepareStatement("insert into carinforealtime values (?, ?, ?, ?, ?, ?)");
			PreparedStatement plate = db.prepareStatement("insert or ignore into platenumrouteid values (?, ?)");
			for (CarLog.Pass pass : carLog.passes()) {
				car.setString(1, pass.routeId);
				car.setString(2, pass.plate);
				car.setInt(3, Integer.parseInt(pass.direction));
				car.setInt(4, pass.seq);
				car.setString(5, today);
				car.setString(6, pass.time);
				car.executeUpdate();
				plate.setString(1, pass.plate);
				plate.setString(2, pass.routeId);
				plate.executeUpdate();
			}
			if (statement.execute(sql)) {
				ResultSet rows = statement.getResultSet();
				int columns = rows.getMetaData().getColumnCount();
				JSONArray header = new JSONArray();
				for (int i = 1; i <= columns; i++)
					header.put(rows.getMetaData().getColumnLabel(i));
				result.put(new JSONObject().put("data", header));
				while (rows.next()) {
					JSONArray row = new JSONArray();
					for (int i = 1; i <= columns; i++)
						row.put("" + rows.getString(i));
					result.put(new JSONObject().put("data", row));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		OutsideServer.reply(exchange, 200, "application/json; charset=UTF-8", new JSONObject().put("result", result).toString().getBytes("UTF-8"));
	}
}
