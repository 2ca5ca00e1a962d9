/*
 * Answers device and system queries from a bridge caller, one command per instance, each run on
 * its own Runnable. The constructor stores the reply target, request id, command name and a flat
 * name/value parameter list. run() first parses the parameters into fields, then calls the one
 * report or action method whose name matches the command, then calls dispatchIfAsync(). Every
 * reply goes through PlaybackService.request with the stored target and requestId, a status byte
 * and a format byte.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

public class DeviceCommand
   extends BridgeCommand
   implements Runnable
{
   /**
    * Must list the same names that run() dispatches on. A name accepted here but missing from
    * run() gets no report method call.
    */
   static boolean isSupported(String cmd)
   {
      if (cmd.equals("system.isTouchScreen")                   ||
          cmd.equals("system.getScreenWidth")                  ||
          cmd.equals("system.getScreenHeight")                 ||
          cmd.equals("system.getTotalMemory")                  ||
          cmd.equals("system.getFreeMemory")                   ||
          cmd.equals("system.getDeviceModel")                  ||
          cmd.equals("system.getLocale")                       ||
          cmd.equals("system.getEncoding")                     ||
          cmd.equals("system.getManufacturer")                 ||
          cmd.equals("system.getColorDepth")                   ||
          cmd.equals("device.getAvailableApplications")        ||
          cmd.equals("device.launchApplication")               ||
          cmd.equals("device.vibrate")                         ||
          cmd.equals("system.openURL")               )
         return true;
      else
         return false;
   }

   /**
    * The full command name, such as "device.vibrate", compared with equals() in run().
    */
   private String command;

   /**
    * Alternating name and value entries, read in pairs by parseParameters().
    */
   private Vector params;

   /**
    * Sent back with every reply, together with target, so the caller can match the answer to its
    * request.
    */
   private int requestId;

   private CallbackTarget target;

   private String duration = null;

   /**
    * Replies with numColors() of the display as text.
    */
   public void reportColorDepth()
   {
      try
      {
         String resp = Integer.toString(Display.getDisplay(Browser.instance).numColors());
         PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, resp);
      } catch(Exception e)
      {

      }
   }

   public DeviceCommand(CallbackTarget target, int requestId, String commandName, Vector params)
   {
      this.requestId = requestId;
      this.target = target;
      this.command = commandName;
      this.params = params;
   }


   /**
    * Every report method called here sends its own reply. A command that matches none of the
    * branches gets no report method call.
    */
   public void run()
   {
      try
      {
         // first parse parameters
         try
         {
            // Must run before dispatching, because vibrate, openUrl and launchApplication read the
            // fields it sets.
            parseParameters();
            // check which command this is
            if (command.equals("system.isTouchScreen"))
               reportTouchScreen();
            else if (command.equals("system.getScreenWidth"))
               reportScreenWidth();
            else if (command.equals("system.getScreenHeight"))
               reportScreenHeight();
            else if (command.equals("system.getTotalMemory"))
               reportTotalMemory();
            else if (command.equals("system.getFreeMemory"))
               reportFreeMemory();
            else if (command.equals("system.getDeviceModel"))
               reportDeviceModel();
            else if (command.equals("system.getLocale"))
               reportLocale();
            else if (command.equals("system.getEncoding"))
               reportEncoding();
            else if (command.equals("system.getManufacturer"))
               reportManufacturer();
            else if (command.equals("system.getColorDepth"))
               reportColorDepth();
            else if (command.equals("device.getAvailableApplications"))
               listApplications();
            else if (command.equals("device.launchApplication"))
               launchApplication();
            else if (command.equals("device.vibrate"))
               vibrate();
            else if (command.equals("system.openURL"))
               openUrl();
            // SecurityException is caught before the general Exception handler, so permission
            // failures reply with status 2 and other failures with status 5.
            dispatchIfAsync();
         } catch (SecurityException e)
         {
            // replies carry a status byte (0 on success) and a format byte
            PlaybackService.getInstance().request(target, requestId, (byte) 2, (byte) 1, e.getMessage());
         } catch (Exception e)
         {
            // Catches failures from parsing as well, such as a ClassCastException from a
            // non-String parameter.
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, e.getMessage());
         }
      } finally
      {

      }

   }

   private String recipient = null;

   private String application = null;

   private String startParameter = null;

   private String urlName = null;

   /**
    * Reads the name/value pairs of the parameters.
    */
   private void parseParameters()
   {
      // Entries come in pairs, so an odd trailing entry is ignored. For example, a size of 5 gives
      // 2 pairs, and entry 4 is never read.
      int counter = params.size()/2;
      String paramName, paramValue;

      for (int i=0; i<counter; i++)
      {
         paramName  = (String)params.elementAt(i*2);
         paramValue = (String)params.elementAt(i*2+1);
         // Each pair goes to assign() before the local matching below. A repeated name overwrites
         // the earlier value.
         assign(paramName, paramValue);

         if (paramName.equals("recipient"))
            recipient = paramValue;
         else if (paramName.equals("application"))
            application = paramValue;
         else if (paramName.equals("startParameter"))
            startParameter = paramValue;
         else if (paramName.equals("duration"))
            duration = paramValue;
         else if (paramName.equals("url_name"))
            urlName = paramValue;
      }
   }

   /**
    * Created lazily by getProbe() and reused for the touch and screen size queries.
    */
   ProbeCanvas probe = null;

   public void reportTouchScreen()
   {
      try
      {
         // The value is cached, so later calls reuse the same canvas instead of building a new
         // one.
         if (getProbe() != null)
         {
            boolean hasPointerEvents = getProbe().hasPointerEvents();

            if (hasPointerEvents)
               PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, "yes");
            else
               PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, "no");
         } else
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, "general error");
      } catch(Exception e)
      {

      }
   }

   public ProbeCanvas getProbe()
   {
      if (probe == null)
         probe = new ProbeCanvas(this);
      return probe;
   }

   public static String normalizeUrl(String url1)
   {
      String url = url1;
      if (url.length() > 7)
      {
         if (!url.substring(0,7).equals("http://") && !url.startsWith("https://"))
            url = "http://"+url1;
      } else
         url = "http://"+url1;
      return url;
   }

   public void openUrl()
   {
      try
      {
         try
         {
            // A null urlName fails here with NullPointerException, which the outer handler reports
            // with status 5 and the "general error" message.
            String normalizedUrl = normalizeUrl(urlName);
            try
            {
               AppServices.instance.openTab(normalizedUrl);
               PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, "OK");
            } catch(Throwable ma)
            {
               PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, "Device.openURL: error while opening tab");
            }
         } catch(Exception e)
         {
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, "Device.openURL: general error: "+e.getMessage());
         }
      } catch(Exception e)
      {

      }
   }

   /**
    * Reads duration as whole seconds and drops any fraction. For example, "2.5" keeps "2" and
    * vibrates for 2000 ms. A missing or non-numeric duration makes the parse throw, and the reply
    * is status 5 with the exception message.
    */
   public void vibrate()
   {
      try
      {
         int durationInSeconds=0;
         try
         {
            if (duration.indexOf(".") < 0)
               durationInSeconds = Integer.parseInt(duration);
            else
               durationInSeconds = Integer.parseInt(duration.substring(0, duration.indexOf(".")));
            // Display.vibrate takes milliseconds, which is why the seconds are multiplied by 1000.
            Display.getDisplay(Browser.instance).vibrate(durationInSeconds*1000);
            PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, "OK");
         } catch(Exception e)
         {
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, "Device.vibrate: general error: "+e.getMessage());
         }
      } catch(Exception e)
      {

      }
   }

   public void reportScreenWidth()
   {
      try
      {
         if (getProbe() != null)
         {
            // The size comes from the probe canvas. The reply uses format byte 2, which this class
            // uses for numeric replies.
            int sw = getProbe().getWidth();
            String s = Integer.toString(sw);

            PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 2, s);
         } else
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, "general error");
      } catch(Exception e)
      {

      }
   }

   public void reportScreenHeight()
   {
      try
      {
         if (getProbe() != null)
         {
            int sh = getProbe().getHeight();
            String s = Integer.toString(sh);

            PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 2, s);
         } else
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, "general error");
      } catch(Exception e)
      {

      }
   }

   /**
    * Compares the lowercased platform property against a fixed list of prefixes, and the first
    * match wins. A null property or no match replies "Other".
    */
   public void reportManufacturer()
   {
      try
      {
         String platform = System.getProperty("microedition.platform");
         String manufacturer = "Other";

         if (platform != null)
         {
            if (platform.toLowerCase().startsWith("nokia"))
               manufacturer = "Nokia";
            else if (platform.toLowerCase().startsWith("sonyericsson"))
               manufacturer = "Sony Ericsson";
            else if (platform.toLowerCase().startsWith("samsung"))
               manufacturer = "samsung";
            else if (platform.toLowerCase().startsWith("lg"))
               manufacturer = "LG";
            else if (platform.toLowerCase().startsWith("philips"))
               manufacturer = "Philips";
            else if (platform.toLowerCase().startsWith("htc"))
               manufacturer = "HTC";
            else if (platform.toLowerCase().startsWith("motorola"))
               manufacturer = "Motorola";
            else if (platform.toLowerCase().startsWith("siemens"))
               manufacturer = "Siemens";
            else if (platform.toLowerCase().startsWith("sagem"))
               manufacturer = "Sagem";
            else if (platform.toLowerCase().startsWith("nec"))
               manufacturer = "NEC";
         }
         PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, manufacturer);
      } catch(Exception e)
      {

      }
   }

   public void reportTotalMemory()
   {
      try
      {
         long totalMemory = Runtime.getRuntime().totalMemory();
         // Converts bytes to whole kilobytes, dropping the remainder. For example, 2,000,000 bytes
         // gives 1953.
         int totalMemoryInt = (int) (totalMemory / 1024);
         String s = Integer.toString(totalMemoryInt);
         PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 2, s);
      } catch(Exception e)
      {

      }
   }

   public void reportFreeMemory()
   {
      try
      {
         long freeMemory = Runtime.getRuntime().freeMemory();
         // Also reports kilobytes, truncated, with the same division as the total memory report.
         int freeMemoryInt = (int) (freeMemory / 1024);
         String s = Integer.toString(freeMemoryInt);

         PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 2, s);
      } catch(Exception e)
      {

      }
   }

   public void reportDeviceModel()
   {
      try
      {
         String deviceModel = System.getProperty("microedition.platform");
         // Keeps the text before the first "/", so "Model/1.0" becomes "Model". If the slash is
         // absent or at index 0, the whole string is sent.
         int indexOf = deviceModel.indexOf("/");

         if (indexOf > 0)
            deviceModel = deviceModel.substring(0, indexOf);
         PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, deviceModel);
      } catch(Exception e)
      {

      }
   }

   public void reportLocale()
   {
      try
      {
         String locale = System.getProperty("microedition.locale");

         PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, locale);
      } catch(Exception e)
      {

      }
   }

   public void reportEncoding()
   {
      try
      {
         String encoding = System.getProperty("microedition.encoding");

         PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, encoding);
      } catch(Exception e)
      {

      }
   }

   /**
    * Joins the application names with ";" and adds no trailing separator. For example, three apps
    * give "A;B;C". If no applications are found, the reply is an empty string.
    */
   public void listApplications()
   {
      try
      {
         String allApps = "";

         AppHandler[] allJavaApps = AppHandler.findAll();
         if (allJavaApps != null && allJavaApps.length > 0)
         {
            for (int i=0; i < allJavaApps.length; i++)
            {
               allApps += allJavaApps[i].getName();
               if (i < allJavaApps.length - 1)
                  allApps += ";";
            }
         }
         PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, allApps);
      } catch(Exception e)
      {

      }
   }

   public void launchApplication()
   {
      try
      {
         // The application name comes from parseParameters(). Without it, the method replies "Bad
         // parameter" and does not search.
         if (null == application)
         {
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, "Bad parameter");
            return;
         }
         AppHandler[] allJavaApps = AppHandler.findAll();
         if (allJavaApps != null && allJavaApps.length > 0)
         {
            for (int i=0; i < allJavaApps.length; i++)
            {
               // The name match is exact and case-sensitive. Only the first matching application
               // is launched.
               if (application.equals(allJavaApps[i].getName()))
               {
                  allJavaApps[i].launch();
                  PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, "Application launched");
                  return;
               }
            }
         }
         PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, "Application not found");
      } catch(Exception e)
      {

      }
   }

}
