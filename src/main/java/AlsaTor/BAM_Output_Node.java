/*
 * BAM node for the output side: Run saves the previous value in slot 1, then sets value[0] to the
 * transfer of the weighted sum over its incoming links. Learn adds the product of both end values
 * to each incoming weight. BAM_Input_Node inherits the Set_Value below.
 */
package AlsaTor;

class BAM_Output_Node extends ADALINE_Node
{
  protected final static int LAST_NODE_VALUE = 1;

  protected BAM_Output_Node()
  {
  }

  protected void Run()
  {
    Run(0);
  }

  protected void Run(int mode)
  {
    // The saved value lets BAM_Network.Run detect that the node has settled.
    value[1] = value[0];

    in_links.Reset_To_Head();
    double total = 0.0;
    int cnt = in_links.Count();
    for (int i = 0; i < cnt; ++i)
    {
      total += in_links.Curr().Weighted_In_Value();
      in_links.Next();
    }
    value[0] = Transfer_Function(total);
  }

  protected void Learn()
  {
    Learn(0);
  }

  protected void Learn(int mode)
  {
    in_links.Reset_To_Head();
    int cnt = in_links.Count();
    for (int i = 0; i < cnt; ++i)
    {
      Base_Link link = in_links.Curr();
      // A Hebbian step: ends at 1 and -1 lower the weight by 1, and equal signs raise it by 1.
      link.Update_Weight(link.In_Value() * link.Out_Value());
      in_links.Next();
    }
  }

  protected void Set_Value(double new_val)
  {
    Set_Value(new_val, 0);
  }

  protected void Set_Value(double new_val, int id)
  {
    // The id is ignored, and the error slot gets the same value as the output.
    error[0] = new_val;
    value[0] = new_val;
  }

  protected String Get_Name()
  {
    String name;
    name = "BAM_OUTPUT_NODE";
    return name;
  }
}
