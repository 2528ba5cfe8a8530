/*
 * Tracks the device thermal status on Android 10 and later through one shared instance. init
 * records the status at launch and registers a lifecycle observer that attaches a PowerManager
 * thermal listener on foreground and detaches it on background. While attached, the listener
 * raises the since-launch and since-foreground maxima, widens the min and max of every open named
 * session, and reports severe or worse states to SentryTitan. startSession and endSession bracket
 * a named measurement and share the sessions map with the listener under its lock.
 */
package com.sellerex.titan;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ThermalMonitor
{

   /**
    * Returned by endSession. success is false and the status fields stay 0 when no session with
    * that name was open.
    */
   public class SessionResult
   {
      public boolean success;
      public int minStatus;
      public int maxStatus;
      public int statusAtStart;
      public int statusAtEnd;
   }

   private class Session
   {
      /**
       * Seeds min, max and start with the current status, so a session that sees no change reports
       * the same value for all three.
       */
      Session(Context ctx)
      {
         int ts = getCurrentThermalStatus(ctx);
         minStatus = ts;
         maxStatus = ts;
         statusAtStart = ts;
      }

      public int minStatus;
      public int maxStatus;
      public int statusAtStart;
   }

   private static ThermalMonitor instance = null;

   public static synchronized ThermalMonitor getInstance()
   {
      if ( instance == null )
      {
         instance = new ThermalMonitor();
      }
      return instance;
   }

   public void init(Context ctx)
   {
      // Below Android 10 init does nothing, leaving every status field at -1 and registering no
      // listener.
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;

      powerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);

      appLaunchTime = System.nanoTime();
      int ts = getCurrentThermalStatus(ctx);
      maxThermalStatusSinceLaunched = ts;
      foregroundThermalStatus = ts;
      appLaunchThermalStatus = ts;

      PowerManager.OnThermalStatusChangedListener listener = status ->
         {
            // Comparing raw ints works because the PowerManager status constants rise with
            // severity, and the -1 starting values sit below all of them.
            if ( status > maxThermalStatusSinceLaunched ) maxThermalStatusSinceLaunched = status;
            if ( status > maxThermalStatusSinceForegrounded ) maxThermalStatusSinceForegrounded = status;

            synchronized (sessions)
            {
               // Example: a session started at 1 (light) that then sees 3 and 2 ends with min 1
               // and max 3. Updates arrive only while the listener is attached, so changes during
               // background are not recorded.
               for ( Session s : sessions.values() )
               {
                  if ( status < s.minStatus ) s.minStatus = status;
                  if ( status > s.maxStatus ) s.maxStatus = status;
               }
            }

            if ( status >= PowerManager.THERMAL_STATUS_SEVERE )
            {
               SentryTitan.addBreadcrumb(String.format("Thermal status %s", ThermalMonitor.thermalStatusToString(status)), "default", SentryTitan.Level.WARNING);
            }

            // Fires only if the status was not already shutdown when the app came to the
            // foreground, and reports the launch and foreground statuses for comparison.
            if ( status == PowerManager.THERMAL_STATUS_SHUTDOWN && foregroundThermalStatus != PowerManager.THERMAL_STATUS_SHUTDOWN )
            {
               String message = String.format(Locale.US, "Thermal shutdown. Status when app launched %s. Status when foregrounded %s",
                  thermalStatusToString(appLaunchThermalStatus).toUpperCase(),
                  thermalStatusToString(foregroundThermalStatus).toUpperCase());
               SentryTitan.addWarningEvent(message);
            }
         };

      ((Application)ctx.getApplicationContext()).registerActivityLifecycleCallbacks(new BackgroundObserver(new BackgroundObserver.Listener()
      {
         // Lets repeated foreground calls add the listener once, and lets background remove it
         // only when it is present.
         boolean listenerSet = false;

         @Override
         public void onForeground(Context ctx)
         {
            foregroundTime = System.nanoTime();
            // Resets the foreground baseline and its maximum to the status at this moment.
            maxThermalStatusSinceForegrounded = foregroundThermalStatus = getCurrentThermalStatus(ctx);
            if ( !listenerSet )
            {
               powerManager.addThermalStatusListener(listener);
               listenerSet = true;
            }
         }

         @Override
         public void onBackground(Context ctx)
         {
            if ( listenerSet )
            {
               powerManager.removeThermalStatusListener(listener);
               listenerSet = false;
            }
         }
      }));
   }

   public static boolean isThermalStatusAvailable()
   {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
   }

   public static int getCurrentThermalStatus(Context ctx)
   {
      // -1 marks the API as unavailable, and thermalStatusToString renders it as "not available".
      if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1;

      PowerManager powerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
      if ( powerManager != null )
      {
         return powerManager.getCurrentThermalStatus();
      }
      // With no PowerManager service, the status is reported as none rather than unavailable.
      return PowerManager.THERMAL_STATUS_NONE;
   }

   public static String thermalStatusToString(int status)
   {
      switch ( status )
      {
         case -1: return "not available";
         case PowerManager.THERMAL_STATUS_NONE: return "none";
         case PowerManager.THERMAL_STATUS_LIGHT: return "light";
         case PowerManager.THERMAL_STATUS_MODERATE: return "moderate";
         case PowerManager.THERMAL_STATUS_SEVERE: return "severe";
         case PowerManager.THERMAL_STATUS_CRITICAL: return "critical";
         case PowerManager.THERMAL_STATUS_EMERGENCY: return "emergency";
         case PowerManager.THERMAL_STATUS_SHUTDOWN: return "shutdown";
      }
      return "unknown";
   }

   private int getSecondsSinceAppLaunch()
   {
      long dt = System.nanoTime() - appLaunchTime;
      return (int)TimeUnit.NANOSECONDS.toSeconds(dt);
   }

   private int getSecondsSinceForegrounded()
   {
      long dt = System.nanoTime() - foregroundTime;
      return (int)TimeUnit.NANOSECONDS.toSeconds(dt);
   }

   public void startSession(Context ctx, String sessionName)
   {
      synchronized (sessions)
      {
         // A duplicate start keeps the existing session and the min and max it has already
         // collected.
         if ( !sessions.containsKey(sessionName) )
         {
            sessions.put(sessionName, new Session(ctx));
         }
      }
   }

   public SessionResult endSession(Context ctx, String sessionName)
   {
      SessionResult result = new SessionResult();
      Session session = null;

      synchronized (sessions)
      {
         // Removing under the lock ends a session exactly once. A second endSession with the same
         // name gets success false.
         session = sessions.remove(sessionName);
      }
      if ( session != null )
      {
         result.success = true;
         result.minStatus = session.minStatus;
         result.maxStatus = session.maxStatus;
         result.statusAtStart = session.statusAtStart;
         // The end status is read fresh here, so it is filled in even when no change event
         // arrived.
         result.statusAtEnd = getCurrentThermalStatus(ctx);
      }
      else
      {
         result.success = false;
      }
      return result;
   }

   private final Map<String, Session> sessions = new HashMap<>();
   private long appLaunchTime = 0;
   private long foregroundTime = 0;
   private int appLaunchThermalStatus = -1;
   private int foregroundThermalStatus = -1;
   private int maxThermalStatusSinceForegrounded = -1;
   private int maxThermalStatusSinceLaunched = -1;
   private PowerManager powerManager = null;
}
