/*
 * Same as ADALINE_Link, except that every weight starts at 0.0.
 */
package AlsaTor;

class BAM_Link extends ADALINE_Link
{
  protected BAM_Link( )
  {
    value[0] = 0.0;
  }

  protected String Get_Name()
  {
    String name;
    name = "BAM_LINK";
    return name;
  }
}
