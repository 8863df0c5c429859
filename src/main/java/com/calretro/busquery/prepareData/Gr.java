package com.calretro.busquery.prepareData;

// Old public name of BusRouteFacade, still used by the app code.
public class Gr extends BusRouteFacade {}
