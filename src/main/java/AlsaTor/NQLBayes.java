package AlsaTor;

/**
 * Holds one pair of events. Each value has a flag that marks it as set; infer clears the flags
 * first, so each call uses only the values given now.
 */
public class NQLBayes {

	private NQL nql = null;
	
	// Probability results (as a values)
	private double A;			// P(A)
	private double B;			// P(B)
	private double B_given_A;		// P(B|A)
	private double B_given_not_A;	// P(B|~A)
	private double A_given_B;		// P(A|B)
	private double A_and_B;		// P(A,B)
	private double A_or_B;		// P(A_or_B)

	// Probabilities are set (valid) flags
	boolean bA;					// P(A)
	boolean bB;					// P(B)
	boolean bB_given_A;			// P(B|A)
	boolean bB_given_not_A;		// P(B|~A)
	boolean bA_given_B;			// P(A|B)
	boolean bA_and_B;			// P(A,B)
    boolean bA_or_B;    


	/***************************************************************
	* NQLBayes	Binds the Bayes functions to the owning NQL instance.
	*/
	public
	 NQLBayes( NQL nqlInit ) {
		nql = nqlInit;
	}

	/***************************************************************
	* BAYES(A,B)	Creates variables to hold two-way probabilities
	*    1. <-BAYES(A,B)
	*/
	public void
	 bayes(){
		nql.removeListSeparators();

		String A = nql.sItem[1];
		String B = nql.sItem[2];
		// An empty string marks a probability as not yet specified. infer checks for it to decide
		// which inputs it has.
		nql.vars.setVar( A, "" );
		nql.vars.setVar( B, "" );
		nql.vars.setVar( A + "|" + B, "" );
		nql.vars.setVar( B + "|" + A, "" );
		nql.vars.setVar( B + "|~" + A, "" );
		nql.vars.setVar( A + "," + B, "" );
		// Both orders are created because infer accepts the joint and union targets in either
		// order.
		nql.vars.setVar( B + "," + A, "" );
		nql.vars.setVar( A + "+" + B, "" );
		nql.vars.setVar( B + "+" + A, "" );
		// infer builds all its variable names from these, so BAYES must run before INFER.
		nql.sA = A;
		nql.sB = B;
	}

	/***************************************************************
	* Probability(target,value)	Stores the value of a probability variable.
	*    probability <- target, value
	*/
	public void
	 probability(){
		nql.removeListSeparators();
		nql.vars.setVar( nql.sItem[1], nql.argumentValue(2) );
	}

	/***************************************************************
	* INFER(target,value)	Computes the target probability
	*   <- P(A|B) -or- P(A,B) -or- P(A+B)
	*/
	public void
	 infer(){
		// Marked failed up front so every early return reports failure; only a branch that stores
		// a result clears it.
		nql.bFailed = true;
		Clear();

		// The last item is the location to put the result
		int nResultIndex = nql.vars.getVarIndex(nql.sItem[nql.nItems-1]);
		nql.removeListSeparators();

		// These contain the names of the A, B variables
		String A = nql.sA;
		String B = nql.sB;
		String sTarget = nql.sItem[1];

		// Computing P(A|B)
		if (sTarget.equals( A + "|" + B)) {

			// Get A and fail if not defined
			String s = nql.vars.getVar(A);
			if ( s.equals("") ) {
				nql.reportError("Cannot compute P(A|B) - P(A) has not been specified");
				return;
			}

			// Get B_given_A and fail if not defined
			String sB_given_A = nql.vars.getVar( B + "|" + A );
			if ( sB_given_A.equals("") ) {
				nql.reportError("Cannot compute P(A|B) - P(B|A) has not been specified");
				return;
			}

			// Get B or B_given_notA (we need one or the other)
			String sB = nql.vars.getVar(B);
			String sB_given_not_A = nql.vars.getVar( B + "|~" + A );
			if ( sB.equals("") && sB_given_not_A.equals("") ) {
				nql.reportError("Cannot compute P(A|B) - P(B) or P(B|~A) is required, neither been specified");
				return;
			}

			// Finally, we can compute the result
			SetA( Double.parseDouble(s) );
			SetB_given_A( Double.parseDouble(sB_given_A) );
			if ( !sB_given_not_A.equals("") )
				SetB_given_not_A( Double.parseDouble(sB_given_not_A) );
			if ( !sB.equals("") )
				SetB( Double.parseDouble(sB) );

			nql.sValue = Double.toString( ComputeA_given_B() );
			nql.vars.setVar( nResultIndex, nql.sValue );
			nql.bFailed = false;
			return;
		}

		// Computing P(A,B) -AND- P(B,A)
		if (sTarget.equals(A + "," + B) || sTarget.equals(B + "," + A)) {

			// Get A, B and the conditional probabilities
			String s = nql.vars.getVar(A);
			String sB = nql.vars.getVar(B);
			String sB_given_A = nql.vars.getVar(B + "|" + A);
			String sA_given_B = nql.vars.getVar(A + "|" + B);

			// At least one of A or B must be known
			if ( s.equals("") && sB.equals("")) {
				nql.reportError("Cannot compute P(A,B) - P(A) has not been specified");
				return;
			}

			// At least one of B_given_A or A_given_B must be known
			if ( sB_given_A.equals("") && sA_given_B.equals("") ) {
				nql.reportError("Cannot compute P(A,B) - P(B|A) has not been specified");
				return;
			}

			// One complete pair is needed: A with B|A, or B with A|B
			if ( (s.equals("") || sB_given_A.equals("")) && (sB.equals("") || sA_given_B.equals("")) ) {
				nql.reportError("Cannot compute P(A,B) - P(A) with P(B|A), or P(B) with P(A|B), is required");
				return;
			}

			// Only do this when A and B|A are known
			if ( !s.equals("") && !sB_given_A.equals("") ) {
				SetA( Double.parseDouble(s) );
				SetB_given_A( Double.parseDouble(sB_given_A) );
			}

			// Otherwise use B
			else {
				SetB( Double.parseDouble(sB) );
				SetA_given_B( Double.parseDouble(sA_given_B) );
			}

			nql.sValue = Double.toString( ComputeA_and_B() );
			nql.vars.setVar( nResultIndex, nql.sValue );
			nql.bFailed = false;
			return;
		}

		// Computing P(A+B) -AND- P(B+A)
		if (sTarget.equals(A + "+" + B) || sTarget.equals(B + "+" + A)) {

			// Get both A and B and fail if not defined
			String sA = nql.vars.getVar(A);
			String sB = nql.vars.getVar(B);
			String sA_and_B = nql.vars.getVar(A + "," + B);
			String sB_and_A = nql.vars.getVar(B + "," + A);

			// A and B values must be known
			if ( sA.equals("") ) {
				nql.reportError("Cannot compute P(A+B) - P(A) has not been specified");
				return;
			}
			if ( sB.equals("") ) {
				nql.reportError("Cannot compute P(A+B) - P(B) has not been specified");
				return;
			}

			// A_and_B OR B_and_A must be known
			if ( sA_and_B.equals("") && sB_and_A.equals("") ) {
				nql.reportError("Cannot compute P(A+B) - P(A,B) has not been specified");
				return;
			}

			SetA( Double.parseDouble(sA) );
			SetB( Double.parseDouble(sB) );

			if ( !sA_and_B.equals("") )
				SetA_and_B( Double.parseDouble(sA_and_B));
			else
				SetA_and_B( Double.parseDouble(sB_and_A));

			// Finally, we can compute the result
			nql.sValue = Double.toString( ComputeA_or_B() );
			nql.vars.setVar( nResultIndex, nql.sValue );
			// Unlike the other branches, this one also stores the result under the target's own
			// name.
			nql.vars.setVar( sTarget, nql.sValue );
			nql.bFailed = false;
			return;
		}

		// Error return
		nql.reportError("Cannot perform the computation - unrecognized probability type " + sTarget);
	}

