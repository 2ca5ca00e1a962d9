/*
 * Parses a binary stream into a list of Element chunks kept sorted by offset and then by type.
 * load checks the two magic bytes 'E' and 'P', then reads tagged chunks until end of stream. It
 * passes each chunk the offset returned by the chunk before. Delta chunks are expanded into value
 * chunks through insert. The stream must contain exactly one checksum chunk before it ends.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class RecordList {

    /**
     * Kept in compareTo order by insert. getItems hands out this same vector.
     */
    protected Vector items = new Vector();

    public RecordList() {
	
    }

    
    /**
     * Scans from the end and inserts after the last element not greater than the new one, so equal
     * elements keep arrival order. For example, with offsets [2, 5, 9], a new 5 is compared with 9
     * (negative) and then with 5 (zero), and lands at index 2. An empty list inserts at 0.
     */
    public void insert(Element newElement) {

        for (int i = items.size(); i > 0; i--) {

            int result = newElement.compareTo(items.elementAt(i - 1));

            if (result == 0) {

                items.insertElementAt(newElement, i);

                return;

            } else if (result > 0) {

                items.insertElementAt(newElement, i);

                return;

            }

        }

        
        items.insertElementAt(newElement, 0);
        
    }

    public Vector getItems() { return items; }

    
    
    

    public void load(InputStream inputStream) throws IOException {
        
    	int previousOffset = 0;
        
    	boolean checksumSeen = false;
   
    	// Clearing first means a load that fails partway leaves only the chunks read before the
    	// error.
    	items.removeAllElements();
   
        DataInputStream reader = new DataInputStream(inputStream);
        
        if (reader.readByte() != 'E') {
            
        	throw new IOException();
        
        }
        
        if (reader.readByte() != 'P') {
            
        	throw new IOException();
        
        }

        while (true) {
        
            byte classID = 0;
        
            try {
            	
        	classID = reader.readByte();
        	
            } catch (EOFException e) {
            
                if (!checksumSeen) {
            	
                    throw new IOException();
                
                } else {
        

                    break;
                
                }
        
            }

            Element newElement;
      
		
            switch (classID) {
                
		case 0x00:
                    
                    // A second checksum chunk is rejected.
                    if (checksumSeen) {
                        
                    	throw new IOException();
                    
                    } else {
                    
                    	newElement = new ChecksumChunk();
                    
                    }
                    
                    break;
                case 0x01: newElement = new XorChunk(); break;       
                case 0x02: newElement = new ValueChunk(); break;            
                case 0x04: newElement = new DeltaChunk(); break; 
            
        // Tags 0x03 and above 0x04 abort the load.
        default:              	
                    
                    throw new IOException();

            }


            // Each chunk's offset is read relative to the offset the chunk before returned.
            previousOffset = newElement.read(reader, previousOffset);


            if (newElement instanceof DeltaChunk) {

                DeltaChunk subDeltaChunk = (DeltaChunk) newElement;

                // A delta chunk is not stored itself. It becomes one ValueChunk per entry in its
                // offsets array, all sharing its remaining fields.
                for (int i = 0; i < subDeltaChunk.offsets.length; i++) {
                    insert(
                    new ValueChunk(subDeltaChunk.offsets[i], subDeltaChunk.byteCount, subDeltaChunk.unsigned, subDeltaChunk.outputWidth,
                                   subDeltaChunk.finalFlag, subDeltaChunk.addend));

                }

            } else {

                if (newElement instanceof ChecksumChunk) {
                	
                	checksumSeen = true;

                }

                insert(newElement);

            }

        }
    }

}
