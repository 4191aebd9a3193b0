/*
 * Bidirectional associative memory: every input node is linked to every output node, with no bias.
 * Run sweeps all nodes, outputs before inputs, until no node's value changes. Learn adds the
 * product of the two end values to every weight, and UnLearn negates the outputs and learns again.
 * Get_Error compares two sums over the weights to report the recall energy or signal crosstalk.
 * Save and Load write and read the id, the input count and the output count, followed by the node
 * and link data.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;

class BAM_Network extends ADALINE_Network
{
  /**
   * Index of the slot where each BAM node saves its value from before the last Run.
   */
  protected final static int LAST_NODE_VALUE = 1;

  protected int inputs;
  protected int outputs;

  protected void Create_Network()
  {
    node = new Base_Node[num_nodes];
    link = new Base_Link[num_links];

    for (int i = 0; i < inputs; ++i)
    {
      node[i] = new BAM_Input_Node();
    }
    for (int i = inputs; i < inputs + outputs; ++i)
    {
      node[i] = new BAM_Output_Node();
    }
    for (int i = 0; i < num_links; ++i)
    {
      link[i] = new BAM_Link();
    }

    // Link numbering: input i to output node j uses link i*outputs + (j-inputs). With 2 inputs and
    // 3 outputs, link 4 joins input 1 to node 3.
    int curr = 0;
    for (int i = 0; i < inputs; ++i)
    {
      for (int j = inputs; j < inputs + outputs; ++j)
      {
        Connect(node[i], node[j], link[curr++]);
      }
    }
  }

  protected void Load_Inputs()
  {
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

  protected BAM_Network(String filename)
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

  protected BAM_Network(int input_nodes, int output_nodes)
  {
    inputs = input_nodes;
    outputs = output_nodes;
    num_nodes = inputs + outputs;
    // One link per input/output pair; for example 2 inputs and 3 outputs need 6 links.
    num_links = inputs * outputs;
    Create_Network();
  }

  protected BAM_Network()
  {
  }

  protected double Get_Value()
  {
    return Get_Value(0);
  }

  /**
   * Output nodes sit after the input nodes, so id 0 reads node[inputs].
   */
  protected double Get_Value(int id)
  {
    // Value of output node id (output nodes follow the input nodes)
    return node[inputs + id].Get_Value();
  }

  protected double Get_Error()
  {
    return Get_Error(0);
  }

  protected double Get_Error(int id)
  {
    // sum1 adds, over every link, the weighted input value times the output end's value; sum2 does
    // the same with the weighted input error.
    double sum1 = 0.0;
    double sum2 = 0.0;

    for (int i = inputs; i < inputs + outputs; ++i)
    { // for each bam output node
      node[i].In_Links().Reset_To_Head();
      for (int j = 0; j < node[i].In_Links().Count(); ++j)
      { // for each input node
        Base_Link link = node[i].In_Links().Curr();
        sum1 += link.Weighted_In_Value() * link.Out_Value();
        sum2 += link.Weighted_In_Error() * link.Out_Value();
        node[i].In_Links().Next();
      }
    }

    // Orthogonal formulas for testing BAM maps
    //   Base_Node Energy formula
    //   Note that we return an absurdly-high number to let a caller know that
    //   the patterns are not orthogonal (and hence the BAM array is "crosstalking")

    double Orthogonal_BAM_Energy = -(inputs * outputs);
    // This compares doubles exactly. When the sums are equal the result is |-(inputs*outputs) +
    // sum1|; for example, 2 inputs, 3 outputs and sum1 = 6 give |-6 + 6| = 0.
    if (sum1 == sum2)
      return Math.abs(Orthogonal_BAM_Energy - (-(sum1)));
    else
      return 999999.0;

  }

  /**
   * Sets both sides of the pattern: input values go to nodes 0 onward and output values to nodes
   * from inputs onward.
   */
  protected void Set_Value(Pattern input_pattern)
  {
    for (int i = 0; i < input_pattern.In_Size(); ++i)
    {
      node[i].Set_Value(input_pattern.In(i));
    }
    for (int i = 0; i < input_pattern.Out_Size(); ++i)
    {
      node[i + inputs].Set_Value(input_pattern.Out(i));
    }
  }

  protected void Set_Value(double new_val)
  {
    Set_Value(new_val, 0);
  }

  protected void Set_Value(double new_val, int id)
  {
    node[id].Set_Value(new_val);
  }

  protected void Run()
  {
    Run(0);
  }

  protected void Run(int mode)
  {
    Load_Inputs();
    boolean stable = false;
    int iteration = 0;
    while (!stable)
    {
      stable = true;
      ++iteration;
      // Counting down from the last index runs every output node before any input node in each
      // sweep.
      for (int j = inputs + outputs - 1; j >= 0; --j)
      {
        node[j].Run();
      }
      // The first sweep is always treated as unstable, so at least two sweeps happen. There is no
      // cap on the number of sweeps: the loop ends only when a sweep leaves every node's value
      // equal to its saved previous value.
      if (iteration > 1)
      {
        for (int j = 0; j < inputs + outputs && stable; ++j)
        {
          // Exact comparison is enough here because the transfer function only ever yields -1.0 or
          // 1.0.
          if (node[j].Get_Value(0) != node[j].Get_Value(LAST_NODE_VALUE))
          {
            stable = false;
          }
        }
      }
      else
      {
        stable = false;
      }
    }
  }

  protected void Learn()
  {
    Learn(0);
  }

  protected void Learn(int mode)
  {
    // Only the output nodes learn, but between them their incoming links cover the whole weight
    // matrix.
    for (int i = inputs; i < inputs + outputs; ++i)
    {
      node[i].Learn();
    }
  }

  protected void UnLearn()
  {
    UnLearn(0);
  }

  protected void UnLearn(int mode)
  {
    // Negating the outputs makes each weight get -(in*out). For example, in = 1 and out = 1 first
    // add 1, and UnLearn then adds -1, removing the pattern as long as the input values are
    // unchanged.
    for (int i = inputs; i < inputs + outputs; ++i)
    {
      node[i].Set_Value(-node[i].Get_Value());
    }
    Learn();
  }

  protected void Save(PrintWriter outfile)
  {
    outfile.println(id);
    outfile.println(inputs);
    outfile.println(outputs);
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
      // Each of the three header lines must be present and numeric. Otherwise the method returns
      // before any node or link is loaded.
      id = Integer.valueOf(inline).intValue();

      inline = infile.readLine();
      if (inline == null)
      {
        return;
      }
      inline = inline.trim();
      inputs = Integer.valueOf(inline).intValue();

      inline = infile.readLine();
      if (inline == null)
      {
        return;
      }
      inline = inline.trim();
      outputs = Integer.valueOf(inline).intValue();
    }
    catch (Exception e)
    {
      return;
    }
    // Only reached when id, inputs and outputs have all been read.
    Load_Nodes_Links(infile);
  }

  protected String Get_Name()
  {
    String name;
    name = "BAM_Network";
    return name;
  }

  /**
   * Returns {inputs, outputs}.
   */
  protected int[] GetNodeCount()
  {
    int[] RetVal = new int[2];
    RetVal[0] = inputs;
    RetVal[1] = outputs;
    return RetVal;
  }
}
