/*
 * Fetches the status for one PNR with a blocking HTTP GET during construction and keeps the JSON
 * reply as a string-keyed map. The constructor sets isResultSuccessful from the reply's "ok"
 * field, and getValue and getPaxInfo then read from that map. An IOException from the request
 * leaves no instance, so these getters are only reachable after a reply was received.
 */
package com.ixnovex.ticketpocket.helpers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class RailPNRApiHelper implements Serializable {
	private Map<String, Object> mRailpnrapiResMap;
	
	private final int TIMEOUT_MS = 10*1000;
	public boolean isResultSuccessful = false;
	public String pnr = null;
	
	public RailPNRApiHelper(String pnr) throws IOException
	{
		this.pnr  = pnr;
		
		// Gson needs this type token to parse into a generic Map; nested objects then come back as
		// maps, arrays as lists and numbers as doubles.
		Type typeOfClass = new TypeToken<Map<String, Object>>(){}.getType();

		// The service's base URL can be set with the system property railpnrapi.url.
		Connection.Response jsonRes = Jsoup.connect(System.getProperty("railpnrapi.url", "https://www.railpnrapi.com/")+pnr).method(Connection.Method.GET).ignoreContentType(true).timeout(TIMEOUT_MS).execute();
		mRailpnrapiResMap	= new Gson().fromJson(jsonRes.body(), typeOfClass);
		
		// The "ok" field is read as a string, so the reply counts as successful only when that
		// text equals "1".
		isResultSuccessful = 
				(mRailpnrapiResMap.containsKey("ok") && (((String)mRailpnrapiResMap.get("ok")).contentEquals("1")));
	}
	
	public Object getValue(String key)
	{
		return mRailpnrapiResMap.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getPaxInfo()
	{
		// The "pax" array of objects comes back from Gson as a list of maps; the cast is
		// unchecked.
		return (List<Map<String, Object>>)mRailpnrapiResMap.get("pax");
	}
}
