package AlsaTor;

/**
 * Input node whose value is always 1.0, so the weight of its link acts as a threshold.
 */
class Bias_Node extends Input_Node
{
  Bias_Node()
  {
    value[0] = 1.0;
  }

  protected double Get_Value(int id)
  {
    return 1.0;
  }

  protected String Get_Name()
  {
    String name;
    name = "BIAS_NODE";
    return name;
  }
}
