package AlsaTor;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * A neuron with value[] and error[] slots and the lists of links that enter and leave it. Run and
 * Learn do nothing here; the node types derived from it give them their work.
 */
class Base_Node
{
  /**
   * Next id to hand out, so every node made in this run gets its own id.
   */
  private static int ticket = 0;

  protected int id;
  protected double[] value;
  protected double[] error;
  protected LList in_links = new LList();
  protected LList out_links = new LList();

  protected Base_Node(int v_size, int e_size)
  {
    id = ticket++;
    value = new double[v_size];
    error = new double[e_size];
  }

  protected int Get_ID()
  {
    return id;
  }

  protected LList In_Links()
  {
    return in_links;
  }

  protected double Get_Value()
  {
    return Get_Value(0);
  }

  protected double Get_Value(int id)
  {
    return value[id];
  }

  protected void Set_Value(double new_val)
  {
    Set_Value(new_val, 0);
  }

  protected void Set_Value(double new_val, int id)
  {
    value[id] = new_val;
  }

  protected double Get_Error()
  {
    return Get_Error(0);
  }

  protected double Get_Error(int id)
  {
    return error[id];
  }

  protected void Run()
  {
    Run(0);
  }

  protected void Run(int mode)
  {
  }

  protected void Learn()
  {
    Learn(0);
  }

  protected void Learn(int mode)
  {
  }

  /**
   * Writes one line of "id value[0] .. value[n-1] error[0] .. error[m-1]", for example
   * "5 1.0 0.45 -2.0" for an ADALINE node.
   */
  protected void Save(PrintWriter outfile)
  {
    outfile.print(id);
    for (int i = 0; i < value.length; ++i)
    {
      outfile.print(" ");
      outfile.print(value[i]);
    }
    for (int i = 0; i < error.length; ++i)
    {
      outfile.print(" ");
      outfile.print(error[i]);
    }
    outfile.println();
  }

  /**
   * Reads a Save line back. On a short line or a parse error it returns silently, with the slots
   * read so far already updated.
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
      for (int i = 0; i < value.length; ++i)
      {
        value[i] = Double.valueOf(st.nextToken()).doubleValue();
      }
      for (int i = 0; i < error.length; ++i)
      {
        error[i] = Double.valueOf(st.nextToken()).doubleValue();
      }
    }
    catch (Exception e)
    {
      return;
    }
  }

  protected String Get_Name()
  {
    String name;
    name = "BASE_NODE";
    return name;
  }
}
