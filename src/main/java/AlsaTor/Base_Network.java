package AlsaTor;

import java.io.BufferedReader;
import java.io.PrintWriter;

/**
 * A network is itself a node, holding its nodes in node[] and its links in link[]. Each network
 * type builds its own topology in Create_Network.
 */
abstract class Base_Network extends Base_Node
{
  protected Base_Node[] node;
  protected Base_Link[] link;
  protected int num_nodes;
  protected int num_links;

  protected Base_Network()
  {
    super(1, 1);
  }

  /**
   * Allocates node[num_nodes] and link[num_links] and connects them.
   */
  protected abstract void Create_Network();

  /**
   * Copies the values of this network's own incoming links into nodes 0..cnt-1, in list order.
   * With no links it does nothing.
   */
  protected void Load_Inputs()
  {
    int cnt = in_links.Count();
    in_links.Reset_To_Head();
    for (int i = 0; i < cnt; ++i)
    {
      node[i].Set_Value(in_links.Curr().In_Value());
      in_links.Next();
    }
  }

  /**
   * Joins from to to through link: the link goes to the tail of from's out_links and of to's
   * in_links.
   */
  protected void Connect(Base_Node from, Base_Node to, Base_Link link)
  {
    link.in_node = from;
    link.out_node = to;
    from.out_links.Add_To_Tail(link);
    to.in_links.Add_To_Tail(link);
  }

  /**
   * Writes num_nodes and num_links on a line each, then one line per node and one per link.
   */
  protected void Save_Nodes_Links(PrintWriter outfile)
  {
    outfile.println(num_nodes);
    outfile.println(num_links);
    for (int i = 0; i < num_nodes; ++i)
    {
      node[i].Save(outfile);
    }
    for (int i = 0; i < num_links; ++i)
    {
      link[i].Save(outfile);
    }
  }

  /**
   * Reads the two counts, rebuilds the topology with Create_Network, then loads every node and
   * link in the Save_Nodes_Links order. A missing or bad count returns before anything is built.
   */
  protected void Load_Nodes_Links(BufferedReader infile)
  {
    try
    {
      num_nodes = Integer.valueOf(infile.readLine().trim()).intValue();
      num_links = Integer.valueOf(infile.readLine().trim()).intValue();
    }
    catch (Exception e)
    {
      return;
    }

    Create_Network();
    for (int i = 0; i < num_nodes; ++i)
    {
      node[i].Load(infile);
    }
    for (int i = 0; i < num_links; ++i)
    {
      link[i].Load(infile);
    }
  }
}
