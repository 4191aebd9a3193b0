package AlsaTor;

//-------------------------------------------------------------------------------------------------
// Fuzzy functions class
//-------------------------------------------------------------------------------------------------
public class NQLFuzzy {

	/**
	 * Fuzzy-condition statements. evaluate() passes arguments to condition() on the shared pNQL
	 * stack, and is() or otherwise() then set the result.
	 */
	public NQL pNQL;

//----------------------------------------------------------------------------------------------
// Constructor
//----------------------------------------------------------------------------------------------
	public NQLFuzzy (NQL nql) {
		pNQL = nql;
	}
	
//----------------------------------------------------------------------------------------------
//	Condition with name as first parameter and then 1 or more additional parameters.
//--------------------------------------------------------------------------------------------------
	void condition() {
		// Outside evaluation nothing is bound or popped. The statement is only marked failed, with
		// control type 1.
		if ( pNQL.bEvaluating ) {
			pNQL.removeListSeparators();

			// sItem[1] is the condition name. It is captured here because the shift below
			// overwrites it.
			String sConditionName = pNQL.sItem[1];

			// remove the condition name argument, the remaining arguments will be the ones that are passed in
			for ( int i=1; i<pNQL.nItems; i++ ) {
				pNQL.sItem[i] = pNQL.sItem[ i + 1 ];
				pNQL.nItemType[i] = pNQL.nItemType[ i + 1 ];
			}
			pNQL.nItems--;

			// verify the incoming params match those expected
			String sValue = pNQL.stack.popString();
			if ( Integer.valueOf(sValue).intValue() != pNQL.nItems-1 ) {
				sValue = new StringBuffer().append("Condition ").append(sConditionName).
				append(" called with incorrect number of parameters ("  ).
				append(String.valueOf(pNQL.nItems-1)).append(" expected)"  ).toString();
				pNQL.reportError( sValue );
				return;
			}

			// we now have a fast data stack that will be used to trade parameters between routines

			if ( pNQL.nConditionLevels + 1 >= pNQL.MAX_NESTING_LEVEL ) {
      	pNQL.reportError( "Cannot evaluate condition - maximum nesting levels exceeded" );
			} else {

      	// verify we're not recursive
				for ( int c=1; c<=pNQL.nConditionLevels; c++ ) {
					if ( pNQL.sCondName[c] == sConditionName || ( sConditionName != null && sConditionName.equals( pNQL.sCondName[c] ) ) ) {
						pNQL.reportError( new StringBuffer().append("Cannot recursively evaluate condition "  ).append(sConditionName).toString() );
						return;
					}
				}

				pNQL.nConditionLevels++;
				pNQL.sCondName[pNQL.nConditionLevels] = sConditionName;
				pNQL.nCondSaveVarCount[pNQL.nConditionLevels] = 0;

				// Only variable items (type 1) take a value from the stack. Because evaluate()
				// pushed arguments last to first, argument 1 is popped first.
				for ( int i=1; i<pNQL.nItems; i++ ) {
					if ( pNQL.nItemType[i] == 1 ) { // argument is a variable
						int nVar = pNQL.vars.getVarIndex( pNQL.sItem[i] ); // find the variable

						pNQL.nCondSaveVarCount[pNQL.nConditionLevels]++;
						// The variable's index and current value are saved per level at parameter
						// position i, not at the running count. This happens before the argument
						// value overwrites the variable.
						pNQL.nCondSaveVarIndex[pNQL.nConditionLevels][i] = nVar;
						pNQL.sCondSaveVarValue[pNQL.nConditionLevels][i] = pNQL.vars.getVar( nVar );

						pNQL.addToExecutionLog( new StringBuffer( "Preserving ").
							append(pNQL.vars.getName( nVar ) ).append(" value of " ).
							append(pNQL.vars.getVar( nVar ) ).toString() );

						pNQL.vars.setVar( nVar, pNQL.stack.popString() ); // pull in argument value from stack
					}
				}

				// everything is set, we can mark the current active condition block and reset some values
				pNQL.nLastControlType = 9;			 // track the last comparison made
				// The result is held in the variable named after the condition. It starts as "0"
				// until IS or OTHERWISE sets it.
				pNQL.nConditionVar = pNQL.vars.getVarIndex( sConditionName ); // we'll track results of our conditions in this mystery var
				pNQL.vars.setVar( pNQL.nConditionVar, "0" );	 // initialize it as false

			} // nConditionLevels

		} else { // !bEvaluating

			pNQL.nLastControlType = 1;
			pNQL.bFailed = true;

		}

	}

//--------------------------------------------------------------------------------------------------
//	Fuzzy evaluate.
//--------------------------------------------------------------------------------------------------
	void evaluate() {

		// The label has the form "condition_<name>:". For example, a condition "hot" gives
		// "condition_hot:".
		pNQL.bEvaluating = true;
		pNQL.bCall = true;				 	    	// we're a fuzzy condition; evaluate our invocation
		pNQL.sLabel = new StringBuffer().append("condition_").append(pNQL.sItem[1] ).append(":" ).toString();

		pNQL.nCallLevel++;
		int nGap = 1;
		// This drops the name and an optional comma after it. For example, with items name , a b
		// and nItems=5, the gap is 2: a and b move to slots 1..2 and nItems becomes 3.
		if ( pNQL.nItems > 2 && ",".equals( pNQL.sItem[2] ) ) nGap++;

		for ( int i=1; i<pNQL.nItems-nGap; i++ ) {
			pNQL.sItem[i] = pNQL.sItem[i + nGap];
			pNQL.nItemType[i] = pNQL.nItemType[i+nGap];
			pNQL.nItemIndex[i] = pNQL.nItemIndex[i+nGap];
		}
		pNQL.nItems -= nGap;					          // our statement length is reduced to match what those parameters would be after removing the condition name
		// Expressions are reduced after the shift, so they are computed from the caller's
		// arguments.
		pNQL.reduceExpressions();    							// compute the value of any expressions that must be evaluated at call level as opposed to define level

		String sValue;
		// Arguments are pushed from last to first, which leaves argument 1 on top for condition()
		// to pop first.
		for ( int i=pNQL.nItems-1; i>0; i-- ) {	 // now that our action list has been adjusted, push arguments onto the stack to pass to the fuzzy routine
			sValue = pNQL.argumentValue(i); 				    // get the value of the argument we want to push onto the stack (works for literal values or variables)
			pNQL.stack.pushString( sValue );		 					// push the argument value onto the stack
		}

		sValue = String.valueOf( pNQL.nItems-1 );   // push how many arguments we pushed onto the stack so the fuzzy routine can verify the same number was expected
		pNQL.stack.pushString( sValue );
	}

//--------------------------------------------------------------------------------------------------
//	Is
//--------------------------------------------------------------------------------------------------
	void is() {
		pNQL.reduceExpressions();

		if ( pNQL.bInCondition ) {
			// An optional second item that evaluates to 0 skips the statement. Text that is not an
			// integer throws.
			if ( pNQL.nItems > 2 && Integer.valueOf( pNQL.argumentValue(2) ).intValue() == 0 )	return;

			String sValue;
			sValue = pNQL.sItem[1];

			float fValue;				
			try {
				fValue = (Float.valueOf( sValue ) ).floatValue();
			} catch (NumberFormatException e1) {
				fValue = 0;
				sValue = "0";
			}
			// Values are clamped to the range 0..1. For example, "1.7" is stored as "1.0", "-2" as
			// "0.0", and "0.25" unchanged. The log still shows the value as written.
			if ( fValue < 0 ) sValue = "0.0";
			if ( fValue > 1 ) sValue = "1.0";

			pNQL.vars.setVar( pNQL.nConditionVar, sValue );
			// Once this is set, a later OTHERWISE in the same block leaves the result alone.
			pNQL.bHaveConditionValue = true;
			pNQL.addToExecutionLog( new StringBuffer().append("  ").append(pNQL.vars.getName( pNQL.nConditionVar ) ) .append(" = " ).append(pNQL.sItem[1]).toString() );

		} else {
			pNQL.reportError( "Cannot IS - not in a condition block" );
		}
	}

//--------------------------------------------------------------------------------------------------
//	Otherwise
//--------------------------------------------------------------------------------------------------
	void otherwise() {
		pNQL.reduceExpressions();
		if ( pNQL.bInCondition ) {

			// OTHERWISE applies only when no IS has already set the condition value.
			if ( pNQL.bHaveConditionValue == false ) { // we don't have a conditional value for a condition
				String sValue = pNQL.sItem[1];

				// verify value is in range 0.0 to 1.0 and constrain it if its not
				float fValue;
				try {
					fValue = Float.valueOf( sValue ) .floatValue();
				} catch (NumberFormatException e2) {
					fValue = 0;
					sValue = "0";
				}
				if ( fValue < 0 ) sValue = "0.0";
				if ( fValue > 1 ) sValue = "1.0";

				pNQL.vars.setVar( pNQL.nConditionVar, sValue );									// store our condition result

				pNQL.bHaveConditionValue = true;																	// indicate we have a condition value
				pNQL.addToExecutionLog( new StringBuffer().append("  "  ).append(pNQL.vars.getName( pNQL.nConditionVar ) ) .append(" = " ).append(pNQL.sItem[1]).toString() );
			}

		} else {
			pNQL.reportError( "Cannot OTHERWISE - not in a condition block" );
		}
	}
}
