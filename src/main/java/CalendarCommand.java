/*
 * Carries out one calendar command against the device's PIM event list. run gets the PIM instance
 * and copies the flat name/value parameters into fields. It then dispatches on the command string
 * to a handler that opens the event list, reads or writes events, closes the list and sends one
 * reply. Searches build a template event from the parameters and test every stored event against
 * its dates, its alarm and wildcard string matches. The read and write helpers swallow PIM errors,
 * so an unsupported or empty field gives an empty string or zero instead of failing the whole
 * command.
 */
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

/**
 * Runs one calendar.* command against the device's PIM event list and answers through
 * PlaybackService.request. Success uses status byte 0, PIM and other failures use 5, and a
 * SecurityException uses 2.
 */
public class CalendarCommand extends BridgeCommand implements Runnable {

	private int callId;
	private CallbackTarget callback;
	private String command;
    private Vector params;

	private javax.microedition.pim.PIM pim;
	
	// calendar parameters
	private String eventId = null;
	/**
	 * All time fields hold milliseconds once parseTime has converted them. A zero in startTime,
	 * endTime or alarmTime means the value was not given, and every write or filter step checks
	 * for that zero.
	 */
	private long initialStartTime = Long.MIN_VALUE;
	private String summary = null;
	private String description = null;
	private long finalEndTime = Long.MAX_VALUE;
	private String location = null;
	private long finalStartTime = Long.MAX_VALUE;
	private long initialEndTime = Long.MIN_VALUE;
	private long startTime = 0;
	private long endTime = 0;
	private String recurrence = null;
	private String status = null;
	private long initialAlarmTime = 0;
	private long finalAlarmTime = Long.MAX_VALUE;
	private long alarmTime = 0;
	private String alarmType = null;
	/**
	 * startIndex and endIndex select an inclusive slice of the matched events in sendFoundEvents.
	 * The defaults cover every match.
	 */
	private int startIndex = 0;
	private int endIndex = Integer.MAX_VALUE;

	// calendar functions

	private void sendFoundEvents() throws javax.microedition.pim.PIMException {
		// The JSON array is built by string concatenation, one object per event in the chosen
		// slice.
		String res = "[";
		javax.microedition.pim.EventList list = (javax.microedition.pim.EventList)
		    pim.openPIMList(PIM.EVENT_LIST, PIM.READ_ONLY);
		java.util.Vector events = findMatchingEvents(list,
		    buildEvent(list));

		// The slice is clamped to the matches. With 5 matches, startIndex -2 and endIndex 10 give
		// indexes 0 through 4. With no matches end is -1, so the loop never runs and the reply is
		// [].
		int start = Math.max(0, startIndex);
		int end = Math.min(events.size() - 1, endIndex);
		
		StringEscaper ste = StringEscaper.getInstance();
		
		for (int i = start; i <= end; i++) {
			javax.microedition.pim.Event e = (javax.microedition.pim.Event)
			    events.elementAt(i);

		    String comma2 = "";
		    // res is exactly "[" only before the first object, so every object except the first is
		    // preceded by a comma.
		    if (res.length() > 1)
		    	comma2 = ",";
		    res += comma2 + "{";

			String id = "", desc = "", summ = "", loca = "";
			long start2 = 0, end2 = 0;
			long alarm = 0;

			id = readString(list, e, Event.UID);
			desc = readString(list, e, javax.microedition.pim.Event.NOTE);
			summ = readString(list, e, javax.microedition.pim.Event.SUMMARY);
			loca = readString(list, e, javax.microedition.pim.Event.LOCATION);

			res += "\"id\":\"" + ste.escape(id) + "\",";
			res += "\"description\":\"" + ste.escape(desc) + "\",";
			res += "\"summary\":\"" + ste.escape(summ) + "\",";
			res += "\"location\":\"" + ste.escape(loca) + "\",";

			// store properties
			res += "\"recurrence\":" + 0 + ",";
			res += "\"alarmType\":" + 0;

			// START, END and ALARM keys are added only when the list supports the field and the
			// event holds a value, so any of them may be absent from an object.
			if (list.isSupportedField(javax.microedition.pim.Event.START) &&
			    e.countValues(javax.microedition.pim.Event.START) != 0) {	
				start2 = e.getDate(javax.microedition.pim.Event.START
			        , 0);
				res += ",\"startTime\":" + start2;
			}
			if (list.isSupportedField(javax.microedition.pim.Event.END) &&
			    e.countValues(javax.microedition.pim.Event.END) != 0) {	
				end2 = e.getDate(javax.microedition.pim.Event.END
					, 0);
				res += ",\"endTime\":" + (end2);
			}
			if (list.isSupportedField(Event.ALARM) &&
			    e.countValues(Event.ALARM) != 0 ) {
				// ALARM holds seconds before the start, so the alarm time is start2 minus that
				// many milliseconds. A start of 1,000,000 ms with an alarm of 600 gives 400,000.
				// start2 stays 0 when the event had no start.
				alarm = start2 - (1000 * e.getInt(javax.microedition.pim.Event.ALARM
			        , 0));
				res += ",\"alarmTime\":" + alarm;
			}
			res += "}";
		}
		// The list is closed before the reply is sent.
		list.close();

		res += "]";
		// This reply passes 0 as the fourth argument, where every other reply in the class passes
		// 1.
		PlaybackService.getInstance().request(callback, callId, (byte) 0, (byte) 0, res);
	}
	
