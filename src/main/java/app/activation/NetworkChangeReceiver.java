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

/**
 * Only logs the connectivity state on each broadcast; it changes nothing.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

 private static final String tag = AppLog.tagOf(NetworkChangeReceiver.class);

/** Check if CHANGE_WIFI_STATE permission is declared in the manifest.
 *
 * @param context {@link Context} instance
 * @return true if the permission is declared in the manifest, false otherwise
 */
 public boolean hasWifiPermission(final Context context) {
  try {
   AppLog.LOG.debug(tag).data("Check if CHANGE_WIFI_STATE permission is declared").log();
   final PackageManager packageManager = context.getPackageManager();
   final String packageName = context.getPackageName();
   final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
   final List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
   if (requestedPermissions.contains(Manifest.permission.CHANGE_WIFI_STATE)) {
    AppLog.LOG.debug(tag).data("CHANGE_WIFI_STATE permission is declared").log();
    return true;
   }
  }
  catch (final PackageManager.NameNotFoundException nnfex) {
   AppLog.LOG.debug(tag).data(nnfex.getMessage()).log();
  }
  return false;
 }

 @Override
 public void onReceive(final Context context, final Intent intent){
  AppLog.LOG.debug(tag).data("onReceive").log();

  if (context == null){
    AppLog.LOG.debug(tag).data("Context is null").log();
   return;          
  }

  // The connectivity check and its logging run only when CHANGE_WIFI_STATE is declared.
  boolean changeNetwork = hasWifiPermission(context);

  if ( changeNetwork == false){
   return;
  }

  // Any exception from the connectivity lookup is logged and swallowed, so onReceive never throws.
  try{
   ConnectivityManager connectivity = (ConnectivityManager)
   context.getSystemService(Context.CONNECTIVITY_SERVICE);

   if (connectivity != null){
    NetworkInfo info = connectivity.getActiveNetworkInfo();
    if (info == null) {
     AppLog.LOG.debug(tag).data("Connection is not available").log();
    } else{
     AppLog.LOG.debug(tag).data("Connection is available").log();
     int type =  info.getType();
     // A connected network that is neither wifi nor mobile logs nothing further.
     if (info.isAvailable() && info.isConnected()){
      if( type == ConnectivityManager.TYPE_WIFI ){
       AppLog.LOG.debug(tag).data("Using wifi connection").log();

      }
      if (type == ConnectivityManager.TYPE_MOBILE ){
       AppLog.LOG.debug(tag).data("Mobile data connection").log();
      }

     }else{
      AppLog.LOG.debug(tag).data("Network connection change happened").log();
     }
    }
   }
  }catch (Exception e) {
   AppLog.LOG.debug(tag).data("checkNetworkConnection" + e.toString()).log();
  }
 }
}
