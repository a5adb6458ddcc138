package com.ez.keeper.client.lock;

import com.ez.json.tools.binding.JsonGenerator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonTemplate {
	
	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5737-B16\n" +
			"Â© Copyright Northwind Systems 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n";

	private final static Logger L = LoggerFactory.getLogger(JsonTemplate.class);

	public static final String NODE_CHARSET = "utf8";
	
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Ephemeral data template:
	 * 
	 * {"formatVersion": "1.0", 
	 *  "sessionId":"...",
	 *  "created":{
	 *      "date":"21/04/2016",
	 *      "time":"11:30:02",
	 *  }
	 *  "ext":{
	 *      ...
	 *  }
	 * }
	 */
	/**
	 * Creates JSON record string for ephemeral client node. 
	 *
	 * @param sessionId Session ID string.
	 * @param debugInfo Map of additional information data to put in JSON record
	 *   "ext" node.
	 * 
	 * @return JSON record data.
	 */
	@SuppressWarnings("serial")
	public static String getEphemaralPayload(final String sessionId, final Map<String, String> debugInfo) {
		String json = null;
		
		// A single timestamp feeds both the date and the time fields, so both describe the same
		// instant.
		final Date date = Calendar.getInstance().getTime();
		
		// Double-brace initialisation creates anonymous HashMap subclasses, which is what raises
		// the serial warning suppressed above.
		Map<String, Object> data = new HashMap<String, Object>() {{
			put("formatVersion", "1.0");
			put("sessionId", sessionId);
			put("created", new HashMap<String, Object>() {{
				// The shared formatters are not thread-safe, so each is used under its own lock.
				synchronized (JsonTemplate.DATE_FORMAT) {
					put("date", JsonTemplate.DATE_FORMAT.format(date));
				}
				synchronized (JsonTemplate.TIME_FORMAT) {
					put("time", JsonTemplate.TIME_FORMAT.format(date));
				}
			}});
		}};
		
		// When debugInfo is null the "ext" node is left out entirely rather than written empty.
		if (debugInfo != null) {
			data.put("ext", new HashMap<String, Object>() {{
				put("debug_info", new HashMap<String, Object>() {{
					putAll(debugInfo);
				}});
			}});
		}
		
		// A serialisation failure is logged and null is returned, so callers can receive a null
		// payload.
		try {
			json = JsonGenerator.toJsonString(data);
		} catch (Exception ex) {
			L.error("", ex);
		}
		
		return json;
	}
}
