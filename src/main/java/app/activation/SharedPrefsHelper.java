/*
 * Static helpers over the private "AST_SDK" SharedPreferences file: one compares two stored
 * strings and one writes a string. Both catch every Exception, log it and fall back, returning
 * false or skipping the write instead of throwing. A caller therefore cannot tell a failure from a
 * negative answer.
 */
package app.activation;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {
		
	    private static final String TAG = AppLog.tagOf(SharedPrefsHelper.class);

	    private static final String PREFERENCES_NAME		= "AST_SDK";

	    public static final String LOCAL_PUSH_ID_KEY = "LOCAL_PUSH_ID";

	    public static final String SSMS_PUSH_ID_KEY = "SSMS_PUSH_ID";

	    /**
	     * Returns true only when key1 is present and its string equals key2's string.
	     */
	    public static boolean isKeyUpToDate(Context context, String key1, String key2) {
	    	
	    	try{
	    	AppLog.LOG.beginEntry(TAG).appendString("-> isKeyAvailableAndUpToDate(")
            .appendRaw(key1).appendString(")").newline();
	    	
	    	SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 
	    			Context.MODE_PRIVATE);
	    	
	    	// Checking presence first means key1's default "KEY" is never what gets compared.
	    	if (!settings.contains(key1)) {
	    		AppLog.LOG.beginEntry(TAG).appendString("<- isKeyAvailableAndUpToDate(false) key is not available").newline();
	    		return false;
	    	}
	    	
			String val_1 = settings.getString(key1, "KEY");
			// A missing key2 falls back to "EQUALS_TO_KEY". For example, key1 stored as "abc" with
			// no key2 compares "abc" against that default and returns false.
			String val_2 = settings.getString(key2, "EQUALS_TO_KEY");
				
			if (val_1.equals(val_2)) {
	            AppLog.LOG.beginEntry(TAG).appendString("<- isKeyAvailableAndUpToDate(true)").newline();
	            return true;
			}
	    	
	    	AppLog.LOG.beginEntry(TAG).appendString("<- isKeyAvailableAndUpToDate(false) values not equals").newline();
	        return false;
	    	}catch(Exception e){
	    		AppLog.LOG.beginEntry(TAG).appendString("<- isKeyAvailableAndUpToDate(")
                .appendThrowable(e).appendString(")").newline();
	    		return false;
	    	}
	    	
	    }
	    
	  
	    /** 
	     * Saves the String value to the shared preferences.
	     * 
	     * @param value		A String value to save to shared preferences.
	     */
	    public static void saveStringValue2(Context context, String key, String value) {
	    	try{
	    	// Logs the key and the value as given.
	    	AppLog.LOG.beginEntry(TAG).appendString("-> saveStringValue(")
	          .appendRaw(key).appendString(", ").appendRaw(value)
	          .appendString(")").newline();
	    	
	    	SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 
					Context.MODE_PRIVATE);
		
	    	if (settings != null) {
	    		SharedPreferences.Editor editor = settings.edit();			
				editor.putString(key, value);
				// commit() writes synchronously, blocking the caller until the preferences are
				// persisted.
				editor.commit();
			}
	    	
	    	AppLog.LOG.beginEntry(TAG).appendString("<- saveStringValue()").newline();
	    	}catch(Exception e){
	    		AppLog.LOG.beginEntry(TAG).appendString("<- saveStringValue(")
	            .appendThrowable(e).appendString(")").newline();
	    	}
	    }
}
