package AlsaTor;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

//
// CNeuralNetwork
//
class CNeuralNetwork {

  // Types of neural network
  protected static final int typeAdaline = 0;
  protected static final int typeBackprop = 1;
  protected static final int typeKohonen = 2;
  protected static final int typeBAM = 3;

  // Indices of the Kohonen output values
  protected static final int COMPOSITE = 0;
  protected static final int ROW = 1;
  protected static final int COL = 2;

  // Parameters
  protected boolean bLog;
  protected String sLogFilespec;
  protected int nTimeout;
  protected String sErrMsg;

  // Our networks
  private ADALINE_Network pAdaline;
  private Backprop_Network pBack;
  private SON_Network pKohonen;
  private BAM_Network pBAM;

  // Network configuration
  private int nType;
  private int nInputs;
  private int nMiddle;
  private int nOutputs;
  private double fLearningRate;
  private double fMomentum;
  private int nX;
  private int nY;
  private double fInitialLearningRate;
  private double fFinalLearningRate;
  private int nInitialNeighborhoodSize;
  private int nNeighborhoodDecrementInterval;
  private int nMaxIterations;


  //
  // Constructor
  //
  protected CNeuralNetwork(String sLogFilespec) {
    // An empty filespec turns logging off, and a null one throws here. If the log file cannot be
    // opened, logging is switched off and every Log call returns at once.
    if(sLogFilespec.equals("")) {
      bLog = false;
    }
    else {
      bLog = true;
      this.sLogFilespec = sLogFilespec;
      try {
    	  fileLog = new PrintWriter(new FileWriter(new NQLStdFile(sLogFilespec).getFileObj()));
      }
      catch(Exception e) {
        // Logging failed
        bLog = false;
      }
    }
  }

  //
  // Local variables
  //
  private boolean bOpen = false;
  private boolean bDiagram = false;
  private DlgNetworkDiagram pDiagram = null;
  private PrintWriter fileLog;
  private String sMsg;
  private boolean bRound = true;
  private boolean bScale = false;
  private double fInputLow;
  private double fInputHigh;
  private double fInputRange;
  private double fOutputLow;
  private double fOutputHigh;
  private double fOutputRange;
  private int nProgress;


  //
  // CreateNeuralNetwork creates a new neural network
  //
  protected boolean Create(int nType, int nInputs, double fLearningRate) {
    try {

      // Each overload builds one type, chosen by its parameter list. An nType that does not match
      // returns false before anything is changed.
      if(nType != typeAdaline) {
        // Invalid type specified
        return false;
      }

      Log("Creating adaline network");

      this.nType = nType;

      // Create the network
      pAdaline = new ADALINE_Network(nInputs,fLearningRate);

      this.nInputs = nInputs;
      this.nMiddle = 0;
      // Adaline always has exactly one output.
      this.nOutputs = 1;

      sMsg = new StringBuffer("  Input nodes: ").append(nInputs).append(", Output nodes: ").append(nOutputs).toString();
      Log(sMsg);
      
      // Getting here means we succeeded
      bOpen = true;
      return true;
    }
    catch(Exception e) {
      // Failure
      return false;
    }
  }

  protected boolean Create(int nType, double fLearningRate, double fMomentum, int nInputs, int nMiddle, int nOutputs) {
    try {

      if(nType != typeBackprop) {
        // Invalid type specified
        return false;
      }

      Log("Creating backpropagation network");

      this.nType = nType;

      // Create the network
      pBack = new Backprop_Network(fLearningRate,fMomentum,3,nInputs,nMiddle,nOutputs);
      
      this.nInputs = nInputs;
      this.nMiddle = nMiddle;
      this.nOutputs = nOutputs;
      this.fLearningRate = fLearningRate;
      this.fMomentum = fMomentum;
      
      sMsg = new StringBuffer("  Input nodes: ").append(nInputs).append(", Middle nodes: ").append(nMiddle).append(", Output nodes: ").append(nOutputs).toString();
      Log(sMsg);
      
      // Getting here means we succeeded
      bOpen = true;
      return true;
    }
    catch(Exception e) {
      // Failure
      return false;
    }
  }

  protected boolean Create(int nType, int nInputs, int nX, int nY, double fInitialLearningRate, double fFinalLearningRate, int nInitialNeighborhoodSize, int nNeighborhoodDecrementInterval, int nMaxIterations) {
    try {

      if(nType != typeKohonen) {
        // Invalid type specified
        return false;
      }

      Log("Creating Kohonen network");

      this.nType = nType;

      // Create the network
      pKohonen = new SON_Network(nInputs,nX,nY,fInitialLearningRate,fFinalLearningRate,nInitialNeighborhoodSize,nNeighborhoodDecrementInterval,nMaxIterations);

      this.nInputs = nInputs;
      nMiddle = 0;
      nOutputs = 0; // not applicable
      this.nX = nX;
      this.nY = nY;
      this.fInitialLearningRate = fInitialLearningRate;
      this.fFinalLearningRate = fFinalLearningRate;
      this.nInitialNeighborhoodSize = nInitialNeighborhoodSize;
      this.nNeighborhoodDecrementInterval = nNeighborhoodDecrementInterval;
      this.nMaxIterations = nMaxIterations;

      sMsg = new StringBuffer("  Input nodes: ").append(nInputs).append(", X: ").append(nX).append(", Y: ").append(nY).toString();
      Log(sMsg);

      // Getting here means we succeeded
      bOpen = true;
      return true;
    }
    catch(Exception e) {
      // Failure
      return false;
    }
  }

  protected boolean Create(int nType, int nInputs, int nOutputs) {
    try {

      if(nType != typeBAM) {
        // Invalid type specified
        return false;
      }

      Log("Creating BAM network");

      this.nType = nType;

      // Create the network
      pBAM = new BAM_Network(nInputs,nOutputs);

      this.nInputs = nInputs;
      this.nOutputs = nOutputs;

      // Getting here means we succeeded
      bOpen = true;

      sMsg = new StringBuffer("  Input nodes: ").append(nInputs).append(", Output nodes: ").append(nOutputs).toString();
      Log(sMsg);
      
      return true;
    }
    catch(Exception e) {
      // Failure
      return false;
    }
  }


