/*
 * Record describing one content entry: its name and category, up to MAX_INPUTS parameters, up to
 * MAX_OUTPUTS returned fields, a script and lifetime, schedule settings and a favorite query. The
 * arrays have fixed sizes, and nInputs and nOutputs say how many leading slots are meaningful. The
 * copy constructor gives the new entry its own arrays filled from the source, so changing a slot
 * in one entry does not change the other.
 */
package CAClient;

public class ContentEntry { 
    
   // Constants
   //   Maximum Inputs and outputs
   final int MAX_INPUTS = 10;
   final int MAX_OUTPUTS = 100;

   public  String   sName;
   public  String   sCategory;

   // Entry data
   public  int      nInputs;
   /**
    * Parallel arrays: slot i holds the name and the description of parameter i.
    */
   public  String[] sParamName  = new String[MAX_INPUTS];
   public  String[] sParamDesc  = new String[MAX_INPUTS];

   // Return data
   public  boolean  bList;
   public  int      nOutputs; // Number of outputs

   /**
    * Parallel arrays: slot i holds the name, type code and MIME string of output field i.
    */
   public  String[] sFieldName = new String[MAX_OUTPUTS];
   public  int[]    nFieldType = new int[MAX_OUTPUTS];
   public  String[] sFieldMIME = new String[MAX_OUTPUTS];
   
   // Execute data
   // Execute
   public  String   sScript;
   // Lifetime
   public  String   sLifetime;
   
   // Scheduler data
   // Scheduled
   public boolean  bScheduled;
   // Days
   public  int[]    nScheduleDays = new int[7];
   
   // Times
   public  int      nScheduleStartTime;
   public  int      nScheduleEndTime;
   // Interval
   public  int      nScheduleInterval;
   
   // FavoriteQuery
   public  String   sFavoriteQuery;
   
   // Copy constructor
   public ContentEntry(ContentEntry CEntry)
   {
     sName = CEntry.sName;
   
     sCategory = CEntry.sCategory;

     nInputs = CEntry.nInputs;
     
     // Every slot is copied, not only the first nInputs, so unused slots carry over as well.
     for (int i=0; i<MAX_INPUTS; i++)
     {
       sParamName[i] = CEntry.sParamName[i];
       sParamDesc[i] = CEntry.sParamDesc[i]; 
     }
   
     bList = CEntry.bList;
     nOutputs = CEntry.nOutputs;
   
     // The source's arrays must hold at least MAX_OUTPUTS slots, or this loop throws
     // ArrayIndexOutOfBoundsException.
     for (int i=0; i<MAX_OUTPUTS; i++)
     {
       sFieldName[i] = CEntry.sFieldName[i];
       nFieldType[i] = CEntry.nFieldType[i];
       sFieldMIME[i] = CEntry.sFieldMIME[i];
     }
   
     // Execute data
     // Execute
     sScript = CEntry.sScript;
     // Lifetime
     sLifetime = CEntry.sLifetime;
   
     // Scheduler data
     // Scheduled
     bScheduled = CEntry.bScheduled;
     // Days
     for (int i=0; i<7; i++)
     {
       nScheduleDays[i] = CEntry.nScheduleDays[i];
     }
   
     // Times
     nScheduleStartTime = CEntry.nScheduleStartTime;
     nScheduleEndTime = CEntry.nScheduleEndTime;
     // Interval
     nScheduleInterval = CEntry.nScheduleInterval;
   
     // FavoriteQuery
     sFavoriteQuery = CEntry.sFavoriteQuery;
   }
   
   public ContentEntry()
   {}
}
