import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * handles the file system commands
 */

public class FileSystemCommand extends BridgeCommand implements Runnable{
	
	/** the command to be executed  */
	private String command;
	/** the id of the request */
	private int requestId;
	/** the caller receiving the results */
	private CallbackTarget target;
	/** the parameters of the command as key/value pairs */
	private Vector params;

	/** Set while a move runs its copy and delete. */
	private boolean moving;
	
	/** initializing the source path */
	private String sourcePath         = null;
	/** initializing the destination path */
	private String destPath           = null;
	/** initializing the searched path */
    private String searchRoot         = null;
    /** initializing the matching pattern */
    private String matchFile          = null;
    /** initializing the start index */
    private String startIndex         = null;
    /** initializing the end index */
    private String endIndex           = null;

	/** cached memory card directory */
	static String memoryCardDir = null;
	/** cached photos directory */
	static String photosDir = null;
	/** cached videos directory */
	static String videosDir = null;
	static String cachedRoot = null;
	static String cachedDir  = null;
	/** cached music directory */
	static String musicDir = null;
	static String cachedPath = null;
	static String cachedName = null;

	/**
	 * moves the file at the source path to the destination path
	 */
	public void moveFileCommand() {
		moveFile(sourcePath,destPath);
	}

	/**
	 * sends the last modified date time of the source path
	 */
	public void lastModifiedCommand() {
		getFileLastModified(sourcePath);
	}

	/**
	 * checks if the path is directory as the name is indicating 
     * @param path the path to be checked
     * @return true if ends with "/" and false otherwise
	 */
	public boolean isDirectoryPath(String path) {
		if(path.endsWith("/"))
			return true;
		return false;
	}

	/**
	 * deletes the file at the source path
	 */
	public void deleteFileCommand() {
		deleteFile(sourcePath);
	}

	/**
	 * find files doing a bfs on the tree of the path
	 * @return always null, the result is sent through the callback
	 */
	public String findFilesCommand() {
		int nStartIndex = Integer.parseInt(startIndex);
		int nEndIndex = Integer.parseInt(endIndex);
		
		return findFiles(searchRoot,matchFile,nStartIndex,nEndIndex);
	}

	/**
	 * checks if the given string matches the names of the filesystem commands 
	 * @param s the string to check
	 * @return true if matches a filesystem command, false otherwise
	 */
	static boolean isFileSystemCommand(String s) {
		if(s.equals("filesystem.deleteFile")||
		   s.equals("filesystem.copyFile"  )||
		   s.equals("filesystem.moveFile"  )||
		   s.equals("filesystem.getFileSystemRoots")||
		   s.equals("filesystem.getDirectoryFileNames")||
		   s.equals("filesystem.getFileSystemSize")||
		   s.equals("filesystem.isFileDirectory")||
		   s.equals("filesystem.getFileLastModified")||
		   s.equals("filesystem.getFileSize")||
		   s.equals("filesystem.findFiles")||
		   s.equals("filesystem.getFile")) return true;  
		else
			return false;
	}

	/**
	 * sends the names of the files in the source directory
	 */
	private void directoryFileNamesCommand() {
		getDirectoryFileNames(sourcePath);
	}

	/**
	 * copies the file at the source path to the destination path
	 */
	public void copyFileCommand() {
		copyFile(sourcePath,destPath);
	}