	private void updateEvent() throws javax.microedition.pim.PIMException {
		javax.microedition.pim.EventList list = (javax.microedition.pim.EventList)
		    pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
		// A fresh event carrying only the UID serves as a matching template for list.items.
		javax.microedition.pim.Event single = list.createEvent();
		if (eventId != null && list.isSupportedField(Event.UID))
			single.addString(Event.UID, PIMItem.ATTR_NONE, eventId);
		java.util.Enumeration e = list.items(single);
		
		// Only the first match is updated. When no id was given, the reply is Not found even if
		// items returned events.
		if (eventId != null && e.hasMoreElements()) {
			javax.microedition.pim.Event ev = (javax.microedition.pim.Event)
			    e.nextElement();
			// fillEvent writes only the fields that were supplied as parameters, so other fields
			// keep their stored values.
			fillEvent(list, ev);
			ev.commit();
			PlaybackService.getInstance().request(callback, callId, (byte) 0, (byte) 1,
		        "OK");
		} else {
			PlaybackService.getInstance().request(callback, callId, (byte) 5, (byte) 1,
			    "Not found.");
		}
		list.close();		
	}

	/**
	 * The supported-keys query is always answered with an empty JSON array.
	 */
	private void replyEmptyKeyList() {
		PlaybackService.getInstance().request(callback, callId, (byte) 0, (byte) 1,
		    "[]");
	}

	private void addEvent() throws javax.microedition.pim.PIMException {
		javax.microedition.pim.EventList list = (javax.microedition.pim.EventList)
		    pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
		javax.microedition.pim.Event ev = list.createEvent();
		fillEvent(list, ev);
		// The UID is read only after commit. If the list does not support UID, the reply is an
		// empty string.
		ev.commit();
		String id = "";
		if (list.isSupportedField(Event.UID))
			id = ev.getString(Event.UID, 0);
		list.close();
		PlaybackService.getInstance().request(callback, callId, (byte) 0, (byte) 1, id);
	}

	private void clearEvents() throws javax.microedition.pim.PIMException {
		javax.microedition.pim.EventList list = (javax.microedition.pim.EventList)
		    pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);

