/*
 * Holds one file's attributes as public fields, each zero or null until filled; findFileList
 * returns arrays of these.
 */
package cn.jalletro.ndk;

public class NativeFileObject {
	public String fileName = null;  
	
	public int fileType = 0;  
	 
	public long fileSize = 0;   
	
	public int uid = 0;    
	 
	public int gid = 0;  
	
	//create
	public long llCreateTime = 0;   
	 
	//modify
	public long llModifyTime = 0;  
	
	//last access
	public long llAccessTime = 0;   
}
