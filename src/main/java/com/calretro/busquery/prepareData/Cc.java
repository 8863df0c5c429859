package com.calretro.busquery.prepareData;

// Old public name of BusQueryFacade, still used by the app code.
public class Cc extends BusQueryFacade {}
