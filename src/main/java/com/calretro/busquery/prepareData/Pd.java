package com.calretro.busquery.prepareData;

// Old public name of DataDownloadFacade, still used by the app code.
public class Pd extends DataDownloadFacade {}
