package AlsaTor;

// the Feed_Forward_Node class:
// - Implements a Feed_Forward neuron
// - value calculated as Transfer_Function( sum of weighted inputs )
// - Transfer function is configurable via override of Transfer_Function method
class Feed_Forward_Node extends Base_Node
{
    // Node's transfer function. This is the default identity method which
    // can be overridden in derived classes
    protected double Transfer_Function(double value)
    { return value; }

    protected Feed_Forward_Node()
    { super(1,1); }

    protected Feed_Forward_Node(int v_size)
    { super(v_size,1); }

    protected Feed_Forward_Node(int v_size, int e_size)
    { super(v_size,e_size); }

    protected void Run()
    { Run(0); }

    // calc value of node
    // value = Transfer_Function( sum of weighted inputs )
    protected void Run(int mode)
    {
         // sum weighted in-links
         in_links.Reset_To_Head();
         double total = 0.0;
         int cnt = in_links.Count();
         for( int i=0; i < cnt; i++ )
         {
             total += in_links.Curr().Weighted_In_Value();
             in_links.Next();
         }

         value[mode] = Transfer_Function(total);
    }

    protected String Get_Name()
    { String name = "FEED_FORWARD_NODE"; return name; }
}
