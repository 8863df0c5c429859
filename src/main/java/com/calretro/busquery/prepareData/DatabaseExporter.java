package com.calretro.busquery.prepareData;

// Same class as TableSnapshot, under the name BusFareImporter and RouteFareUpdater use.
public class DatabaseExporter extends TableSnapshot {
}