	/***************************************************************
    * Clear		All probability values are initially set to invalid.
    *
	*/
	void
	 Clear() {
		bA = bB = bB_given_A = bB_given_not_A = bA_given_B = false;
	}
		
	/***************************************************************
	* SetA		Sets the probability that A is true
	*
	*/
	public void
	 SetA( double p ){
		A = p;
		bA = true;
	}

	/***************************************************************
	* SetB		Sets the probability that B is true
	*
	*/
	public void
	 SetB( double p ){
		B = p;
		bB = true;
	}

	/***************************************************************
	* SetB_given_A		Sets the probability that B given that A is true
	*
	*/
	public void
	 SetB_given_A( double p ){
		B_given_A = p;
		bB_given_A = true;
	}

	/***************************************************************
	* SetA_given_B		Sets the probability that A given that B is true
	*
	*/
	public void
	 SetA_given_B( double p ){
		A_given_B = p;
		bA_given_B = true;
	}

	/***************************************************************
	* SetB_given_not_A		Sets the probability that B given that A is false
	*
	*/
	public void
	 SetB_given_not_A( double p ){
		B_given_not_A = p;
		bB_given_not_A = true;
	}

	/***************************************************************
	* SetA_and_B		Sets the probability that A and B are true
	*
	*/
	public void
	 SetA_and_B( double p ){
		A_and_B = p;
		bA_and_B = true;
	}

	/***************************************************************
	* ComputeB - Compute the probability that B is true
	*
	*/
	public double
	 ComputeB() {
		// Total probability over A and not-A.
		B = A*B_given_A + (1-A)*B_given_not_A;
		bB = true;
		return B;
	}

	/***************************************************************
	* ComputeA_given_B - Compute the probability A was true given that B is true
	*
	*/
	public double
	 ComputeA_given_B() {
		// A B given for this call is used as is, and P(B|~A) is then ignored.
		if ( !bB ) ComputeB();
		// Bayes' rule. With A=0.01, B|A=0.9 and B|~A=0.1, B is 0.108 and the result is
		// 0.009/0.108, about 0.083. If B is 0, the result is NaN or Infinity.
		A_given_B = B_given_A*A / B;
		bA_given_B = true;
		return A_given_B;
	}	
	
	/***************************************************************
	* ComputeA_and_B - Compute the probability A and B were true
	*
	*/
	public double
	 ComputeA_and_B() {
		// When both pairs are flagged, the A|B times B product wins because it is assigned last.
		// A=0.3 with B|A=0.5 gives 0.15.
		A_and_B = 0;
		if (bB_given_A && bA )
		   A_and_B = B_given_A*A;
		if (bA_given_B && bB )
		   A_and_B = A_given_B*B;
		return A_and_B;
	}	
	
	/***************************************************************
	* ComputeA_or_B - Compute the probability either A or B were true
	*
	*/
	public double
	 ComputeA_or_B() {
		// Inclusion-exclusion. With A=0.3, B=0.4 and A,B=0.12, the result is 0.58. There is no
		// clamp to the 0..1 range.
		A_or_B = A + B - A_and_B;
		bA_or_B = true;
		return A_or_B;
	}	
	
}
