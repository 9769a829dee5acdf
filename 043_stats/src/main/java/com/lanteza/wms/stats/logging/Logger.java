/*
 * Writes leveled messages to one log file and echoes each one to standard output. All state is
 * static, so every instance shares the same file and writer. Each public call goes through
 * writeMessage, which writes, flushes and counts characters. An error call sets a flag so that the
 * write archives the file by renaming it. Otherwise, once the count passes 104857600, the file is
 * renamed to the first numbered name not already on disk. After either rename the writer is null,
 * so the next call reopens the file.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
   private static String logFileName = Severity.startsWith(-13 - -45, "");
   private static Logger instance = null;
   private static File currentFile = null;
   private static BufferedWriter writer = null;
   private static boolean errorFlushing = false;
   /**
    * Counts characters, not encoded bytes: it starts at the file length when the file is opened
    * and grows by each message's length.
    */
   private static long bytesWritten = 0L;
   /**
    * Kept across rotations, so the search for a free numbered name resumes after the last number
    * used instead of restarting at 1.
    */
   private static int rotationIndex = 1;
   private static String logDirectory = null;

   /**
    * Created on the first call and then reused; the file is opened by the constructor.
    */
   public static Logger getInstance() {
      if(instance == null) {
         instance = new Logger();
      }

      return instance;
   }

   /**
    * Opens the file only when no writer exists, so further instances share the one already open.
    */
   public Logger() {
      if(writer == null) {
         openLogFile();
      }

   }

   public void debug(String str) {
      writeMessage(Utils.toString("", 598 / 110) + str + "\n");
   }

   public void info(String str) {
      writeMessage(Utils.toString("", 63 * 23) + str + "\n");
   }

   public void warn(String str) {
      writeMessage(Severity.startsWith(25 * 35, "") + str + "\n");
   }

   public void error(String str) {
      // Set before writing so that writeMessage archives the file instead of checking the size
      // limit; it is cleared once the flush ends.
      errorFlushing = true;
      writeMessage(Severity.startsWith(1270 / 194, "") + str + "\n");

      try {
         if(writer != null) {
            writer.flush();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      errorFlushing = false;
   }

   public void error(String str, Throwable t) {
      errorFlushing = true;
      writeMessage(Severity.startsWith(80 + 13, "") + str + "" + t + Severity.startsWith(57 * 49, ""));

      try {
         if(writer != null) {
            writer.flush();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      errorFlushing = false;
   }

   private static void openLogFile() {
      if(logDirectory == null) {
         Bootstrap.getServerHome(1);
      }

      String logFilePathName = logDirectory + logFileName.replace(Utils.toString("", -69 + 120), "");
      currentFile = new File(logFilePathName);

      try {
         writer = new BufferedWriter(new FileWriter(currentFile));
         // Seeds the counter from whatever length the file has right after the writer is created.
         bytesWritten = currentFile.length();
      } catch (IOException e) {
         System.out.println(Severity.startsWith(110 - 67, "") + e);
      }

   }

   private static void archiveCurrentFile() {
      try {
         if(writer != null) {
            writer.close();
            writer = null;
         }

         // The archive name is the current path with a fixed suffix appended; renameTo's boolean
         // result is not checked.
         String path = currentFile.getPath() + Utils.toString("", 55 * 57);
         File newFile = new File(path);
         currentFile.renameTo(newFile);
         currentFile = null;
         bytesWritten = 0L;
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   private static void writeMessage(String msg) {
      if(writer != null) {
         try {
            writer.write(msg);
            writer.flush();
            bytesWritten += (long) msg.length();
            if(errorFlushing) {
               archiveCurrentFile();
            } else if(bytesWritten > 104857600L) {
               // roll over to the first unused numbered file once the log passes 100 MB
               writer.close();
               writer = null;
               int startIndex = rotationIndex;
               Object pending = null;

               File newFile;
               do {
                  // Each pass uses rotationIndex and then increments it. For example, if numbers 1
                  // and 2 already exist, the loop stops at 3 and leaves rotationIndex at 4.
                  String path = logDirectory + logFileName.replace(Severity.startsWith(-32 - -1, ""), "" + rotationIndex++);
                  newFile = new File(path);
               } while (newFile.exists());

               currentFile.renameTo(newFile);
               currentFile = null;
               bytesWritten = 0L;
            }
         } catch (Exception e) {
         }

         // Reached whether or not the file write threw, because the catch above ignores the
         // exception.
         System.out.println(msg);
      } else {
         // With no writer, this call only opens the file, and its message is neither written nor
         // echoed.
         openLogFile();
      }

   }
}