	/**
	 * get the physical path of the filesystem based on the path
	 * @param path the path to check
	 * @return the physical path of the filesystem based on the path
	 */
	public static String resolveVirtualPath(String path){
				String inputPath = path;
		/**
		 * virtual paths correspond to pathes indicating cards and other
		 * filesystem items
		 */
		String[] virtualPaths ={"/virtual/photos",
		                        "file:///virtual/photos",
								"/virtual/music",
								"file:///virtual/music",
								"/virtual/videos",
								"file:///virtual/videos",
								"/virtual/downloads",
								"file:///virtual/downloads",
								"/virtual/widgethome",
							    "file:///virtual/widgethome"};

		/** get phisycal dirs of the cards*/
		String[] physicalPaths={getPhotosDir(),
		                        getPhotosDir(),
								getMusicDir(),
								getMusicDir(),
								getVideosDir(),
								getVideosDir(),
								getMemoryCardDir(),
								getMemoryCardDir(),
								getMemoryCardDir(),
								getMemoryCardDir()};
		
		String matching    = null;
		for( int pos=0;pos<physicalPaths.length;pos++ ){
			matching = physicalPaths [pos];
			if ( matching != null ){
				if ( matching.endsWith("/") )
					matching = matching.substring( 0, matching.length() -1 );

				String current = virtualPaths[pos];
				if ( ( path.length() < current.length() ) )
					continue;

				if ( path.substring(0,current.length()).equals(current) ){
					path =  matching + path.substring(current.length(), path.length());
					return path;
				}
			}
		}
		
		return inputPath;
	}

	/**
	 * initialize the file system command
	 * @param _target the caller of the method
	 * @param reqId the id of the request
	 * @param _command the command to run
	 * @param _params the parameters
	 */
	public FileSystemCommand(CallbackTarget _target, int reqId,String _command, Vector _params){
		requestId = reqId;
		target    = _target;
		command   = _command;
		params    = _params;
	}

	/**
	 * converts the path to a url with file protocol
	 * @param s the path to be converted
	 * @return the converted url 
	 */
	public static String toFileUrl(String s){
		String result = s;

		if( s.length()>7 ){
			if( !(s.substring(0,7).equals( "file://" )) ){
				result = "file://" + s;
			}
		}else{
			result = "file://" + s;
		}

		return result;
	}

	/**
	 * sends the size of the file at the source path
	 */
	public void fileSizeCommand() {
		getFileSize(sourcePath);
	}

	/**
	 * get the available size of the filesystem of the source path
	 * @return the available size of the filesystem
	 */
	public long fileSystemSizeCommand() {
		return getFileSystemSize(sourcePath);
    }

	/**
	 * the command mechanism using the Runnable interface
	 */
	public void run() {
		try{
			try{
                             
        	parseParams();
		    
            if(command.equals("filesystem.deleteFile")){
                deleteFileCommand();
            }else if(command.equals("filesystem.moveFile")){
                moveFileCommand();
            }else if(command.equals("filesystem.copyFile")){
                copyFileCommand();
            }else if(command.equals("filesystem.getFileSystemRoots")){
                getFileSystemRoots();
            }else if(command.equals("filesystem.getDirectoryFileNames")){
                directoryFileNamesCommand();
            }else if(command.equals("filesystem.getFileSystemSize")){
                fileSystemSizeCommand();
            }else if(command.equals("filesystem.isFileDirectory")){
                isFileDirectoryCommand();
            }else if(command.equals("filesystem.getFileLastModified")){
                lastModifiedCommand();
            }else if(command.equals("filesystem.getFileSize")){
                fileSizeCommand();
            }else if(command.equals("filesystem.findFiles")){
                findFilesCommand();
            }else if(command.equals("filesystem.getFile")){
                getFile();
            }

            dispatchIfAsync();

			}catch( SecurityException se ){
					PlaybackService.getInstance().request(target,requestId,(byte) 2,(byte) 1, se.getMessage());
			}catch( Exception e ){
					PlaybackService.getInstance().request(target,requestId,(byte) 5,(byte) 1, e.getMessage());	
			}
		}catch(Exception e){
		}
	}

