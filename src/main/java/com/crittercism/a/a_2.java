package com.crittercism.a;

import a.a.b_2;
import a.a.c;
import a.a.d;
import a.a.e;
import a.a.g;
import a.a.h;
import a.a.i;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.crittercism.NotificationActivity;

/**
 * Shared instance created when the class loads; the private constructor means a() always returns
 * this one object.
 */
public class a_2
{
  /** The singleton instance. */
  private static a_2 c_3 = new a_2();

  private b_2 d = new b_2();
  
  private d e = null;
  
  private boolean f = false;
  
  /** The context used to start the notification activity. */
  private Context g = null;
  
  private float h = 1.0F;
  
  private e i = new e();
  
  private i j = new i();
  
  private g k = new g();

  private h l = new h();

  private boolean m = false;

  private boolean n = false;
  
  private boolean o = false;

  private boolean p = false;

  private boolean q = false;

  private boolean r = false;

  private String s = "";

  private int t = 0;

  private String u = null;

  private String v = "";
  
  /** The title for messages */
  private String w = "Developer Reply";
  
  public static final String a_5 = c.b();
  
  /** The directory for writing dumps */
  private String x = "com.crittercism/dumps";
  
  private boolean y = false;

  private Thread z = null;

  /** Opens the notification activity for messages that carry a notification. */    
  final Handler b = new Handler()
    {
      public final void handleMessage(Message msg)
      {
        super.handleMessage(msg);
        Bundle data = msg.getData();
        if (data.containsKey("notification")) {
          try {
            // If g is still null, using it throws, and the catch below drops the message without a
            // trace.
            Intent notifyIntent = new Intent(a_2.this.g, NotificationActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when g is not an activity context, since starting
            // an activity from outside an activity needs it.
            notifyIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            notifyIntent.putExtra("com.crittercism.notification", data.getString("notification"));
            a_2.this.g.startActivity(notifyIntent);
          } catch (Exception e) {}
        }
      }
    };

  /**
   * Construct the singleton instance.
   */
  private a_2()
  {
  }

  /**
   * Get the current instance.
   */
  public static a_2 a()
  {
    return c_3;
  }
  
  /**
   * Gets the notification title that is used to display to the user
   *
   * @return The notification title
   */
  public static String b()
  {
    // The shown code never sets c_3 to null, so this fallback title is only a guard.
    if (c_3 == null)
    {
      Log.w("Crittercism",
          "Call to getNotificationTitle failed.  " +
          "Please contact us at support@crittercism.com.");
      return "Developer Reply";
    }
    else
    {
      return c_3.w;
    }
  }
  
  /**
   * Scales the value of {@code d.a()} by 10/160.
   *
   * @return The scaled value, or -1 on failure
   */
  public final int c()
  {
    int p;

    try
    {
      // The cast truncates toward zero: 320 gives 20, and 250 gives 15.625, which becomes 15. Any
      // exception from d.a() yields -1.
      p = (int) (d.a() * 10.0F / 160.0F);
    }
    catch (Exception e)
    {
      p = -1;
    }

    return p;
  }
}
