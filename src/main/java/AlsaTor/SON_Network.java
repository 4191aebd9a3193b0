package AlsaTor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;

/**
 * Kohonen self-organizing map. Nodes 0..inputs-1 are inputs; the map units follow row by row, so
 * unit (row, col) is node inputs + row*nX + col. Every input links to every unit, and the link
 * weights are the unit's position in input space.
 */
class SON_Network extends Base_Network
{
  /**
   * Map unit: value[0] is the distance between the input and its weights after Run.
   */
  static class SON_Node extends Base_Node
  {
    SON_Node()
    {
      super(1, 1);
    }

    protected void Run(int mode)
    {
      in_links.Reset_To_Head();
      double total = 0.0;
      int cnt = in_links.Count();
      for (int i = 0; i < cnt; ++i)
      {
        double diff = in_links.Curr().In_Value() - in_links.Curr().value[0];
        total += diff * diff;
        in_links.Next();
      }
      value[0] = Math.sqrt(total);
    }

    protected String Get_Name()
    {
      String name;
      name = "SON_NODE";
      return name;
    }
  }

  protected int inputs;
  protected int nX;
  protected int nY;
  protected double initial_rate;
  protected double final_rate;
  protected int initial_neighborhood;
  protected int decrement_interval;
  protected int max_iterations;

  // Training state
  protected int iteration;
  protected double learning_rate;
  protected int neighborhood;
  protected int winner;

  protected void Create_Network()
  {
    node = new Base_Node[num_nodes];
    link = new Base_Link[num_links];

    for (int i = 0; i < inputs; ++i)
    {
      node[i] = new Input_Node();
    }
    for (int i = inputs; i < num_nodes; ++i)
    {
      node[i] = new SON_Node();
    }
    // Weights start between 0 and 1, the range of scaled Kohonen input.
    for (int i = 0; i < num_links; ++i)
    {
      link[i] = new ADALINE_Link();
      link[i].value[0] = link[i].Random(0.0, 1.0);
    }

    int curr = 0;
    for (int i = 0; i < inputs; ++i)
    {
      for (int j = inputs; j < num_nodes; ++j)
      {
        Connect(node[i], node[j], link[curr++]);
      }
    }
  }

  protected SON_Network(String filename)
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

  protected SON_Network(int input_nodes, int x, int y, double init_rate, double fin_rate,
      int init_neighborhood, int interval, int max_iter)
  {
    inputs = input_nodes;
    nX = x;
    nY = y;
    initial_rate = init_rate;
    final_rate = fin_rate;
    initial_neighborhood = init_neighborhood;
    decrement_interval = interval;
    max_iterations = max_iter;
    learning_rate = initial_rate;
    neighborhood = initial_neighborhood;
    num_nodes = inputs + nX * nY;
    num_links = inputs * nX * nY;
    Create_Network();
  }

  /**
   * 0 gives the winning unit's index row*nX + col, 1 its row and 2 its column.
   */
  protected double Get_Value(int id)
  {
    switch (id)
    {
      case 1:
        return winner / nX;
      case 2:
        return winner % nX;
      default:
        return winner;
    }
  }

  protected void Set_Value(Pattern input_pattern)
  {
    for (int i = 0; i < input_pattern.In_Size(); ++i)
    {
      node[i].Set_Value(input_pattern.In(i));
    }
  }

  /**
   * Every unit measures its distance to the input; the nearest is the winner (the first on a tie).
   */
  protected void Run(int mode)
  {
    Load_Inputs();
    winner = 0;
    for (int i = inputs; i < num_nodes; ++i)
    {
      node[i].Run();
      if (node[i].Get_Value() < node[inputs + winner].Get_Value())
      {
        winner = i - inputs;
      }
    }
  }

  /**
   * Moves the winner and every unit within neighborhood rows and columns of it towards the input
   * by learning rate * (input - weight).
   */
  protected void Learn(int mode)
  {
    int row = winner / nX;
    int col = winner % nX;
    for (int i = inputs; i < num_nodes; ++i)
    {
      int u = i - inputs;
      if (Math.abs(u / nX - row) > neighborhood || Math.abs(u % nX - col) > neighborhood)
      {
        continue;
      }
      LList links = node[i].In_Links();
      links.Reset_To_Head();
      for (int j = 0; j < links.Count(); ++j)
      {
        Base_Link l = links.Curr();
        l.Update_Weight(learning_rate * (l.In_Value() - l.value[0]));
        links.Next();
      }
    }
  }

  /**
   * Ends a pass: the rate falls in a straight line from the initial to the final rate over
   * max_iterations passes, and the neighborhood shrinks by one every decrement_interval passes.
   */
  protected void Epoch()
  {
    ++iteration;
    if (iteration >= max_iterations)
    {
      learning_rate = final_rate;
    }
    else
    {
      learning_rate = initial_rate - (initial_rate - final_rate) * iteration / max_iterations;
    }
    if (decrement_interval > 0 && iteration % decrement_interval == 0 && neighborhood > 0)
    {
      --neighborhood;
    }
  }

  protected void Save(PrintWriter outfile)
  {
    outfile.println(id);
    outfile.println(inputs);
    outfile.println(nX);
    outfile.println(nY);
    outfile.println(initial_rate);
    outfile.println(final_rate);
    outfile.println(initial_neighborhood);
    outfile.println(decrement_interval);
    outfile.println(max_iterations);
    Save_Nodes_Links(outfile);
  }

  /**
   * Reads the id and the eight settings from a line each; training starts over from the initial
   * rate and neighborhood. A missing line or a bad number returns before the nodes and links are
   * read.
   */
  protected void Load(BufferedReader infile)
  {
    try
    {
      id = Integer.valueOf(infile.readLine().trim()).intValue();
      inputs = Integer.valueOf(infile.readLine().trim()).intValue();
      nX = Integer.valueOf(infile.readLine().trim()).intValue();
      nY = Integer.valueOf(infile.readLine().trim()).intValue();
      initial_rate = Double.valueOf(infile.readLine().trim()).doubleValue();
      final_rate = Double.valueOf(infile.readLine().trim()).doubleValue();
      initial_neighborhood = Integer.valueOf(infile.readLine().trim()).intValue();
      decrement_interval = Integer.valueOf(infile.readLine().trim()).intValue();
      max_iterations = Integer.valueOf(infile.readLine().trim()).intValue();
    }
    catch (Exception e)
    {
      return;
    }
    learning_rate = initial_rate;
    neighborhood = initial_neighborhood;
    Load_Nodes_Links(infile);
  }

  protected String Get_Name()
  {
    String name;
    name = "SON_Network";
    return name;
  }

  protected int[] GetNodeCount()
  {
    int[] RetVal = new int[6];
    RetVal[0] = inputs;
    RetVal[1] = nX;
    RetVal[2] = nY;
    RetVal[3] = initial_neighborhood;
    RetVal[4] = decrement_interval;
    RetVal[5] = max_iterations;
    return RetVal;
  }
}