  //
  // OpenNeuralNetwork - opens an existing neural network from a file
  //
  protected boolean Open(int nType, String sNNFile) {
    try {

      // These defaults cover the counts a type does not set. Adaline and Kohonen leave nMiddle at
      // 0.
      this.nType = nType;
      this.nInputs = 1;
      this.nMiddle = 0;
      this.nOutputs = 1;
      
      int[] nc;
      String sMsg;
      
      switch(nType) {

        case typeAdaline:

          Log(new StringBuffer("Opening Adaline network from file ").append(sNNFile).toString());
          pAdaline = new ADALINE_Network(sNNFile);
          nc = pAdaline.GetNodeCount();
          nInputs = nc[0];
          nOutputs = 1;

          sMsg = new StringBuffer("  Input nodes: ").append(nInputs).append(", Output nodes: ").append(nOutputs).toString();
          Log(sMsg);

          break;

        case typeBackprop:

          Log(new StringBuffer("Opening Backpropagation network from file ").append(sNNFile).toString());
          pBack = new Backprop_Network(sNNFile);

          nc = pBack.GetNodeCount();
          nInputs = nc[0];
          nMiddle = nc[1];
          nOutputs = nc[2];

          sMsg = new StringBuffer("  Input nodes: ").append(nInputs).append(", Middle nodes: ").append(nMiddle).append(", Output nodes: ").append(nOutputs).toString();
          Log(sMsg);

          break;

        case typeKohonen:

          Log(new StringBuffer("Opening Kohonen network from file ").append(sNNFile).toString());
          pKohonen = new SON_Network(sNNFile);

          // The count array is read as inputs, X, Y, initial neighborhood size, decrement interval
          // and maximum iterations. The learning rates are not among them.
          nc = pKohonen.GetNodeCount();
          nInputs = nc[0];
          nX = nc[1];
          nY = nc[2];
          // Learning rates are unknown here, so mark them as NaN
          fInitialLearningRate = Double.longBitsToDouble(0x7fffffffffffffffL);
          fFinalLearningRate = Double.longBitsToDouble(0x7fffffffffffffffL);
          nInitialNeighborhoodSize = nc[3];
          nNeighborhoodDecrementInterval = nc[4];
          nMaxIterations = nc[5];

          sMsg = new StringBuffer("  Input nodes: ").append(nInputs).append(", X: ").append(nX).append(", Y: ").append(nY).toString();
          Log(sMsg);

          break;

        case typeBAM:

          Log(new StringBuffer("Opening BAM network from file ").append(sNNFile).toString());
          pBAM = new BAM_Network(sNNFile);

          nc = pBAM.GetNodeCount();
          nInputs = nc[0];
          nOutputs = nc[1];

          sMsg = new StringBuffer("  Input nodes: ").append(nInputs).append(", Output nodes: ").append(nOutputs).toString();
          Log(sMsg);

          break;

      }  // end switch

      bOpen = true;
      return true;
    }
    catch(Exception e) {
      // Failure
      return false;
    }
  }


  //
  // ShowNetwork - create/size/show the network diagram
  //
  protected boolean Show(String sTitle, int nLeft, int nTop, int nWidth, int nHeight) {

    bDiagram = true;
    if(pDiagram != null) pDiagram.dispose();
    pDiagram = new DlgNetworkDiagram(null,false);

    // A negative left skips positioning, and top is then ignored as well. A zero left or top is
    // raised to 1.
    if(nLeft >= 0) {
      if(nLeft == 0) nLeft = 1;
      if(nTop == 0) nTop = 1;
      pDiagram.setLocation(nLeft,nTop);
    }
    // A negative width skips sizing, and height is then ignored as well. A zero width or height is
    // raised to 1.
    if(nWidth >= 0) {
      if(nWidth == 0) nWidth = 1;
      if(nHeight == 0) nHeight = 1;
      pDiagram.setSize(nWidth,nHeight);
    }

    pDiagram.setTitle(sTitle);

    pDiagram.toFront();
    pDiagram.show();

    // DrawNetwork draws only when bDiagram is set and a network is open, so it must come after the
    // diagram is created.
    DrawNetwork();

    NetworkStatus("Network open");

    return true;
  }

  //
  // HideNetwork - destroy the network diagram
  //
  protected boolean Hide() {

    // With no diagram shown, this does nothing.
    if(bDiagram) {
      pDiagram.hide();
      pDiagram.dispose();
      pDiagram = null;
      bDiagram = false;
    }

    return true;
  }

  //
  // CloseNeuralNetwork - closes the network, its diagram and the log
  //
  protected void CloseNeuralNetwork() {

    if(bOpen) {

      // Logged before the log file itself is closed further down.
      Log("Closing neural network");

      if(bDiagram) {
        pDiagram.dispose();
        pDiagram = null;
        bDiagram = false;
      }

      // Destroy the network
      pAdaline = null;
      pBack = null;
      pKohonen = null;
      pBAM = null;

      bOpen = false;
    }
    
    // The log is closed even when no network was open. After this, Log does nothing.
    if(bLog) {
      fileLog.close();
      bLog = false;
    }

    return;
  }

  //
  // Train - train the current neural network using the specified training file
  //
  protected boolean Train(String sFilespec) {

    // Loads every record of the file, then trains by type. Returns false when the file cannot be
    // read or the timeout passes, and true otherwise, including for an empty file.
    int nCount = 0;
    Pattern[] data = null;

    Date dStartTime = new Date();
    long nStartTime = dStartTime.getTime();

    // Count and validate data
    nCount = DataLinesInFile(sFilespec);
    // sErrMsg is set before each test so it holds the matching text when that return is taken.
    sErrMsg = "Training file not found or unavailable";
    // -1 means DataLinesInFile could not open or read the file.
    if(nCount == -1) return false;
    sErrMsg = "Training file empty";
    if(nCount < 1) return true; // an empty file is not treated as an error

    // Update the screen
    NetworkStatus("Training network");
    NetworkProgress(-1); // zero progress bar
    NetworkProgress(1); // show minimal progress to acknowledge the command
    NetworkCount("");
    Log("Training network");

    Log(new StringBuffer("  Loading training data from ").append(sFilespec).toString());
    // Pattern sizes are set before any Pattern is constructed below.
    Pattern.SetSize(nInputs,nOutputs);

    // Create training data pattern
    data = new Pattern[nCount];
    for(int i=0; i<nCount; i++) {
      data[i] = new Pattern();
    }

    // Load the training file into our data array
    LoadTrainingData(data,sFilespec);

    // Update the screen
    NetworkProgress(2);

    // Train the network
    Log("  Running training data");
    switch(nType) {
      case typeAdaline:
        {
          int iteration = 0;
          int good = 0;
          // When nTimeout is 0 or less, only a clean pass over all nCount patterns ends this loop.
          while(good < nCount) {
            // Screen updates and the timeout check share this gate, which opens on iterations 0,
            // 20, 40 and so on.
            if(iteration % 20 == 0) {
              // Update the screen
              sMsg = new StringBuffer("").append(iteration+1).append(" iterations").toString();
              NetworkCount(sMsg);
              // Percent of patterns matched in the last pass: 3 of 8 gives 37. NetworkProgress
              // ignores a value lower than the last one shown.
              NetworkProgress((good * 100)/nCount);
              // Check the timeout
              if(nTimeout > 0) {
                Date dNow = new Date();
                long nNow = dNow.getTime();
                // Elapsed time is cut to whole seconds and must be strictly greater than nTimeout.
                // With nTimeout 10, 10999 ms goes on and 11000 ms stops. In training this runs
                // only every 20th iteration.
                if( (nNow - nStartTime) / 1000 > nTimeout) {
                  NetworkStatus("Training timeout exceeded");
                  sErrMsg = "Training timeout exceeded";
                  return false;
                }
              }
            }
            good = 0;
            for(int i=0; i<nCount; i++) {
              pAdaline.Set_Value(data[i]);
              pAdaline.Run();
              // A pattern counts as learned only when the output equals the target exactly. The
              // pass stops at the first miss and learns from that pattern, so good reaches nCount
              // only after a full pass with no miss.
              if(data[i].Out(0) != pAdaline.Get_Value()) {
                pAdaline.Learn();
                break; // out of for
              }
              else {
                good++;
              }
            }
            iteration++;
          }

          // Update and log messages - 100 percent complete
          sMsg = new StringBuffer("").append(iteration+1).append(" iterations").toString();
          NetworkCount(sMsg);
          NetworkProgress(100);

          break;
        }

      case typeBackprop:
        {
          int iteration = 0;
          int good = 0;
          double tolerance = 0.5;
          double total_error = 0.0;
          int best = 0;
          while(good < nCount) {

            if(iteration % 20 == 0) {
              // Update the screen
              sMsg = new StringBuffer("").append(iteration+1).append(" iterations").toString();
              NetworkCount(sMsg);
              NetworkProgress((good * 100)/nCount);
              // Check the timeout
              if(nTimeout > 0) {
                Date dNow = new Date();
                long nNow = dNow.getTime();
                if( (nNow - nStartTime) / 1000 > nTimeout) {
                  NetworkStatus("Training timeout exceeded");
                  sErrMsg = "Training timeout exceeded";
                  return false;
                }
              }
            }

            good = 0;
            total_error = 0.0;
            // Epoch gets the pattern count before each pass. Learn then runs on every pattern,
            // whether it was good or not.
            pBack.Epoch(nCount);

            for(int i=0; i<nCount; i++) {
              pBack.Set_Value(data[i]);
              pBack.Run();
              // Per pattern the order is Set_Value, Run, Set_Error, Learn. The checks below then
              // read the values and errors left by these calls.
              pBack.Set_Error(data[i]);
              pBack.Learn();
              int good_outputs = 0;
              for(int j=0; j<nOutputs; j++) {
                // An output is good when it is within 0.5 of its target. 0.62 for target 1 is 0.38
                // off and passes, 0.4 for target 1 fails. A pattern is good only when all of its
                // outputs pass.
                if(Math.abs(pBack.Get_Value(j) - data[i].Out(j)) < tolerance)
                  good_outputs++;
                total_error += Math.abs(pBack.Get_Error(j));
              }
              if(good_outputs == nOutputs)
                good++;
            }
            if(best < good)
              best = good;
            iteration++;
          }

          // Update and log messages - 100 percent complete
          sMsg = new StringBuffer("").append(iteration+1).append(" iterations").toString();
          NetworkCount(sMsg);
          NetworkProgress(100);

          break;
        }

      case typeKohonen:
        {
          // Runs exactly nMaxIterations passes over the data. With nMaxIterations 0 or less, no
          // training happens.
          for(int iteration=0; iteration < nMaxIterations; iteration++) {
            
            // Update the screen
            if(iteration % 20 == 0 || iteration == nMaxIterations - 1) {
              sMsg = new StringBuffer("").append(iteration+1).append(" iterations").toString();
              NetworkCount(sMsg);
              // Progress here tops out at (nMaxIterations - 1) * 100 / nMaxIterations, e.g. 99 for
              // 100 iterations. The 100 is set after the switch.
              NetworkProgress((iteration * 100)/nMaxIterations);
            }
            // The timeout is not checked; Kohonen trains until max iterations is reached
            
            // Train each data item
            for(int i=0; i<nCount; i++) {
              pKohonen.Set_Value(data[i]);
              pKohonen.Run();
              pKohonen.Learn();
            }
            // Epoch is called once per full pass, after every pattern has been presented.
            pKohonen.Epoch();
          }
          break;
        }

      case typeBAM:
        {
          // BAM gets one Learn per pattern in a single pass, with no repeat and no convergence
          // test.
          for(int i=0; i<nCount; i++) {
            // Update the screen
            if(i % 20 == 0 || i == nCount - 1) {
              sMsg = new StringBuffer("").append(i+1).append(" iterations").toString();
              NetworkCount(sMsg);
              NetworkProgress((i * 100)/nCount);
            }
            // The timeout is not checked; BAM trains only once through the data
            
            // Train this data item
            pBAM.Set_Value(data[i]);
            pBAM.Learn();
          }
          break;
        }
    }

    // Update the screen
    NetworkStatus("Training complete");
    NetworkProgress(100);
    Log("  Training complete");

    // Release the training data
    data = null;

    return true;
  }

