/*
 * Holds one route's descriptive fields and, optionally, its parsed schedule. Both constructors go
 * through initialize. The shorter one passes a null color and schedule and an empty company name.
 * A non-empty schedule string is parsed into routeSchedule, which otherwise stays null. nameSrc,
 * companyNameEn and the extra route info are not set by the constructors, only through their
 * setters.
 */
package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

public class RouteInfo {
	public String color;
	public String name; //exp: 205
	public String departure;
	public String destination;
	public String nameEng;
	public String departureEng;
	public String destinationEng;
	public String bufferInfo;
	public String longName;
	public String routeId;
	public String companyName;
	public String nameSrc;
	public String companyNameEn;
	public String extracRouteInfo;
	
	/**
	 * List of exactly four lists of strings once a schedule parses; null otherwise.
	 */
	public ArrayList routeSchedule;
	
	public RouteInfo(String routeId, String n, String dep,
			 String des, String nameEng, String departureEng,
			 String destinationEng, String bufferInfo, String longName) {
		initialize(routeId,n,dep,des,nameEng,departureEng,destinationEng,bufferInfo,longName,null,null,"");
	}
	public RouteInfo(String routeId, String n, String dep,
			 String des, String nameEng, String departureEng,
			 String destinationEng, String bufferInfo, String longName,
			 String color, String schedule, String companyName) {
		initialize(routeId,n,dep,des,nameEng,departureEng,destinationEng,bufferInfo,longName,color,schedule,companyName);
	}
	/**
	 * Example: "a@b$-$c@null@$d" gives [[a, b], [], [c], [d]]; a string without exactly four parts
	 * leaves routeSchedule unchanged.
	 */
	private void parseSchedule(String routeId, String schedule) {
		//format: four parts separated by $, items of each part separated by @
		try {
			// The dollar sign is escaped because split takes a regular expression.
			String[] scheduleDetail = schedule.split("\\$");
			if(scheduleDetail.length != 4)
				return;
			ArrayList allSchedule = new ArrayList();
			for (int j = 0; j < scheduleDetail.length; j++) {
				String tempSchedule = scheduleDetail[j];
				String[] sch = tempSchedule.split("@");
				ArrayList nowSchedule = new ArrayList();
				if(!tempSchedule.equals("-")) {
					//-: this part has no entries
					for (int i = 0; i < sch.length; i++) {
						// Empty items and the literal text "null" are dropped, as are trailing
						// empty items, which split itself removes.
						if(!sch[i].isEmpty() && !sch[i].equals("null"))
							nowSchedule.add(sch[i]);
					}
				}
				allSchedule.add(nowSchedule);
			}
			// Assigned only after all four parts are built, so a failure partway leaves the
			// previous value.
			routeSchedule = allSchedule;
		}catch(Exception e) {
			// a malformed schedule is ignored
		}
	}
	private void initialize(String routeId, String n, String dep,
			 String des, String nameEng, String departureEng,
			 String destinationEng, String bufferInfo, String longName,
			 String color, String schedule, String companyName) {
		this.color = color;
		this.name = n;
		this.routeId = routeId;
		this.departure = dep;
		this.destination = des;
		this.nameEng = nameEng;
		this.departureEng = departureEng;
		this.destinationEng = destinationEng;
		this.bufferInfo = bufferInfo;
		this.longName = longName;
		this.companyName = companyName;
		if(schedule != null && !schedule.isEmpty())
				parseSchedule(routeId, schedule);
		// Extra info always starts null; only setExtracRouteInfo fills it.
		this.extracRouteInfo = null;
	}
	public String getCompanyName() {
		return companyName;
	}
	/**
	 * @return the extracRouteInfo
	 */
	public String getExtraRouteInfo() {
		return extracRouteInfo;
	}
	public String getNameSrc() {
		return nameSrc;
	}
	public ArrayList getSchedule() {
		return routeSchedule;
	}
	public void setCompanyNameEn(String companyNameEn) {
		this.companyNameEn = companyNameEn;
	}
	public void setExtracRouteInfo(String extracRouteInfo) {
		this.extracRouteInfo = extracRouteInfo;
	}
	public void setNameSrc(String nameSrc) {
		this.nameSrc = nameSrc;
	}
}
