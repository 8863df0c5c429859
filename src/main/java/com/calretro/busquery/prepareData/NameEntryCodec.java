package com.calretro.busquery.prepareData;

// Name under which the Google key lists decode the keys the config sends encoded; same coding as StringDecoder.
public class NameEntryCodec extends StringDecoder {}