  //
  // SaveNeuralNetwork - saves the current neural network to a file
  //
  protected boolean Save(String sFilename) {
    try {
      
      // Check if we need to prepend a path
      String sOs = System.getProperty("os.name");
      // os.name is matched without case at its start, so any name beginning with "Windows" takes
      // this branch. There, either slash marks a path.
      if(sOs.toLowerCase().indexOf("window") == 0) {
        // A bare name such as net.txt becomes user.dir + "/net.txt". A name containing a separator
        // is used as given.
        if(sFilename.indexOf("\\") == -1 && sFilename.indexOf("/") == -1) {
          // Add the current directory
          sFilename = new StringBuffer(String.valueOf(System.getProperty("user.dir"))).append("/").append(sFilename).toString();
        }
      }
      else {
        // Elsewhere only "/" marks a path.
        if(sFilename.indexOf("/") == -1) {
          // Add the current directory
          sFilename = new StringBuffer(String.valueOf(System.getProperty("user.dir"))).append("/").append(sFilename).toString();
        }
      }
      
      PrintWriter outfile = new PrintWriter(new FileWriter(new NQLStdFile(sFilename).getFileObj()));
      
      // Only the network matching nType is written to the file.
      try {
      switch(nType) {
        case typeAdaline:
          pAdaline.Save(outfile);
          break;
        case typeBackprop:
          pBack.Save(outfile);
          break;
        case typeKohonen:
          pKohonen.Save(outfile);
          break;
        case typeBAM:
          pBAM.Save(outfile);
          break;
      }
      } finally {
        outfile.close();
      }
    }
    catch(Exception e) {
      // Write failed
      return false;
    }
    return true;
  }