	/**
	 * sends the file system roots, followed by the available virtual roots
	 */
	public void getFileSystemRoots() {
		try{
			String result = "";

			Enumeration roots = FileSystemRegistry.listRoots();	
			while( roots.hasMoreElements() ){
				String root = (String) roots.nextElement();
				result = result + root;
				if( roots.hasMoreElements() )
					result = result +";";
			}
			if ( getPhotosDir() != null ) result = result+";/virtual/photos/";
			if ( getVideosDir() != null ) result = result+";/virtual/videos/";
			if ( getMusicDir() != null )  result = result+";/virtual/music/";
			if ( getMemoryCardDir() != null ){ 
				result = result+";/virtual/downloads/";
				result = result+";/virtual/widgethome/";
			}
			
			PlaybackService.getInstance().request(target,requestId,(byte) 0,(byte) 1, result);
		}catch( Exception e ){
			PlaybackService.getInstance().request(target,requestId,(byte) 5,(byte) 1, e.getMessage());
		}
	}

	/**
	 * sends the last date of modification of the path
	 * @param path the path to get the last modified date
	 */
	public void getFileLastModified(String path) {			
	    long lastModified = 0L;
	    try{

            String p  = resolveVirtualPath(path);
            String url = toFileUrl(p);

	        FileConnection fconn = (FileConnection)Connector.open(url);
	        boolean exists       = fconn.exists();
			
			if( !exists ) {
				PlaybackService.getInstance().request(target,requestId,(byte) 4,(byte) 1,"File does not exists");
				return;
			}
	        lastModified = fconn.lastModified();
			
	        fconn.close();
			
			String result = ""+lastModified;
			PlaybackService.getInstance().request(target,requestId,(byte) 0,(byte) 1,result);
	    }catch (Exception exception){	
	    	PlaybackService.getInstance().request(target,requestId,(byte) 4,(byte) 1,"getFileLastModified exception: "+exception.getMessage());
	    }
	}
	
	/**
	 * parsing parameters according to assign()
	 */
	private void parseParams() {
		int nA = params.size() / 2;
		for (int i = 0; i < nA; ++i) {
			String k = (String) params.elementAt(i * 2);
			String v = (String) params.elementAt(i * 2 + 1);
			assign(k, v);
			if (k.equals("path_1")) 
				sourcePath = v;
			else if (k.equals("path_2")) 
				destPath = v;
			else if (k.equals("search_root")) 
				searchRoot = v;
			else if (k.equals("match_file")) 
				matchFile = v;
			else if (k.equals("start_index")) 
				startIndex = v;
			else if (k.equals("end_index")) 
				endIndex = v;
	   	 }
	}

	/**
	 * sends the size of the file 
	 * if the passed path is a directory, then the size is fixed to 4096,
	 * otherwise it is the size of the file
	 * @param src the path of the file to check
	 */
	public void getFileSize(String src) {
	 try{
		long size = 0L;
		try {
			String p  = resolveVirtualPath(src);
            String url = toFileUrl(p);

	        FileConnection fconn = (FileConnection)Connector.open(url);
	        boolean exists       = fconn.exists();

			if( !exists ) {
				PlaybackService.getInstance().request(target,requestId,(byte) 4,(byte) 1,"File does not exists");
				return;
			}

			boolean isDirectory = fconn.isDirectory();

			if(isDirectory)
				size = 4096L;
			else
				size = fconn.fileSize();

			fconn.close();

			String result = "" + size;
			PlaybackService.getInstance().request(target,requestId,(byte) 0,(byte) 1,result);

	    }catch (Exception exception){
	    	PlaybackService.getInstance().request(target,requestId,(byte) 4,(byte) 1,"getFileSize exception: "+exception.getMessage());
	    }
	}catch(Exception e){
	}

	}

	/**
	 * checks if the path is a directory and sends "true" or "false"
	 * @param src the filepath 
	 */
	public void isFileDirectory(String src) {
		try{
			String p  = "";
			try {
				p = resolveVirtualPath(src);
                String url = toFileUrl(p);
				FileConnection fconn = (FileConnection)Connector.open(url);
				if( fconn.exists() ){
					if( fconn.isDirectory()){
						fconn.close();

						PlaybackService.getInstance().request(target,requestId,(byte) 0,(byte) 1,"true");
					} else {
						fconn.close();
						PlaybackService.getInstance().request(target,requestId,(byte) 0,(byte) 1,"false");
					}
				}else{
					fconn.close();
					PlaybackService.getInstance().request(target,requestId,(byte) 4,(byte) 1,"File/directory does not exists");
				}	
	        }catch(Exception exception ){
				PlaybackService.getInstance().request(target,requestId,(byte) 5,(byte) 1,"isFileDirectory exception: "+exception.getMessage());

	        }
		}catch(Exception e){
		}
	}

