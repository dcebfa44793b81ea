package com.selrira.midapp.astdemo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.state.AppState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class AppUtils
{
   static
   {
      Assert.register(new AppUtils());
   }

   /**
    * The only instance is the one the static block passes to Assert.register.
    */
   private AppUtils()
   {

   }

   /**
    * Read a string preference. Exceptions are logged.
    * 
    * @param fromPreferences
    *           the preferences to read from
    * @param key
    *           preference key
    * @param preference
    *           a default value
    * @return the value associated with the preference key or a default value.
    */
   public static String loadStringPreference(final SharedPreferences fromPreferences, final String key, final String preference)
   {
      String toPreference = preference;
      try
      {
         toPreference = fromPreferences.getString(key, preference);
      }
      catch (final Exception e)
      {
         Assert.log(3, "load preference failed.", null);
      }

      return toPreference;
   }

   /**
    * Read a boolean preference. Exceptions are logged.
    * 
    * @param fromPreferences
    *           the preferences to read from
    * @param key
    *           preference key
    * @param preference
    *           a default value
    * @return the value associated with the preference key or a default value.
    */
   public static boolean loadBooleanPreference(final SharedPreferences fromPreferences, final String key, final boolean preference)
   {
      boolean toPreference = preference;
      // getBoolean throws ClassCastException if the key holds another type; the default is kept
      // and returned in that case.
      try
      {
         toPreference = fromPreferences.getBoolean(key, preference);
      }
      catch (final Exception e)
      {
         Assert.log(3, "load bool preference failed.", e);
      }

      return toPreference;
   }

   /**
    * Read a raw resource into a string.
    * 
    * @param context
    *           context
    * @param resourceId
    *           resource id
    * @return the resource content decoded with the platform default charset
    */
   public static String readRawResource(final Context context, final int resourceId)
   {
      // Reads byte by byte. A read failure is logged and whatever was read so far is returned. The
      // inner finally always closes the stream, and the outer catch handles a failing close.
      final InputStream in = context.getResources().openRawResource(resourceId);
      final ByteArrayOutputStream out = new ByteArrayOutputStream();

      try
      {
         try
         {
            int c = in.read();
            while (c != -1)
            {
               out.write(c);
               c = in.read();
            }
         }
         catch (final Exception e)
         {
            Assert.log(3, "load raw resource failed.", e);
         }
         finally
         {
            in.close();
         }
      }
      catch (final IOException e)
      {
         Assert.log(3, "raw resource close failed.", e);
      }

      // Decodes with the platform default charset.
      return out.toString();
   }

   /**
    * Saves the notification flag and the selected config bundle.
    * 
    * @param context
    *           current context
    */
   public static void saveSettingsFromContext(final Context context)
   {
      // Writes the same keys as saveSettings, but through the given context instead of the top
      // activity. commit() writes synchronously.
      final SharedPreferences preferences = context.getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
      final Editor editor = preferences.edit();

      final boolean play = AppState.INSTANCE.playNotification;
      try
      {
         editor.putBoolean("PLAY_NOTIFICATION", play);
      }
      catch (final Exception e)
      {
         Assert.log(3, "save bool preference failed.", e);
      }

      AppUtils.saveStringPreference(editor, "CONFIG_BUNDLE", AppState.INSTANCE.configBundle);

      editor.commit();
   }

   public static void saveSettings()
   {
      final SharedPreferences preferences = getTopActivity().getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
      final Editor editor = preferences.edit();

      final boolean play = AppState.INSTANCE.playNotification;
      try
      {
         editor.putBoolean("PLAY_NOTIFICATION", play);
      }
      catch (final Exception e)
      {
         Assert.log(3, "save bool preference failed.", e);
      }

      AppUtils.saveStringPreference(editor, "CONFIG_BUNDLE", AppState.INSTANCE.configBundle);

      editor.commit();
   }

   public static void saveDefaultLoginPage(final String page)
   {
      Assert.log(1, "default login page = " + AppState.INSTANCE.configBundle + " " + page, null);
      final SharedPreferences preferences = getTopActivity().getApplicationContext().getSharedPreferences("AppDataStorage",
            Context.MODE_PRIVATE);
      final Editor editor = preferences.edit();

      // Must use the same keys and position numbers that getDefaultLoginPage decodes.
      if (AppState.INSTANCE.configBundle.equals(""))
      {
         if (page.equals(getTopActivity().getString(R.string.menu_web_view)))
            editor.putInt("DEFAULT_LOGIN_PAGE", 0);
         else if (page.equals(getTopActivity().getString(R.string.menu_message_sign)))
            editor.putInt("DEFAULT_LOGIN_PAGE", 1);
         else
            editor.putInt("DEFAULT_LOGIN_PAGE", 2);
      }
      else
      {
         if (page.equals(getTopActivity().getString(R.string.menu_web_view)))
            editor.putInt(AppState.INSTANCE.configBundle, 0);
         else if (page.equals(getTopActivity().getString(R.string.menu_message_sign)))
            editor.putInt(AppState.INSTANCE.configBundle, 1);
         else
            editor.putInt(AppState.INSTANCE.configBundle, 2);
      }
      editor.commit();
   }

   /**
    * Store a string preference. Exceptions are logged.
    * 
    * @param editor
    *           the preferences editor to write to
    * @param key
    *           preference key
    * @param value
    *           preference value
    */
   public static void saveStringPreference(final Editor editor, final String key, final String value)
   {
      try
      {
         editor.putString(key, value);
      }
      catch (final Exception e)
      {
         Assert.log(3, "save preference failed.", e);
      }
   }

   /**
    * Notify the user if notifications are enabled. Depending on the current ringer settings the device vibrates and/or plays an alert sound.
    */
   public static void notifyUser()
   {
      // Silent mode does nothing. Vibrate mode only vibrates, and only if the ringer is set to
      // vibrate. Normal mode may vibrate and also plays a sound. Each stage has its own catch, so
      // a vibration failure does not stop the sound.
      if (AppState.INSTANCE.playNotification)
      {
         try
         {
            final AudioManager am = (AudioManager) getTopActivity().getSystemService(Activity.AUDIO_SERVICE);
            final int mode = am.getRingerMode();
            final boolean vibrate = am.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);

            if (mode != AudioManager.RINGER_MODE_SILENT)
            {
               if (vibrate)
               {
                  try
                  {
                     final Vibrator vibrator = (Vibrator) getTopActivity().getSystemService(Context.VIBRATOR_SERVICE);
                     vibrator.vibrate(500L);
                  }
                  catch (final Exception e)
                  {
                     Assert.log(3, "notify user failed.", e);
                  }
               }

               if (mode == AudioManager.RINGER_MODE_NORMAL)
               {
                  try
                  {
                     // Falls back from notification to alarm to ringtone when no default is
                     // configured.
                     Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                     if (null == uri)
                     {
                        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                        if (null == uri)
                           uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                     }

                     Assert.log(1, AppState.INSTANCE.logPrefix + "alert: " + uri, null);
                     final MediaPlayer mediaPlayer = new MediaPlayer();
                     mediaPlayer.setDataSource(getTopActivity().getApplicationContext(), uri);
                     // The sound goes to the alarm stream and is started only when alarm volume is
                     // non-zero; the player is created and given its source either way.
                     if (am.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
                     {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mediaPlayer.prepare();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                           public void onCompletion(final MediaPlayer mp)
                           {
                              mp.release();
                           }
                        });
                        mediaPlayer.start();
                     }
                     else
                        mediaPlayer.release();
                  }
                  catch (final Exception e)
                  {
                     Assert.log(3, "notify user failed (2).", e);
                  }
               }
            }
         }
         catch (final Exception e)
         {
            Assert.log(3, "notify user failed (3).", e);
         }
      }
   }

   /**
    * Open the options menu of the top activity asynchronously.
    */
   public static void scheduleOpenOptionsMenu()
   {
      // TimerTask runs on a background thread with zero delay. The menu itself is then opened on
      // the UI thread through openMenuOnUiThread.
      final Timer timer = new Timer();
      timer.schedule(new TimerTask()
      {
         @Override
         public void run()
         {
            openMenuOnUiThread();
         }
      }, 0L);
   }

   /**
    * Resolves the top activity when it runs on the UI thread, not when it is posted, so the stack
    * may have changed in between.
    */
   private static Runnable menuRunnable = new Runnable()
   {
      public void run()
      {
         getTopActivity().openOptionsMenu();
      }
   };

   protected static void openMenuOnUiThread()
   {
      getTopActivity().runOnUiThread(menuRunnable);
   }

   /**
    * Get the current top activity.
    * 
    * @return the current top level activity, or <code>null</code> if there is none
    */
   public static Activity getTopActivity()
   {
      if (AppState.INSTANCE.activityStack.size() > 0)
         return AppState.INSTANCE.activityStack.get(AppState.INSTANCE.activityStack.size() - 1);

      return null;
   }

   /**
    * Set the text of a view with a given id if the text value is not null. Exceptions are logged.
    * 
    * @param activity
    *           the current top activity
    * @param id
    *           the resource id of the view
    * @param value
    *           a text value
    */
   public static void setViewText(final Activity activity, final int id, final String value)
   {
      try
      {
         // A null value leaves the view unchanged, and a missing view is silently ignored.
         if (value != null)
         {
            final TextView view = (TextView) activity.findViewById(id);
            if (view != null)
            {
               view.setText(value);
            }
         }
      }
      catch (final Exception e)
      {
         Assert.log(3, "set view text failed.", e);
      }
   }

   /**
    * Get the text of a view with a given id. Exceptions are logged.
    * 
    * @param activity
    *           the current top activity
    * @param id
    *           the resource id of the view
    * @return the text of the view, or an empty string if the view can't be found.
    */
   public static String getViewText(final Activity activity, final int id)
   {
      String text = "";
      try
      {
         final View view = activity.findViewById(id);
         if (view != null)
         {
            // Any view that is not a TextView is assumed to be a Spinner with String items. Other
            // types throw ClassCastException, which is logged, and "" is returned.
            if (view instanceof TextView)
               text = ((TextView) view).getText().toString();
            else
               text = (String) ((Spinner) view).getSelectedItem();
         }
      }
      catch (final Exception e)
      {
         Assert.log(3, "get view text failed.", e);
      }
      return text;
   }

   /**
    * Create a certificate object from a byte array.
    * 
    * @param bytes
    *           a certificate encoded as a byte array
    * @return a new certificate object, or <code>null</code> if the certificate parsing failed
    */
   public static X509Certificate parseCertificate(final byte bytes[])
   {
      // Null is returned on any parse error, for null input, and for empty input, where the loop
      // never runs.
      X509Certificate certificate = null;

      try
      {
         final InputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes));
         final CertificateFactory factory = CertificateFactory.getInstance("X.509");
         X509Certificate parsed = null;
         while (in.available() > 0)
         {
            // The data may hold several certificates; the last one parsed is returned.
            parsed = (X509Certificate) factory.generateCertificate(in);
         }
         certificate = parsed;
      }
      catch (final Exception e)
      {
         Assert.log(3, "get certificate failed.", e);
      }
      return certificate;
   }

   public static String getDefaultLoginPage()
   {
      String page = "";
      final SharedPreferences preferences = getTopActivity().getApplicationContext().getSharedPreferences("AppDataStorage",
            Context.MODE_PRIVATE);

      // An empty configBundle reads the shared "DEFAULT_LOGIN_PAGE" key; otherwise the configBundle itself
      // is the key. Positions follow saveDefaultLoginPage: 0 web view, 1 message sign, anything
      // else QR login. If no entry exists, "" is returned.
      if (AppState.INSTANCE.configBundle.equals(""))
      {
         try
         {
            if (preferences.contains("DEFAULT_LOGIN_PAGE"))
            {
               final int position = preferences.getInt("DEFAULT_LOGIN_PAGE", 0);
               if (position == 0)
               {
                  page = getTopActivity().getString(R.string.menu_web_view);
               }
               else if (position == 1)
               {
                  page = getTopActivity().getString(R.string.menu_message_sign);
               }
               else
               {
                  page = getTopActivity().getString(R.string.menu_qr_login);
               }
            }
         }
         catch (final ClassCastException e)
         {
            final String value = preferences.getString("DEFAULT_LOGIN_PAGE", "");

            if (value.equals(getTopActivity().getString(R.string.menu_web_view)) && (ConfigHolder.INSTANCE.useWebView))
            {
               page = getTopActivity().getString(R.string.menu_web_view);
            }
            else if (value.equals(getTopActivity().getString(R.string.menu_qr_login)) && (ConfigHolder.INSTANCE.useQRCode))
            {
               page = getTopActivity().getString(R.string.menu_qr_login);
            }
            else
            {
               page = getTopActivity().getString(R.string.menu_message_sign);
            }
         }
      }
      else
      {
         if (preferences.contains(AppState.INSTANCE.configBundle))
         {
            try
            {
               final int position = preferences.getInt(AppState.INSTANCE.configBundle, 0);
               if (position == 0)
               {
                  page = getTopActivity().getString(R.string.menu_web_view);
               }
               else if (position == 1)
               {
                  page = getTopActivity().getString(R.string.menu_message_sign);
               }
               else
               {
                  page = getTopActivity().getString(R.string.menu_qr_login);
               }
            }
            catch (final ClassCastException e)
            {
               final String value = preferences.getString(AppState.INSTANCE.configBundle, "");

               if (value.equals(getTopActivity().getString(R.string.menu_web_view)) && (ConfigHolder.INSTANCE.useWebView))
               {
                  page = getTopActivity().getString(R.string.menu_web_view);
               }
               else if (value.equals(getTopActivity().getString(R.string.menu_qr_login)) && (ConfigHolder.INSTANCE.useQRCode))
               {
                  page = getTopActivity().getString(R.string.menu_qr_login);
               }
               else
               {
                  page = getTopActivity().getString(R.string.menu_message_sign);
               }

            }
         }
      }
      return page;

   }

   /**
    * Load the config bundle list.
    * 
    * @param context
    *           the current activity context
    * @return the default entry followed by all application specific config bundles, or <code>null</code> if the assets are empty or can't be listed.
    */
   public static String[] listConfigBundles(final Context context)
   {
      String items[] = null;
      try
      {
         final AssetManager assets = context.getAssets();
         // Lists only the top level of the assets.
         final String fileNames[] = assets.list("");

         if (fileNames.length != 0)
         {
            final List<String> bundles = new ArrayList<String>();

            for (final String file : fileNames)
            {
               try
               {
                  // Entries that open as files are skipped.
                  assets.open(file);
               }
               catch (final IOException fex)
               {
                  // entries that can't be opened as files are treated as bundle folders
                  if (file.startsWith("config-"))
                  {
                     bundles.add(file);
                  }
               }
            }

            // Inserted after the scan so the default entry is always at index 0. If the asset
            // listing is empty, no array is built and null is returned.
            bundles.add(0, context.getResources().getString(R.string.dlg_cfg_config_bundle_default));

            items = new String[bundles.size()];
            bundles.toArray(items);
         }
      }
      catch (final Exception e)
      {
         Assert.log(3, "get app config bundle.", e);
      }
      return items;
   }

   public static void removeActivity(final Activity activity)
   {
      Assert.log(1, "removed: " + activity.getClass().getSimpleName(), null);

      // Entries are compared by identity. When the activity is not on top, the stack is scanned
      // from the top down. Nothing changes if the activity is absent.
      if (getTopActivity() == activity)
      {
         AppState.INSTANCE.activityStack.remove(AppState.INSTANCE.activityStack.size() - (1));
      }
      else
      {
         for (int i = 0; i < AppState.INSTANCE.activityStack.size(); i++)
         {
            if (AppState.INSTANCE.activityStack.get(AppState.INSTANCE.activityStack.size() - (i + 1)) == activity)
               AppState.INSTANCE.activityStack.remove(AppState.INSTANCE.activityStack.size() - (i + 1));
         }
      }
   }

   public static void saveState()
   {
      Assert.log(2, "Save State: " + AppUtils.getTopActivity().getClass().getSimpleName(), null);
      final SharedPreferences preferences = getTopActivity().getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
      final Editor editor = preferences.edit();
      // Records the top activity's simple class name under "STATE" in the same preferences file
      // that saveSettings writes.
      AppUtils.saveStringPreference(editor, "STATE", AppUtils.getTopActivity().getClass().getSimpleName());
      editor.commit();
   }

   public static Activity findActivityByName(final String name)
   {
      // Searches from the top, so the topmost activity with that simple class name wins; null is
      // returned if there is none.
      for (int index = AppState.INSTANCE.activityStack.size(); --index >= 0;)
      {
         if (AppState.INSTANCE.activityStack.get(index).getClass().getSimpleName().equals(name))
         {
            return AppState.INSTANCE.activityStack.get(index);
         }
      }

      return null;
   }

   public static String formatGrouped(byte[] bytes)
   {
      if (null == bytes)
      {
         return "";
      }

      // BigInteger reads the bytes as signed two's complement, so a leading byte of 0x80 or more
      // gives a negative number whose '-' sign counts as the first grouped character. An empty
      // array throws NumberFormatException, which is not caught here.
      final String p10 = new BigInteger(bytes).toString(10);

      // grouping
      final int p10len = p10.length();
      // Only an initial capacity for the buffer; it grows as needed while appending.
      final int lenGrouped = p10len / 4 + p10len - 1;
      final StringBuffer result = new StringBuffer(lenGrouped);

      result.append(p10.charAt(0));
      // Groups of four are counted from the left, so only the last group can be shorter. Example:
      // {0x07, 0x5B, 0xCD, 0x15} is 123456789 and becomes "1234-5678-9".
      for (int i = 1; i < p10len; i++)
      {
         if ((i % 4) == 0)
         {
            result.append("-");
         }
         result.append(p10.charAt(i));
      }

      return result.toString();
   }
}
