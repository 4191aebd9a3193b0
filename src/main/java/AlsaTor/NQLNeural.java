/*
 * Implements the neural network script commands of one NQL interpreter by driving a single
 * CNeuralNetwork. Command methods read parameters through nql.reduceExpressions and
 * nql.argumentValue and report problems with nql.reportError. Most of them set nql.bFailed to tell
 * the interpreter whether they succeeded. createneural or openneural builds the network and sets
 * bOpen, which saveneural, trainneural and processneural require, and closeneural or terminate
 * release it. The log file and timeout are kept in fields and copied into each new network.
 * Scaling is applied on every train or process call and rounding on every process call, so those
 * settings must come before the call.
 */
package AlsaTor;

public class NQLNeural {

/**
 * Starts with no network open, type and sizes at -1 meaning unset, rounding on, scaling off and
 * timeout 0. A new network takes these values until the script's commands change them.
 */
public NQLNeural( NQL nql ) 
{ 
    this.nql = nql; 

    bOpen = false;        
    bShow = false;
    bDiagram = false;

    nType = -1;
    nInputs = -1;
    nMiddle = -1;
    nOutputs = -1;
    nWidth = -1;
    nHeight = -1;
    nX = -1;
    nY = -1;

    sTitle = "";
    sLogFile = "";
    sValue = "";
    sMsg = "";
            
    bRound = true;
    bScale = false;
    fScaleInputLow = 0.0;
    fScaleInputHigh = 0.0;
    fScaleOutputLow = 0.0;
    fScaleOutputHigh = 0.0;
    nTimeout = 0;
}

/**
 * Builds a network from CREATENEURAL parameters: parameter 1 is the type name, and the rest are
 * sizes whose count depends on the type. Each type gets fixed training constants along with the
 * current sLogFile and nTimeout.
 */
public void createneural() 
{
    //
    // Create a new neural network
    //

    //
    // Is a neural net already open?
    //
    if ( bOpen ) {
        
        // Only one network per instance is allowed; the script must close the open one first.
        nql.reportError( "Cannot create neural network - a network is already open" );
        nql.bFailed = true;
        return;
    }

    //
    // Reduce all expressions and set arguments
    //
    nql.reduceExpressions();
    
    //
    // Verify count of arguments
    //
    if ( nql.nItems < 2 ) {
        
        nql.reportError( "Cannot CREATENEURAL - insufficient number of arguments" );
        nql.bFailed = true;
        return;
    }
    
    //
    // Process type
    //
    String sType = nql.argumentValue( 1 );
    // Names are matched after trimming and lowercasing, so " BackProp " selects nType 2. An
    // unmatched name leaves nType at -1.
    nType = -1;
    sType = sType.trim();
    sType = sType.toLowerCase();
    if ( sType.equals("adaline") ) {
        
        nType = 1;
        sTitle = "Adaline Neural Network";
        
    } else if ( sType.equals("backprop") || sType.equals("backpropagation") ) {
        
        nType = 2;
        sTitle = "Backpropagation Neural Network";
        
    } else if ( sType.equals("kohonen") || sType.equals("son") ) {
        
        nType = 3;
        sTitle = "Kohonen Neural Network";
        
    } else if ( sType.equals("bam") || sType.equals("bidrectional") || sType.equals("bidirectional") ) {
        
        nType = 4;
        sTitle = "Bidirectional Neural Network";
    }
    
    if ( nType == -1 ) {
        
        nql.reportError("Cannot CREATENEURAL - invalid network type (parameter 1)");
        nql.bFailed = true;
        return;
    }
    
    //
    // Verify count of arguments again
    //
    if ( ( nType == 1 && nql.nItems < 3 ) ||
         ( nType == 2 && nql.nItems < 5 ) ||
         ( nType == 3 && nql.nItems < 5 ) ||
         ( nType == 4 && nql.nItems < 4 ) ) {
        
        nql.reportError( "Cannot CREATENEURAL - insufficient number of arguments" );
        nql.bFailed = true;
        return;
    }
    
    //
    // Get remaining parameters
    //
    switch ( nType ) {
    case 1:
        // Integer.valueOf throws NumberFormatException for a non-numeric size, and the exception
        // leaves this method without going through nql.reportError.
        nInputs = Integer.valueOf( nql.argumentValue(2) ).intValue();  
        break;
        
    case 2:         
        nInputs = Integer.valueOf( nql.argumentValue(2) ).intValue();  
        nMiddle = Integer.valueOf( nql.argumentValue(3) ).intValue();  
        nOutputs = Integer.valueOf( nql.argumentValue(4) ).intValue(); 
        break; 

    case 3:                     
        nInputs = Integer.valueOf( nql.argumentValue(2) ).intValue();  
        // For Kohonen, parameters 3 and 4 fill nX and nY instead of layer sizes.
        nX = Integer.valueOf( nql.argumentValue(3) ).intValue();  
        nY = Integer.valueOf( nql.argumentValue(4) ).intValue();  
        break;
        
    case 4:                     
        nInputs = Integer.valueOf( nql.argumentValue(2) ).intValue();  
        nOutputs = Integer.valueOf( nql.argumentValue(3) ).intValue(); 
        break; 
        
    default:
        break;
    }
    
    // The input count must be at least 1; so 0 or a negative value fails before any network is
    // built.
    if ( nInputs < 1 ) {
            
        nql.reportError("Cannot CREATENEURAL - invalid parameter, numbers >= 1 expected");
        nql.bFailed = true;
        return;
    }

    //
    // Create neural network
    //
    pNeuralNet = new CNeuralNetwork( sLogFile );
    pNeuralNet.nTimeout = nTimeout;
    
    switch ( nType ) {
    case 1:
        {
        double  fLearningRate = 0.45;
            // nType 1 to 4 selects the case, while Create and Open receive typeAdaline and the
            // other type constants, numbered 0 to 3.
            if ( pNeuralNet.Create( typeAdaline, nInputs, fLearningRate ) ) {
    
                bOpen = true;
                nql.addToExecutionLog("Adaline neural network created");
                nql.bFailed = false;
                
            } else {
                
                nql.reportError("?Unable to create Adaline network");
                nql.bFailed = true;
            }
        }
        break;
                
    case 2:         
        {
        double fLearningRate = 0.45;
        double fMomentum = 0.9;
            if ( pNeuralNet.Create( typeBackprop, fLearningRate, fMomentum, nInputs, nMiddle, nOutputs ) ) { 
            
                bOpen = true;
                nql.addToExecutionLog("Backpropagation neural network created");
                nql.bFailed = false;
            
            } else {
                
                nql.reportError("?Unable to create Backpropagation network");
                nql.bFailed = true;
            }
        }
        break;  

    case 3:                     
        {
        double fLearningRate = 0.45;
        double fMomentum = 0.9;
        double  fInitialLearningRate = .5;
        double  fFinalLearningRate = .01;
        int nInitialNeighborhoodSize = 5;
        int nNeighborhoodDecrementInterval = 1000;
        int nMaxIterations = 5000;
            // Passes the input count and the nX and nY sizes. It also passes initial and final
            // learning rates 0.5 and 0.01, neighborhood size 5, decrement interval 1000 and
            // iteration limit 5000.
            if ( pNeuralNet.Create( typeKohonen, nInputs, nX, nY, fInitialLearningRate, fFinalLearningRate, nInitialNeighborhoodSize, nNeighborhoodDecrementInterval, nMaxIterations ) ) {
                
                bOpen = true;
                nql.addToExecutionLog("Kohonen neural network created");
                nql.bFailed = false;
            
            } else {
                           
                nql.reportError("?Unable to create Kohonen network");
                nql.bFailed = true;
            }
        }
        break;
        
    case 4:                     
            if ( pNeuralNet.Create( typeBAM, nInputs, nOutputs ) ) {
                
                bOpen = true;
                nql.addToExecutionLog("BAM neural network created");
                nql.bFailed = false;
            
            } else {
                
                nql.reportError("?Unable to create BAM network");
                nql.bFailed = true;
            }
        break;  
        
    default:
        break;
    }
        
    return;
}

/**
 * Closing when nothing is open is not an error, and bFailed is cleared either way.
 */
public void closeneural() 
{
    //
    // Close the open neural network
    //
    if ( bOpen && pNeuralNet != null ) {

        pNeuralNet.CloseNeuralNetwork();
        nql.addToExecutionLog("Neural network closed");
        nql.bFailed = false;
            
        // Dropping the reference and clearing bOpen lets createneural or openneural run again.
        pNeuralNet = null;
            bOpen = false;
                
    } else {
        
        nql.bFailed = false;
    }                   
    
    return;
}


public void openneural() 
{
    //
    // Open an existing neural network
    //
    
    //
    // Is a neural net already open?
    //
    if ( bOpen ) {
        
        nql.reportError("Cannot open neural network - a network is already open");
        nql.bFailed = true;
        return;
    }

    //
    // Reduce all expressions and set arguments
    //
    nql.reduceExpressions();
    
    //
    // Verify count of arguments
    //
    if ( nql.nItems != 3 ) {
        
        // Requires exactly three items: the type name at index 1 and the file at index 2.
        nql.reportError("Cannot OPENNEURAL - improper number of arguments");
        nql.bFailed = true;
        return;
    }
    
    //
    // Process filespec and type
    //
    String sType = nql.argumentValue( 1 );
    
    //
    // Reset properties
    //
    bDiagram = false;
    // Title and type are reset before matching, so an unknown name leaves nType at -1 and the
    // generic title.
    sTitle = "Neural Network";
    nType = -1;
    
    sType = sType.trim();
    sType = sType.toLowerCase();
    String sFilespec = nql.argumentValue( 2 );
            
    if ( sType.equals("adaline") ) {
        
        nType = 1;
        sTitle = "Adaline Neural Network";
        
    } else if ( sType.equals("backprop") || sType.equals("backpropagation") ) {
        
        nType = 2;
        sTitle = "Backpropagation Neural Network";
        
    } else if ( sType.equals("kohonen") || sType.equals("son") ) {
        
        nType = 3;
        sTitle = "Kohonen Neural Network";
        
    } else if ( sType.equals("bam") || sType.equals("bidrectional") || sType.equals("bidirectional") ) {
        
        nType = 4;
        sTitle = "Bidirectional Neural Network";
    }
    
    if ( nType == -1 ) {
        
        nql.reportError("Cannot OPENNEURAL - invalid network type (parameter 1)");
        nql.bFailed = true;
        return;
    }

    //
    // Open neural network
    //
    pNeuralNet = new CNeuralNetwork( sLogFile );
    pNeuralNet.nTimeout = nTimeout;
        
    switch ( nType ) {
    case 1:
            if ( pNeuralNet.Open( typeAdaline, sFilespec ) ) {

                bOpen = true;
                nql.addToExecutionLog("Adaline neural network open");
                nql.bFailed = false;
                
            } else {
                
                nql.reportError("?Unable to open Adaline network");
                nql.bFailed = true;
            }
        break;
                
    case 2:                     
            if ( pNeuralNet.Open( typeBackprop, sFilespec ) ) {
            
                bOpen = true;
                nql.addToExecutionLog("Backpropagation neural network open");
                nql.bFailed = false;
            
            } else {
                
                nql.reportError("?Unable to open Backpropagation network");
                nql.bFailed = true;
            }
        break;  

    case 3:                     
            if ( pNeuralNet.Open( typeKohonen, sFilespec ) ) {
                
                bOpen = true;
                nql.addToExecutionLog("Kohonen neural network open");
                nql.bFailed = false;
            
            } else {
                           
                nql.reportError("?Unable to open Kohonen network");
                nql.bFailed = true;
            }
        break;
        
    case 4:                     
            if ( pNeuralNet.Open( typeBAM, sFilespec ) ) {
                
                bOpen = true;
                nql.addToExecutionLog("BAM neural network open");
                nql.bFailed = false;
            
            } else {
           
                nql.reportError("?Unable to open BAM network");
                nql.bFailed = true;
            }
        break;  
        
    default:
        break;
    }
        
    return;
}

public void saveneural() 
{
    //
    // Save an open neural network
    //
    if ( bOpen && pNeuralNet != null ) {

        //
        // Reduce all expressions and set arguments
        //
        nql.reduceExpressions();

        //
        // Process filespec
        //
        String sFilespec = nql.argumentValue( 1 );
        
        // Parameter 1 is the target file. Success or failure is logged with the file name
        // appended.
        if ( pNeuralNet.Save( sFilespec ) ) {
            
            nql.addToExecutionLog( new StringBuffer("Neural network saved in file ").append( sFilespec ).toString() );
            nql.bFailed = false;
            
        } else {
            
            nql.reportError( new StringBuffer("?Unable to save neural network in file ").append( sFilespec ).toString() );
            nql.bFailed = true;
        }

    } else {
        
        // Saving requires an open network; without one the command fails.
        nql.reportError("Cannot SAVENEURAL - a neural network is not open");
        nql.bFailed = true;
    }               
    
    return;
}

public void trainneural() 
{
    //
    // Train an open neural network
    //
    if ( bOpen==false ) {
        
        nql.reportError("Cannot TRAINNEURAL - no neural network is open");
        nql.bFailed = true;
        return;
    }
        
    // Apply scaling to neural net
    if ( bScale ) 
        pNeuralNet.Scale( fScaleInputLow, fScaleInputHigh, fScaleOutputLow, fScaleOutputHigh );
    
    //
    // Reduce all expressions and set arguments
    //
    nql.reduceExpressions();
    
    //
    // Verify count of arguments
    //
    if ( nql.nItems <= 3 ) {

        //
        // Process filespec
        //
        String sTrainFile = nql.argumentValue( 1 );
        // A bare file name is resolved against user.dir. os.name is lowercased and indexOf == 0
        // tests that it starts with "window". On those systems a slash or a backslash marks a
        // path, and elsewhere only a forward slash does. So "train.dat" with user.dir "/home/u"
        // becomes "/home/u/train.dat", while "data/train.dat" is left as is.
        String sOs = System.getProperty("os.name");
        sOs = sOs.toLowerCase();
        if ( sOs.indexOf("window") == 0 ) {
            if ( sTrainFile.indexOf("\\") == -1 && sTrainFile.indexOf("/") == -1 )
                sTrainFile = System.getProperty("user.dir") + "/" + sTrainFile;
        } else {
            if ( sTrainFile.indexOf("/") == -1 ) 
                sTrainFile = System.getProperty("user.dir") + "/" + sTrainFile;
        }

        if ( pNeuralNet.Train( sTrainFile ) == false ) {
            
            // The network's sErrMsg is appended to explain the failure.
            nql.reportError( new StringBuffer("Unable to train neural network ").append( pNeuralNet.sErrMsg ).toString() );
            nql.bFailed = true;
            return;
        }

    }

    nql.addToExecutionLog( "Training complete" );
    nql.bFailed = false;
    return;
}

public void processneural() 
{
    //
    // Process input and output files against an open neural network
    //
    if ( bOpen == false ) {
        
        nql.reportError("Cannot PROCESSNEURAL - no neural network is open");
        nql.bFailed = true;
        return;
    }
    
    //
    // Reduce all expressions and set arguments
    //
    nql.reduceExpressions();
    
    //
    // Set output ranges and scaling
    //
    pNeuralNet.Round( bRound );
    if ( bScale ) 
        pNeuralNet.Scale( fScaleInputLow, fScaleInputHigh, fScaleOutputLow, fScaleOutputHigh );

    //
    // Process filespecs
    //
    String sInputFile = nql.argumentValue( 1 );
    String sOutputFile = nql.argumentValue( 2 );
    
    if ( pNeuralNet.Run( sInputFile, sOutputFile ) == false ) {
        
        nql.reportError( new StringBuffer("Unable to process neural network ").append( pNeuralNet.sErrMsg ).toString() );
        nql.bFailed = true;
        return;
    }
    
    nql.addToExecutionLog( "Processing complete" );
    nql.bFailed = false;
    return;
}   
        
/**
 * Only stores the name, without reducing expressions. It affects the next network created or
 * opened, not one already open.
 */
public void logneural() 
{
    //
    // Set Neural Net Log for an open neural network
    //
    
    //
    // Process filespec
    //
    sLogFile = nql.argumentValue( 1 ); 
}
        
public void neuraltimeout() 
{
    //
    // Set timeout interval
    //
    
    //
    // Set timeout
    //
    try {
        
        nTimeout = Integer.valueOf( nql.argumentValue(1) ).intValue();
        
    } 
    catch( Exception ex ) 
    {
        // A value that is not an integer sets the timeout to 0 rather than failing.
        nTimeout = 0;
    }
    
    // An open network gets the new value at once; otherwise the value waits for the next create or
    // open.
    if ( bOpen && pNeuralNet != null ) {
        
        pNeuralNet.nTimeout = nTimeout;
        
    }
    
}
        
public void setneural() 
{
    // effectively a no-op at this point
}

/**
 * 0 turns rounding off and any other integer turns it on. A non-integer throws
 * NumberFormatException. The flag is read at the next processneural.
 */
public void roundneural() 
{
    //
    // Round neural network results (Yes no)
    //
    bRound = (Integer.valueOf( nql.argumentValue(1) ).intValue() != 0 );
}       

public void scaleneural() 
{
    //
    // Scale value(s)
    //
    
    //
    // Reduce all expressions and set arguments
    //
    nql.reduceExpressions();
    
    //
    // Set scaling range and enable scaling
    //
    bScale = true;
    fScaleInputLow = Double.valueOf( nql.argumentValue( 1 ) ).doubleValue();
    fScaleInputHigh = Double.valueOf( nql.argumentValue( 2 ) ).doubleValue();
    fScaleOutputLow = Double.valueOf( nql.argumentValue( 3 ) ).doubleValue();
    fScaleOutputHigh = Double.valueOf( nql.argumentValue( 4 ) ).doubleValue();
}       

public void showneural() 
{
    //
    // Show current state of progress
    //
    
    //
    // Reduce all expressions and set arguments
    //
    nql.reduceExpressions();
    
    //
    // SHOWNEURAL [ [<title>] [<x> <y> <width> <height>] ]
    //

    //
    // Show neural network diagram
    //
    int nLeft   = -1;
    int nTop    = -1;
    int nWidth  = -1;
    int nHeight = -1;
    // Parameters are positional: a title at index 1, left and top when nItems is at least 4, and
    // width and height when it is at least 6. Missing values stay -1, so with 4 items, width and
    // height are passed as -1. These locals hide the nWidth and nHeight fields, which are not
    // changed.
    if ( nql.nItems >= 2 ) 
        sTitle =  nql.argumentValue( 1 );
    if ( nql.nItems >= 4 ) {
        nLeft   = Integer.valueOf( nql.argumentValue(2) ).intValue();
        nTop    = Integer.valueOf( nql.argumentValue(3) ).intValue();
    }
    if ( nql.nItems >= 6 ) {
        nWidth  = Integer.valueOf( nql.argumentValue(4) ).intValue();
        nHeight = Integer.valueOf( nql.argumentValue(5) ).intValue();
    }
    
    if ( pNeuralNet == null ) {
        
        nql.reportError("Cannot SHOWNEURAL - no neural network is open");
        nql.bFailed = true;
        return;
    }
    
    pNeuralNet.Show( sTitle, nLeft, nTop, nWidth, nHeight );
}

/**
 * Does nothing when no network object exists, and never sets bFailed.
 */
public void hideneural() 
{
    //
    // Reduce all expressions and set arguments
    //
    nql.reduceExpressions();
    
    //
    // Hide neural network diagram
    //
    if ( pNeuralNet != null )
        pNeuralNet.Hide();
}

/**
 * Releases the open network like closeneural, but without logging or touching nql.bFailed.
 */
public void terminate() 
{
    //
    // Terminate neural network
    //
    if ( bOpen && pNeuralNet!=null ) {
        
        pNeuralNet.CloseNeuralNetwork();
        pNeuralNet = null;
        bOpen = false;
        
    }
}

// Nested vars
protected  NQL             nql;
/**
 * Non-null from the first create or open until a close or terminate. bOpen tells whether that
 * create or open succeeded.
 */
protected  CNeuralNetwork  pNeuralNet;
         
protected String  m_sErrMsg;     // Last error

// Object state vars
protected boolean bOpen;        // Open?
protected boolean bShow;        // Show?
protected boolean bDiagram;     // Show network diagram

/**
 * 1 adaline, 2 backprop, 3 kohonen, 4 bam, and -1 for none or unknown. These differ from the type
 * constants passed to CNeuralNetwork.
 */
protected int     nType;        // Type of network

// Processing units on each layer
protected int     nInputs;      // Number of units in the input layer
protected int     nMiddle;      // Number of units in the hidden layer
protected int     nOutputs;     // Number of units in the output layer
                                        // Processing units on each layer (Kohonen)
protected int     nWidth;           // X-Length
protected int     nHeight;          // Y-Length
/**
 * Kohonen grid sizes taken from CREATENEURAL parameters 3 and 4.
 */
protected int     nX;               // X-Length
protected int     nY;               // Y-Length

protected String  sTitle;       // Title for network diagram display
protected String  sLogFile;     // Log file

protected String  sValue;       // String value of a variable
protected String  sMsg;         // Feedback message during training

            // Control vars
protected boolean bRound;       // Round output layer values
protected boolean bScale;       // Scale output layer values

protected double  fScaleInputLow;       // Low input scale value
protected double  fScaleInputHigh;      // High input scale value
protected double  fScaleOutputLow;      // Low output scale value
protected double  fScaleOutputHigh; // High output scale value

/**
 * Copied into each new network, and into the open one by neuraltimeout. It is 0 by default.
 */
protected int nTimeout;// Timeout interval

/**
 * Type codes passed to Create and Open. They start at 0, one below the matching nType.
 */
protected static final int typeAdaline      = 0;
protected static final int typeBackprop     = 1;
protected static final int typeKohonen      = 2;
protected static final int typeBAM          = 3;

} // NQLNeural