  //
  // Run - feed input data into network and store results
  //
  protected boolean Run(String sInputFile, String sOutputFile) {

    // Reads inputs from one file and writes one result line per pattern to another, applying the
    // same path rule as Save to both names.
    int nCount = 0;
    String sMsg = "";

    Date dStartTime = new Date();
    long nStartTime = dStartTime.getTime();
        
    // Update the screen
    NetworkStatus("Running network");
    NetworkProgress(-1); // zero progress bar
    NetworkProgress(1); // show minimal progress to acknowledge the command
    NetworkCount("");
    Log("Running network");

    // Check if we need to add path to files
    String sOs = System.getProperty("os.name");
    if(sOs.toLowerCase().indexOf("window") == 0) {
      if(sInputFile.indexOf("\\") == -1 && sInputFile.indexOf("/") == -1) {
        // Add the current directory
        sInputFile = new StringBuffer(String.valueOf(System.getProperty("user.dir"))).append("/").append(sInputFile).toString();
      }
      if(sOutputFile.indexOf("\\") == -1 && sOutputFile.indexOf("/") == -1) {
        // Add the current directory
        sOutputFile = new StringBuffer(String.valueOf(System.getProperty("user.dir"))).append("/").append(sOutputFile).toString();
      }
    }
    else {
      if(sInputFile.indexOf("/") == -1) {
        // Add the current directory
        sInputFile = new StringBuffer(String.valueOf(System.getProperty("user.dir"))).append("/").append(sInputFile).toString();
      }
      if(sOutputFile.indexOf("/") == -1) {
        // Add the current directory
        sOutputFile = new StringBuffer(String.valueOf(System.getProperty("user.dir"))).append("/").append(sOutputFile).toString();
      }
    }
    
    try {

      // Count and validate input data
      nCount = DataLinesInFile(sInputFile);
      sErrMsg = "Input file not found or unavailable";
      if(nCount == -1) return false;
      sErrMsg = "Input file empty";
      if(nCount < 1) return true; // an empty file is not treated as an error

      Pattern.SetSize(nInputs,nOutputs);

      // Create input data pattern
      Pattern[] data = new Pattern[nCount];
      int i;
      for(i=0; i<nCount; i++) {
        data[i] = new Pattern();
      }

      // Load the input file into our data array
      LoadInputData(data,sInputFile);

      // Update the screen
      NetworkProgress(10);

      // Process the data
      PrintWriter fileResults = new PrintWriter(new FileWriter(new NQLStdFile(sOutputFile).getFileObj()));
      try {

      String sLogLine;
      double f;
      String sLogValue;
      
      switch(nType) {

        // Process data for ADALINE
        case typeAdaline:
          
          for(i=0; i<nCount; i++) {
            
            // Check the timeout
            if(nTimeout > 0) {
              Date dNow = new Date();
              long nNow = dNow.getTime();
              if( (nNow - nStartTime) / 1000 > nTimeout) {
                NetworkStatus("Run timeout exceeded");
                sErrMsg = "Run timeout exceeded";
                return false;
              }
            }
            
            // Update the GUI
            sMsg = new StringBuffer("").append(i+1).append(" data sets").toString();
            NetworkCount(sMsg);
            
            sLogLine = "    output values: ";
            pAdaline.Set_Value(data[i]);
            pAdaline.Run();
            sMsg = "";
            // One column per output the pattern holds. For Adaline this is 1.
            for(int j=0; j<data[i].Out_Size(); j++) {
              f = pAdaline.Get_Value(j);
              String sLine;
              if(bRound) {
                // Adaline results are floored, not rounded: 0.7 gives 0.0 and -0.3 gives -1.0.
                sLine = Double.toString(Math.floor(f));
              }
              else {
                sLine = Double.toString(f);
              }
              // The result file separates values with "," and no space, while the log line uses ",
              // ".
              if(j > 0) sMsg = new StringBuffer().append(sMsg).append(",").toString();
              sMsg = new StringBuffer().append(sMsg).append(sLine).toString();
              if(bLog) {
                if(j > 0) sLogLine = new StringBuffer().append(sLogLine).append(", ").toString();
                if(bRound) {
                  sLogValue = Double.toString(Math.floor(f));
                }
                else {
                  sLogValue = Double.toString(f);
                }
                sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              }
            }
            Log(sLogLine);
            fileResults.println(sMsg);
          }
          break;

        // Process data for backpropagation
        case typeBackprop:

          for(i=0; i<nCount; i++) {
            // Check the timeout
            if(nTimeout > 0) {
              Date dNow = new Date();
              long nNow = dNow.getTime();
              if( (nNow - nStartTime) / 1000 > nTimeout) {
                NetworkStatus("Run timeout exceeded");
                sErrMsg = "Run timeout exceeded";
                return false;
              }
            }
            
            // Update the GUI
            sMsg = new StringBuffer("").append(i+1).append(" data sets").toString();
            NetworkCount(sMsg);
            
            sLogLine = "    output values: ";
            pBack.Set_Value(data[i]);
            pBack.Run();
            sMsg = "";
            for(int j=0; j<data[i].Out_Size(); j++) {
              f = pBack.Get_Value(j);
              String sLine;
              if(bRound) {
                // Rounds half up: 0.5 gives 1.0, 0.49 gives 0.0, and -0.5 gives 0.0.
                sLine = Double.toString(Math.floor(f + 0.5));
              }
              else {
                sLine = Double.toString(f);
              }
              if(j > 0) sMsg = new StringBuffer().append(sMsg).append(",").toString();
              sMsg = new StringBuffer().append(sMsg).append(sLine).toString();
              if(bLog) {
                if(j > 0) sLogLine = new StringBuffer().append(sLogLine).append(", ").toString();
                if(bRound) {
                  sLogValue = Double.toString(Math.floor(f + 0.5));
                }
                else {
                  sLogValue = Double.toString(f);
                }
                sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              }
            }
            fileResults.println(sMsg);
            Log(sLogLine);
          }
          break;

        // Process data for Kohonen
        case typeKohonen:

          for(i=0; i<nCount; i++) {
            // Check the timeout
            if(nTimeout > 0) {
              Date dNow = new Date();
              long nNow = dNow.getTime();
              if( (nNow - nStartTime) / 1000 > nTimeout) {
                NetworkStatus("Run timeout exceeded");
                sErrMsg = "Run timeout exceeded";
                return false;
              }
            }
            
            // Update the GUI
            sMsg = new StringBuffer("").append(i+1).append(" data sets").toString();
            NetworkCount(sMsg);
            
            sLogLine = "    output values: ";
            pKohonen.Set_Value(data[i]);
            pKohonen.Run();
            sMsg = "";
            // Indices 0, 1 and 2 are the COMPOSITE, ROW and COL values. The leading newline makes
            // println write an empty line before each result.
            String sLine = new StringBuffer("\nOutputs: composite=").append(pKohonen.Get_Value(0)).append(", row=").append(pKohonen.Get_Value(1)).append(", col=").append(pKohonen.Get_Value(2)).toString();
            sMsg = new StringBuffer().append(sMsg).append(sLine).toString();
            fileResults.println(sMsg);
            if(bLog) {
              sLogValue = new StringBuffer("Row ").append(pKohonen.Get_Value(1)).append(", Col ").append(pKohonen.Get_Value(2)).toString();
              sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              Log(sLogLine);
            }
          }
          break;

        // Process data for BAM
        case typeBAM:

          for(i=0; i<nCount; i++) {
            // Check the timeout
            if(nTimeout > 0) {
              Date dNow = new Date();
              long nNow = dNow.getTime();
              if( (nNow - nStartTime) / 1000 > nTimeout) {
                NetworkStatus("Run timeout exceeded");
                sErrMsg = "Run timeout exceeded";
                return false;
              }
            }
            
            // Update the GUI
            sMsg = new StringBuffer("").append(i+1).append(" data sets").toString();
            NetworkCount(sMsg);
            
            sLogLine = "    output values: ";
            pBAM.Set_Value(data[i]);
            pBAM.Run();
            String sLine = "";
            sMsg = "";
            for(int j=0; j<data[i].Out_Size(); j++) {
              f = pBAM.Get_Value(j);
              if(bRound) {
                sLine = Double.toString(Math.floor(f + 0.5));
              }
              else {
                sLine = Double.toString(f);
              }
              if(j > 0) sMsg = new StringBuffer().append(sMsg).append(",").toString();
              sMsg = new StringBuffer().append(sMsg).append(sLine).toString();
              if(bLog) {
                if(j > 0) sLogLine = new StringBuffer().append(sLogLine).append(", ").toString();
                if(bRound) {
                  sLogValue = Double.toString(Math.floor(f + 0.5));
                }
                else {
                  sLogValue = Double.toString(f);
                }
                sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              }
            }
            fileResults.println(sMsg);
            Log(sLogLine);
          }
          break;
      }
      } finally {
        fileResults.close();
      }

      // Update the screen
      NetworkStatus("Processing completed");
      NetworkProgress(100);
      Log("  Run complete");

      // Release the data
      data = null;

      return true;
    }
    catch(Exception e) {
      // Any exception while loading input or writing results ends here with this generic message.
      sErrMsg = "Exception occurred";
      return false;
    }
  }


  //
  // LoadNeuralNetwork - loads an existing neural network from a file
  //
  protected boolean Load(String sFilename) {
    try {
      BufferedReader infile = new BufferedReader(new FileReader(new NQLStdFile(sFilename).getFileObj()));
      try {
      switch(nType) {
        case typeAdaline:
          pAdaline.Load(infile);
          break;
        case typeBackprop:
          pBack.Load(infile);
          break;
        case typeKohonen:
          pKohonen.Load(infile);
          break;
        case typeBAM:
          pBAM.Load(infile);
          break;
      }
      } finally {
        infile.close();
      }
    }
    catch(Exception e) {
      // Read failed
      return false;
    }
    return true;
  }

