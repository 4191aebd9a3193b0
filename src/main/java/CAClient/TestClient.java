/*
 * Swing dialog for trying out caClient by hand, with results printed to standard output. Load
 * Taxonomy must be pressed first: it sets bLoaded, which the list and both fetch buttons check. A
 * fetch fills the client's public request fields, calls Get, and then walks ResponseRecordArray.
 * The Gif fetch writes each record's image bytes to a .gif file. Closing the window ends the whole
 * process.
 */
package CAClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class TestClient extends JDialog {

  /**
   * Set after any load attempt, even a failed one, so the other buttons work even when no taxonomy
   * loaded.
   */
  boolean bLoaded = false;
  
  caClient MycaClient = new caClient();
  JButton  btnLoad    = new JButton("Load Taxonomy");
  JButton  btnCAEntries    = new JButton("View Entry Array");
  JButton  btnGet    = new JButton("Get Quote");
  JButton  btnGetB    = new JButton("Get Gif");
  JButton  btnCheckR    = new JButton("Check Binary Parse");
  JPanel   pnlCenter     = new JPanel();

  


  public TestClient() {
    pnlCenter.add(btnLoad);
    pnlCenter.add(btnCAEntries);
    pnlCenter.add(btnGet);
    pnlCenter.add(btnGetB);
    pnlCenter.add(btnCheckR);
    getContentPane().add(pnlCenter);
    // Each button gets its own listener; actionPerformed tells them apart by the event source.
    btnLoad.addActionListener(new Actions());
    btnCAEntries.addActionListener(new Actions());
    btnGet.addActionListener(new Actions());
    btnGetB.addActionListener(new Actions());
    
    
    btnCheckR.addActionListener(new Actions());
    this.addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
      }

      public void windowClosing(WindowEvent e) {
        System.out.println("Exiting");
        // Ends the JVM rather than just closing the dialog.
        System.exit(0);
      }
    });
    
    // Set content server
    MycaClient.setContentServer("http://contentserver.example/scripts/content.dll");
    
    // Size and show GUI
    this.setSize(200, 220);
    // The dialog shows itself in the constructor, so main only has to create it.
    this.setVisible(true);
    
   }

  class Actions implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // The cast holds because Actions is only registered on JButtons.
      JButton source = (JButton) e.getSource();
      if (source == btnLoad) {
        if (MycaClient.LoadTaxonomy() == true)
          System.out.println("Successful load of Taxonomy");
        else
          System.out.println("Taxonomy load failed");
        bLoaded = true;
      }
      
      // nEntries must not exceed the number of elements in ContentEntryArray, or get throws.
      if ((source == btnCAEntries) && bLoaded) {
        // Loop through categories
        for (int i=0; i<MycaClient.nEntries; i++)
        {
          ContentEntry Content = new ContentEntry();
          
          // Iterate through array
          Content = (ContentEntry) MycaClient.ContentEntryArray.get(i);
          System.out.println("CONTENT ENTRY ARRAY " + i + " CAT: " + Content.sCategory);
          System.out.println("CONTENT ENTRY ARRAY " + i + " NAME: " + Content.sName);
        }
          
      }
      
      if ((source == btnGet) && bLoaded) {
        
        System.out.println("GETTING");
        
        // Quote test
        MycaClient.nInputs = 1;
        MycaClient.sParamName[0] = "Symbol";
        MycaClient.sParamValue[0] = "NQLI";
        MycaClient.sName = "Quote";
        if (MycaClient.Get() == true)
        {
          // Process response array
          System.out.println("GET SUCCESSFUL");
          
          // Get response array
          int nRecs = MycaClient.nRecords;
          
          for (int i=0; i<nRecs; i++)
          {
            System.out.println("RECORD: " + i);
              
            // Get record
            ResponseRecord record = new ResponseRecord();   
            record = (ResponseRecord) MycaClient.ResponseRecordArray.get(i);
            int nFields = record.nFields;
              
            // Show field values
            for (int n=0; n<nFields; n++)
            {
              System.out.println("FIELD " + n + ": " + record.sFieldName[n] + 
              " VALUE: " + new String(record.pbFieldValue[n]));
            }
          }
        }
        else
          System.out.println("GET FAILED: " + MycaClient.sLastErr);
      }
      
      if ((source == btnGetB) && bLoaded) {
        
        System.out.println("GETTING");
        
        // Gif test
        MycaClient.nInputs = 1;
        MycaClient.sParamName[0] = "URL";
        MycaClient.sParamValue[0] = "http://www.excite.com";
        MycaClient.sName = "Gif";
        if (MycaClient.Get() == true)
        {
          // Process response array
          System.out.println("IMAGE GET SUCCESSFUL");
          
          // Get response array
          int nRecs = MycaClient.nRecords;
          
          for (int i=0; i<nRecs; i++)
          {
            System.out.println("RECORD: " + i);
              
            // Get record
            ResponseRecord record = new ResponseRecord();   
            record = (ResponseRecord) MycaClient.ResponseRecordArray.get(i);
            // The file name is field 1's name plus the record index; for example, "Image" in
            // record 2 gives "Image2". Field 1 holds the image bytes and field 0 the image name.
            String sFile = record.sFieldName[1] + i;
            
            // Write the image data to a file
            boolean bWritten = WriteGifFile(sFile, record.pbFieldValue[1]);
            if (bWritten)
            {
             System.out.println("Image name - " + new String(record.pbFieldValue[0]));
             System.out.println("Image file - " + sFile + " - written successfuly");
              
            }
            else
            {
             System.out.println("Image name - " + new String(record.pbFieldValue[0]));
             System.out.println("Binary file write failed - " + sFile);
            }
          }
        }
        else
          System.out.println("GET FAILED: " + MycaClient.sLastErr);
      }
      
      if (source == btnCheckR) {
      }
    }
  }
  
  /**
   * Writes the bytes to the fixed directory under sFile plus ".gif". "Image2" becomes
   * c:\temp\images\Image2.gif. Returns true only if no IOException occurred.
   */
  boolean WriteGifFile(String sFile, byte[] b)
  {
    // c:/temp/images path
    String sFilespec = "c:\\temp\\images\\";
    // The file name must not carry a directory part of its own
    if (!new File(sFile).getName().equals(sFile))
    {
      return false;
    }
    sFilespec += sFile;
    sFilespec += ".gif";
    File    fileFind;
    
    try {
      // Write to file
      fileFind = new File(sFilespec);
      
      // The return values of delete and createNewFile are not checked; FileOutputStream overwrites
      // the file in either case.
      if (fileFind.exists())
      {
        // Delete and recreate w/out asserting file ext.
        fileFind.delete();
        fileFind.createNewFile();
      }
      else
      { 
        // Create the file
        fileFind.createNewFile();
      }
      
      FileOutputStream fileBin = new FileOutputStream(fileFind);
      fileBin.write(b);
      
      // Close the stream
      fileBin.close();
    }
    
    catch (IOException e) {
      // Also reached when the directory does not exist, because createNewFile then throws.
      return false;
    }
    
    return true;
  }
  
    public static void main(String[] args) {

    // Fire up dialog
   new TestClient();
  }

}
