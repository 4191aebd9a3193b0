/*
 * Runs the SORTMETHOD, SORT and SORTFILE statements for the NQL object it holds. It sorts strings
 * taken from an indexed variable array or read line by line from a file. SORTMETHOD stores the
 * chosen algorithm in nSortType, which persists for later statements on this object. SORT and
 * SORTFILE each reset the order to ascending, read an optional order argument, gather their
 * strings and pass them to SortStrings. SortStrings runs one of six in-place algorithms, each with
 * a case-sensitive and a compareToIgnoreCase variant, then reverses the array for descending
 * order. Results go back to the variables or the file, and failures are reported through pNQL and
 * its bFailed flag.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * One instance serves one NQL object; the algorithm choice and the order flag are instance state
 * shared by every statement run through it.
 */
public class NQLSort {

  // constants
  public final int SRT_BUBBLE = 0;
  /**
   * These codes, with SRT_BUBBLE above, are the only values SortStrings accepts; any other
   * nSortType makes it return false without sorting.
   */
  public final int SRT_HEAP   = 1;
  public final int SRT_INSERT = 2;
  public final int SRT_MERGE  = 3;
  public final int SRT_QUICK  = 4;
  public final int SRT_SHELL  = 5;

  // variables
  public NQL pNQL;                                 // pointer to this instance of NQL
  /**
   * Reset to true at the start of every SORT and SORTFILE, so a descending request never carries
   * over to the next statement.
   */
  private boolean bAscending;                      // sort order flag
  /**
   * Set only by SORTMETHOD and kept until the next SORTMETHOD; heap sort unless changed.
   */
  private int nSortType = SRT_HEAP;                // sort algorithm



  /**
   * Starts with ascending order and heap sort; the NQL reference supplies arguments, variables,
   * error reporting and the failure flag.
   */
  public NQLSort(NQL nql) {
    pNQL        = nql;
    bAscending  = true;
    nSortType   = SRT_HEAP;
  }



  /*
   *   SORTMETHOD statement
   */
  void sortmethod() {
    // Fewer than two items means no method name was given; an error is reported and nSortType
    // keeps its previous value.
    if (pNQL.nItems < 2) {
      pNQL.reportError("Invalid statement - argument missing.");
    } else {
      // Lowercasing lets the name match in any case, so "Quick" selects SRT_QUICK, and it rewrites
      // sItem[1] in place; an unrecognised name reports a syntax error and leaves nSortType
      // unchanged.
      pNQL.sItem[1] = pNQL.sItem[1].toLowerCase();
      if (pNQL.sItem[1].compareTo("bubble") == 0) {
        nSortType = SRT_BUBBLE;
      } else if (pNQL.sItem[1].compareTo("heap") == 0) {
        nSortType = SRT_HEAP;
      } else if (pNQL.sItem[1].compareTo("insert") == 0) {
        nSortType = SRT_INSERT;
      } else if (pNQL.sItem[1].compareTo("merge") == 0) {
        nSortType = SRT_MERGE;
      } else if (pNQL.sItem[1].compareTo("quick") == 0) {
        nSortType = SRT_QUICK;
      } else if (pNQL.sItem[1].compareTo("shell") == 0) {
        nSortType = SRT_SHELL;
      } else pNQL.reportError("Syntax error - one of the following expected: 'bubble', 'heap', 'insert', 'merge', 'quick', or 'shell': SORTMETHOD {modifier}");
    }
  }



  /*
   *   SORT statement
   */
  void sort() {
    String sVarName;
    int nElements;

    // The variable name is taken before reduceExpressions runs, so it is the text sItem[1] held
    // before that call.
    sVarName  = pNQL.sItem[1];
    pNQL.reduceExpressions();
    // After reduction the count must be an integer string; otherwise Integer.valueOf throws
    // NumberFormatException before any of the error checks below run.
    nElements = Integer.valueOf(pNQL.sItem[2]).intValue();

    // get sort order modifier
    bAscending = true;
    // The optional fourth item selects the order: any nonzero integer keeps ascending, and 0 gives
    // descending.
    if (pNQL.nItems > 3) bAscending = Integer.valueOf(pNQL.argumentValue(3)).intValue() != 0;

    // error checks
    if ("".equals(sVarName)) {
      pNQL.reportError("Cannot sort array - variable name required");
      pNQL.bFailed = true;
      return;
    }
    // A count of zero passes this check, and sortArray treats 0 and 1 as already sorted without
    // touching any variable.
    if (nElements < 0) {
      pNQL.reportError("Cannot sort array " + sVarName + " - invalid element count");
      pNQL.bFailed = true;
      return;
    }

    // perform sort
    pNQL.bFailed = !sortArray(sVarName, nElements);
  }