  //
  // DataLinesInFile
  //
  protected int DataLinesInFile(String sFilename) {
    // Returns the number of records, -1 when the file cannot be opened or read, and 0 when it
    // holds only blank lines.
    int nCount = 0;
    try {
      String sLine;
      BufferedReader file = new BufferedReader(new FileReader(new NQLStdFile(sFilename).getFileObj()));
      while((sLine = file.readLine()) != null) {
        sLine = sLine.replace(',',' '); // commas are allowed for separators
        sLine = sLine.trim();
        // Lines ending in "+" are not counted. A continued record ends on one line without "+", so
        // a record spread over three lines counts once, the same way LoadTrainingData joins them
        // into one pattern.
        if(!sLine.equals("") && !sLine.endsWith("+")) {
          nCount++;
        }
      }
      file.close();
      return nCount;
    }
    catch(Exception e) {
      // Open failed - return -1
      return -1;
    }
  }

  //
  // LoadTrainingData
  //
  protected void LoadTrainingData(Pattern[] data, String sFilespec) {
    // Fills data in file order, one Pattern per record. Any exception ends loading without a
    // report, leaving the remaining patterns as constructed.
    String sLine = "";
    String sLine2 = "";
    String sLogLine = "";
    String sLogValue = "";
    double f = 0;
    // Starts at -1 because it is incremented before use, so the first record goes to data[0].
    int nLine = -1;
    try {
      BufferedReader fileTrain = new BufferedReader(new FileReader(new NQLStdFile(sFilespec).getFileObj()));
      try {
      while((sLine = fileTrain.readLine()) != null) {
        // Lines ending with "+" are continued on the next
        while(sLine.endsWith("+")) {
          if((sLine2 = fileTrain.readLine()) == null) {
            break; // out of while
          }
          // Drops the last two characters and joins the next line after a space, so "0 1 +"
          // followed by "1" becomes "0 1 1". This repeats while the joined line still ends in "+".
          // At end of file the partial line is kept as it is.
          sLine = new StringBuffer(sLine.substring(0,sLine.length()-2)).append(" ").append(sLine2).toString();
        }
        sLine = sLine.replace(',',' '); // commas are allowed for separators
        sLine = sLine.trim();
        if(!sLine.equals("")) {
          // Process input values
          nLine++;
          // A record holds In_Size input values followed by Out_Size output values on one logical
          // line. The output loop below reads from whatever the input loop leaves in sLine.
          sLine = new StringBuffer().append(sLine).append(" ").toString();
          sLogLine = "    input values:  ";
          if(sLine.startsWith("=")) {
            if(bLog) {
              sLogLine = new StringBuffer().append(sLogLine).append(sLine).append(">> ").toString();
            }
            // This is a binary byte representation (in ascii)
            // The number ends at the space appended above; what follows is left for the outputs.
            int nValue = Integer.valueOf(sLine.substring(1,sLine.indexOf(" "))).intValue();
            sLine = sLine.substring(sLine.indexOf(" ")).trim();
            // Get the bit representation
            int bit = 1 << (data[nLine].In_Size() - 1);
            for(int v=0; v<data[nLine].In_Size(); v++) {
              if((nValue & bit) != 0) {
                f = 1.0;
              }
              else {
                f = 0.0;
              }
              if(bScale) {
                f = ScaleInputValue(f);
              }
              data[nLine].Set_In(v,f);
              bit >>= 1;
              if(bLog) {
                if(v > 0) sLogLine = new StringBuffer().append(sLogLine).append(", ").toString();
                sLogValue = Double.toString(f);
                sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              }
            }
          }
          else {
            // This is a normal ascii representation
            for(int v=0;v<data[nLine].In_Size(); v++) {
              // The value ends at whichever of space or tab comes first. The line was trimmed, so
              // a tab can never sit at index 0, and nPos2 > 0 only rules out a missing tab.
              int nPos = sLine.indexOf(" ");
              int nPos2 = sLine.indexOf("\t");
              // With no separator left, the whole remainder is the value. Once it is used up,
              // later reads parse an empty string, fail and store 0, so a record with too few
              // values is padded with zeros.
              if(nPos == -1 && nPos2 == -1) {
                // See if the line is only terminated by eol
                try {
                	f = Double.valueOf(sLine).doubleValue();
                }
                catch(Exception e) {
                  f = 0;
                }
                if(bScale) {
                  f = ScaleInputValue(f);
                }
                // Out-of-range values are only logged and are still stored. This check comes after
                // scaling, so it sees the scaled value.
                if(f < -1.0 || f > 1.0) {
                  // Invalid data
                  sMsg = new StringBuffer("    Warning: invalid input value ").append(f).toString();
                  Log(sMsg);
                }
                sLine = "";
              }
              else {
                // Find space or tab
                if(nPos == -1 || (nPos2 > 0 && nPos > nPos2)) nPos = nPos2;
                // Process value before it
                String sTemp = sLine.substring(0,nPos);
                try {
                	f = Double.valueOf(sTemp).doubleValue();
                }
                catch(Exception e) {
                  f = 0;
                }
                if(bScale) {
                  f = ScaleInputValue(f);
                }
                if(f < -1.0 || f > 1.0) {
                  // Invalid data
                  sMsg = new StringBuffer("    Warning: invalid input value ").append(f).toString();
                  Log(sMsg);
                }
                // Remove line up to the space
                sLine = sLine.substring(nPos + 1);
                sLine = sLine.replace(',',' '); // commas are allowed for separators
                sLine = sLine.trim();
              }
              data[nLine].Set_In(v,f);
              if(bLog) {
                if(v > 0) sLogLine = new StringBuffer().append(sLogLine).append(", ").toString();
                sLogValue = Double.toString(f);
                sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              }
            }
          }
          Log(sLogLine);
          
          // Process output values
          sLogLine = "    output values: ";
          if(sLine.startsWith("=")) {
            if(bLog) {
              sLogLine = new StringBuffer().append(sLogLine).append(sLine).append(" >> ").toString();
            }
            // This is a binary byte representation (in ascii)
            sLine = sLine.substring(1);
            int nValue = Integer.valueOf(sLine).intValue();
            // Get the bit representation
            int bit = 1 << (data[nLine].Out_Size() - 1);
            for(int v=0; v<data[nLine].Out_Size(); v++) {
              if((nValue & bit) != 0) {
                f = 1.0;
              }
              else {
                f = 0.0;
              }
              if(bScale) {
                f = ScaleOutputValue(f);
              }
              data[nLine].Set_Out(v,f);
              bit >>= 1;
              if(bLog) {
                if(v > 0) sLogLine = new StringBuffer().append(sLogLine).append(", ").toString();
                sLogValue = Double.toString(f);
                sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              }
            }
          }
          else {
            // This is a normal ascii representation
            for(int v=0; v<data[nLine].Out_Size(); v++) {
              int nPos = sLine.indexOf(" ");
              int nPos2 = sLine.indexOf("\t");
              if(nPos == -1 && nPos2 == -1) {
                // See if the line is only terminated by eol
                try {
                	f = Double.valueOf(sLine).doubleValue();
                }
                catch(Exception e) {
                  f = 0;
                }
                if(bScale) {
                  f = ScaleOutputValue(f);
                }
                if(f < -1.0 || f > 1.0) {
                  // Invalid data
                  sMsg = new StringBuffer("    Warning: invalid input value ").append(f).toString();
                  Log(sMsg);
                }
                sLine = "";
              }
              else {
                // Find space or tab
                if(nPos == -1 || (nPos2 > 0 && nPos > nPos2)) nPos = nPos2;
                // Process value before it
                String sTemp = sLine.substring(0,nPos);
                try {
                	f = Double.valueOf(sTemp).doubleValue();
                }
                catch(Exception e) {
                  f = 0;
                }
                if(bScale) {
                  f = ScaleOutputValue(f);
                }
                if(f < -1.0 || f > 1.0) {
                  // Invalid data
                  sMsg = new StringBuffer("    Warning: invalid output value ").append(f).toString();
                  Log(sMsg);
                }
                // Remove line up to the space
                sLine = sLine.substring(nPos + 1);
                sLine = sLine.replace(',',' '); // commas are allowed for separators
                sLine = sLine.trim();
              }
              data[nLine].Set_Out(v,f);
              if(bLog) {
                if(v > 0) sLogLine = new StringBuffer().append(sLogLine).append(", ").toString();
                sLogValue = Double.toString(f);
                sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              }
            }
          }
          Log(sLogLine);
        }
      }
      } finally {
        fileTrain.close();
      }
      return;
    }
    catch(Exception e) {
      return;
    }
  }

