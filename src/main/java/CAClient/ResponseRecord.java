package CAClient;

/**
 * One returned record. Only the first nFields slots of the parallel field arrays are meaningful,
 * up to 100.
 */
public class ResponseRecord
{
   // Constants
   //   Maximum Inputs and outputs
   final int MAX_INPUTS = 10;
   final int MAX_OUTPUTS = 100;
   
   // Number of fields
   public  int      nFields;
   
   public  String[] sFieldName = new String[MAX_OUTPUTS];
   public  int[]    nFieldType = new int[MAX_OUTPUTS];
   public  String[] sFieldMIME = new String[MAX_OUTPUTS];
   // Raw field values
   public  byte[][] pbFieldValue = new byte[MAX_OUTPUTS][];
   
   // Constructor
   public ResponseRecord()
   {
     nFields = 0;
   }  
   
}
