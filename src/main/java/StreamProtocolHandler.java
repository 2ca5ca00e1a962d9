import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * Handles a binary response that starts with encoding byte 1, then headers, then a sequence of
 * events, each a type byte plus its arguments. Events go to AppContext.output, and each one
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
     * Arguments of each event are read from the stream before AppContext.progress.begin(), so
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
            AppContext.progress.begin();
			if(cancelled) {
				AppContext.progress.end();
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
                    AppContext.output.write(AppContext.output.toId(name));
                    if(attributes != null) {
                        AppContext.output.writeCount(attributes.length);
                        for(int i = 0; i < attributes.length; i++) {
                            AppContext.output.writeString(attributes[i]);
                        }
                        AppContext.output.write(AppContext.output.nextIndex());
                    } else {
                        AppContext.output.write(0);
                    }
                    setStep(26);
                    break;
        
                case 3:
                    AppContext.output.write(AppContext.output.toId(name));
                    setStep(27);
                    break;
        
                case 4: // end tag
                    AppContext.output.write(AppContext.output.toId((String)openTagStack.pop()));
                    setStep(28);
                    break;
            
                case 5:
                    setStep(29);
                    break;
            
                case 6:
                    AppContext.output.write(AppContext.output.toId(name));
                    AppContext.output.setStatus(0);
                    setStep(30);
                    break;
                    
                default:
                    String errorDescription = "Protocol error (" + eventType + ")";
                    AppContext.output.write(AppContext.output.toId(errorDescription));
                    AppContext.output.setStatus(0);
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
		AppContext.progress.begin();
		if(cancelled) {
			AppContext.progress.end();
			return;
		}
		// A null description is replaced, so toId always gets a string.
		AppContext.output.write(AppContext.output.toId(anErrorDescription != null ? anErrorDescription : "Unspecified error"));
        AppContext.output.setStatus(anErrorId);
        setStep(30);
    }
}
