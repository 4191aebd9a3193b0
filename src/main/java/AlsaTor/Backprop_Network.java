package AlsaTor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;

/**
 * Three layers of sigmoid nodes. Nodes 0..inputs-1 are inputs, then the bias of the hidden layer,
 * the hidden nodes, the bias of the output layer and the output nodes. Every input and the first
 * bias link to every hidden node; every hidden node and the second bias link to every output node.
 */
class Backprop_Network extends Base_Network
{
  /**
   * Sigmoid node: value[0] is the output, error[0] the output error set from a pattern and
   * error[1] the delta of the last Learn.
   */
  static class Backprop_Node extends Feed_Forward_Node
  {
    Backprop_Node()
    {
      super(1, 2);
    }

    protected double Transfer_Function(double value)
    {
      return 1.0 / (1.0 + Math.exp(-value));
    }

    protected String Get_Name()
    {
      String name;
      name = "BACKPROP_NODE";
      return name;
    }
  }

  /**
   * Link whose value[1] keeps the last weight change for the momentum term. It is saved without
   * it, so a loaded network starts with no momentum.
   */
  static class Backprop_Link extends ADALINE_Link
  {
    Backprop_Link()
    {
      value = new double[] { value[0], 0.0 };
    }

    protected String Get_Name()
    {
      String name;
      name = "BACKPROP_LINK";
      return name;
    }
  }

  protected double learning_rate;
  protected double momentum;
  protected int num_layers;
  protected int inputs;
  protected int hidden;
  protected int outputs;

  protected void Create_Network()
  {
    node = new Base_Node[num_nodes];
    link = new Base_Link[num_links];

    int first_hidden = inputs + 1;
    int first_output = first_hidden + hidden + 1;
    for (int i = 0; i < inputs; ++i)
    {
      node[i] = new Input_Node();
    }
    node[inputs] = new Bias_Node();
    for (int i = first_hidden; i < first_hidden + hidden; ++i)
    {
      node[i] = new Backprop_Node();
    }
    node[first_output - 1] = new Bias_Node();
    for (int i = first_output; i < num_nodes; ++i)
    {
      node[i] = new Backprop_Node();
    }
    for (int i = 0; i < num_links; ++i)
    {
      link[i] = new Backprop_Link();
    }

    int curr = 0;
    for (int i = 0; i <= inputs; ++i)
    {
      for (int j = first_hidden; j < first_hidden + hidden; ++j)
      {
        Connect(node[i], node[j], link[curr++]);
      }
    }
    for (int i = first_hidden; i < first_output; ++i)
    {
      for (int j = first_output; j < num_nodes; ++j)
      {
        Connect(node[i], node[j], link[curr++]);
      }
    }
  }

  protected Backprop_Network(String filename)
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

  /**
   * layers is kept for the file; the network always has an input, a hidden and an output layer.
   */
  protected Backprop_Network(double lr, double mt, int layers, int input_nodes, int hidden_nodes,
      int output_nodes)
  {
    learning_rate = lr;
    momentum = mt;
    num_layers = layers;
    inputs = input_nodes;
    hidden = hidden_nodes;
    outputs = output_nodes;
    num_nodes = inputs + 1 + hidden + 1 + outputs;
    num_links = (inputs + 1) * hidden + (hidden + 1) * outputs;
    Create_Network();
  }

  protected double Get_Value(int id)
  {
    // Value of output node id (output nodes are the last ones)
    return node[num_nodes - outputs + id].Get_Value();
  }

  protected double Get_Error(int id)
  {
    return node[num_nodes - outputs + id].Get_Error();
  }

  protected void Set_Value(Pattern input_pattern)
  {
    for (int i = 0; i < input_pattern.In_Size(); ++i)
    {
      node[i].Set_Value(input_pattern.In(i));
    }
  }

  /**
   * Sets each output node's error to target minus output; for example, target 1 and output 0.7
   * give 0.3.
   */
  protected void Set_Error(Pattern target_pattern)
  {
    for (int i = 0; i < outputs; ++i)
    {
      Base_Node out = node[num_nodes - outputs + i];
      out.error[0] = target_pattern.Out(i) - out.Get_Value();
    }
  }

  protected void Run(int mode)
  {
    Load_Inputs();
    for (int i = inputs + 1; i < num_nodes; ++i)
    {
      node[i].Run();
    }
  }

  /**
   * One backpropagation step for the pattern last run: output deltas from the errors, hidden
   * deltas from the output deltas over the old weights, then every weight changes by learning
   * rate * delta * input + momentum * its last change.
   */
  protected void Learn(int mode)
  {
    for (int i = num_nodes - 1; i > inputs; --i)
    {
      Base_Node n = node[i];
      if (n instanceof Bias_Node)
      {
        continue;
      }
      double sum = n.error[0];
      if (i < num_nodes - outputs)
      {
        sum = 0.0;
        n.out_links.Reset_To_Head();
        for (int j = 0; j < n.out_links.Count(); ++j)
        {
          Base_Link l = n.out_links.Curr();
          sum += l.Out_Node().Get_Error(1) * l.value[0];
          n.out_links.Next();
        }
      }
      double out = n.Get_Value();
      n.error[1] = sum * out * (1.0 - out);
    }

    for (int i = 0; i < num_links; ++i)
    {
      Base_Link l = link[i];
      double delta = learning_rate * l.Out_Node().Get_Error(1) * l.In_Value() + momentum * l.value[1];
      l.Update_Weight(delta);
      l.value[1] = delta;
    }
  }

  /**
   * Weights already change once a pattern in Learn, so the end of a pass has nothing to apply.
   */
  protected void Epoch(int count)
  {
  }

  protected void Save(PrintWriter outfile)
  {
    outfile.println(id);
    outfile.println(learning_rate);
    outfile.println(momentum);
    outfile.println(num_layers);
    outfile.println(inputs);
    outfile.println(hidden);
    outfile.println(outputs);
    Save_Nodes_Links(outfile);
  }

  /**
   * Reads the id, learning rate, momentum, layer count and the three layer sizes from a line each.
   * A missing line or a bad number returns before the nodes and links are read.
   */
  protected void Load(BufferedReader infile)
  {
    try
    {
      id = Integer.valueOf(infile.readLine().trim()).intValue();
      learning_rate = Double.valueOf(infile.readLine().trim()).doubleValue();
      momentum = Double.valueOf(infile.readLine().trim()).doubleValue();
      num_layers = Integer.valueOf(infile.readLine().trim()).intValue();
      inputs = Integer.valueOf(infile.readLine().trim()).intValue();
      hidden = Integer.valueOf(infile.readLine().trim()).intValue();
      outputs = Integer.valueOf(infile.readLine().trim()).intValue();
    }
    catch (Exception e)
    {
      return;
    }
    Load_Nodes_Links(infile);
  }

  protected String Get_Name()
  {
    String name;
    name = "Backprop_Network";
    return name;
  }

  protected int[] GetNodeCount()
  {
    int[] RetVal = new int[3];
    RetVal[0] = inputs;
    RetVal[1] = hidden;
    RetVal[2] = outputs;
    return RetVal;
  }
}
