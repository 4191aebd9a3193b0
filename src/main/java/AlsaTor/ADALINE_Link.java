/*
 * Keeps one link weight in value[0], starting at a random value drawn with bounds -1.0 and 1.0,
 * and writes it to or reads it from one text line. Save writes the link id, the weight and the ids
 * of both end nodes. Load reads back only the id and the weight.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.PrintWriter;

class ADALINE_Link extends Base_Link
{
  ADALINE_Link( )
  {
    value[0] = Random(-1.0, 1.0);
  }

  /**
   * Writes one space-separated line "id weight inID outID"; for example, link 3 from node 0 to
   * node 5 with weight 0.42 gives "3 0.42 0 5".
   */
  protected void Save(PrintWriter outfile)
  {
    String sID = Integer.toString(id);
    sID = sID.trim();
    outfile.print(sID);
    outfile.print(" ");
    outfile.print(value[0]);
    outfile.print(" ");
    sID = Integer.toString(In_Node().Get_ID());
    sID = sID.trim();
    outfile.print(sID);
    outfile.print(" ");
    sID = Integer.toString(Out_Node().Get_ID());
    sID = sID.trim();
    outfile.println(sID);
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
      int nPos = inline.indexOf(" ");
      if (nPos < 0)
        return;
      // The id is set before the weight is parsed. If the line has no space after the weight, or a
      // number fails to parse, the new id stays but the old weight is kept, and no error is
      // raised. The two node ids at the end of the line are never read.
      String sID = inline.substring(0, nPos);
      id = Integer.valueOf(sID);

      inline = inline.substring(nPos);
      inline = inline.trim();
      nPos = inline.indexOf(" ");
      if (nPos < 0)
        return;
      String sValue = inline.substring(0, nPos);

      value[0] = Double.valueOf(sValue).doubleValue();
    }
    catch (Exception e)
    {
      return;
    }
  }

  protected String Get_Name()
  {
    String name;
    name = "ADALINE_LINK";
    return name;
  }
}