	/**
	 * checks if the source path is a directory
	 */
	public void isFileDirectoryCommand() {
		isFileDirectory(sourcePath);
	}

	/**
	 * sends the parent location and the name of the source path, separated by ";"
	 */
	public void getFile() {
		try{
            String url =  resolveVirtualPath(sourcePath);
            url = toFileUrl(url);
		    
            try{
				/** 
				 * openning file connection 
				 */
				FileConnection fconn = (FileConnection)Connector.open(url);
				if (fconn.exists()){
					String result        = "";

					if (fconn.isDirectory()){
						String directoryURL = url;

						/** a trailing "/" is dropped before splitting */
						if( directoryURL.lastIndexOf('/')== (directoryURL.length()-1) ){
							String substring = directoryURL.substring(0, directoryURL.lastIndexOf('/'));
							int slash        = substring.lastIndexOf('/');

							result = substring.substring(0,slash)+";"+substring.substring(slash+1,substring.length());

						} else {
							int slash = directoryURL.lastIndexOf('/');
							result = directoryURL.substring(0,slash)+";"+directoryURL.substring(slash+1,directoryURL.length());
						}
					} else {					
						int slash = url.lastIndexOf('/');

						result = url.substring(0,slash)+";"+url.substring(slash+1,url.length());
					}
					fconn.close();
					PlaybackService.getInstance().request(target,requestId,(byte) 0,(byte) 1,result);

				} else {
					PlaybackService.getInstance().request(target,requestId,(byte) 4,(byte) 1,"File does not exist");
				}

			}catch( Exception e){
					PlaybackService.getInstance().request(target,requestId,(byte) 5,(byte) 1,e.getMessage());
			}
		}catch(Exception e){
		}

	}

	/**
	 * closes the connection, ignoring any error
	 * @param fc the connection to close
	 */
	static void closeConnection(FileConnection fc){
		try{
			fc.close();
		}catch(Throwable t){
			
		}
	}

	/**
	 * copies a file, failing if the destination already exists
	 * @param src the file to be copied
	 * @param dst the destination path
	 * @return true if the file has been copied and false otherwise
	 */
	public boolean copyFile(String src, String dst) {

		  try {
            	src = resolveVirtualPath( src );
            	dst = resolveVirtualPath( dst );

	            String source = toFileUrl(src);
	            String dest   = toFileUrl(dst);

			InputStream is = null;
			OutputStream os = null;
			FileConnection sourceFileConnection = 
				(FileConnection)Connector.open(source);
			FileConnection destFileConnection = 
				(FileConnection)Connector.open(dest);
			is = sourceFileConnection.openInputStream();
			/*
			 * open a file for writing into the filesystem 
			 * as the dest variable paths the file to be written
			 */
			if( !destFileConnection.exists() ){
				/** 
				 * create the file to be copied 
				 */
				destFileConnection.create();
				os = destFileConnection.openOutputStream();
			
				// copied a piece at a time, so a large file needs no buffer of its size
				byte[] buf = new byte[4096];
				int bytesRead;
				while ((bytesRead = is.read(buf)) > 0)
					os.write(buf, 0, bytesRead);
			
				os.flush();
			
				is.close();
				os.close();
				sourceFileConnection.close();
				destFileConnection.close();

				reply((byte) 0,(byte) 1,"OK");

				return true;
			}else{
				sourceFileConnection.close();
				destFileConnection.close();

				reply((byte) 4,(byte) 1,"Destination file already exists");

				return false;
			}

		  } catch (IOException ioexc) {
				reply((byte) 4,(byte) 1,"IO exception: "+ioexc.getMessage());
		    return false;
		  } catch (Exception e) {
				reply((byte) 4,(byte) 1,"Exception: "+e.getMessage());
		    return false;
		  }
	}

