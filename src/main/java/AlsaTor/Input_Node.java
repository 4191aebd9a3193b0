package AlsaTor;

//
// Input Layer Neuron (Uses Base Neuron Layer)
//
class Input_Node extends Base_Node
{
	//===============================================
	// Alternate Constructors
	//===============================================
	// DEFAULT: 1 Node in Input Layer
	Input_Node() { super(1,1); 	Input_Node_CMN(1); }

	// Constructor: with layer size
	Input_Node( int size ) { super(size,size); Input_Node_CMN(size); }

	// Shared Method between Constructors
	 void Input_Node_CMN( int size )
	{
		// Clears the error and value slots for all size entries of the layer, so a new input layer
		// starts from zero.
		for ( int i = 0; i < size; i++ )
		{
			error[i] = 0.0;
			value[i] = 0.0;
		}
	}

	//============================================================================
	// Get_Name()
	//============================================================================
	// DESCRIPTION: Returns String of the Name of the Neural Layer
	//----------------------------------------------------------------------------
	// RETURNS: Layer Name
	//----------------------------------------------------------------------------
	// PARAMETERS: NONE
	//============================================================================
	protected String Get_Name() // Gets Layer's Name
	{
		// Returns the fixed label "INPUT_NODE" for every instance, whatever the layer size.
		String name = "INPUT_NODE";
		return name;
	}
}
