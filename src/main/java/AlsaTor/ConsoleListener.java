package AlsaTor;

//*******************************************************************************************
//* Interface file for console eventing control - access to this functionality
//*  is provided through a seperate "Listener" class
//*******************************************************************************************

public interface ConsoleListener {
   /**
    * Callbacks a host implements to show, update, close and wait on the console for a running
    * statement.
    */
   void openConsole( String sStatement, boolean bDefaultDir);
   void setConsole( String sControl, String sValue);
   void closeConsole();
   void waitConsole();
}
