/*
 * Callback that receives one trace step's texts, variables and stack, returning an int.
 */
package AlsaTor;

public interface TraceListener
{
    public int doDebugger(int line, String st, String src, String srcfile, String tgt, String tgtfile, String errormessage, Variables va, Stack s);
}
