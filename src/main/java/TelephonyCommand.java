/*
 * Places a voice call for a bridge caller. The constructor stores the reply target, request id,
 * command name and parameters. run() extracts the recipient, places the call only for
 * "telephony.voiceCall", then calls dispatchIfAsync(). Results go back through
 * PlaybackService.request with status 0 for success, 2 for security failures and 5 for other
 * failures.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public class TelephonyCommand
      extends BridgeCommand
      implements Runnable
{

   private String command;

   private Vector params;

   private int requestId;

   private CallbackTarget target;

   public TelephonyCommand(CallbackTarget target, int requestId, String commandName,Vector params)
   {
      this.requestId = requestId;
      this.target = target;
      this.command = commandName;
      this.params = params;
   }

   /**
    * Reads the parameters in name/value pairs and passes each pair to assign(). It stores the
    * value named "recipient". An odd trailing entry is ignored.
    */
   private void readRecipient()
   {
      int counter = params.size()/2;
      String paramName, paramValue;

      for (int i=0; i<counter; i++)
      {
         paramName  = (String)params.elementAt(i*2);
         paramValue = (String)params.elementAt(i*2+1);

         assign(paramName, paramValue);

         if (paramName.equals("recipient"))
            recipient = paramValue;
      }
   }

   private String recipient = null;

   /**
    * Accepts only the exact name that run() dispatches to placeCall().
    */
   static boolean isVoiceCall(String cmd)
   {
      if (cmd.equals("telephony.voiceCall"))
         return true;
      else
         return false;
   }

   public void run()
   {
      try
      {
         // first parse parameters
         try
         {
            readRecipient();

            if (command.equals("telephony.voiceCall"))
               placeCall();
            dispatchIfAsync();
         } catch (SecurityException e)
         {
            PlaybackService.getInstance().request(target, requestId, (byte) 2, (byte) 1, e.getMessage());
         } catch (Exception e)
         {
            PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, e.getMessage());
         }
      } finally
      {

      }


   }

   /**
    * Builds a "tel:" URI from the recipient and hands it to platformRequest. A null recipient
    * becomes the text "tel:null". A ConnectionNotFoundException or any other exception replies
    * with status 5 and the exception message.
    */
   public void placeCall()
   {
      try
      {
         Browser.instance.platformRequest("tel:"+recipient);
         PlaybackService.getInstance().request(target, requestId, (byte) 0, (byte) 1, "OK");
      } catch (ConnectionNotFoundException e)
      {
         PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, e.getMessage());
      } catch(Exception e)
      {
         PlaybackService.getInstance().request(target, requestId, (byte) 5, (byte) 1, e.getMessage());
      }
   }

}