  //
  // LoadInputData
  //
  protected void LoadInputData(Pattern[] data, String sFilespec) {
    // Same record format as training data but inputs only. Here the blank-line test runs before
    // continuation lines are joined.
    String sLine;
    String sLine2;
    String sLogLine = "";
    String sLogValue = "";
    double f = 0;
    int nLine = -1;
    try {
      BufferedReader fileInput = new BufferedReader(new FileReader(new NQLStdFile(sFilespec).getFileObj()));
      try {
      while((sLine = fileInput.readLine()) != null) {
        sLine = sLine.replace(',',' '); // commas are allowed for separators
        sLine = sLine.trim();
        if(!sLine.equals("")) {
          // Blank lines are ignored
          // Lines ending with "+" are continued on the next
          while(sLine.endsWith("+")) {
            if((sLine2 = fileInput.readLine()) == null) {
              // No next line
              break; // out of while
            }
            else {
              // Concatenate all lines
              sLine = new StringBuffer(sLine.substring(0,sLine.length()-2)).append(" ").append(sLine2).toString();
            }
          }
          nLine++;
          sLine = new StringBuffer().append(sLine).append(" ").toString();
          sLine = sLine.replace(',',' '); // commas are allowed for separators
          sLogLine = "    input values:  ";
          if(sLine.startsWith("=")) {
            // This is a binary byte representation (in ascii)
            // The number ends at the space appended above.
            int nValue = Integer.valueOf(sLine.substring(1,sLine.indexOf(" "))).intValue();
            sLine = sLine.substring(sLine.indexOf(" ")).trim();
            // Get the bit representation
            int bit = 1 << (data[nLine].In_Size() - 1);
            for(int v=0; v<data[nLine].In_Size(); v++) {
              if((nValue & bit) != 0) {
                f = 1.0;
              }
              else {
                f = 0.0;
              }
              if(bScale) {
                f = ScaleInputValue(f);
              }
              data[nLine].Set_In(v,f);
              bit >>= 1;
              if(bLog) {
                if(v > 0) sLogLine = new StringBuffer().append(sLogLine).append(", ").toString();
                sLogValue = Double.toString(f);
                sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              }
            }
          }
          else {
            // This is a normal ascii representation
            for(int v=0; v<data[nLine].In_Size(); v++) {
              int nPos = sLine.indexOf(" ");
              int nPos2 = sLine.indexOf("\t");
              if(nPos == -1 && nPos2 == -1) {
                // See if the line is only terminated by eol
                try {
                	f = Double.valueOf(sLine).doubleValue();
                }
                catch(Exception e) {
                  f = 0;
                }
                // Here the range check sees the value before scaling, because ScaleInputValue is
                // applied after both branches.
                if(f < -1.0 || f > 1.0) {
                  // Invalid data
                  sMsg = new StringBuffer("  Warning: invalid input value ").append(f).toString();
                  Log(sMsg);
                }
                sLine = "";
              }
              else {
                // Find space or tab
                if(nPos == -1 || (nPos2 > 0 && nPos > nPos2)) nPos = nPos2;
                // Process value before it
                String sTemp = sLine.substring(0,nPos);
                try {
                  f = Double.valueOf(sTemp).doubleValue();
                }
                catch(Exception e) {
                  f = 0;
                }
                if(f < -1.0 || f > 1.0) {
                  // Invalid data
                  sMsg = new StringBuffer("  Warning: invalid input value ").append(f).toString();
                  Log(sMsg);
                }
                // Remove line up to the space
                sLine = sLine.substring(nPos + 1);
                sLine = sLine.replace(',',' '); // commas are allowed for separators
                sLine = sLine.trim();
              }
              if(bScale) {
                f = ScaleInputValue(f);
              }
              data[nLine].Set_In(v,f);
              if(bLog) {
                if(v > 0) sLogLine = new StringBuffer().append(sLogLine).append(", ").toString();
                sLogValue = Double.toString(f);
                sLogLine = new StringBuffer().append(sLogLine).append(sLogValue).toString();
              }
            }
          }
          Log(sLogLine);
        }
      }
      } finally {
        fileInput.close();
      }
      return;
    }
    catch(Exception e) {
      return;
    }
  }


  //
  // Log a message
  //
  protected void Log(String sMsg) {
    
    if(bLog == false) {
      return;
    }
    
    Date t = new Date();
    // Each log line starts with a timestamp in the form yyyy.MM.dd HH:mm:ss, followed by a space.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
    String sLine = sdf.format(t);
    sLine = new StringBuffer().append(sLine).append(sMsg).toString();
    fileLog.println(sLine);
  }

  //
  // DrawNetwork
  //
  protected void DrawNetwork() {

    if(bDiagram == false || bOpen == false) {
      return;
    }

    pDiagram.toFront();

    // Draw the neural network
    switch(nType) {
      case typeAdaline:
        DrawAdalineNetwork();
        break;
      case typeBackprop:
        DrawBackpropNetwork();
        break;
      case typeKohonen:
        DrawKohonenNetwork();
        break;
      case typeBAM:
        DrawBAMNetwork();
        break;
    }

    pDiagram.show();

    return;
  }

  //
  // DrawAdalineNetwork
  //
  protected void DrawAdalineNetwork() {

    int n = 0;
    int x = 0;
    int y = 0;
    int x2 = 0;
    int y2 = 0;
    int yInput = 0;
    int yOutput = 0;
    int margin = 0;
    int marginInput = 0;
    int marginOutput = 0;

    int nTopMargin = 30;

    Rectangle r = pDiagram.GetRectangle();

    if(nInputs < 1) {
      return;
    }

    // Determine the size of a spacer
    int nAcross = nInputs;
    if(nAcross < nMiddle)
      nAcross = nMiddle;
    if(nAcross < nOutputs)
      nAcross = nOutputs;
    nAcross++; // for margin on right side that won't be used
    // Example: width 400, 3 inputs, 5 middle and 2 outputs give nAcross 6 and a width spacer of
    // 66. With height 330, the height spacer is (330 - 30) / 6 = 50, so nSpacer is 50.
    int nSpacerWidth = r.width / nAcross;
    // Height is split into 6 spacer units, two for each row of nodes.
    int nSpacerHeight = (r.height - nTopMargin) / (2 + 2 + 2);
    int nSpacer;
    // Compare spacer sizes to see which is smaller
    if(nSpacerWidth < nSpacerHeight)
      nSpacer = nSpacerWidth;
    else
      nSpacer = nSpacerHeight;

    // Draw input nodes at top
    for(n = 0; n < nInputs; n++) {
      // Centers the row: width 400, 5 nodes and spacer 50 give a margin of 75.
      margin = (r.width - (nInputs * nSpacer))/2;
      x = nSpacer * n + 2;
      y = nTopMargin + (nSpacer / 2) - 2;
      // Keeps the input row at or below nTopMargin when the spacer is very small.
      if(y < nTopMargin) {
        y = nTopMargin;
      }
      x2 = x + nSpacer - 2;
      y2 = y + nSpacer - 2;
      pDiagram.Ellipse(margin + x, y, margin + x2, y2);
      marginInput = margin;
      yInput = y;
    }

    // Draw output node at bottom
    for(n = 0; n < nOutputs; n++) {
      margin = (r.width - (nOutputs * nSpacer))/2;
      x = nSpacer * n + 2;
      // The output row sits one and a half spacers above the bottom edge.
      y = r.height - nSpacer - (nSpacer / 2) - 2;
      x2 = x + nSpacer - 2;
      y2 = y + nSpacer - 2;
      pDiagram.Ellipse(margin + x, y, margin + x2, y2);
      marginOutput = margin;
      yOutput = y;
    }

    // Draw a line from each input to each output
    for(int i=0; i < nInputs; i++) {
      x = marginInput + (nSpacer * i) + (nSpacer / 2);
      y = yInput + nSpacer - 2;
      for(int o=0; o < nOutputs; o++) {
          x2 = marginOutput + (nSpacer * o) + (nSpacer / 2);
          y2 = yOutput;
          pDiagram.LineTo(x,y,x2,y2);
      }
    }

    return;
  }

