/*
 * Builds a single-output ADALINE: size input nodes and one bias node each feed one ADALINE_Node
 * through their own ADALINE_Link. Run copies the values of the network's own incoming links into
 * the input nodes and then runs the output node. Learn only calls the output node's Learn, which
 * adjusts every incoming weight. A network is built from a size, or from a size and a learning
 * rate, or read from a file whose first line is the id, followed by the node and link data.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;

class ADALINE_Network extends Base_Network
{
  /**
   * Handed to the ADALINE_Node when the network is built; the one-argument constructor sets it to
   * 0.0.
   */
  protected double learning_rate;

  protected void Create_Network()
  {
    node = new Base_Node[num_nodes];
    link = new Base_Link[num_links];

    // Node layout: indexes 0 to num_nodes-3 are inputs, num_nodes-2 is the bias and num_nodes-1 is
    // the output. For size 3 that gives inputs 0-2, bias 3 and output 4.
    for (int i = 0; i < num_nodes - 2; ++i)
    {
      node[i] = new Input_Node();
    }

    node[num_nodes - 2] = new Bias_Node();
    node[num_nodes - 1] = new ADALINE_Node(learning_rate);

    for (int i = 0; i < num_links; ++i)
    {
      link[i] = new ADALINE_Link();
    }

    // Because num_links is num_nodes-1, link i joins node i to the output, and so every input and
    // the bias get exactly one link.
    for (int i = 0; i < num_links; ++i)
    {
      Connect(node[i], node[num_nodes - 1], link[i]);
    }
  }

  protected void Load_Inputs()
  {
    // The i-th incoming link, in list order, sets node i; with no incoming links the input values
    // stay as they are.
    int cnt = in_links.Count();
    if (cnt <= 0)
    {
      return;
    }

    in_links.Reset_To_Head();
    for (int i = 0; i < cnt; ++i)
    {
      Set_Value(in_links.Curr().In_Value(), i);
      in_links.Next();
    }
  }

  /**
   * A file that can't be opened throws IllegalStateException. If reading or parsing fails, the
   * network is left partly loaded and no error reaches the caller.
   */
  protected ADALINE_Network(String filename)
  {
    try
    {
      BufferedReader infile = new BufferedReader(new FileReader(new NQLStdFile(
          filename).getFileObj()));
      try
      {
        Load(infile);
      }
      finally
      {
        infile.close();
      }
    }
    catch (Exception e)
    {
      // A missing or unreadable file fails the open, rather than leaving a network with no nodes.
      throw new IllegalStateException(e);
    }
  }

  protected ADALINE_Network(int size)
  {
    num_nodes = size + 2; // input nodes + bias + ADALINE_Node
    num_links = size + 1; // input nodes + bias
    learning_rate = 0.0;
    Create_Network();
  }

  protected ADALINE_Network(int size, double lr)
  {
    num_nodes = size + 2; // input nodes + bias + ADALINE_Node
    num_links = size + 1; // input nodes + bias
    learning_rate = lr;
    Create_Network();
  }

  protected ADALINE_Network()
  {
  }

  protected double Get_Value()
  {
    return Get_Value(0);
  }

  /**
   * The id is ignored; the value always comes from the output node.
   */
  protected double Get_Value(int id)
  {
    return node[num_nodes - 1].Get_Value();
  }

  protected void Set_Value(double new_val)
  {
    Set_Value(new_val, 0);
  }

  /**
   * The id indexes the node array directly, so num_nodes-2 would set the bias and num_nodes-1 the
   * output.
   */
  protected void Set_Value(double new_val, int id)
  {
    node[id].Set_Value(new_val);
  }

  protected void Set_Value(Pattern input_pattern)
  {
    // In_Size is expected to be at most the input count; a larger pattern would write into the
    // bias node and then the output node.
    for (int i = 0; i < input_pattern.In_Size(); ++i)
    {
      node[i].Set_Value(input_pattern.In(i));
    }
  }

  protected void Save(PrintWriter outfile)
  {
    outfile.println(id);
    Save_Nodes_Links(outfile);
  }

  protected void Load(BufferedReader infile)
  {
    try
    {
      String inline = infile.readLine();
      if (inline == null)
      {
        return;
      }

      inline = inline.trim();
      // If the id line fails to parse, nodes and links are never loaded and the exception is
      // swallowed.
      id = Integer.valueOf(inline).intValue();
      Load_Nodes_Links(infile);
    }
    catch (Exception e)
    {
      return;
    }
  }

  protected void Run()
  {
    Run(0);
  }

  protected void Run(int mode)
  {
    // Inputs must be loaded before the output node runs, so that it reads this step's values.
    Load_Inputs();
    node[num_nodes - 1].Run();
  }

  protected void Learn()
  {
    Learn(0);
  }

  protected void Learn(int mode)
  {
    node[num_nodes - 1].Learn();
  }

  protected String Get_Name()
  {
    String name;
    name = "ADALINE_Network";
    return name;
  }

  /**
   * Reports only the input count; for size 3, num_nodes is 5 and the method returns {3}.
   */
  protected int[] GetNodeCount()
  {
    int[] RetVal = new int[1];
    RetVal[0] = num_nodes - 2; // input nodes only
    return RetVal;
  }
}
