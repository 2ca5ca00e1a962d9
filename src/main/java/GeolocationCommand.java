import java.io.IOException;
import java.util.Vector;

/**
 * handle the geolocation commands
 */
public class GeolocationCommand extends BridgeCommand implements Runnable{

	private int requestId;
	private CallbackTarget target;
	private String command;
	private Vector params;

	private int timeout = 35000;
	private int maximumAge = 0;

	/**
	 * getting current geo position 
	 */
	public void run() {		
		if( command.equals("geolocation.getCurrentPosition"))
			getCurrentPosition();
			
		dispatchIfAsync();
	}
	
	/**
	 * checks is the name is geolocation command
	 * @param s the string to check
	 * @return true if the string is geolocation command and false otherwise
	 */
	static boolean isGeolocationCommand(String s){
		if(s.equals("geolocation.getCurrentPosition")) 
			return true;
		else
			return false;
	}
	
	/**
	 * initializing the geolocation command
	 * @param _target the caller of the method
	 * @param reqId the id of the request
	 * @param _command the command to run
	 * @param _params the parameters
	 */
	public GeolocationCommand(CallbackTarget _target, int reqId, String _command, Vector _params){
		requestId = reqId;
		target    = _target;
		command   = _command;
		params    = _params;
	}
	
	/**
	 * parsing parameters according to assign()
	 */
	private void parseParams(){		
		int n = params.size() / 2;
		for (int i = 0; i < n; ++i) {
			String k = (String) params.elementAt(i * 2);
			String v = (String) params.elementAt(i * 2 + 1);
			assign(k, v);
			if (k.equals("timeout")) 
				timeout = Integer.parseInt(v);
			else if (k.equals("maximumAge")) 
				maximumAge = Integer.parseInt(v);
		}
	}
	
	/** Getting current position
	 ****/
	private void getCurrentPosition(){
	    try{
	    	parseParams();
	        GeoLocator.requestPosition( timeout / 1000 , maximumAge);
	        String error = GeoLocator.getError();
	        
	        if ( error.equals( "" ) ){
	        	CoordinateFormatter formatter = CoordinateFormatter.getInstance();
	        	String geo = "{\"coords\":{\"latitude\":" + formatter.format(GeoLocator.getLatitude());
	            geo = geo + ",\"longitude\":" + formatter.format(GeoLocator.getLongitude());
	            geo = geo + ",\"accuracy\":" + 100;
	            geo = geo + "}" + ",\"timestamp\":" + GeoLocator.getTimestamp() + "}";
	            PlaybackService.getInstance().request(target, requestId, (byte)0, (byte)0,geo);
	        }else{
	        	PlaybackService.getInstance().request(target, requestId, (byte)5, (byte)1, error);
	        }
	    } catch (IOException ioexception) {
	    	PlaybackService.getInstance().request(target, requestId, (byte)5, (byte)1, ioexception.getMessage());
	    }
	}	
}
