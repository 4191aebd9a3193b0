package AlsaTor;

/**
 *  Item types used in the expression item list:
 *
 *    1 = variable
 *    2 = value
 *    3 = function
 *    4 = operator
 */
public class NQL
{
    public Variables vars = null;
    public boolean      bMatchIgnoreCase = true; // When true, comparison is case independent
    /**
     * Selects float or integer handling for arithmetic, ordering comparisons and AND/OR. The fuzzy
     * operators ignore it.
     */
    private boolean     bMathFloat = false; // When true, arithmetic is done in floating point
    /**
     * Appended once for each character the PAD operator's left operand is short of the requested
     * size.
     */
    String       sPadValue = new String(); // pad string used by the PAD operator
    /**
     * Only the values 84 and 85 are tested in this method; they make a single "=" compare instead
     * of assign.
     */
    int       nVerb = 0;
    public int       nItems = 0; // item count
    /**
     * The three arrays are parallel and have a fixed capacity of 255 cells, and entry k of each
     * describes the same item.
     */
    public String    []sItem = new String[255]; // item text
    public int       []nItemType = new int[255]; // item type
    public int       []nItemIndex = new int[255]; // item index

    /////////////////////////////////////////////////////////////////////
    // ReduceExpressions
    //
    //   Reduce the array of expression terms and operators by
    //   evaluating the operators and substituting the single value for
    //   the text of the expression.
    //
    //   Eliminates the [term][operator][term] discreet operation
    //   and substitutes the value of the result in place.
    //
    //   Operators are evaluated in passes; pass 5 evaluates all of them:
    //
    //     0) * /                                  (multiplication / division)
    //     1) + -                                  (addition / subtraction)
    //     2) | & = |= += -= *= /= PAD             (concatenation, assignment, pad)
    //     3) == != <> < <= > >= ~ LIKE            (comparison, pattern matching)
    //     4) && || AND OR ^& ^| FUZZYAND FUZZYOR  (logical, fuzzy operators)
    //
    /////////////////////////////////////////////////////////////////////
    public void reduceExpressions()
    {
        // Works in place on sItem, nItemType and nItemIndex, with nItems as the live length. On
        // success the list holds the reduced values; on error, reportError is called and the
        // method returns early.
        try
        {
            int i = 0;
            int j = 0;
            int nArg1Type = 0; //type of argument 1 (prior to operator): 1=variable, 2=constant
            int nArg2Type = 0; //type of argument 2 (after the operator): 1=variable, 2=constant
            int nOprType = 0;  //type of operator
            int nVar1 = 0;
            int nVarIndex = 0;
            int nReductions = 0;
            String sOpr = "";
            String sValue1 = "";
            String sValue2 = "";

            boolean bArg1MustBeIdentifier = false;
            boolean bDoOperation = false;

            boolean bShiftListBy1 = false;
            boolean bShiftListBy2 = false;

            /////////////////////////////////////////////////////////////
            // CONVERT VARIABLES TO THEIR VALUES
            /////////////////////////////////////////////////////////////
            for(i=1; i<nItems; i++)
            {
                // Starts at 1, so item 0 is never converted here. A variable directly followed by
                // a single "=" keeps type 1, so the assignment can look up its index and write to
                // it.
                if(nItemType[i] == 1)
                {
                    // If a variable and not on the left side of equation, get the variable value.
                    // Left side refers to the variable to assign a value to.
                    if(!((i+1 < nItems) && (i+1 < nItems) && (sItem[i+1].equals("="))))
                    {
                        sItem[i] = vars.getVar(sItem[i]);
                        nItemType[i] = 2;
                    }
                }
            }

            // For these verbs a single "=" is a comparison.
            if((nVerb == 84) || (nVerb == 85))
            {
                // This runs after variables were converted, so a variable left of "=" is still
                // type 1 even when that "=" becomes a comparison. The type-1 branch of the first
                // argument switch then fetches its value.
                for(i=0; i<nItems; i++)
                {
                    if((nItemType[i] == 4) && (sItem[i].equals("=")))
                    {
                        sItem[i] = "==";
                    }
                }
            }

            // Passes 0 to 4 each evaluate only their own tier of operators, and pass 5 evaluates
            // all of them together. In 2 + 3 * 4, pass 0 reduces 3 * 4 to 12 and pass 1 then gives
            // 14.
            for(int nPass=0; nPass<=5; nPass++)
            {

                // Auto Concatenation
                autoConcatenate();
                // Remove Spurious Parentheses
                while(removeSpuriousParentheses())
                {
                    // This is still inside the body of the current for iteration, so setting nPass
                    // to 0 makes this iteration run as pass 0. It is not skipped ahead to pass 1.
                    nPass = 0;  // restart
                    autoConcatenate();
                }

                //
                //   Create equation for evaluation of four terms:
                //
                //        arg1, operator, arg2, replacement
                //
                //   Examine each item of expression in reverse order starting with
                //   the result and moving back until we get to both operator arguments.
                //
                i = nItems-1;
                // When item 0 is a function (type 3), i stops at 3, so the function name can never
                // be taken as a left argument. Otherwise i stops at 2 and item 0 may be one.
                int nMax = (nItemType[0] == 3 ? 3 : 2);
                // Scanning runs right to left, so operators of the same pass group from the right.
                // For 8 - 3 - 2, the pass first reduces 3 - 2 to 1 and then 8 - 1 to 7. Chained
                // assignment relies on this order: a = b = 3 sets b first, then a.
                while(i >= nMax)
                {
                    // Check if both arguments and operator are defined yet.
                    nArg1Type = nItemType[i-2];
                    nOprType  = nItemType[i-1];
                    nArg2Type = nItemType[i];
                    sOpr = sItem[i-1];
                    // The flags are reset for every triple, so a shift from an earlier step never
                    // carries over.
                    bDoOperation = false;
                    bShiftListBy1 = false;
                    bShiftListBy2 = false;

                    // An operation needs the pattern value-or-variable, operator,
                    // value-or-variable. Commas are excluded so that list arguments are never
                    // combined with each other.
                    if(((nArg1Type==1) || (nArg1Type==2)) && (nOprType==4) && ((nArg2Type==1) || (nArg2Type==2))
                            && !(sOpr.equals(",")))
                    {
                        bDoOperation = true;
                    }

                    if(bDoOperation)
                    {
                        // Get argument 1, data or variable to retrieve data from.
                        switch(nArg1Type)
                        {
                            case 1: // variable type
                                // nVar1 is assigned only here. The assignment cases write back
                                // through it, so they use the variable index found for the left
                                // argument of this triple.
                                nVar1 = vars.getVarIndex(sItem[i-2]);  // set destination variable
                                sValue1 = vars.getVar(nVar1);         // first arg is left side
                                break;

                            case 2: // items are values
                                sValue1 = sItem[i-2];       // first arg is left side
                                break;

                            default:
                                sValue1 = "";
                                reportError("Syntax error - improper combination of operators and terms.");
                                return;
                        }

                        // Get argument 2, data or variable to retrieve data from.
                        switch(nArg2Type)
                        {
                            case 1: // variable type
                                nVarIndex = vars.getVarIndex(sItem[i]);  // index of source variable
                                sValue2 = vars.getVar(nVarIndex);         // second arg is right side
                                break;

                            case 2: // items are values
                                sValue2 = sItem[i];          // second arg is right side
                                break;

                            default:
                                sValue2 = "";
                                reportError("Syntax error - improper combination of operators and terms.");
                                return;
                        }

                        /////////////////////////////////////////////////////////////
                        // PERFORM OPERATION
                        /////////////////////////////////////////////////////////////
                        //
                        /*
                         *   Peform the actual operation and replace the result back into
                         *   the leftmost argument's cell.
                         */
                        bArg1MustBeIdentifier = false; // default

                        // Determine the operator
                        int nOprIndex = -1;

                        ///////////////////
                        // Concatenation //
                        ///////////////////

                        //Floating point
                        if(bMathFloat)
                        {
                            if(sOpr.equals("|"))         nOprIndex = 0;
                            else if(sOpr.equals("&"))    nOprIndex = 0;

                            else if(sOpr.equals("+"))    nOprIndex = 1;
                            else if(sOpr.equals("-"))    nOprIndex = 2;
                            else if(sOpr.equals("*"))    nOprIndex = 3;
                            else if(sOpr.equals("/"))     nOprIndex = 4;
                        }
                        else //Integer arithmetic
                        {
                            if(sOpr.equals("|"))       nOprIndex = 0;
                            else if(sOpr.equals("&"))  nOprIndex = 0;

                            else if(sOpr.equals("+"))  nOprIndex = 1;
                            else if(sOpr.equals("-"))  nOprIndex = 2;
                            else if(sOpr.equals("*"))  nOprIndex = 3;
                            else if(sOpr.equals("/"))  nOprIndex = 4;
                        }

                        // Starts a new if chain. "=" matches nothing above, and any operator
                        // matched nowhere leaves -1, which falls to the default error.
                        if(sOpr.equals("="))          nOprIndex = 6;

                        else if(sOpr.equals("|="))   {nOprIndex =  7; bArg1MustBeIdentifier = true;}
                        else if(sOpr.equals("+="))   {nOprIndex =  8; bArg1MustBeIdentifier = true;}
                        else if(sOpr.equals("-="))   {nOprIndex =  9; bArg1MustBeIdentifier = true;}
                        else if(sOpr.equals("*="))   {nOprIndex = 10; bArg1MustBeIdentifier = true;}
                        else if(sOpr.equals("/="))   {nOprIndex = 11; bArg1MustBeIdentifier = true;}

                        else if(sOpr.equals("=="))   nOprIndex = 12;
                        else if(sOpr.equals("!="))   nOprIndex = 13;
                        else if(sOpr.equals("<>"))   nOprIndex = 13;  // synonym for !=


                        else if(sOpr.equals("<"))    nOprIndex = 14;
                        else if(sOpr.equals("<="))   nOprIndex = 15;

                        else if(sOpr.equals(">"))    nOprIndex = 16;
                        else if(sOpr.equals(">="))   nOprIndex = 17;

                        else if(sOpr.equals("&&"))   nOprIndex = 18;
                        else if(sOpr.equals("AND"))  nOprIndex = 18;

                        else if(sOpr.equals("||"))   nOprIndex = 19;
                        else if(sOpr.equals("OR"))   nOprIndex = 19;

                        else if(sOpr.equals("("))    nOprIndex = 20;
                        else if(sOpr.equals(")"))    nOprIndex = 21;

                        else if(sOpr.equals("~"))    nOprIndex = 22;
                        else if(sOpr.equals("LIKE")) nOprIndex = 22;

                        // PAD function when two operands
                        else if(sOpr.equals("PAD"))  nOprIndex = 23;

                        else if(sOpr.equals("^&"))   nOprIndex = 24;
                        else if(sOpr.equals("FUZZYAND"))  nOprIndex = 24;

                        else if(sOpr.equals("^|"))   nOprIndex = 25;
                        else if(sOpr.equals("FUZZYOR"))  nOprIndex = 25;

                        // Check if argument1 needs to be variable
                        if(bArg1MustBeIdentifier)
                        {
                            // The check reads the item's type, so the left item must still be type
                            // 1 at this point.
                            if(nItemType[i-2] != 1)
                            {
                                reportError("Operator requires preceding argument to be a variable name: "+sOpr);
                                return;
                            }
                        }

                        switch(nOprIndex)
                        {
                            /////////////////////////////
                            // Concatenate
                            //////////////////////////////
                            case  0: //|
                                // Outside its pass, bDoOperation is cleared so that nothing is
                                // shifted and the scan steps one item left.
                                if((nPass==5) || (nPass==2)) //run concat on pass 2 or 5
                                {
                                    sItem[i-2] = sValue1 + sValue2;
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else
                                {
                                    bDoOperation = false;
                                }

                                break;


                            /////////////////////////////
                            // Addition
                            //////////////////////////////
                            case  1: //+
                                if((nPass==5) || (nPass==1))  //run add on pass 1 or 5
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) + toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) + toInt(sValue2));

                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;

                                break;

                            /////////////////////////////
                            // Subtraction
                            //////////////////////////////
                            case  2: //-
                                if((nPass==5) || (nPass==1))  //run subtract on pass 1 or 5
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) - toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) - toInt(sValue2));

                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;

                                break;

                            /////////////////////////////
                            // Multiplication
                            //////////////////////////////
                            case  3: //*
                                if((nPass==5) || (nPass==0)) //run multiplication on pass 0 or 5
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) * toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) * toInt(sValue2));
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Division
                            //////////////////////////////
                            case 4: //  /
                                if((nPass==5) || (nPass==0))
                                {
                                    if(bMathFloat)
                                    {
                                        // Division by zero does not stop evaluation. "ERR" becomes
                                        // an ordinary value (type 2) that later operators consume
                                        // like any other text.
                                        if(toFloat(sValue2) == 0f) sItem[i-2] = "ERR";
                                        else
                                        {
                                            sItem[i-2] = "" + (toFloat(sValue1) / toFloat(sValue2));
                                            sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                        }
                                    }
                                    else
                                    {
                                        // Integer division truncates toward zero, so 7 / 2 gives 3
                                        // and -7 / 2 gives -3.
                                        if(toInt(sValue2) == 0) sItem[i-2] = "ERR";
                                        else sItem[i-2] = "" + (toInt(sValue1) / toInt(sValue2));
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Unused
                            //////////////////////////////
                            case  5:
                                break;

                            /////////////////////////////
                            // Assignment - replace
                            //////////////////////////////
                            case  6:
                                if((nPass==5) || (nPass==2))
                                {
                                    // The assigned value also replaces the left cell, so the
                                    // assignment yields a value. This lets a = b = 3 pass 3 on to
                                    // a.
                                    vars.setVar(nVar1, sValue2);
                                    sItem[i-2] = sValue2;
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;

                                break;

                            /////////////////////////////
                            // Assignment - concatenate
                            //////////////////////////////
                            case  7:
                                if((nPass==5) || (nPass==2))
                                {

                                    sItem[i-2] = sValue1 + sValue2;
                                    // The concatenated text is both stored in the variable and
                                    // left as the expression value.
                                    vars.setVar(nVar1, sItem[i-2]);   //write back to variable
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;

                                break;

                            /////////////////////////////
                            // Assignment - add
                            //////////////////////////////
                            case  8:
                                if((nPass==5) || (nPass==2))
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) + toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) + toInt(sValue2));

                                    vars.setVar(nVar1, sItem[i-2]);   //write back to variable
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Assignment - subtract
                            //////////////////////////////
                            case  9:
                                if((nPass==5) || (nPass==2))
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) - toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) - toInt(sValue2));

                                    vars.setVar(nVar1, sItem[i-2]);    //write back to var
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Assignment - multiply
                            //////////////////////////////
                            case 10:
                                if((nPass==5) || (nPass==2))
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) * toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) * toInt(sValue2));

                                    vars.setVar(nVar1, sItem[i-2]);    //write back to var
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Assignment - divide
                            //////////////////////////////
                            case 11:
                                if((nPass==5) || (nPass==2))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue2) == 0f) sItem[i-2] = "ERR";
                                        else sItem[i-2] = "" + (toFloat(sValue1) / toFloat(sValue2));
                                    }
                                    else
                                    {
                                        if(toInt(sValue2) == 0) sItem[i-2] = "ERR";
                                        else sItem[i-2] = "" + (toInt(sValue1) / toInt(sValue2));
                                    }
                                    nItemType[i-2] = 2;
                                    vars.setVar(nVar1, sItem[i-2]);     //write back to variable

                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - equal-to
                            //////////////////////////////
                            case 12:
                                if((nPass==5) || (nPass==3))
                                {
                                    // Case folding applies only to == and != because these compare
                                    // text. The ordering comparisons are numeric and ignore this
                                    // flag.
                                    if(bMatchIgnoreCase)
                                    {
                                        sValue1 = sValue1.toLowerCase();
                                        sValue2 = sValue2.toLowerCase();
                                    }

                                    if(sValue1.equals(sValue2))   // values are equal
                                    {
                                        // Comparison and logical results are the text "1" or "0",
                                        // which the logical operators later read back as numbers.
                                        sItem[i-2] = "1";        // result is "true"
                                    }
                                    else
                                    {
                                        sItem[i-2] = "0";
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - not-equal-to
                            //////////////////////////////
                            case 13:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMatchIgnoreCase)
                                    {
                                        sValue1 = sValue1.toLowerCase();
                                        sValue2 = sValue2.toLowerCase();
                                    }

                                    if(!sValue1.equals(sValue2))   // values are not equal
                                    {
                                        sItem[i-2] = "1";  //result is "true", data not equal to data.
                                    }
                                    else
                                    {
                                        sItem[i-2] = "0";
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - less-than
                            //////////////////////////////
                            case 14:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue1) < toFloat(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) < toInt(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - less-or-equal
                            //////////////////////////////
                            case 15:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue1) <= toFloat(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) <= toInt(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - greater-than
                            //////////////////////////////
                            case 16:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue1) > toFloat(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) > toInt(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - greater-or-equal
                            //////////////////////////////
                            case 17:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue1) >= toFloat(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) >= toInt(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Logical - AND
                            //////////////////////////////
                            case 18:
                                if((nPass==5) || (nPass==4))
                                {

                                    if(bMathFloat)
                                    {
                                        // A value counts as true when it is non-zero in the
                                        // current arithmetic mode.
                                        if(toFloat(sValue1) != 0f && (toFloat(sValue2) != 0f))
                                        {
                                            sItem[i-2] = "1";
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) != 0 && (toInt(sValue2) != 0))
                                        {
                                            sItem[i-2] = "1";
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Logical - OR
                            //////////////////////////////
                            case 19:
                                if((nPass==5) || (nPass==4))
                                {
                                    if(bMathFloat)
                                    {
                                        // The result is 0 only when both operands are zero; any
                                        // non-zero operand gives 1.
                                        if(toFloat(sValue1) == 0f && (toFloat(sValue2) == 0f))
                                        {
                                            sItem[i-2] = "0"; // not true
                                        }
                                        else
                                        {
                                            sItem[i-2] = "1";      // one or the other is #0
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) == 0 && (toInt(sValue2) == 0))
                                        {
                                            sItem[i-2] = "0"; // not true
                                        }
                                        else
                                        {
                                            sItem[i-2] = "1";      // one or the other is #0
                                        }
                                    }

                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Parentheses - open
                            //////////////////////////////
                            case 20:
                                bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Parentheses - close
                            //////////////////////////////
                            case 21:
                                bDoOperation = false;
                                break;


                            // LIKE - always evaluates to "0"
                            case 22:
                                if((nPass==5) || (nPass==3))
                                {
                                    sItem[i-2] = "0";
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;


                            // PAD - pads the left value with sPadValue up to the
                            // given size, or truncates it to that size.
                            case 23:
                                if((nPass==5) || (nPass==2))
                                {   //run pad on pass 2 or 5
                                    // The size comes from the right operand, and the operand to
                                    // pad or cut is on the left. sPadValue is appended once per
                                    // missing character, so a pad string longer than one character
                                    // overshoots the size. "ab" PAD 5 with pad "." gives "ab...",
                                    // and "abcdef" PAD 3 gives "abc".
                                    int nSize = toInt(sValue2);
                                    int nLen = sValue1.length();
                                    if(nSize >= nLen)
                                    {
                                        StringBuffer buff = new StringBuffer(sValue1);
                                        for(int n=nLen; n<nSize; n++)
                                        {
                                            buff.append(sPadValue);
                                        }
                                        sValue1 = buff.toString();
                                    }
                                    else
                                    {
                                        // A negative size makes substring throw, which the catch
                                        // at the end of the method reports.
                                        sValue1 = sValue1.substring(0,nSize);
                                    }
                                    sItem[i-2] = sValue1;
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;


                            // (^&) Fuzzy AND - the smaller value
                            case 24:

                                if((nPass==5) || (nPass==4))
                                {

                                    // Fuzzy AND always compares as floating point, whatever
                                    // bMathFloat is. It returns the original text of the smaller
                                    // operand, and the left one on a tie, so "0.50" ^& "1" gives
                                    // "0.50".
                                    if(toFloat(sValue1) <= toFloat(sValue2))
                                    {
                                        sItem[i-2] = sValue1;
                                    }
                                    else
                                    {
                                        sItem[i-2] = sValue2;
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            // (^|) Fuzzy OR - the larger value
                            case 25:

                                if((nPass==5) || (nPass==4))
                                {

                                    // Fuzzy OR also compares as floating point and returns the
                                    // original text of the larger operand, and the left one on a
                                    // tie.
                                    if(toFloat(sValue1) >= toFloat(sValue2))
                                    {
                                        sItem[i-2] = sValue1;
                                    }
                                    else
                                    {
                                        sItem[i-2] = sValue2;
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            // Only operators missing from the lookup above reach this branch;
                            // every mapped index has its own case.
                            default:
                                reportError("Unrecognized operator: "+sOpr);
                                return;
                        } // of PERFORM OPERATION
                    }

                    ////////////////////////////////////////////////
                    // DELETE OPERATOR
                    ////////////////////////////////////////////////
                    if(bShiftListBy1)
                    {
                        for(j=i-1; j<nItems; j++)
                        {
                            sItem[j] = sItem[j+1];
                            nItemType[j] = nItemType[j+1];
                            nItemIndex[j] = nItemIndex[j+1];
                        }
                        i--;
                        nItems--;
                        nReductions++;
                    }

                    ////////////////////////////////////////////////
                    // DELETE OPERATOR & RIGHT ARGUMENT
                    ////////////////////////////////////////////////
                    //
                    //   The result stays in the left argument's cell; the
                    //   operator and right argument are removed from the list.
                    if(bShiftListBy2)
                    {
                        // Moves everything from i+1 onward two cells left, over the operator and
                        // the right argument. The loop reads up to index nItems+1, so the arrays
                        // must keep two spare cells beyond nItems.
                        for(j=i-1; j<nItems; j++)
                        {
                            sItem[j] = sItem[j+2];
                            nItemType[j] = nItemType[j+2];
                            nItemIndex[j] = nItemIndex[j+2];
                        }
                        // The result sits in cell i-2, so after this step i points at the result.
                        // It can then serve as the right argument of the next operator to its
                        // left.
                        i-=2;
                        nItems-=2;
                        nReductions++;
                    }

                    // If no operation was performed, back up to previous operator.
                    if(!bDoOperation) i--;
                    // Runs after every step because a reduction can leave a value next to a value,
                    // or a parenthesis around a single value, which the next triple would
                    // otherwise not match.
                    autoConcatenate();
                    // Remove Spurious Parentheses
                    while(removeSpuriousParentheses())
                    {
                        // Setting nPass to -1 makes the rest of this scan a no-op, because no
                        // operator's pass test matches -1. The scan then runs i down to the end of
                        // the list, and the for increment restarts evaluation at pass 0 on the
                        // whole list, so operators freed from parentheses get full precedence
                        // handling.
                        nPass = -1;  // restart
                        i = nItems -1;
                        autoConcatenate();
                    }
                } // of loop that advances through all items in expression
            }// of for(nPass);
            // Commas are removed only after all passes, so until then they keep neighbouring list
            // arguments from being reduced together.
            removeListSeparators();
            /////////////////////////////////////////////////////////////
            // ERROR CHECK
            /////////////////////////////////////////////////////////////
            for(i=0; i<nItems; i++)
            {
                // Report error if any parentheses remain
                if(nItemType[i]==4 && (sItem[i].equals("(") || sItem[i].equals(")")))
                {
                    reportError("Syntax error: unresolved parentheses in expression");
                    return;
                }
                // Check for adjacent operators
                if(i<nItems-1 && nItemType[i]==4 && nItemType[i+1]==4 && !sItem[i].equals(",") && !sItem[i+1].equals(","))
                {
                    reportError("Syntax error: adjacent operators in expression");
                    return;
                }
            }

        }   // of try
        catch(Exception e)
        {
            // Any runtime exception ends up here, for example a negative PAD size. Items already
            // reduced keep their new text, so the list is left partly reduced.
            reportError("Exception in ReduceExpressions()");
        }
    }


}
