/*
 * Reacts to connectivity broadcasts by logging whether an active network exists and whether it is
 * Wi-Fi or mobile data, and does so only when the app's manifest requests CHANGE_WIFI_STATE; it
 * changes no state.
 */
package app.activation;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {

 /**
  * Log tag derived from the class, shared by all entries from this receiver.
  */
 private static final String tag = AppLog.tagOf(NetworkChangeReceiver.class);

/** Check if CHANGE_WIFI_STATE permission is declared in the manifest.
 *
 * @param context {@link Context} instance
 * @return true if the permission is declared in the manifest, false otherwise
 */
 public boolean hasWifiPermission(final Context context) {
  // GET_PERMISSIONS is needed for requestedPermissions to be filled in; if the package lookup
  // fails, the message is logged and false is reported.
  try {
   AppLog.LOG.beginEntry(tag).appendValue("Check if CHANGE_WIFI_STATE permission is declared").newline();
   final PackageManager packageManager = context.getPackageManager();
   final String packageName = context.getPackageName();
   final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
   final List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
   if (requestedPermissions.contains(Manifest.permission.CHANGE_WIFI_STATE)) {
    AppLog.LOG.beginEntry(tag).appendValue("CHANGE_WIFI_STATE permission is declared").newline();
    return true;
   }
  }
  catch (final PackageManager.NameNotFoundException nnfex) {
   AppLog.LOG.beginEntry(tag).appendValue(nnfex.getMessage()).newline();
  }
  return false;
 }

 @Override
 public void onReceive(final Context context, final Intent intent){
  AppLog.LOG.beginEntry(tag).appendValue("onReceive").newline();

  if (context == null){
    AppLog.LOG.beginEntry(tag).appendValue("Context is null").newline();
   return;          
  }

  // Without the declared permission the broadcast is ignored after the entry logged above.
  boolean changeNetwork = hasWifiPermission(context);

  if ( changeNetwork == false){
   return;
  }

  try{
   // Exceptions while querying connectivity are caught and logged here instead of propagating out
   // of onReceive.
   ConnectivityManager connectivity = (ConnectivityManager)
   context.getSystemService(Context.CONNECTIVITY_SERVICE);

   if (connectivity != null){
    NetworkInfo info = connectivity.getActiveNetworkInfo();
    if (info == null) {
     AppLog.LOG.beginEntry(tag).appendValue("Connection is not available").newline();
    } else{
     AppLog.LOG.beginEntry(tag).appendValue("Connection is available").newline();
     int type =  info.getType();
     // A network that exists but is not both available and connected is logged as a change;
     // connected types other than Wi-Fi and mobile produce no type entry.
     if (info.isAvailable() && info.isConnected()){
      if( type == ConnectivityManager.TYPE_WIFI ){
       AppLog.LOG.beginEntry(tag).appendValue("Using wifi connection").newline();

      }
      if (type == ConnectivityManager.TYPE_MOBILE ){
       AppLog.LOG.beginEntry(tag).appendValue("Mobile data connection").newline();
      }

     }else{
      AppLog.LOG.beginEntry(tag).appendValue("Network connection change happened").newline();
     }
    }
   }
  }catch (Exception e) {
   AppLog.LOG.beginEntry(tag).appendValue("checkNetworkConnection" + e.toString()).newline();
  }
 }
}