  /*
   *   SORTFILE statement
   */
  void sortfile() {
    // Holds the lines in file order until their count is known and they can be copied into a plain
    // array.
    Vector vData    = new Vector();
    String sLine    = new String();
    String[] sData;
    BufferedReader file;
    BufferedWriter out;
    int nElements;

   // get sort order modifier
    pNQL.reduceExpressions();
    bAscending = true;
    // Here the order value is the third item, right after the file name in sItem[1].
    if (pNQL.nItems > 2) bAscending = Integer.valueOf(pNQL.argumentValue(2)).intValue() != 0;

    // open file & read data
    try {
      // The path in sItem[1] is resolved through NQLStdFile, and any exception while opening is
      // reported as file not found.
      file = new BufferedReader(new FileReader(new NQLStdFile(pNQL.sItem[1]).getFileObj()));
      nElements = 0;
    } catch (Exception e) {
      pNQL.reportError("Cannot SORTFILE - file not found: " + pNQL.sItem[1]);
      pNQL.bFailed = true;
      return;
    }
    try {
      // readLine strips line terminators, so each stored element is only the line's text.
      while ((sLine = file.readLine()) != null) {
        vData.addElement(sLine);
        nElements++;
      }
      file.close();
    } catch (IOException e) {
      pNQL.reportError("Cannot SORTFILE - i/o error: " + pNQL.sItem[1]);
      pNQL.bFailed = true;
      return;
    }
    // With fewer than two lines the file is not rewritten and bFailed is left as it was.
    if (nElements < 2) return;
    sData = new String[nElements];
    if (sData == null) {
      pNQL.reportError("Cannot SORTFILE - out of memory");
      pNQL.bFailed = true;
      return;
    }
    for (int a = 0; a < nElements; a++) {
      sData[a] = (String)vData.elementAt(a);
    }

    // sort the data
    pNQL.bFailed = !SortStrings(
      sData,            // sort array
      nElements,          // sort count
      nSortType,          // sort type
      bAscending,         // sort order
      !pNQL.bMatchIgnoreCase);  // case sensitivity
      // A failed sort returns before the file is reopened for writing, so the file keeps its
      // content.
      if (pNQL.bFailed) return;

      // write sorted data out to file
      try {
        // FileWriter truncates and rewrites the same file; each line is written with a single
        // newline after it, the last line included.
        out = new BufferedWriter(new FileWriter(new NQLStdFile(pNQL.sItem[1]).getFileObj()));
        for (int a = 0; a < nElements; a++) {
          out.write(sData[a] + "\n");
        }
        out.close();
      } catch (FileNotFoundException e) {
        pNQL.reportError("Cannot output SORTFILE - file not found: " + pNQL.sItem[1]);
        pNQL.bFailed = true;
        return;
      } catch (IOException e) {
        pNQL.reportError("Cannot output SORTFILE - i/o error: " + pNQL.sItem[1]);
        pNQL.bFailed = true;
        return;
      }
  }



  /**********************************************************************
   *                       Sorting Functions
   **********************************************************************/

  /*
   *   Performs sort on an array of variables
   */
  boolean sortArray(String sVarName, int nElements) {
    int e;
    String[] sData;

    // Negative counts fail; 0 or 1 elements count as sorted, and no variable is read or written.
    if (nElements < 0) return false;
    if (nElements < 2) return true;

    // allocate and load memory for sort
    sData = new String[nElements];
    if (sData == null) {
      pNQL.reportError("Cannot SORT - out of memory");
      return false;
    }
    // Elements are read by key name[0] through name[n-1], so the name list with count 3 reads
    // list[0], list[1] and list[2]; the same keys are overwritten after sorting.
    for (e = 0; e < nElements; e++) {
      sData[e] = pNQL.vars.getVar(sVarName + "[" + String.valueOf(e) + "]");
    }

    // sort the data
    if (!SortStrings(
      sData,            // sort array
      nElements,          // sort count
      nSortType,          // sort type
      bAscending,         // sort order
      !pNQL.bMatchIgnoreCase)) return false;  // case sensitivity

    // write sorted data back to the variable array
    for (e = 0; e < nElements; e++) {
      pNQL.vars.setVar(sVarName + "[" + String.valueOf(e) + "]", sData[e]);
    }

    return true;
  }