		// A new enumeration is taken after each removal instead of walking one enumeration, so no
		// removal happens while an enumeration is in use. The loop ends when items() is empty.
		for (;;) {
			java.util.Enumeration evs = list.items();
			if (!evs.hasMoreElements()) {
				break;
			}
			javax.microedition.pim.Event ev = (javax.microedition.pim.Event)
			    evs.nextElement();
			list.removeEvent(ev);
		}

		list.close();

		PlaybackService.getInstance().request(callback, callId, (byte) 0, (byte) 1, "OK");
	}

	private void deleteEvent() throws javax.microedition.pim.PIMException {
		// Without an id the reply is Not found and the list is never opened.
		if (eventId == null) {
			PlaybackService.getInstance().request(callback, callId, (byte) 5, (byte) 1,
			    "Not found.");
			return;
		}
		
		javax.microedition.pim.EventList list = (javax.microedition.pim.EventList)
		    pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);

		javax.microedition.pim.Event ev = null;

		java.util.Enumeration evs = list.items();
		while (evs.hasMoreElements()) {
			ev = (javax.microedition.pim.Event)evs.nextElement();
			// The first UID value is compared exactly. Unlike findEvents, no wildcard matching is
			// applied here.
			if (ev.getString(Event.UID, 0).equals(eventId)) {
				list.removeEvent(ev);
				// On a match the list is closed before the OK reply.
				list.close();
				PlaybackService.getInstance().request(callback, callId, (byte) 0, (byte) 1, "OK");
				return;
			}
		}
		PlaybackService.getInstance().request(callback, callId, (byte) 5, (byte) 1,
		    "Not found.");
		list.close();
	}
	
	/**
	 * Only stores its arguments. Parameters are parsed later, in run.
	 */
	public CalendarCommand(CallbackTarget target, int id, String cmd,
	    java.util.Vector p) {
		callId = id;
		callback = target;
		command = cmd;
		params = p;
	}

	private void parseParams() {
		// Params are flat name/value pairs. An odd trailing name is ignored, and unknown names
		// only reach assign.
		int numsets = params.size() / 2;
		for (int i = 0; i < numsets; i++) {
			String pname = (String)params.elementAt(i*2);
			String pvalue = (String)params.elementAt(i*2 + 1);
			// assign sees every pair, including names this method does not recognise, before the
			// name is matched below.
			assign(pname, pvalue);

			if (pname.equals("id")) {
				eventId = pvalue;
			} else if (pname.equals("summary")) {
				summary = pvalue;
			} else if (pname.equals("description")) {
				description = pvalue;
			} else if (pname.equals("location")) {
				location = pvalue;
			} else if (pname.equals("initialStartTime")) {
				// Time values go through parseTime into milliseconds. Index values use
				// Integer.parseInt, and a bad number throws NumberFormatException, which run
				// reports with status 5.
				initialStartTime = parseTime(pvalue);
			} else if (pname.equals("finalStartTime")) {
				finalStartTime = parseTime(pvalue);
			} else if (pname.equals("initialEndTime")) {
				initialEndTime = parseTime(pvalue);
			} else if (pname.equals("finalEndTime")) {
				finalEndTime = parseTime(pvalue);
			} else if (pname.equals("startTime")) {
				startTime = parseTime(pvalue);
			} else if (pname.equals("endTime")) {
				endTime = parseTime(pvalue);
			} else if (pname.equals("recurrence")) {
				recurrence = pvalue;
			} else if (pname.equals("status")) {
				status = pvalue;
			} else if (pname.equals("initialAlarmTime")) {
				initialAlarmTime = parseTime(pvalue);
			} else if (pname.equals("finalAlarmTime")) {
				finalAlarmTime = parseTime(pvalue);
			} else if (pname.equals("alarmType")) {
				alarmType = pvalue;
			} else if (pname.equals("alarmTime")) {
				alarmTime = parseTime(pvalue);
			} else if (pname.equals("startIndex")) {
				startIndex = Integer.parseInt(pvalue);
			} else if (pname.equals("endIndex")) {
				endIndex = Integer.parseInt(pvalue);
			}
		}
	}

	/**
	 * Returns true only for the six command names that run dispatches.
	 */
	static boolean isKnownCommand(String command) {

		if (command.equals("calendar.findEvents") ||
			command.equals("calendar.getSupportedEventPropertyKeys") ||
			command.equals("calendar.clearEvents") ||
			command.equals("calendar.addEvent") ||
			command.equals("calendar.updateEvent") ||
			command.equals("calendar.deleteEvent")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * PIM lookup and parameter parsing happen inside the try, so a failure in either is reported
	 * through the same catches as the handlers. dispatchIfAsync runs only after a handler returns
	 * without throwing.
	 */
	public void run() {
		try {
			try {
				pim = PIM.getInstance();
				parseParams();

				// For any other command no handler runs and no reply is sent here, but
				// dispatchIfAsync is still called.
				if (command.equals("calendar.findEvents")) {
					sendFoundEvents();
				} else if (command.equals("calendar.getSupportedEventPropertyKeys")) {
					replyEmptyKeyList();
				} else if (command.equals("calendar.clearEvents")) {
					clearEvents();
				} else if (command.equals("calendar.addEvent")) {
					addEvent();
				} else if (command.equals("calendar.updateEvent")) {
					updateEvent();
				} else if (command.equals("calendar.deleteEvent")) {
					deleteEvent();
				}
				dispatchIfAsync();
			} catch (javax.microedition.pim.PIMException e) {
				PlaybackService.getInstance().request(callback, callId, (byte) 5, (byte) 1, e.getMessage());
			} catch (java.lang.SecurityException e) {
				PlaybackService.getInstance().request(callback, callId, (byte) 2, (byte) 1, e.getMessage());
			} catch (Exception e) {
				PlaybackService.getInstance().request(callback, callId, (byte) 5, (byte) 1, e.getMessage());
			} finally {}
		} finally {}
	}

	/**
	 * Takes seconds, possibly fractional, and returns milliseconds truncated toward zero. "1.5"
	 * gives 1500, while "0.0004" gives 0, which later reads as not given. Non-numeric input throws
	 * NumberFormatException.
	 */
	protected static long parseTime(String t) {
		double time = Double.parseDouble(t);
		return (long)(time * 1000);
	}
	
	// helpers
	
	// builds an event structure for use in findEvents from the command parameters
	private javax.microedition.pim.Event buildEvent(javax.microedition.pim.EventList list) {
		// The template carries only the supplied parameters whose fields the list supports. The
		// start and end dates later become the date filters in findMatchingEvents.
		javax.microedition.pim.Event ev = list.createEvent();

		if (eventId != null && list.isSupportedField(Event.UID))
			ev.addString(Event.UID, PIMItem.ATTR_NONE, eventId);
		if (description != null && list.isSupportedField(javax.microedition.pim.Event.NOTE))
			ev.addString(javax.microedition.pim.Event.NOTE, PIMItem.ATTR_NONE, description);
		if (summary != null && list.isSupportedField(javax.microedition.pim.Event.SUMMARY))
			ev.addString(javax.microedition.pim.Event.SUMMARY, PIMItem.ATTR_NONE, summary);
		if (location != null && list.isSupportedField(javax.microedition.pim.Event.LOCATION))
			ev.addString(javax.microedition.pim.Event.LOCATION, PIMItem.ATTR_NONE, location);

		if (startTime != 0 && list.isSupportedField(javax.microedition.pim.Event.START))
			ev.addDate(javax.microedition.pim.Event.START, PIMItem.ATTR_NONE, startTime);
		if (endTime != 0 && list.isSupportedField(javax.microedition.pim.Event.END))
			ev.addDate(javax.microedition.pim.Event.END, PIMItem.ATTR_NONE, endTime);

		return ev;
	}

	// fills in a built event.
	private void fillEvent(javax.microedition.pim.EventList list, javax.microedition.pim.Event ev) {
		// The alarm is stored as whole seconds before the start, and only when both times are
		// given. startTime 1,000,000 with alarmTime 400,000 gives 600.
		if (startTime != 0 && alarmTime != 0)
			writeInt(list, ev, Event.ALARM, 0, 
				(int)((startTime - alarmTime) / 1000));

		if (startTime != 0)
			writeDate(list, ev, javax.microedition.pim.Event.START, 0, startTime);
		if (endTime != 0)
			writeDate(list, ev, javax.microedition.pim.Event.END, 0, endTime);
		if (description != null)
			writeString(list, ev, javax.microedition.pim.Event.NOTE, 0, description);
		if (summary != null)
			writeString(list, ev, javax.microedition.pim.Event.SUMMARY, 0, summary);
		if (location != null)
			writeString(list, ev, javax.microedition.pim.Event.LOCATION, 0, location);
	}

	// finds events which match an event in a given list. matches are given if
	// all fields in template are empty or match
	java.util.Vector findMatchingEvents(javax.microedition.pim.EventList list, 
	    javax.microedition.pim.Event template) throws javax.microedition.pim.PIMException {
		// filterStart and filterEnd read 0 when the template has no date, and 0 disables that
		// bound.
		java.util.Vector res = new java.util.Vector();
		long filterStart = readDate(list, template, 
			javax.microedition.pim.Event.START, 0);
		long filterEnd = readDate(list, template,
			javax.microedition.pim.Event.END, 0);

		java.util.Enumeration evs = list.items();

		while (evs.hasMoreElements()) {
			javax.microedition.pim.Event ev = (javax.microedition.pim.Event)evs.nextElement();
			boolean add = true;

			long start = readDate(list, ev,
				javax.microedition.pim.Event.START, 0);

			long end = readDate(list, ev,
				javax.microedition.pim.Event.END, 0);

			// An event without an end is treated as ending at its start, so it passes the end
			// filter whenever its start does.
			if (end == 0)
				end = start;

			// The start filter keeps events starting at or after filterStart, and the end filter
			// keeps events ending at or before filterEnd, both inclusive.
			if ((filterStart != 0 && start < filterStart) ||
			    (filterEnd != 0 && end > filterEnd)) {
				add = false;
			} else if (alarmTime != 0) {
				int alarm = readInt(list, ev,
			        javax.microedition.pim.Event.ALARM, 0);
				// The comparison is in whole seconds. alarmTime 400,500 ms matches an event
				// starting at 1,000,000 with alarm 600, because 400 == 1000 - 600. An event
				// without an alarm reads 0 here.
				if (!(alarmTime/1000 == start/1000 - alarm)) {
					add = false;
				}
			}
		
			// Each string field compares the event's value with the template's through
			// WildcardMatcher. A field the template lacks reads as an empty string. The string
			// checks only ever clear add, so a date or alarm rejection stands.
			if (!WildcardMatcher.matches(readString(list, ev, 
			       Event.UID), readString(list, template,
			       Event.UID))) {
				add = false;
			} else if (!WildcardMatcher.matches(readString(list, ev, 
			    javax.microedition.pim.Event.NOTE), readString(list, template,
			    javax.microedition.pim.Event.NOTE))) {
				add = false;
			} else if (!WildcardMatcher.matches(readString(list, ev, 
			    javax.microedition.pim.Event.SUMMARY), readString(list, template,
			    javax.microedition.pim.Event.SUMMARY))) {
				add = false;
			} else if (!WildcardMatcher.matches(readString(list, ev, 
			    javax.microedition.pim.Event.LOCATION), readString(list, template,
			    javax.microedition.pim.Event.LOCATION))) {
				add = false;
			} 
			if (add) {
				res.addElement(ev);
			}
		}
		return res;
	}

	// get a string by field
	private String readString(javax.microedition.pim.EventList list,
	    javax.microedition.pim.Event ev, int field) {
		return readStringAttr(list, ev, field, PIMItem.ATTR_NONE);
	}

	// reads a string value by attribute. Attribute 0 matches all.
	private String readStringAttr(javax.microedition.pim.EventList list,
	    javax.microedition.pim.Event ev, int field, int attr) {
		try {
			if (list.isSupportedField(field)) {
				int num = ev.countValues(field);
				for (int i = 0; i < num; i++) {
					// Attribute 0 takes the first value. Any other attr takes the first value
					// whose attribute bits share at least one bit with attr.
					if (attr == 0 || (ev.getAttributes(field, i) & attr) != 0) {
						return ev.getString(field, i);
					}
				}
			}
		} catch (Exception e) {
			// fail!
		}

		// An unsupported field, no matching value or any exception gives an empty string.
		return new String("");
	}

	private void writeString(javax.microedition.pim.EventList list,
	    javax.microedition.pim.Event ev, int field, int attr, String value) {

		try {
			if (list.isSupportedField(field)) {
				int num = ev.countValues(field);
				for (int i = 0; i < num; i++) {
					// Replaces the first value whose attributes equal attr exactly, otherwise
					// appends a new value. Callers pass 0, so only a value without attributes is
					// replaced.
					if (ev.getAttributes(field, i) == attr) {
						ev.setString(field, i, attr, value);
						return;
					}
				}
				ev.addString(field, attr, value);
			}
		} catch (Exception e) {
			// fail!
		}
	}

	private void writeInt(javax.microedition.pim.EventList list,
	    javax.microedition.pim.Event ev, int field, int attr, int value) {

		try {
			if (list.isSupportedField(field)) {
				int num = ev.countValues(field);
				for (int i = 0; i < num; i++) {
					// Uses the same replace-or-append rule as writeString, applied to int values
					// such as ALARM.
					if (ev.getAttributes(field, i) == attr) {
						ev.setInt(field, i, attr, value);
						return;
					}
				}
				ev.addInt(field, attr, value);
			}
		} catch (Exception e) {
			// fail!
		}
	}

	private void writeDate(javax.microedition.pim.EventList list,
	    javax.microedition.pim.Event ev, int field, int attr, long value) {

		try {
			if (list.isSupportedField(field)) {
				int num = ev.countValues(field);
				for (int i = 0; i < num; i++) {
					// Uses the same replace-or-append rule as writeString, applied to date values.
					if (ev.getAttributes(field, i) == attr) {
						ev.setDate(field, i, attr, value);
						return;
					}
				}
				ev.addDate(field, attr, value);
			}
		} catch (Exception e) {
			// fail!
		}
	}

	private long readDate(javax.microedition.pim.EventList list,
	    javax.microedition.pim.Event ev, int field, int attr) {

		try {
			if (list.isSupportedField(field)) {
				int num = ev.countValues(field);
				for (int i = 0; i < num; i++) {
					if (attr == 0 || (ev.getAttributes(field, i) & attr) != 0) {
						return ev.getDate(field, i);
					}
				}
			}
		} catch (Exception e) {
			// fail!
		}

		// 0 stands for a missing date. Callers treat it as no filter or no date.
		return 0;
	}
		
	private int readInt(javax.microedition.pim.EventList list,
	    javax.microedition.pim.Event ev, int field, int attr) {

		try {
			if (list.isSupportedField(field)) {
				int num = ev.countValues(field);
				for (int i = 0; i < num; i++) {
					if (attr == 0 || (ev.getAttributes(field, i) & attr) != 0) {
						return ev.getInt(field, i);
					}
				}
			}
		} catch (Exception e) {
			// fail!
		}
		// Returns 0 when there is no alarm, so the alarm check in findMatchingEvents compares
		// alarmTime against the start alone.
		return 0;
	}
}
