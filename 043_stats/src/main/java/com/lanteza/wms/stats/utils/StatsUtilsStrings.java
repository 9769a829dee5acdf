/*
 * Builds display labels from numeric codes by adding a per-code fragment to a fixed prefix, with a
 * default fragment for any unlisted code. getTableAndLevelName joins the level and table labels
 * inside single spaces.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings {
   /**
    * Codes 0 to 3 each select their own fragment; any other value, including negative ones, takes
    * the default.
    */
   public static String getLevelName(int level) {
      String levelName = Severity.startsWith(49 - 6, "");
      switch (level) {
         case 0:
            levelName = levelName + Utils.toString("", 26 - 56);
            break;
         case 1:
            levelName = levelName + Utils.toString("", 63 * 55);
            break;
         case 2:
            levelName = levelName + Utils.toString("", -60 - -6);
            break;
         case 3:
            levelName = levelName + Severity.startsWith(33 * 47, "");
            break;
         default:
            levelName = levelName + Utils.toString("", 246 / 74);
      }

      return levelName;
   }

   /**
    * Codes 0 to 2 select distinct fragments; every other countType falls to the default branch.
    */
   public static String getTableName(int countType) {
      String tableName = Severity.startsWith(45 * 37, "");
      switch (countType) {
         case 0:
            tableName = tableName + Severity.startsWith(308 / 98, "");
            break;
         case 1:
            tableName = tableName + Severity.startsWith(33 * 13, "");
            break;
         case 2:
            tableName = tableName + Severity.startsWith(-39 + 48, "");
            break;
         default:
            tableName = tableName + Utils.toString("", 78 - 31);
      }

      return tableName;
   }

   public static String getTableAndLevelName(int level, int countType) {
      String result = " ";
      // For level 0, countType is ignored and a fixed suffix replaces the table label. For
      // example, (0, 2) gives a space, the level-0 label, that suffix and a trailing space.
      if (level == 0) {
         result = result + getLevelName(level) + Severity.startsWith(786 / 137, "");
      } else {
         result = result + getLevelName(level) + " " + getTableName(countType);
      }

      result = result + " ";
      return result;
   }
}
