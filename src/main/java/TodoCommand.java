/*
 * Carries out the to-do commands of the bridge against the device's PIM to-do list and reports
 * each result through PlaybackService to the stored target and callback id. The constructor only
 * stores its inputs. run then fetches the PIM instance, copies the name/value argument pairs into
 * the field strings, and calls one handler chosen by the command name. Find and delete build a
 * match template from those strings, while add and update write them into an item, and every
 * handler opens the list, does its work and closes it. Dates travel as text in both directions:
 * getDateField formats them and parseDate reads them back.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

/**
 * Commands relating to the ToDo PIM list.
 */
public class TodoCommand extends BridgeCommand implements Runnable {

  /**
   * Each holds the raw text of the argument with the same name. Null means the caller did not give
   * it, and the handlers then leave that field out of templates and updates.
   */
  private String id = null, priority = null, note = null, summary = null, due = null, completed = null;
  private int callbackId;
  private CallbackTarget target;
  private String command;
  private Vector args;
  /**
   * Set at the start of run, so every handler relies on run having been called first.
   */
  private PIM pim;
  
  /**
   * Keeps only the last two digits and pads to two characters, so 7 gives "07" and 1999 gives
   * "99".
   */
  private String twoDigits(int n) {
    n = n % 100;
    if (n < 10) {
      return "0" + String.valueOf(n);
    } else {
      return String.valueOf(n);
    }
  }
  
  /**
   * Only the exact string "0" is false; "1", "false" or an empty string all give true.
   */
  private boolean parseFlag(String field) {
    if (field.equals("0"))
      return false;
    return true;
  }
  
  /**
   * Formats the field's first date value as dd-mm-yy hh:mm:ss in the default time zone, a
   * 17-character shape that parseDate reads back. An unsupported field, a missing value or any
   * other exception yields an empty string.
   */
  private String getDateField(ToDoList todol, ToDo todo, int field) {
    String xDate;
    try {
      if (todol.isSupportedField(field)) {
        long ts = todo.getDate(field, 0);
        Date d = new Date(ts);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // Calendar months count from zero, hence the +1. The year passes through twoDigits and
        // loses its century.
        xDate = twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "-" + twoDigits(cal.get(Calendar.MONTH) + 1)
               + "-" + twoDigits(cal.get(Calendar.YEAR)) + " " + twoDigits(cal.get(Calendar.HOUR_OF_DAY)) +
               ":" + twoDigits(cal.get(Calendar.MINUTE)) + ":" + twoDigits(cal.get(Calendar.SECOND));
        return xDate;
      }
    } catch (Exception ex) {
    
    }
    return new String("");
  }
  
  public TodoCommand(CallbackTarget theTarget, int paramCallbackId, String paramCommand, Vector paramArgs) {
    callbackId = paramCallbackId;
    target = theTarget;
    command = paramCommand;
    args = paramArgs;
  }
  
  /**
   * Decides which command names this class accepts; run dispatches on the same five names.
   */
  static boolean isSupported(String name) {
    if ( name.equals("todo.addTask") || name.equals("todo.updateTask") ||
         name.equals("todo.deleteTask") || name.equals("todo.deleteAllTasks") ||
         name.equals("todo.findTasks") ) {
      return true;
    }
    return false;
  }
  
  /**
   * Any exception from the handlers becomes an error report instead of escaping the thread.
   * PIMException and other exceptions share one status code, while SecurityException gets its own.
   */
  public void run() {
    try {
      try {
        pim = PIM.getInstance();
        // Arguments must be parsed before dispatch because every handler reads the field strings
        // that parsing fills.
        parseArgs();
        if (command.equals("todo.findTasks")) {
          listTasks();
        } else if (command.equals("todo.deleteAllTasks")) {
          deleteAllTasks();
        } else if (command.equals("todo.addTask")) {
          addTask();
        } else if (command.equals("todo.updateTask")) {
          updateTask();
        } else if (command.equals("todo.deleteTask")) {
          deleteTask();
        }
        // Also reached for an unrecognised command, in which case no handler has sent a report.
        dispatchIfAsync();
      } catch (PIMException ex1) {
        PlaybackService.getInstance().request(target, callbackId, (byte) 5, (byte) 1, ex1.getMessage());
      } catch (SecurityException ex2) {
        PlaybackService.getInstance().request(target, callbackId, (byte) 2, (byte) 1, ex2.getMessage());
      } catch (Exception ex3) {
        ex3.printStackTrace();
        PlaybackService.getInstance().request(target, callbackId, (byte) 5, (byte) 1, ex3.getMessage());
      }
    } finally {
    }
  }
  
