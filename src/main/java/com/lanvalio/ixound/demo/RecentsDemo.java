/*
 * Fixed sample data for a recent-calls list, held as five public string arrays: caller names,
 * phone-number strings, bracketed counts or blanks, time or weekday labels, and call directions.
 */
package com.lanvalio.ixound.demo;

public final class RecentsDemo
{
   /**
    * Display names. Some repeat, and the two entries shaped like phone numbers stand in for
    * callers with no name.
    */
   public static final String[] BIG_FIELDS =
   {
      "Tom Fielding",
      "Paul Mercer",
      "Mark Tollan",
      "Henry Lane Brooks",
      "702-555-1212",
      "702-555-9837",
      "Simon Keller",
      "Victor Noel Pratt",
      "Oscar Bellamy",
      "Henry Lane Brooks",
      "Mark Tollan",
      "Paul Mercer",
      "Henry Lane Brooks",
      "Paul Mercer",
      "Henry Lane Brooks",
   };
   
   /**
    * Phone-number strings, with "unknown" used where no number is shown.
    */
   public static final String[] SMALL_FIELDS =
   {
      "702-555-3891",
      "702-555-2617",
      "702-555-5162",
      "702-555-9012",
      "unknown",
      "unknown",
      "702-555-0912",
      "702-555-1625",
      "702-555-6789",
      "702-555-9012",
      "702-555-5162",
      "702-555-2617",
      "702-555-9012",
      "702-555-2617",
      "702-555-9012"
   };
   
   /**
    * Bracketed counts, with an empty string where no count is shown.
    */
   public static final String[] REPEAT_FIELDS =
   {
      "(2)",
      "(12)",
      "(5)",
      "(3)",
      "",
      "",
      "",
      "(3)",
      "(4)",
      "(2)",
      "(3)",
      "(2)",
      "",
      "",
      "(6)",
   };
   
   /**
    * Time-of-day labels for the first entries, then weekday labels.
    */
   public static final String[] DATE_FIELDS =
   {
      "4:14 pm",
      "2:37 pm",
      "10:12 am",
      "Sunday",
      "Sunday",
      "Saturday",
      "Saturday",
      "Saturday",
      "Friday",
      "Friday",
      "Friday",
      "Friday",
      "Friday",
      "Friday",
      "Friday",
      "Friday",
   };
   
   /**
    * Call direction for each entry: "in", "out" or "missed".
    */
   public static final String[] DIR_FIELDS =
   {
      "in",
      "out",
      "missed",
      "out",
      "missed",
      "missed",
      "in",
      "in",
      "out",
      "missed",
      "out",
      "in",
      "in",
      "in",
      "out"
   };
}
