/*
 * Provides static logging where every public method ends in the private log(tag, msg, throwable,
 * type). That method checks the enabled flag and passes the message to android.util.Log when the
 * level char allows its type. When writeToFile is set, it also appends the message to a text file
 * for the day. Only error can carry a throwable and a custom tag, while the other methods use the
 * default tag. All state is static, so level and flags apply to the whole process.
 */
package com.taltalia.eye.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
     public static void error(Object object) {
          error(defaultTag, object);
     }

     public static void warn(Object object) {
          log(defaultTag, object.toString(), null, 'w');
     }

     public static void info(Object object) {
          log(defaultTag, object.toString(), null, 'i');
     }

     /**
      * Same as info.
      */
     public static void log(Object object) {
          info(object);
     }

     public static void debug(Object object) {
          log(defaultTag, object.toString(), null, 'd');
     }

     public static void verbose(Object object) {
          log(defaultTag, object.toString(), null, 'v');
     }

     public static void error(String tag, Object object) {
          error(tag, object, null);
     }

     /**
      * Each public method reaches object.toString(), here or in warn, info, debug and verbose, so
      * a null object throws NullPointerException before any filtering.
      */
     public static void error(String tag, Object object, Throwable e) {
          log(tag, object.toString(), e, 'e');
     }

     /**
      * Level 'v' lets all five types through. 'i' messages print only at level 'd' or 'v', not at
      * 'i'.
      */
     private static char level = 'v';

     private static String defaultTag = "TAG";

     /**
      * Type and level are chars from e, w, i, d and v. For example, level 'd' passes d and i and
      * drops e, w and v, while level 'w' passes only w.
      */
     private static void log(String tag, String msg, Throwable throwable, char type) {
          if (enabled) {
               if ('e' == type && ('e' == level || 'v' == level)) {
                    Log.e(tag, msg, throwable);
               } else if ('w' == type && ('w' == level || 'v' == level)) {
                    Log.w(tag, msg, throwable);
               } else if ('d' == type && ('d' == level || 'v' == level)) {
                    Log.d(tag, msg, throwable);
               } else if ('i' == type && ('d' == level || 'v' == level)) {
                    Log.i(tag, msg, throwable);
               } else if ('v' == type && 'v' == level) {
                    Log.v(tag, msg, throwable);
               }
               // File writing does not depend on the level check, so with writeToFile set even
               // messages that were filtered out are written.
               if(writeToFile){
                    writeLog(type, tag, msg + "\n" + Log.getStackTraceString(throwable));
               }
          }
     }

     private static boolean enabled = true;
     private static boolean writeToFile = false;
     private static String logDir;

     /**
      * The text line has the type char first and the tag second.
      */
     private static synchronized void writeLog(final char type, final String tag, final String msg) {
          if (msg == null) {
               return;
          }
          Date date = new Date();
          SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
          // The file is named by month and day only, so each day gets one file, and the same day
          // in a later year appends to it.
          final String fileName = dateFormat.format(date);
          final String path = logDir + fileName + ".txt";
          if (!FileUtils.ensureFile(path)) {
               return;
          }
          final String text = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(date) + ":" + type + ":" + tag + ":" + msg + "\n";
          // The lock covers only building the path and text. Each call's line is then appended by
          // its own new thread.
          new Thread(new Runnable() {
               @Override
               public void run() {
                    BufferedWriter writer = null;
                    try {
                         writer = new BufferedWriter(new FileWriter(path, true));
                         writer.write(text);
                    } catch (IOException e) {
                         e.printStackTrace();
                    } finally {
                         FileUtils.close(writer);
                    }
               }
          }).start();
     }
}