  /**
   * Opens the list read-only and returns every item matching the template built from the given
   * arguments as a JSON array of objects whose values are all quoted. Unsupported or empty fields
   * appear as "", 0 or false, and completed becomes "1" or "0".
   */
  private void listTasks() throws PIMException, IOException {
    String json = "[";
    ToDoList todol = (ToDoList) pim.openPIMList(PIM.TODO_LIST, PIM.READ_ONLY);
    Enumeration todos = todol.items(buildToDo(todol));
    StringEscaper se = StringEscaper.getInstance();
    while (todos.hasMoreElements()) {
      ToDo todo = (ToDo) todos.nextElement();
      String xId = getStringField(todol, todo, ToDo.UID);
      int xPriority = getIntField(todol, todo, ToDo.PRIORITY);
      String xNote = getStringField(todol, todo, ToDo.NOTE);
      String xSummary = getStringField(todol, todo, ToDo.SUMMARY);
      String xDue = getDateField(todol, todo, ToDo.DUE);
      boolean xCompleted = getBoolField(todol, todo, ToDo.COMPLETED);
      String comma = "";
      // The text starts as "[", so a length above one means an object is already written and this
      // one needs a leading comma.
      if (json.length() > 1) {
        comma = ",{";
      } else {
        comma = "{";
      }
      json += comma + "\"id\":\"" + se.escape(xId) + "\"," +
        "\"priority\":\"" + xPriority + "\"," +
        "\"note\":\"" + se.escape(xNote) + "\"," +
        "\"summary\":\"" + se.escape(xSummary) + "\"," +
        "\"due\":\"" + se.escape(xDue) + "\"," +
        "\"completed\":\"" + (xCompleted ? 1 : 0) + "\"";
      json += "}";
    }
    todol.close();
    // With no matches the result is "[]".
    json += "]";
    PlaybackService.getInstance().request(target, callbackId, (byte) 0, (byte) 0, json);
  }
  
  /**
   * Removes every item regardless of the arguments. Each pass removes exactly one item, so a list
   * of n items takes n + 1 enumerations, the last one empty, before the loop ends.
   */
  private void deleteAllTasks() throws PIMException, IOException {
    ToDoList todol = (ToDoList) pim.openPIMList(PIM.TODO_LIST, PIM.READ_WRITE);
    while(true) { // fresh enumeration after each removal
      Enumeration todos = todol.items();      
      if (todos.hasMoreElements()) {
        ToDo todo = (ToDo) todos.nextElement();
        todol.removeToDo(todo);
      } else {
        break;
      }
  }    
    todol.close();
    PlaybackService.getInstance().request(target, callbackId, (byte) 0, (byte) 1, "OK");
  }
  
  /**
   * Builds a match template holding only the fields that were given and that the list supports.
   * Priority and due go through the same parsers as writes, so an unparsable priority matches 0
   * and an unparsable date matches timestamp 0.
   */
  private ToDo buildToDo(ToDoList todol) {
    ToDo query = todol.createToDo();
    if ((id != null) && todol.isSupportedField(ToDo.UID))
       query.addString(ToDo.UID, PIMItem.ATTR_NONE, id);
    if ((priority != null) && todol.isSupportedField(ToDo.PRIORITY))
        query.addInt(ToDo.PRIORITY, PIMItem.ATTR_NONE, parsePriority(priority));
    if ((note != null) && todol.isSupportedField(ToDo.NOTE))
       query.addString(ToDo.NOTE, PIMItem.ATTR_NONE, note);  
    if ((summary != null) && todol.isSupportedField(ToDo.SUMMARY))
       query.addString(ToDo.SUMMARY, PIMItem.ATTR_NONE, summary);
    if ((due != null) && todol.isSupportedField(ToDo.DUE))
       query.addDate(ToDo.DUE, PIMItem.ATTR_NONE, parseDate(due));
    if ((completed != null) && todol.isSupportedField(ToDo.COMPLETED))
    query.addBoolean(ToDo.COMPLETED, PIMItem.ATTR_NONE, parseFlag(completed));
    return query;
  }
  
