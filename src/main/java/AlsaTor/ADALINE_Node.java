package AlsaTor;

class ADALINE_Node extends Feed_Forward_Node
{
  /**
   * Hard limit: negative sums give -1.0, while zero and positive sums give 1.0.
   */
  protected double Transfer_Function(double value)
  {
    if (value < 0.0)
    {
      return -1.0;
    }
    // else
    return 1.0;
  }

  ADALINE_Node( )
  {
    super(2, 1);
    // learning rate is initialized to 0.0
  }

  ADALINE_Node(double lr)
  {
    // Each node has two values and one error value:
    // Value[0] contains output
    // Value[1] contains learning_rate
    // error[0] contains error value

    super(2, 1);
    value[1] = lr;
  }

  protected void Learn(int mode)
  {
    // The error is -2 times the output. Each weight changes by learning rate * input * error; for
    // example, lr 0.1, input 1 and output 1 give delta -0.2.
    error[0] = value[0] * (-2);

    in_links.Reset_To_Head();
    int cnt = in_links.Count();
    for (int i = 0; i < cnt; ++i)
    {
      Base_Link link = in_links.Curr();
      double delta = value[1] * link.In_Value() * error[0];
      link.Update_Weight(delta);
      in_links.Next();
    }

    return;
  }

  protected String Get_Name()
  {
    String name;
    name = "ADALINE_NODE";
    return name;
  }
}
