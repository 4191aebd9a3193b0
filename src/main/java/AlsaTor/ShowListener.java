/*
 * Callback contract: implementers receive an integer code and two string values through doShow.
 */
package AlsaTor;

public interface ShowListener
{
// Methods definitions
  void doShow(int nCode, String sValue1, String sValue2);
}
