import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * Handles a binary response that starts with encoding byte 1, then headers, then a sequence of
 * events, each a type byte plus its arguments. Events go to the interpreter, and each one
 * advances the step.
 */
class StreamProtocolHandler extends DataRequest {

    private String encoding;
    

    StreamProtocolHandler(String aUrl, int aTimeoutLimit, int anExternalBufferLimit, String aContentSubmissionMethod, boolean isGzipAllowed, String aSubmissionBodyType) { 
        super(aUrl, aTimeoutLimit, anExternalBufferLimit, aContentSubmissionMethod, isGzipAllowed, 1);
        encoding = aSubmissionBodyType;
    } 


    
    protected void onResponse(int aStatusCode, String aStatusMessage, Vector aSetCookieHeaderValues) {
        super.onResponse(aStatusCode, aStatusMessage, aSetCookieHeaderValues);
		// A cancelled request does not advance to the next step.
		if(!cancelled) {
			setStep(24);
		}
    }
    
    
    protected InputStream wrapStream(InputStream aStream) {
        return new BufferedByteStream(aStream, 1024);
    }
    

    /**
     * Arguments of each event are read from the stream before AppServices.instance.prepare(), so
     * stream reads happen outside that section. The loop ends on event 5, on event 6, on an
     * unknown type or on cancellation.
     */
    protected void readResponse(DataInputStream aStream) throws IOException {
 		Stack openTagStack = new Stack();
        
        // the stream has to start with encoding id 1
        if(aStream.readByte() != 1) {
            fail(0, "Unsupported encoding");
            return;
        }
        
        readHeaders(aStream);
		if(cancelled) {
			return;
		}
        
        byte eventType;
        while(true) {
            String name = null;
            String[] attributes = null;
            eventType = aStream.readByte();
            
            // read the arguments from the stream
            switch(eventType) {
                case 2: // begin tag, followed by name/value attribute pairs
                    name = aStream.readUTF();
                    // The stream gives a pair count, so the string count is double: 3 pairs give 6
                    // strings, alternating name and value. A count of zero or less leaves
                    // attributes null, which is written as 0.
                    int attributeCount = 2 * aStream.readShort();
                    if(attributeCount > 0) {
                        attributes = new String[attributeCount];
                        for(int i = 0; i < attributeCount; i++) {
                            attributes[i] = aStream.readUTF();
                        }
                    }
                    break;
                    
                case 3:
                case 6:
                    name = aStream.readUTF();
                    break;

            }
            
            // enter the critical section to parse the data packet
            AppServices.instance.prepare();
			if(cancelled) {
				AppServices.instance.cancel();
				return;
			}

			// parse the object tree according to the available data
            switch(eventType) {
                case 1:
                    setStep(25);
                    break;
        
                case 2:
                    // The name is pushed so that event 4 can write the matching name. An event 4
                    // with no open tag makes Stack.pop throw EmptyStackException.
                    openTagStack.push(name);
                    AppServices.vm.push(AppServices.vm.internString(name));
                    if(attributes != null) {
                        AppServices.vm.beginRefArray(attributes.length);
                        for(int i = 0; i < attributes.length; i++) {
                            AppServices.vm.addString(attributes[i]);
                        }
                        AppServices.vm.push(AppServices.vm.takeResult());
                    } else {
                        AppServices.vm.push(0);
                    }
                    setStep(26);
                    break;
        
                case 3:
                    AppServices.vm.push(AppServices.vm.internString(name));
                    setStep(27);
                    break;
        
                case 4: // end tag
                    AppServices.vm.push(AppServices.vm.internString((String)openTagStack.pop()));
                    setStep(28);
                    break;
            
                case 5:
                    setStep(29);
                    break;
            
                case 6:
                    AppServices.vm.push(AppServices.vm.internString(name));
                    AppServices.vm.pushOperand(0);
                    setStep(30);
                    break;
                    
                default:
                    String errorDescription = "Protocol error (" + eventType + ")";
                    AppServices.vm.push(AppServices.vm.internString(errorDescription));
                    AppServices.vm.pushOperand(0);
                    setStep(30);
                    // Forcing type 6 ends the loop once the unknown type has been reported.
                    eventType = 6;
            }
        
            if(cancelled || eventType == 5 || eventType == 6) {
                break;
            }
        }
    }

    
    protected void fail(int anErrorId, String anErrorDescription) {
        // enter the critical section before writing the error to the object tree
		AppServices.instance.prepare();
		if(cancelled) {
			AppServices.instance.cancel();
			return;
		}
		// A null description is replaced, so toId always gets a string.
		AppServices.vm.push(AppServices.vm.internString(anErrorDescription != null ? anErrorDescription : "Unspecified error"));
        AppServices.vm.pushOperand(anErrorId);
        setStep(30);
    }
}
