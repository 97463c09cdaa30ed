/*
 * Holds key/value entries in one static map shared by every caller; a missing key reads as null,
 * and removal reports whether a non-null value was taken out.
 */
package grp.pt.autoupdate;

import java.util.HashMap;
import java.util.Map;

public class CacheManage {
	private static Map<String , Object> updateCache = new HashMap<String , Object>() ;
	
	public static Object getLocalCache(String key){
		
		 if(!updateCache.containsKey(key)){ 
			 return null ;
		 }
			 
		return updateCache.get(key) ;   
		  
	}

	public static boolean removeLocal(String key){
		
		  if(updateCache.remove(key)!=null)
			  return true;
		  else
			  return false;
		 
	}
	public static void putLocalCache(String key ,Object value ){
		updateCache.put(key ,value) ;
	}
}