  //
  // DrawKohonenNetwork
  //
  protected void DrawKohonenNetwork() {

    int n = 0;
    int x = 0;
    int y = 0;
    int x2 = 0;
    int y2 = 0;
    int yInput = 0;
    int yOutput = 0;
    int margin = 0;
    int marginInput = 0;
    int marginOutput = 0;

    if(!bDiagram) {
      return;
    }

    int nTopMargin = 30;

    Rectangle r = pDiagram.GetRectangle();

    if(nInputs < 1) {
      return;
    }

    // Determine the size of a spacer
    int nAcross = nInputs;
    if(nAcross < (nX + nY))
      nAcross = nX + nY;
    nAcross++; // for margin on right side that won't be used
    int nSpacerWidth = r.width / nAcross;
    // Height is split into 6 units plus one for each grid row.
    int nSpacerHeight = (r.height - nTopMargin) / (6 + nY);
    int nSpacer;
    // Compare spacer sizes to see which is smaller
    if(nSpacerWidth < nSpacerHeight)
      nSpacer = nSpacerWidth;
    else
      nSpacer = nSpacerHeight;

    // Draw input nodes at top
    for(n = 0; n < nInputs; n++) {
      margin = (r.width - (nInputs * nSpacer))/2;
      x = nSpacer * n + 2;
      y = nTopMargin + (nSpacer / 2) - 2;
      if(y < nTopMargin) {
        y = nTopMargin;
      }
      x2 = x + nSpacer - 2;
      y2 = y + nSpacer - 2;
      pDiagram.Ellipse(margin + x, y, margin + x2, y2);
      marginInput = margin;
      yInput = y;
    }

    // Draw output nodes at bottom
    y = (nTopMargin + (r.height - nTopMargin) - (nSpacer / 2) - (nSpacer * nY)) - 2;

    // The first grid row starts at r.height - nSpacer/2 - nY*nSpacer - 2, since the nTopMargin
    // terms cancel. Each row moves down one spacer.
    for(int rr=0; rr<nY; rr++) {

      for(n = 0; n < nX; n++) {
        // Each grid row is shifted one spacer right of the row above, starting nY/2 spacers left
        // of center. With nY 3 the shifts are -1, 0 and +1 spacers.
        margin = (r.width - (nX * nSpacer))/2 - ((nY / 2) * nSpacer) + (rr * nSpacer);
        x = nSpacer * n + 2;
        x2 = x + nSpacer - 2;
        y2 = y + nSpacer - 2;
        pDiagram.Ellipse(margin + x, y, margin + x2, y2);
        marginOutput = margin;
        yOutput = y;
      }

      y += nSpacer;
    }

    // Draw a line from each input to each output
    y2 = yOutput;
    // Lines start at the last grid row, whose y and margin the drawing loop left behind. Each pass
    // steps one row up and one spacer left.
    for(int rr=0; rr<nY; rr++) {
      for(int i=0; i < nInputs; i++) {
        x = marginInput + (nSpacer * i) + (nSpacer / 2);
        y = yInput + nSpacer - 2;
        for(int o=0; o < nX; o++) {
            x2 = marginOutput + (nSpacer * o) + (nSpacer / 2);
            pDiagram.LineTo(x,y,x2,y2);
        }
      }
      y2 -= nSpacer;
      marginOutput -= nSpacer;
    }

    return;
  }

  //
  // DrawBAMNetwork
  //
  protected void DrawBAMNetwork() {
    // BAM is drawn with the two-row Adaline layout, using nInputs and nOutputs.
    DrawAdalineNetwork();
  }

  //
  // DrawBackpropNetwork
  //
  protected void DrawBackpropNetwork() {

    int n = 0;
    int x = 0;
    int y = 0;
    int x2 = 0;
    int y2 = 0;
    int yInput = 0;
    int yHidden = 0;
    int yOutput = 0;
    int margin = 0;
    int marginInput = 0;
    int marginMiddle = 0;
    int marginOutput = 0;

    if(!bDiagram) {
      return;
    }

    int nTopMargin = 30;

    Rectangle r = pDiagram.GetRectangle();
    
    if(nInputs < 1) {
      return;
    }

    // Determine the size of a spacer
    int nAcross = nInputs;
    if(nAcross < nMiddle)
      nAcross = nMiddle;
    if(nAcross < nOutputs)
      nAcross = nOutputs;
    nAcross++; // for margin on right side that won't be used
    int nSpacerWidth = r.width / nAcross;
    int nSpacerHeight = (r.height - nTopMargin) / (2 + 2 + 2);
    int nSpacer;
    // Compare spacer sizes to see which is smaller
    if(nSpacerWidth < nSpacerHeight)
      nSpacer = nSpacerWidth;
    else
      nSpacer = nSpacerHeight;

    // Draw input nodes at top
    for(n = 0; n < nInputs; n++) {
      margin = (r.width - (nInputs * nSpacer))/2;
      x = nSpacer * n + 2;
      y = nTopMargin + (nSpacer / 2) - 2;
      if(y < nTopMargin) {
        y = nTopMargin;
      }
      x2 = x + nSpacer - 2;
      y2 = y + nSpacer - 2;
      pDiagram.Ellipse(margin + x, y, margin + x2, y2);
      marginInput = margin;
      yInput = y;
    }

    // Draw hidden nodes in middle
    for(n = 0; n < nMiddle; n++) {
      margin = (r.width - (nMiddle * nSpacer))/2;
      x = nSpacer * n + 2;
      // The middle row is centered vertically in the area below nTopMargin.
      y = nTopMargin + ((r.height - nTopMargin)/2) - (nSpacer / 2) - 2;
      x2 = x + nSpacer - 2;
      y2 = y + nSpacer - 2;
      pDiagram.Ellipse(margin + x, y, margin + x2, y2);
      marginMiddle = margin;
      yHidden = y;
    }

    // Draw output nodes at bottom
    for(n = 0; n < nOutputs; n++) {
      margin = (r.width - (nOutputs * nSpacer))/2;
      x = nSpacer * n + 2;
      // Once nTopMargin cancels, this is the same bottom position as in the Adaline layout.
      y = nTopMargin + (r.height - nSpacer - nTopMargin - (nSpacer / 2)) - 2;
      x2 = x + nSpacer - 2;
      y2 = y + nSpacer - 2;
      pDiagram.Ellipse(margin + x, y, margin + x2, y2);
      marginOutput = margin;
      yOutput = y;
    }

    // Draw a line from each input to each hidden node
    for(int i=0; i < nInputs; i++) {
      x = marginInput + (nSpacer * i) + (nSpacer / 2);
      y = yInput + nSpacer - 2;
      for(int h=0; h < nMiddle; h++) {
          x2 = marginMiddle + (nSpacer * h) + (nSpacer / 2);
          y2 = yHidden;
          pDiagram.LineTo(x,y,x2,y2);
      }
    }

    // Draw a line from hidden node to output
    for(int h=0; h < nMiddle; h++) {
      x = marginMiddle + (nSpacer * h) + (nSpacer / 2);
      y = yHidden + nSpacer - 2;
      for(int o=0; o < nOutputs; o++) {
          x2 = marginOutput + (nSpacer * o) + (nSpacer / 2);
          y2 = yOutput;
          pDiagram.LineTo(x,y,x2,y2);
      }
    }

    return;
  }

