/*
 * BAM node for the input side: it saves its previous value in slot 1, then sets value[0] to the
 * transfer of the weighted sum over its outgoing links. Learn does nothing here; weights are
 * changed from the output side.
 */
package AlsaTor;

class BAM_Input_Node extends BAM_Output_Node
{
  protected BAM_Input_Node()
  {
  }

  protected void Run()
  {
    Run(0);
  }

  protected void Run(int mode)
  {
    // The previous value is kept so BAM_Network.Run can tell when the node has stopped changing.
    value[1] = value[0];

    out_links.Reset_To_Head();
    double total = 0.0;
    int cnt = out_links.Count();
    for (int i = 0; i < cnt; ++i)
    {
      total += out_links.Curr().Weighted_Out_Value();
      out_links.Next();
    }
    value[0] = Transfer_Function(total);
  }

  protected void Learn()
  {
    Learn(0);
  }

  protected void Learn(int mode)
  {
  }

  protected String Get_Name()
  {
    String name;
    name = "BAM_INPUT_NODE";
    return name;
  }
}
