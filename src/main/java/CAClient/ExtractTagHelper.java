package CAClient;

/**
 * Holds the XML text to search for a tag; only the field is defined here.
 */
public class ExtractTagHelper {

   // Variables
   // The XMLdata to parse for a given tag
   public String sXML;
   
   public ExtractTagHelper()
   {   
      
   }
   
}