  //
  // NetworkStatus - Update the status bar of the diagram window
  //
  protected void NetworkStatus(String sStatus) {
    if(!bDiagram)
      return;
    pDiagram.NetworkStatus(sStatus);
  }

  //
  // NetworkCount - Update the count of iterations/items processed
  //
  protected void NetworkCount(String sMsg) {
    if(!bDiagram)
      return;
    pDiagram.NetworkCount(sMsg);
  }

  //
  // NetworkProgress - Update the progress bar of the diagram window
  //
  protected void NetworkProgress(int nPercentage) {
    // A negative value resets the high-water mark even with no diagram, so the next run starts
    // from 0.
    if(nPercentage < 0) {
      nProgress = 0;
      if(bDiagram)
        pDiagram.NetworkProgress(0);
      return;
    }
    if(!bDiagram)
      return;
    // Progress only moves forward: after 40, a call with 30 is ignored. Without a diagram,
    // nProgress is not updated.
    if(nProgress >= nPercentage) // don't go backward
      return;
    nProgress = nPercentage;
    pDiagram.NetworkProgress(nPercentage);
  }

  //
  // Round
  //
  protected void Round(boolean bRound) {
    // When true, Run floors Adaline results and rounds the other types half up. When false, raw
    // values are written.
    this.bRound = bRound;
  }

  //
  // Scale - enables scale transformations for neural network data
  //
  protected boolean Scale(double fInLow, double fInHigh, double fOutLow, double fOutHigh) {
    
    fInputLow = fInLow;
    fInputHigh = fInHigh;
    fOutputLow = fOutLow;
    fOutputHigh = fOutHigh;
    
    String sMsg =
      new StringBuffer("Scaling input to range ").append(fInputLow).append("-").append(fInputHigh).append(
      " and output to range ").append(fOutputLow).append("-").append(fOutputHigh).toString();
    Log(sMsg);

    // The limits are stored and logged before they are checked. On rejection, bScale keeps its
    // previous state.
    if(fInputLow >= fInputHigh) {
      Log("  Unable to set scale - invalid input range specified");
      return false;
    }
    fInputRange = fInputHigh - fInputLow;
    if(fOutputLow >= fOutputHigh) {
      Log("  Unable to set scale - invalid output range specified");
      return false;
    }
    fOutputRange = fOutputHigh - fOutputLow;
    if(fInputRange <= 0 || fOutputRange <= 0) {
      Log("  Unable to set scale - range must be greater than 0");
      return false;
    }
    
    // From here on, scaling applies to data read by LoadTrainingData and LoadInputData.
    bScale = true;
    return true;
  }

  //
  // ScaleInputValue - scale input value for neural network
  //
  protected double ScaleInputValue(double fValue) {
    // Out-of-range values are logged but still scaled, then clamped below.
    if(fValue < fInputLow || fValue > fInputHigh) {
      // Invalid data
      sMsg = new StringBuffer("  Warning: invalid input value ").append(fValue).append(" is outside valid range").toString();
      Log(sMsg);
    }
    // Example with range 0 to 10 and value 2.5: Adaline gives -0.5, Backprop and Kohonen give
    // 0.25, and BAM gives 0.
    switch(nType) {
      case typeAdaline: // input range must be -1 to +1
        // Scale input value to be between -1 and +1
        fValue = (((fValue - fInputLow) * 2) / fInputRange) - 1;
        // Just in case it doesn't conform to the standard, trap it
        if(fValue < -1.0) fValue = -1.0;
        if(fValue > 1.0) fValue = 1.0;
        break;
      case typeBackprop: // input range should be 0 to +1
        // Scale input value to be between 0 and +1
        fValue = ((fValue - fInputLow) / fInputRange);
        // Just in case it doesn't conform to the standard, trap it
        if(fValue < 0.0) fValue = 0.0;
        if(fValue > 1.0) fValue = 1.0;
        break;
      case typeKohonen: // input range should be 0 to +1
        // Scale input value to be between 0 and +1
        fValue = ((fValue - fInputLow) / fInputRange);
        // Just in case it doesn't conform to the standard, trap it
        if(fValue < 0.0) fValue = 0.0;
        if(fValue > 1.0) fValue = 1.0;
        break;
      case typeBAM: // input values are thresholded to 0 or +1
        // Scale input value to be between 0 and +1
        fValue = ((fValue - fInputLow) / fInputRange);
        // Round to the nearer of 0 and +1
        if(fValue < 0.5) fValue = 0.0;
        if(fValue >= 0.5) fValue = 1.0;
        break;
    }
    return fValue;
  }

  //
  // ScaleOutputValue - scale output value for neural network
  //
  protected double ScaleOutputValue(double fValue) {
    if(fValue < fOutputLow || fValue > fOutputHigh) {
      // Invalid data
      sMsg = new StringBuffer("  Warning: invalid output value ").append(fValue).append(" is outside valid range").toString();
      Log(sMsg);
    }
    // Example with range 0 to 10 and value 7.5: Adaline gives 0.5, Backprop and Kohonen give 0.75,
    // and BAM gives 1.
    switch(nType) {
      case typeAdaline: // output range must be -1 to +1
        // Scale output value to be between -1 and +1
        fValue = (((fValue - fOutputLow) * 2) / fOutputRange) - 1;
        // Just in case it doesn't conform to the standard, trap it
        if(fValue < -1.0) fValue = -1.0;
        if(fValue > 1.0) fValue = 1.0;
        break;
      case typeBackprop: // output range should be 0 to +1
        // Scale output value to be between 0 and +1
        fValue = ((fValue - fOutputLow) / fOutputRange);
        // Just in case it doesn't conform to the standard, trap it
        if(fValue < 0.0) fValue = 0.0;
        if(fValue > 1.0) fValue = 1.0;
        break;
      case typeKohonen: // output range should be 0 to +1
        // Scale output value to be between 0 and +1
        fValue = ((fValue - fOutputLow) / fOutputRange);
        // Just in case it doesn't conform to the standard, trap it
        if(fValue < 0.0) fValue = 0.0;
        if(fValue > 1.0) fValue = 1.0;
        break;
      case typeBAM: // output values are thresholded to 0 or +1
        // Scale output value to be between 0 and +1
        fValue = ((fValue - fOutputLow) / fOutputRange);
        // Round to the nearer of 0 and +1
        if(fValue < 0.5) fValue = 0.0;
        if(fValue >= 0.5) fValue = 1.0;
        break;
    }
    return fValue;
  }
}