  /**
   * Reads args as alternating name and value strings. The pair count is rounded down, so an odd
   * trailing element is ignored: 5 elements give 2 pairs. Every pair goes to assign first. Names
   * other than the six fields are not kept here, and a repeated name keeps its last value.
   */
  private void parseArgs() {
    int i;
    String name, value;
    int count = args.size() / 2;
    for (i = 0; i < count; i++) {
      name = (String) args.elementAt(i * 2);
      value = (String) args.elementAt(i * 2 + 1);
      assign(name, value);
      if (name.equals("id")) {
        id = value;
      } else if (name.equals("priority")) {
        priority = value;  
      } else if (name.equals("note")) {
        note = value;
      } else if (name.equals("summary")) {
        summary = value;
      } else if (name.equals("due")) {
        due = value;
      } else if (name.equals("completed")) {
        completed = value;
      }
    }
  }
  
  /**
   * Falls back to 0 for any text that is not a plain integer, including null.
   */
  private int parsePriority(String num) {
    try {
      return Integer.parseInt(num);
    } catch (Exception ex) {
      return 0;
    }
  }
  
  /**
   * Accepts three shapes with a two-digit year (8, 14 or 17 characters: date, plus hh:mm, plus
   * hh:mm:ss) and three with a four-digit year (10, 16 or 19 characters). Digits are read by fixed
   * position and the separators are ignored. A part whose characters are not digits keeps its
   * default, and any exception, such as from a too-short string, yields 0.
   */
  private long parseDate(String date) {
    try {
      date = date.trim();
      int date_sz = date.length();
      int a, b, c;
      int year = 1970, month = 1, day = 1, hour = 0, min = 0, sec = 0;
      int startIdx = 0;
      
      if (date_sz == 17 || date_sz == 8 || date_sz == 14) {
        if (date.charAt(0) >= '0' && date.charAt(0) <= '9' &&
            date.charAt(1) >= '0' && date.charAt(1) <= '9') {
          a = date.charAt(0);
          a -= 48; //ASCII
          b = date.charAt(1);
          b -= 48; //ASCII
          // Two digit characters combine as tens and ones: '0' and '9' give 0 * 10 + 9 = 9.
          day = a * 10 + b;
        }
        if (date.charAt(3) >= '0' && date.charAt(3) <= '9' &&
            date.charAt(4) >= '0' && date.charAt(4) <= '9') {
          a = date.charAt(3);
          a -= 48; //ASCII
          b = date.charAt(4);
          b -= 48; //ASCII
          month = a * 10 + b;
        }
        if (date.charAt(6) >= '0' && date.charAt(6) <= '9' &&
            date.charAt(7) >= '0' && date.charAt(7) <= '9') {
          a = date.charAt(6);
          a -= 48; //ASCII
          b = date.charAt(7);
          b -= 48; //ASCII
          year = a * 10 + b;
        }
        // A first number above 31 cannot be a day, so when the last number fits as a day the two
        // are swapped, which lets yy-mm-dd input through. A first pair of 45 and a last pair of 12
        // give day 12 and year 45.
        if (day > 31 && year <= 31) {
          c = day;
          day = year;
          year = c;
        }
        // Two-digit years above 70 land in the 1900s and the rest, 70 included, in the 2000s: 85
        // gives 1985 and 70 gives 2070.
        if (year > 70)
          year += 1900;
        else
          year += 2000;
        // The time part, if any, starts after the date and one separator.
        startIdx = 9;
      }
      else if (date_sz == 19 || date_sz == 16 || date_sz == 10) {
        // A digit at index 2 means the string opens with a four-digit year (yyyy-mm-dd); otherwise
        // it is read as dd-mm-yyyy.
        if (date.charAt(2) >= '0' && date.charAt(2) <= '9') { //year first (yyyy-mm-dd)
          if (date.charAt(0) >= '0' && date.charAt(0) <= '9' &&
              date.charAt(1) >= '0' && date.charAt(1) <= '9' &&
              date.charAt(2) >= '0' && date.charAt(2) <= '9' &&
              date.charAt(3) >= '0' && date.charAt(3) <= '9') {
            a = date.charAt(0);
            a -= 48;
            b = date.charAt(1);
            b -= 48;
            c = date.charAt(2);
            c -= 48;
            int d;
            d = date.charAt(3);
            d -= 48;
            year = a * 1000 + b * 100 + c * 10 + d;
          }
          if (date.charAt(5) >= '0' && date.charAt(5) <= '9' &&
              date.charAt(6) >= '0' && date.charAt(6) <= '9') {
            a = date.charAt(5);
            a -= 48;
            b = date.charAt(6);
            b -= 48;
            month = a * 10 + b;
          }
          if (date.charAt(8) >= '0' && date.charAt(8) <= '9' &&
              date.charAt(9) >= '0' && date.charAt(9) <= '9') {
            a = date.charAt(8);
            a -= 48;
            b = date.charAt(9);
            b -= 48;
            day = a * 10 + b;
          }
        } else { //4 cifre an
          if (date.charAt(0) >= '0' && date.charAt(0) <= '9' &&
              date.charAt(1) >= '0' && date.charAt(1) <= '9') {
            a = date.charAt(0);
            a -= 48;
            b = date.charAt(1);
            b -= 48;
            day = a * 10 + b;
          }
          if (date.charAt(3) >= '0' && date.charAt(3) <= '9' && 
              date.charAt(4) >= '0' && date.charAt(4) <= '9') {
            a = date.charAt(3);
            a -= 48;
            b = date.charAt(4);
            b -= 48;
            month = a * 10 + b;
          }
          if (date.charAt(6) >= '0' && date.charAt(6) <= '9' &&
              date.charAt(7) >= '0' && date.charAt(7) <= '9' &&
              date.charAt(8) >= '0' && date.charAt(8) <= '9' &&
              date.charAt(9) >= '0' && date.charAt(9) <= '9') {
            a = date.charAt(6);
            a -= 48;
            b = date.charAt(7);
            b -= 48;
            c = date.charAt(8);
            c -= 48;
            int d;
            d = date.charAt(9);
            d -= 48;
            year = a * 1000 + b * 100 + c * 10 + d;
          }
        }
        startIdx = 11;
      }
      
      // Five or more characters from startIdx hold hh:mm, and exactly eight also hold :ss. Lengths
      // outside the six shapes leave startIdx at 0, so a string like hh:mm sets only the time on
      // the defaults of year 1970, month 1, day 1.
      if (date_sz - startIdx >= 5) {
        if (date.charAt(startIdx + 0) >= '0' && date.charAt(startIdx + 0) <= '9' &&
            date.charAt(startIdx + 1) >= '0' && date.charAt(startIdx + 1) <= '9') {
          a = date.charAt(startIdx + 0);
          a -= 48;
          b = date.charAt(startIdx + 1);
          b -= 48;
          hour = a * 10 + b;
        }
        if (date.charAt(startIdx + 3) >= '0' && date.charAt(startIdx + 3) <= '9' &&
            date.charAt(startIdx + 4) >= '0' && date.charAt(startIdx + 4) <= '9') {
          a = date.charAt(startIdx + 3);
          a -= 48;
          b = date.charAt(startIdx + 4);
          b -= 48;
          min = a * 10 + b;
        }
        if (date_sz  - startIdx == 8) {
          if (date.charAt(startIdx + 6) >= '0' && date.charAt(startIdx + 6) <= '9' &&
              date.charAt(startIdx + 7) >= '0' && date.charAt(startIdx + 7) <= '9') {
            a = date.charAt(startIdx + 6);
            a -= 48;
            b = date.charAt(startIdx + 7);
            b -= 48;
            sec = a * 10 + b;
          }
        }
      }
      
      // Every field, milliseconds included, is set explicitly so nothing of the current time from
      // getInstance survives. The result is milliseconds since the epoch in the default time zone.
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, year);
      cal.set(Calendar.MONTH, month - 1);
      cal.set(Calendar.DAY_OF_MONTH, day);
      cal.set(Calendar.HOUR_OF_DAY, hour);
      cal.set(Calendar.MINUTE, min);
      cal.set(Calendar.SECOND, sec);
      cal.set(Calendar.MILLISECOND, 0);
      return cal.getTime().getTime();
    } catch (Exception ex) {
      return 0;
    }
  }
  
  /**
   * UID is not set here; the list assigns it. Fields not given are left as they are; a field that
   * has a value gets the new one in its place.
   */
  private void fillFields(ToDoList todol, ToDo todo) {
    // Only value index 0 is replaced, so an item holding several values of a field keeps the
    // others.
    if ((priority != null) && (todol.isSupportedField(ToDo.PRIORITY)))
      if (todo.countValues(ToDo.PRIORITY) > 0)
        todo.setInt(ToDo.PRIORITY, 0, PIMItem.ATTR_NONE, parsePriority(priority));
      else
        todo.addInt(ToDo.PRIORITY, PIMItem.ATTR_NONE, parsePriority(priority));
    if ((note != null) && (todol.isSupportedField(ToDo.NOTE)))
      if (todo.countValues(ToDo.NOTE) > 0)
        todo.setString(ToDo.NOTE, 0, PIMItem.ATTR_NONE, note);
      else
        todo.addString(ToDo.NOTE, PIMItem.ATTR_NONE, note);
    if ((summary != null) && (todol.isSupportedField(ToDo.SUMMARY)))
      if (todo.countValues(ToDo.SUMMARY) > 0)
        todo.setString(ToDo.SUMMARY, 0, PIMItem.ATTR_NONE, summary);
      else
        todo.addString(ToDo.SUMMARY, PIMItem.ATTR_NONE, summary);
    if ((due != null) && (todol.isSupportedField(ToDo.DUE)))
      if (todo.countValues(ToDo.DUE) > 0)
        todo.setDate(ToDo.DUE, 0, PIMItem.ATTR_NONE, parseDate(due));
      else
        todo.addDate(ToDo.DUE, PIMItem.ATTR_NONE, parseDate(due));
    if ((completed != null) && (todol.isSupportedField(ToDo.COMPLETED)))
      if (todo.countValues(ToDo.COMPLETED) > 0)
        todo.setBoolean(ToDo.COMPLETED, 0, PIMItem.ATTR_NONE, parseFlag(completed));
      else
        todo.addBoolean(ToDo.COMPLETED, PIMItem.ATTR_NONE, parseFlag(completed));
  }
  
  /**
   * Returns the first value, or an empty string when the field is unsupported or reading it
   * throws, as when the item holds no value.
   */
  private String getStringField(ToDoList todol, ToDo todo, int field) {
    try {
      if (todol.isSupportedField(field)) {
         return todo.getString(field, 0);
      } else {
        return new String("");
      }
    } catch (Exception ex) {
       return new String("");
    }
  }
  
  /**
   * Same fallback as getStringField, with 0 as the empty value.
   */
  private int getIntField(ToDoList tdl, ToDo todo, int field) {
    try {
      if (!tdl.isSupportedField(field))
        return 0;
      return todo.getInt(field, 0);
    } catch (Exception ex) {
      return 0;
    }
  }
  
  /**
   * Creates an item from the given fields and reports its UID. The UID is read after commit, so
   * the value comes from the stored item. If the list has no UID field, the report is an empty
   * string.
   */
  private void addTask() throws PIMException, IOException {
    ToDoList todol = (ToDoList) pim.openPIMList(PIM.TODO_LIST, PIM.READ_WRITE);
    ToDo todo = todol.createToDo();
    fillFields(todol, todo);
    todo.commit();
    String resp = "";
    if (todol.isSupportedField(ToDo.UID))
      resp = todo.getString(ToDo.UID, 0);
    todol.close();
    PlaybackService.getInstance().request(target, callbackId, (byte) 0, (byte) 1, resp);
  }
  
  /**
   * Unsupported or unreadable fields count as not completed.
   */
  private boolean getBoolField(ToDoList tdl, ToDo todo, int field) {
    try {
      if (!tdl.isSupportedField(field))
        return false;
      return todo.getBoolean(field, 0);
    } catch (Exception ex) {
      return false;
    }
  }
  
  /**
   * Looks the item up by UID alone, ignoring the other given fields, then writes those fields into
   * it. The report is sent before the list is closed.
   */
  private void updateTask() throws PIMException, IOException {
    ToDoList todol = (ToDoList) pim.openPIMList(PIM.TODO_LIST, PIM.READ_WRITE);
    PIMItem query = todol.createToDo();
    if ((id != null) && todol.isSupportedField(ToDo.UID)) 
      query.addString(ToDo.UID, PIMItem.ATTR_NONE, id);
    Enumeration todos = todol.items(query);
    // Only the first match is updated; without an id nothing is.
    if (id != null && todos.hasMoreElements()) {
      ToDo todo = (ToDo)todos.nextElement();
      fillFields(todol, todo);
      todo.commit();
      PlaybackService.getInstance().request(target, callbackId, (byte) 0, (byte) 1, "OK");
    } else {
      PlaybackService.getInstance().request(target, callbackId, (byte) 5, (byte) 1, "Not found.");
    }
    todol.close();
  }
  
  /**
   * Unlike updateTask, matches on every given field through buildToDo, and removes only one item
   * even when several match.
   */
  private void deleteTask() throws PIMException, IOException {
    ToDoList todol = (ToDoList) pim.openPIMList(PIM.TODO_LIST, PIM.READ_WRITE);
    Enumeration todos = todol.items(buildToDo(todol));
    if (todos.hasMoreElements()) {
      ToDo todo = (ToDo) todos.nextElement();
      todol.removeToDo(todo);
      PlaybackService.getInstance().request(target, callbackId, (byte) 0, (byte) 1, "OK");
    } else {
      PlaybackService.getInstance().request(target, callbackId, (byte) 5, (byte) 1, "Not found.");      
    }
    todol.close();
  }

}
