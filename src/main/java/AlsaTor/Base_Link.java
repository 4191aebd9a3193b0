package AlsaTor;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * Weighted connection from an in node to an out node. value[0] is the weight.
 */
class Base_Link
{
  /**
   * Next id to hand out, so every link made in this run gets its own id.
   */
  private static int ticket = 0;

  protected int id;
  protected double[] value;
  protected Base_Node in_node;
  protected Base_Node out_node;

  protected Base_Link()
  {
    id = ticket++;
    value = new double[1];
  }

  protected Base_Node In_Node()
  {
    return in_node;
  }

  protected Base_Node Out_Node()
  {
    return out_node;
  }

  /**
   * A uniform random number from lo up to hi.
   */
  protected double Random(double lo, double hi)
  {
    return lo + Math.random() * (hi - lo);
  }

  protected double In_Value()
  {
    return in_node.Get_Value();
  }

  protected double Out_Value()
  {
    return out_node.Get_Value();
  }

  protected double Weighted_In_Value()
  {
    return in_node.Get_Value() * value[0];
  }

  protected double Weighted_Out_Value()
  {
    return out_node.Get_Value() * value[0];
  }

  protected double Weighted_In_Error()
  {
    return in_node.Get_Error() * value[0];
  }

  /**
   * Adds delta to the weight; for example, weight 0.5 and delta -0.2 give 0.3.
   */
  protected void Update_Weight(double delta)
  {
    value[0] += delta;
  }

  /**
   * Writes one line of "id weight inNodeId outNodeId".
   */
  protected void Save(PrintWriter outfile)
  {
    outfile.println(id + " " + value[0] + " " + in_node.Get_ID() + " " + out_node.Get_ID());
  }

  /**
   * Reads the id and weight back from a Save line; the nodes come from the network's topology.
   */
  protected void Load(BufferedReader infile)
  {
    try
    {
      String inline = infile.readLine();
      if (inline == null)
      {
        return;
      }

      StringTokenizer st = new StringTokenizer(inline);
      id = Integer.valueOf(st.nextToken()).intValue();
      value[0] = Double.valueOf(st.nextToken()).doubleValue();
    }
    catch (Exception e)
    {
      return;
    }
  }

  protected String Get_Name()
  {
    String name;
    name = "BASE_LINK";
    return name;
  }
}