  /*
   *   Performs a sort on the supplied array of strings
   *   using the specified sort method
   */
  boolean SortStrings(String[] acsSortArray, // sort array
    int nSortCount,       // sort count
    int nSortType,        // sort type
    boolean bSortOrder,   // true = ascending, false = descending
    boolean bCaseSensitive)   // true = case sensitive, false = case insensitive
  {
    int nFlipIndex, nFlopIndex;
    String sTemp;

    // perform the correct sort algorithm
    if (bCaseSensitive) {
      // The case-sensitive sorts use compareTo, which orders by UTF-16 code unit, so "B" comes
      // before "a"; the I-prefixed versions use compareToIgnoreCase.
      switch (nSortType) {
        case SRT_BUBBLE:
          if (!BubbleSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_HEAP:
          if (!HeapSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_INSERT:
          if (!InsertSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_MERGE:
          if (!MergeSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_QUICK:
          if (!QuickSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_SHELL:
          if (!ShellSort(acsSortArray, nSortCount)) return false;
          break;
        // Any code outside the six constants ends up here and fails without reporting an error of
        // its own.
        default:
          return false;
      }
    } else {
      switch (nSortType) {
        case SRT_BUBBLE:
          if (!IBubbleSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_HEAP:
          if (!IHeapSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_INSERT:
          if (!IInsertSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_MERGE:
          if (!IMergeSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_QUICK:
          if (!IQuickSort(acsSortArray, nSortCount)) return false;
          break;
        case SRT_SHELL:
          if (!IShellSort(acsSortArray, nSortCount)) return false;
          break;
        default:
          return false;
      }
    }

    // swap order of elements in array if descending order is requested
    if (!bSortOrder) {
      // Reverses the sorted array in place: nFlipIndex starts at the last index of the lower half
      // and nFlopIndex at the first index of the upper half, with the middle element skipped when
      // the count is odd. For 5 elements, 2.5-0.75 truncates to 1 and 2.5+0.75 to 3, giving swaps
      // (1,3) then (0,4); for 4 they give 1 and 2, then (0,3).
      nFlipIndex = (int)((double)nSortCount / 2.0 - 0.75);
      nFlopIndex = (int)((double)nSortCount / 2.0 + 0.75);
      // Relies on nSortCount being at least 2, which both sortArray and sortfile ensure before
      // calling.
      while (nFlipIndex >= 0) {
        sTemp = acsSortArray[nFlipIndex];
        acsSortArray[nFlipIndex] = acsSortArray[nFlopIndex];
        acsSortArray[nFlopIndex] = sTemp;
        nFlipIndex--;
        nFlopIndex++;
      }
    }

    return true;
  }



  /*
   *   bubble sort algorithm
   */
  static boolean BubbleSort(String[] acsSortArray, int nSortCount)
  {
    // nBottom and nTop bound the part not yet known to be in place; each pass compares the pairs
    // (i-1, i) for i from nBottom to nTop.
    int nTop = nSortCount - 1;
    int nBottom = 1;
    int i;
    String sTemp;
    boolean bNoSwap = true;
    boolean bBubbleUp = true;

    // bubble algorithm
    do {
      // The loop ends after the first pass with no swap, because the remaining range is then in
      // order. For c,a,b the downward pass gives a,c,b, the upward pass gives a,b,c, and the next
      // downward pass finds nothing to swap.
      bNoSwap = true;
      // Toggled before each pass, and because it starts true the first pass runs downward. A
      // downward pass carries the smallest remaining value to nBottom-1 and then raises nBottom;
      // an upward pass carries the largest to nTop and then lowers nTop.
      bBubbleUp = !bBubbleUp;
      if (bBubbleUp) {
        for (i = nBottom; i <= nTop; i++) {
          if (acsSortArray[i-1].compareTo(acsSortArray[i]) > 0) {
            sTemp = acsSortArray[i];
            acsSortArray[i] = acsSortArray[i-1];
            acsSortArray[i-1] = sTemp;
            bNoSwap = false;
          }
        }
        nTop--;
      } else {
        for (i = nTop; i >= nBottom; i--) {
          if (acsSortArray[i-1].compareTo(acsSortArray[i]) > 0) {
            sTemp = acsSortArray[i];
            acsSortArray[i] = acsSortArray[i-1];
            acsSortArray[i-1] = sTemp;
            bNoSwap = false;
          }
        }
        nBottom++;
      }
    } while (!bNoSwap);

    return true;
  }




  /*
   *   bubble sort algorithm (case insensitive)
   */
  static boolean IBubbleSort(String[] acsSortArray, int nSortCount) {
    // Same passes as BubbleSort, comparing with compareToIgnoreCase. Only strictly greater pairs
    // are swapped, so strings equal apart from case keep their relative order.
    int nTop = nSortCount - 1;
    int nBottom = 1;
    int i;
    String sTemp;
    boolean bNoSwap = true;
    boolean bBubbleUp = true;

    // bubble algorithm
    do {
      bNoSwap = true;
      bBubbleUp = !bBubbleUp;
      if (bBubbleUp) {
        for (i = nBottom; i <= nTop; i++) {
          if (acsSortArray[i-1].compareToIgnoreCase(acsSortArray[i]) > 0) {
            sTemp = acsSortArray[i];
            acsSortArray[i] = acsSortArray[i-1];
            acsSortArray[i-1] = sTemp;
            bNoSwap = false;
          }
        }
        nTop--;
      } else {
        for (i = nTop; i >= nBottom; i--) {
          if (acsSortArray[i-1].compareToIgnoreCase(acsSortArray[i]) > 0) {
            sTemp = acsSortArray[i];
            acsSortArray[i] = acsSortArray[i-1];
            acsSortArray[i-1] = sTemp;
            bNoSwap = false;
          }
        }
        nBottom++;
      }
    } while (!bNoSwap);

    return true;
  }




  /*
   *   heap sort algorithm
   */
  static boolean HeapSort(String[] acsSortArray, int nSortCount) {
    int nLastParent;
    int nLeftChild;
    int nRightChild;
    int nParent;
    int nEndHeap;
    int nFirstIndex;
    int nLastIndex;
    int nHeapTop;
    String sTemp;

    // Builds a max-heap in index order, where the children of i are 2i+1 and 2i+2. nLastParent,
    // n/2-1, is the last index with a child, which is 1 for 5 elements. Counts of 0 or 1 give -1,
    // so both phases are skipped.
    nLastParent = (nSortCount / 2) - 1;
    nFirstIndex = 0;
    nLastIndex = nSortCount - 1;

    // Sifts each parent down, from the last one back to the root, so every subtree below a parent
    // is already a heap when that parent is processed.
    for (nHeapTop = nLastParent; nHeapTop >= nFirstIndex; nHeapTop--) {
      nParent = nHeapTop;
      while (nParent <= nLastParent) {
        nLeftChild = (nParent * 2) + 1;
        nRightChild = nLeftChild + 1;
        // Only a left child exists: it is the heap's last element and therefore a leaf, so at most
        // one swap is needed and the sift ends.
        if (nRightChild > nLastIndex) {
          if (acsSortArray[nParent].compareTo(acsSortArray[nLeftChild]) < 0) {
            sTemp = acsSortArray[nParent];
            acsSortArray[nParent] = acsSortArray[nLeftChild];
            acsSortArray[nLeftChild] = sTemp;
            nParent = nLeftChild;
          }
          break;
        } else {
          // Picks the larger child, taking the right one on ties, and swaps it up if the parent is
          // smaller; otherwise the heap rule holds here and the sift stops.
          if (acsSortArray[nRightChild].compareTo(acsSortArray[nLeftChild]) < 0) {
            if (acsSortArray[nParent].compareTo(acsSortArray[nLeftChild]) < 0) {
              sTemp = acsSortArray[nParent];
              acsSortArray[nParent] = acsSortArray[nLeftChild];
              acsSortArray[nLeftChild] = sTemp;
              nParent = nLeftChild;
            } else break;
          } else {
            if (acsSortArray[nParent].compareTo(acsSortArray[nRightChild]) < 0) {
              sTemp = acsSortArray[nParent];
              acsSortArray[nParent] = acsSortArray[nRightChild];
              acsSortArray[nRightChild] = sTemp;
              nParent = nRightChild;
            } else break;
          }
        }
      }
    }

    // Each round moves the maximum at index 0 behind the shrinking heap. The loop has no update
    // clause because nEndHeap is decremented inside the nLastParent assignment.
    for (nEndHeap = nLastIndex; nEndHeap > nFirstIndex;){
      nParent = nFirstIndex;
      sTemp = acsSortArray[nFirstIndex];
      acsSortArray[nFirstIndex] = acsSortArray[nEndHeap];
      acsSortArray[nEndHeap] = sTemp;

      // nEndHeap is read before it is decremented. The heap now holds nEndHeap elements, so its
      // last parent is nEndHeap/2-1, and afterwards nEndHeap is the heap's last index. For
      // nEndHeap 4 this gives last parent 1 and last index 3.
      nLastParent = (nEndHeap-- / 2) - 1;
      while (nParent <= nLastParent) {
        nLeftChild = (nParent * 2) + 1;
        nRightChild = nLeftChild + 1;
        if (nRightChild > nEndHeap) {
          if (acsSortArray[nParent].compareTo(acsSortArray[nLeftChild]) < 0) {
            sTemp = acsSortArray[nParent];
            acsSortArray[nParent] = acsSortArray[nLeftChild];
            acsSortArray[nLeftChild] = sTemp;
            nParent = nLeftChild;
          }
          break;
        } else {
          if (acsSortArray[nRightChild].compareTo(acsSortArray[nLeftChild]) < 0) {
            if (acsSortArray[nParent].compareTo(acsSortArray[nLeftChild]) < 0) {
              sTemp = acsSortArray[nParent];
              acsSortArray[nParent] = acsSortArray[nLeftChild];
              acsSortArray[nLeftChild] = sTemp;
              nParent = nLeftChild;
            } else break;
          } else {
            if (acsSortArray[nParent].compareTo(acsSortArray[nRightChild]) < 0) {
              sTemp = acsSortArray[nParent];
              acsSortArray[nParent] = acsSortArray[nRightChild];
              acsSortArray[nRightChild] = sTemp;
              nParent = nRightChild;
            } else break;
          }
        }
      }
    }

    return true;
  }




  /*
   *   heap sort algorithm (case insensitive)
   */
  static boolean IHeapSort(String[] acsSortArray, int nSortCount) {
    int nLastParent;
    int nLeftChild;
    int nRightChild;
    int nParent;
    int nEndHeap;
    int nFirstIndex;
    int nLastIndex;
    int nHeapTop;
    String sTemp;

    // Identical to HeapSort, except that every comparison uses compareToIgnoreCase.
    nLastParent = (nSortCount / 2) - 1;
    nFirstIndex = 0;
    nLastIndex = nSortCount - 1;

    for (nHeapTop = nLastParent; nHeapTop >= nFirstIndex; nHeapTop--) {
      nParent = nHeapTop;
      while (nParent <= nLastParent) {
        nLeftChild = (nParent * 2) + 1;
        nRightChild = nLeftChild + 1;
        if (nRightChild > nLastIndex) {
          if (acsSortArray[nParent].compareToIgnoreCase(acsSortArray[nLeftChild]) < 0) {
            sTemp = acsSortArray[nParent];
            acsSortArray[nParent] = acsSortArray[nLeftChild];
            acsSortArray[nLeftChild] = sTemp;
            nParent = nLeftChild;
          }
          break;
        } else {
          if (acsSortArray[nRightChild].compareToIgnoreCase(acsSortArray[nLeftChild]) < 0) {
            if (acsSortArray[nParent].compareToIgnoreCase(acsSortArray[nLeftChild]) < 0) {
              sTemp = acsSortArray[nParent];
              acsSortArray[nParent] = acsSortArray[nLeftChild];
              acsSortArray[nLeftChild] = sTemp;
              nParent = nLeftChild;
            } else break;
          } else {
            if (acsSortArray[nParent].compareToIgnoreCase(acsSortArray[nRightChild]) < 0) {
              sTemp = acsSortArray[nParent];
              acsSortArray[nParent] = acsSortArray[nRightChild];
              acsSortArray[nRightChild] = sTemp;
              nParent = nRightChild;
            } else break;
          }
        }
      }
    }

    // Extraction works as in HeapSort: the last parent comes from the heap size before nEndHeap is
    // lowered to the new last index.
    for (nEndHeap = nLastIndex; nEndHeap > nFirstIndex;){
      nParent = nFirstIndex;
      sTemp = acsSortArray[nFirstIndex];
      acsSortArray[nFirstIndex] = acsSortArray[nEndHeap];
      acsSortArray[nEndHeap] = sTemp;

      nLastParent = (nEndHeap-- / 2) - 1;
      while (nParent <= nLastParent) {
        nLeftChild = (nParent * 2) + 1;
        nRightChild = nLeftChild + 1;
        if (nRightChild > nEndHeap) {
          if (acsSortArray[nParent].compareToIgnoreCase(acsSortArray[nLeftChild]) < 0) {
            sTemp = acsSortArray[nParent];
            acsSortArray[nParent] = acsSortArray[nLeftChild];
            acsSortArray[nLeftChild] = sTemp;
            nParent = nLeftChild;
          }
          break;
        } else {
          if (acsSortArray[nRightChild].compareToIgnoreCase(acsSortArray[nLeftChild]) < 0) {
            if (acsSortArray[nParent].compareToIgnoreCase(acsSortArray[nLeftChild]) < 0) {
              sTemp = acsSortArray[nParent];
              acsSortArray[nParent] = acsSortArray[nLeftChild];
              acsSortArray[nLeftChild] = sTemp;
              nParent = nLeftChild;
            } else break;
          } else {
            if (acsSortArray[nParent].compareToIgnoreCase(acsSortArray[nRightChild]) < 0) {
              sTemp = acsSortArray[nParent];
              acsSortArray[nParent] = acsSortArray[nRightChild];
              acsSortArray[nRightChild] = sTemp;
              nParent = nRightChild;
            } else break;
          }
        }
      }
    }

    return true;
  }




  /*
   *   insertion sort algorithm
   */
  static boolean InsertSort(String[] acsSortArray, int nSortCount) {
    int     nLeader;
    int     nFollower;
    int     nFirstUnsorted;
    String  sTemp;

    // Each round moves the element at nFirstUnsorted left by adjacent swaps until the one before
    // it is not greater, so indices below nFirstUnsorted are always in order. An equal string
    // stops the move, so equal values keep their order; counts below 2 skip the loop.
    for (nFirstUnsorted = 1; nFirstUnsorted <= nSortCount - 1; nFirstUnsorted++) {
      nFollower = nFirstUnsorted;
      nLeader = nFollower - 1;

      // nLeader >= 0 is tested first, so the comparison never reads index -1 when the element
      // reaches the front.
      while ((nLeader >= 0) && (acsSortArray[nFollower].compareTo(acsSortArray[nLeader]) < 0)) {
        sTemp = acsSortArray[nLeader];
        acsSortArray[nLeader] = acsSortArray[nFollower];
        acsSortArray[nFollower] = sTemp;
        nLeader--;
        nFollower--;
      }
    }

    return true;
  }



  /*
   *   insertion sort algorithm (case insensitive)
   */
  static boolean IInsertSort(String[] acsSortArray, int nSortCount) {
    int     nLeader;
    int     nFollower;
    int     nFirstUnsorted;
    String  sTemp;

    // Same as InsertSort, using compareToIgnoreCase.
    for (nFirstUnsorted = 1; nFirstUnsorted <= nSortCount - 1; nFirstUnsorted++) {
      nFollower = nFirstUnsorted;
      nLeader = nFollower - 1;

      while ((nLeader >= 0) && (acsSortArray[nFollower].compareToIgnoreCase(acsSortArray[nLeader]) < 0)) {
        sTemp = acsSortArray[nLeader];
        acsSortArray[nLeader] = acsSortArray[nFollower];
        acsSortArray[nFollower] = sTemp;
        nLeader--;
        nFollower--;
      }
    }

    return true;
  }




  /*
   *   merge sort algorithm
   */
  boolean MergeSort(String[] acsSortArray, int nSortCount) {
    // Bottom-up merge that starts from nSortCount runs of one element. Each pass swaps the roles
    // of source and destination between acsSortArray and acsTemp, and bDataInTemp tells which one
    // holds the current runs.
    int nRunCount = nSortCount;
    int nRunSize = 1;
    // Only the last run may differ in size from nRunSize; nLastRunSize tracks its length.
    int nLastRunSize = 1;
    int nRuns1, nRuns2;
    int nSrc1, nSrc2;
    int nDest;
    int nSortedSet;
    int i;
    boolean bDataInTemp = false;
    String[] acsTemp = new String[nSortCount];

    if (acsTemp == null) {
      pNQL.reportError("Cannot MERGE SORT - out of memory");
      return false;
    }

    // sort merge
    while (nRunCount > 1) {
      nSrc1 = 0;
      // The second source starts at the first run of the second half, so run i is merged with run
      // nRunCount/2+i, and the merged runs are written side by side from index 0. For 5 runs of 1,
      // nSrc2 is 2: elements 0 and 2 are paired, then 1 and 3, and element 4 is copied alone.
      nSrc2 = (nRunCount / 2) * nRunSize;
      nDest = 0;

      // nSortedSet counts the runs still to consume in this pass and drops by two per merge.
      nSortedSet = nRunCount;
      while (nSortedSet > 0) {
        if (nSortedSet > 2) {
          nRuns1 = nRunSize;
          nRuns2 = nRunSize;
        } else {
          // With exactly two runs left, the second is the last run; after merging, the new last
          // run is nRunSize + nLastRunSize long.
          if (nSortedSet == 2) {
            nRuns1 = nRunSize;
            nRuns2 = nLastRunSize;
            nLastRunSize += nRunSize;
          } else {
            // One run left means the count was odd: the last run is copied on its own through the
            // nRuns2 loop and keeps its size.
            nRuns1 = 0;
            nRuns2 = nLastRunSize;
          }
        }

        while ((nRuns1 > 0) && (nRuns2 > 0)) {
          if (!bDataInTemp) {
            // The <= test takes from the first source on ties.
            if (acsSortArray[nSrc1].compareTo(acsSortArray[nSrc2]) <= 0) {
              acsTemp[nDest++] = acsSortArray[nSrc1++];
              nRuns1--;
            } else {
              acsTemp[nDest++] = acsSortArray[nSrc2++];
              nRuns2--;
            }
          } else {
            if (acsTemp[nSrc1].compareTo(acsTemp[nSrc2]) <= 0) {
              acsSortArray[nDest++] = acsTemp[nSrc1++];
              nRuns1--;
            } else {
              acsSortArray[nDest++] = acsTemp[nSrc2++];
              nRuns2--;
            }
          }
        }

        // Copies whatever remains of the run that was not used up; at most one of these two loops
        // moves any element.
        while(nRuns1-- > 0) {
          if (!bDataInTemp) {
            acsTemp[nDest++] = acsSortArray[nSrc1++];
          } else {
            acsSortArray[nDest++] = acsTemp[nSrc1++];
          }
        }
        while(nRuns2-- > 0) {
          if (!bDataInTemp) {
            acsTemp[nDest++] = acsSortArray[nSrc2++];
          } else {
            acsSortArray[nDest++] = acsTemp[nSrc2++];
          }
        }

        nSortedSet -= 2;
      }
      // The run count is halved, rounding up, and runs double in size, so 5 runs become 3, then 2,
      // then 1: three passes for 5 elements.
      nRunCount++;
      nRunCount >>= 1;
      nRunSize <<= 1;
      bDataInTemp = !bDataInTemp;
    }
    // After an odd number of passes the result sits in acsTemp and is copied back; with 0 or 1
    // elements no pass runs and nothing is copied.
    if (bDataInTemp) {
      for (i = 0; i < nSortCount; i++) {
        acsSortArray[i] = acsTemp[i];
      }
    }

    return true;
  }



  /*
   *   merge sort algorithm (case insensitive)
   */
  boolean IMergeSort(String[] acsSortArray, int nSortCount) {
    // Same run pairing and buffer alternation as MergeSort, comparing with compareToIgnoreCase.
    int nRunCount = nSortCount;
    int nRunSize = 1;
    int nLastRunSize = 1;
    int nRuns1, nRuns2;
    int nSrc1, nSrc2;
    int nDest;
    int nSortedSet;
    int i;
    boolean bDataInTemp = false;
    String[] acsTemp = new String[nSortCount];

    if (acsTemp == null) {
      pNQL.reportError("Cannot MERGE SORT - out of memory");
      return false;
    }

    // sort merge
    while (nRunCount > 1) {
      nSrc1 = 0;
      nSrc2 = (nRunCount / 2) * nRunSize;
      nDest = 0;

      nSortedSet = nRunCount;
      while (nSortedSet > 0) {
        if (nSortedSet > 2) {
          nRuns1 = nRunSize;
          nRuns2 = nRunSize;
        } else {
          if (nSortedSet == 2) {
            nRuns1 = nRunSize;
            nRuns2 = nLastRunSize;
            nLastRunSize += nRunSize;
          } else {
            nRuns1 = 0;
            nRuns2 = nLastRunSize;
          }
        }

        while ((nRuns1 > 0) && (nRuns2 > 0)) {
          if (!bDataInTemp) {
            if (acsSortArray[nSrc1].compareToIgnoreCase(acsSortArray[nSrc2]) <= 0) {
              acsTemp[nDest++] = acsSortArray[nSrc1++];
              nRuns1--;
            } else {
              acsTemp[nDest++] = acsSortArray[nSrc2++];
              nRuns2--;
            }
          } else {
            if (acsTemp[nSrc1].compareToIgnoreCase(acsTemp[nSrc2]) <= 0) {
              acsSortArray[nDest++] = acsTemp[nSrc1++];
              nRuns1--;
            } else {
              acsSortArray[nDest++] = acsTemp[nSrc2++];
              nRuns2--;
            }
          }
        }

        while(nRuns1-- > 0) {
          if (!bDataInTemp) {
            acsTemp[nDest++] = acsSortArray[nSrc1++];
          } else {
            acsSortArray[nDest++] = acsTemp[nSrc1++];
          }
        }
        while(nRuns2-- > 0) {
          if (!bDataInTemp) {
            acsTemp[nDest++] = acsSortArray[nSrc2++];
          } else {
            acsSortArray[nDest++] = acsTemp[nSrc2++];
          }
        }

        nSortedSet -= 2;
      }
      nRunCount++;
      nRunCount >>= 1;
      nRunSize <<= 1;
      bDataInTemp = !bDataInTemp;
    }
    if (bDataInTemp) {
      for (i = 0; i < nSortCount; i++) {
        acsSortArray[i] = acsTemp[i];
      }
    }

    return true;
  }



  /*
   *   quick sort algorithm
   */
  boolean QuickSort(String[] acsSortArray, int nSortCount) {
    int nStackPtr = 0;
    // Pending segments are kept as (low, high) index pairs on anStack instead of by recursion;
    // each iteration pops the top pair and partitions that segment.
    int anStack[] = new int[nSortCount];
    int nLeft, nRight;
    int nLow, nHigh;
    int nLastIndex;
    int nFirstIndex;
    String sTemp;
    boolean bLeftPivot;
    int nMiddle;

    if (anStack == null) {
      pNQL.reportError("Cannot QUICK SORT - out of memory");
      return false;
    }
    nLastIndex = nSortCount - 1;
    nFirstIndex = 0;

    // sort data
    if (nLastIndex > nFirstIndex) {
      // The whole range is pushed only when there are at least two elements; smaller arrays return
      // true untouched.
      anStack[nStackPtr++] = nFirstIndex;
      anStack[nStackPtr++] = nLastIndex;

      while (nStackPtr > 0) {
        nHigh = anStack[--nStackPtr];
        nRight = nHigh;
        nLow = anStack[--nStackPtr];
        nLeft = nLow;

        nMiddle = (nRight - nLeft) / 2;
        // The comparisons below order three values so that their median sits at nRight, or they
        // set bLeftPivot when the value at nLeft is that median; that value becomes the pivot.
        bLeftPivot = false;

        // sorts the pivot so it is not exchanged with itself
        if (acsSortArray[nLeft].compareTo(acsSortArray[nMiddle]) < 0) {
          if (acsSortArray[nMiddle].compareTo(acsSortArray[nRight]) < 0) {
            sTemp = acsSortArray[nMiddle];
            acsSortArray[nMiddle] = acsSortArray[nRight];
            acsSortArray[nRight] = sTemp;
          } else {
            if (acsSortArray[nLeft].compareTo(acsSortArray[nRight]) > 0) {
              bLeftPivot = true;
            }
          }
        } else {
          if (acsSortArray[nMiddle].compareTo(acsSortArray[nRight]) > 0) {
            sTemp = acsSortArray[nMiddle];
            acsSortArray[nMiddle] = acsSortArray[nRight];
            acsSortArray[nRight] = sTemp;
          } else {
            if (acsSortArray[nLeft].compareTo(acsSortArray[nRight]) < 0) {
              bLeftPivot = true;
            }
          }
        }

        // swap data, find new pivot
        while (nLeft != nRight) {
          // The pivot always sits at nLeft or nRight, bLeftPivot says which, and the other index
          // moves toward it. An out-of-order pair is swapped, which moves the pivot to the other
          // end and flips the flag; when the indices meet, the pivot is final. For c,a,b with
          // pivot b at nRight, the first swap gives b,a,c and nRight drops to 1, the second gives
          // a,b,c and nLeft rises to 1, leaving b at index 1.
          if (acsSortArray[nLeft].compareTo(acsSortArray[nRight]) > 0) {
            sTemp = acsSortArray[nLeft];
            acsSortArray[nLeft] = acsSortArray[nRight];
            acsSortArray[nRight] = sTemp;
            bLeftPivot = !bLeftPivot;
          }
          if (bLeftPivot) {
            nRight--;
          } else {
            nLeft++;
          }
        }

        // push new left and/or right sort segments on stack
        nLeft--;
        // A side is pushed only if it holds at least two elements; in the c,a,b example each side
        // holds one, so nothing is pushed.
        if (nLeft > nLow) {
          anStack[nStackPtr++] = nLow;
          anStack[nStackPtr++] = nLeft;
        }
        nRight++;
        if (nRight < nHigh) {
          anStack[nStackPtr++] = nRight;
          anStack[nStackPtr++] = nHigh;
        }
      }
    }

    return true;
  }




  /*
   *   quick sort algorithm (case insensitive)
   */
  boolean IQuickSort(String[] acsSortArray, int nSortCount) {
    // Same stack-driven partitioning as QuickSort, with every comparison using
    // compareToIgnoreCase.
    int nStackPtr = 0;
    int anStack[] = new int[nSortCount];
    int nLeft, nRight;
    int nLow, nHigh;
    int nLastIndex;
    int nFirstIndex;
    String sTemp;
    boolean bLeftPivot;
    int nMiddle;

    if (anStack == null) {
      pNQL.reportError("Cannot QUICK SORT - out of memory");
      return false;
    }
    nLastIndex = nSortCount - 1;
    nFirstIndex = 0;

    // sort data
    if (nLastIndex > nFirstIndex) {
      anStack[nStackPtr++] = nFirstIndex;
      anStack[nStackPtr++] = nLastIndex;

      while (nStackPtr > 0) {
        nHigh = anStack[--nStackPtr];
        nRight = nHigh;
        nLow = anStack[--nStackPtr];
        nLeft = nLow;

        nMiddle = (nRight - nLeft) / 2;
        bLeftPivot = false;

        // sorts the pivot so it is not exchanged with itself
        if (acsSortArray[nLeft].compareToIgnoreCase(acsSortArray[nMiddle]) < 0) {
          if (acsSortArray[nMiddle].compareToIgnoreCase(acsSortArray[nRight]) < 0) {
            sTemp = acsSortArray[nMiddle];
            acsSortArray[nMiddle] = acsSortArray[nRight];
            acsSortArray[nRight] = sTemp;
          } else {
            if (acsSortArray[nLeft].compareToIgnoreCase(acsSortArray[nRight]) > 0) {
              bLeftPivot = true;
            }
          }
        } else {
          if (acsSortArray[nMiddle].compareToIgnoreCase(acsSortArray[nRight]) > 0) {
            sTemp = acsSortArray[nMiddle];
            acsSortArray[nMiddle] = acsSortArray[nRight];
            acsSortArray[nRight] = sTemp;
          } else {
            if (acsSortArray[nLeft].compareToIgnoreCase(acsSortArray[nRight]) < 0) {
              bLeftPivot = true;
            }
          }
        }

        // swap data, find new pivot
        while (nLeft != nRight) {
          if (acsSortArray[nLeft].compareToIgnoreCase(acsSortArray[nRight]) > 0) {
            sTemp = acsSortArray[nLeft];
            acsSortArray[nLeft] = acsSortArray[nRight];
            acsSortArray[nRight] = sTemp;
            bLeftPivot = !bLeftPivot;
          }
          if (bLeftPivot) {
            nRight--;
          } else {
            nLeft++;
          }
        }

        // push new left and/or right sort segments on stack
        nLeft--;
        if (nLeft > nLow) {
          anStack[nStackPtr++] = nLow;
          anStack[nStackPtr++] = nLeft;
        }
        nRight++;
        if (nRight < nHigh) {
          anStack[nStackPtr++] = nRight;
          anStack[nStackPtr++] = nHigh;
        }
      }
    }

    return true;
  }




  /*
   *   shell sort algorithm
   */
  static boolean ShellSort(String[] acsSortArray, int nSortCount) {
    String pcsTemp;
    int i, j;
    int nDistance = nSortCount;
    int nLogBase2 = 0;

    // Finds the largest power of two not above nSortCount by halving to 1 and counting the steps,
    // then shifts back and subtracts one to get the first gap. For 10, the steps 5, 2, 1 number
    // three and 1<<3 is 8, so the gaps are 7, 3, 1. Halving stops only at 1, so nSortCount must be
    // at least 1; callers pass at least 2.
    while (nDistance != 1) {
      nDistance >>= 1;
      nLogBase2++;
    }
    nDistance <<= nLogBase2;
    nDistance--;

    // Each pass is an insertion sort over elements nDistance apart. The final pass uses gap 1, a
    // plain insertion sort, so the array ends fully sorted whatever the earlier gaps achieved.
    while (nDistance > 0) {
      for (i = nDistance; i < nSortCount; i++) {
        pcsTemp = acsSortArray[i];
        j = i;
        // Larger elements shift up by one gap and pcsTemp drops into the hole left behind, instead
        // of being swapped at every step.
        while ((j >= nDistance) && (acsSortArray[j-nDistance].compareTo(pcsTemp) > 0)) {
          acsSortArray[j] = acsSortArray[j-nDistance];
          j -= nDistance;
        }
        acsSortArray[j] = pcsTemp;
      }
      nDistance >>= 1;
    }

    return true;
  }



  /*
   *   shell sort algorithm (case insensitive)
   */
  static boolean IShellSort(String[] acsSortArray, int nSortCount) {
    String pcsTemp;
    int i, j;
    // Same gap sequence and passes as ShellSort, comparing with compareToIgnoreCase.
    int nDistance = nSortCount;
    int nLogBase2 = 0;

    while (nDistance != 1) {
      nDistance >>= 1;
      nLogBase2++;
    }
    nDistance <<= nLogBase2;
    nDistance--;

    while (nDistance > 0) {
      for (i = nDistance; i < nSortCount; i++) {
        pcsTemp = acsSortArray[i];
        j = i;
        while ((j >= nDistance) && (acsSortArray[j-nDistance].compareToIgnoreCase(pcsTemp) > 0)) {
          acsSortArray[j] = acsSortArray[j-nDistance];
          j -= nDistance;
        }
        acsSortArray[j] = pcsTemp;
      }
      nDistance >>= 1;
    }

    return true;
  }


}