	/**
	 * fetches the names of the files in the directory
	 * after parsing it, the method calls a callback
	 * @param path the path to get file names
	 * @return the names of the files in the directory
	 */
	private String getDirectoryFileNames(String path) {
		try{
			String result = "";
			String p = resolveVirtualPath(path);
			String s = toFileUrl(p);

	        if(!s.endsWith("/")) 
                s = s+"/";

			int size=0;

			try{

		    	FileConnection fc = (FileConnection)Connector.open(s);
		        Enumeration entries   = fc.list("*",true);

				while (entries.hasMoreElements()) {
					String filename = (String)entries.nextElement();
					if(size>0)
						result = result+";";
					result = result+filename;
					size++;
				}
				fc.close();
				reply((byte) 0,(byte) 1,result);

			}catch( IOException io ){
				reply((byte) 4,(byte) 1,"Cannot access roots on device");
				return null;
			}catch( IllegalArgumentException ia ){
				reply((byte) 4,(byte) 1, ia.getMessage());
				return null;
			}catch( Exception e ){
				reply((byte) 5,(byte) 1, e.getMessage());
				return null;
	        }

	        return result;
		}catch(Exception e){
			return null;
		}

	}

	/**
	 * deletes the file of the path 
	 * --> true if the file has been deleted successfully
	 * --> false if the file has not been deleted
	 * @param path the path to delete its file
	 * @return true if the delete operation of the file ran fine and false otherwise 
	 */
	public boolean deleteFile(String path) {
		try{
			String _path = resolveVirtualPath(path);
			String url = toFileUrl(_path);

			FileConnection fc = null;
			try {
				if( url!=null && url.length()>0 ){
                    fc = (FileConnection)Connector.open(url, Connector.WRITE);
                    fc.delete();
                    closeConnection(fc);
				}
				String result = "OK";
				reply((byte) 0,(byte) 1,result);

				return true;
			}catch( IOException io ){
					System.out.println("EX: " + io.getMessage());
					reply((byte) 4,(byte) 1,"Error while accessing file");
					return false;
		    }catch(Exception e){
				reply((byte) 5,(byte) 1,"false");
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * 
	 * moves the file located in the source path to the destination path
	 * @param source the initial path of the file to be moved
	 * @param dest the destination path
	 * @return true if everything worked well, false otherwise
	 */
	public boolean moveFile(String source, String dest) {
		// the copy and the delete do not reply themselves: the move replies once
		moving = true;
		boolean moved = copyFile(source,dest) && deleteFile(source);
		moving = false;
		PlaybackService.getInstance().request(target,requestId,(byte) (moved ? 0 : 5),(byte) 1,moved ? "OK" : "Move failed");
		return moved;
	}

	/** Replies for this request, unless a move is running. */
	private void reply(byte status, byte type, String text) {
		if (!moving)
			PlaybackService.getInstance().request(target,requestId,status,type,text);
	}

	/**
	 *  get the available size of the file system of the path
	 *  @param path the path on the file system
	 *  @return the available size of the file system, zero on error
	 */
	public long getFileSystemSize(String path) {
		long size = 0L;
		try{
			try {
				String p = resolveVirtualPath( path );
				String result = toFileUrl(p);
				FileConnection fc = (FileConnection)Connector.open(result);
	
				/*
				 * returns the number of free bytes 
				 * on a Filsesystem partition
				 */
				size = fc.availableSize();
				result = ""+size;

				fc.close();

				PlaybackService.getInstance().request(target,requestId,(byte) 0,(byte) 1,result);
			} catch( IOException io ){
					System.out.println("EX: " + io.getMessage());
					PlaybackService.getInstance().request(target,requestId,(byte) 5,(byte) 1, io.getMessage());
					return 0L;
		    }catch(Exception e){
				PlaybackService.getInstance().request(target,requestId,(byte) 5,(byte) 1, e.getMessage());
				return 0L;
			}
		}catch(Exception x){
		}
		
			return size;
	}

	/**
	 * lists the entries of a directory
	 * @param path the directory
	 * @return the entry names, or null if the directory cannot be accessed
	 */
	private Vector listFiles(String path){        
        Vector files = new Vector();
		String p = resolveVirtualPath(path);
        String url = toFileUrl(p);
            
        if(!url.endsWith("/")) 
            url = url+"/";
    
        try{
            FileConnection fc = (FileConnection)Connector.open(url);
            Enumeration entries   = fc.list("*",true);
            
            while (entries.hasMoreElements()) {
                String filename = (String)entries.nextElement();                
                files.addElement(filename);
            }
	
			fc.close();
        }
        catch( IOException io ){
            return null;
        }       
        return files;
    }

	public String findFiles(String src, String match,int nStartIndex,int nEndIndex) {

	  try{
		    String result = "";
			/*
			 * finds the files in a directory tree doing a BFS on the tree
			 */
		    Vector queue = new Vector();
			/**
			 * the matching paths
			 */
            Vector current  = new Vector();
            
			if(!src.endsWith("/")) 
                src = src+"/";
            
            String s = toFileUrl(resolveVirtualPath(src));
            queue.addElement(s);     
			

			while(queue.size()>0){

                for(int x=0;x<queue.size();x++){

                    String path  = (String)queue.elementAt(x);                        
                    Vector files = listFiles(path);
                    // a folder that cannot be listed is skipped
                    if (files == null)
                        files = new Vector();
                
                    for(int y=0;y<files.size();y++){
                        String file = (String)files.elementAt(y);
                    
                        if(WildcardMatcher.matches(file, match)){
                            current.addElement(path+file);
                        }
                        else if( (!isDirectoryPath(file) && WildcardMatcher.matchesSingleWildcard(file, match)) || 
                        	     (isDirectoryPath(file) && WildcardMatcher.matchesSingleWildcard(file.substring(0, file.length()-1), match)))
                        {
                            current.addElement(path+(String)files.elementAt(y));
                        }         
                                        
						if(isDirectoryPath((String)files.elementAt(y))){
                            queue.addElement(path+files.elementAt(y));
						}
                    }
                    
                    files.removeAllElements();
                    queue.removeElementAt(x);
                }
            }
            
            /*
             * result string for the results of the findFiles()
             * call to return
             */
            for(int nPos=nStartIndex;nPos<current.size();nPos++){
                if(nPos>nStartIndex) result = result+";";
                result = result+(String)current.elementAt(nPos);
                
                if(nPos>=nEndIndex)
					break;
            }

			PlaybackService.getInstance().request(target,requestId,(byte) 0,(byte) 1, result);

	  }catch(Exception e){
			PlaybackService.getInstance().request(target,requestId,(byte) 5,(byte) 1,"getFindFiles exception: "+e.getMessage());
	  }	
	  return null;
	  
	}
	

	
	/**
	 * get the memory card location
	 * @return the default memory card folder 
	 */
	public static String getMemoryCardDir(){
		if ( memoryCardDir == null )
				memoryCardDir = System.getProperty("fileconn.dir.memorycard");
		return memoryCardDir;
	}
	
	/**
	 * get the photos location 
	 * @return the default photos folder
	 */
	public static String getPhotosDir(){
		if ( photosDir == null )
				photosDir = System.getProperty("fileconn.dir.photos");
		return photosDir;	
	}
	
	/**
	 * get the videos location
	 * @return the default videos folder
	 */
	public static String getVideosDir(){
		if ( videosDir == null )
				videosDir = System.getProperty("fileconn.dir.videos");
				
		return videosDir;	
	}

	/**
	 * get the music location
	 * @return the default music folder
	 */
	public static String getMusicDir(){
		if ( musicDir == null )
				musicDir = System.getProperty("fileconn.dir.music");
				
		return musicDir;	
	}

}
