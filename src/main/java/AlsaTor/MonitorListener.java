/*
 * Declares doMonitor, a boolean callback given the last step and the total steps.
 */
package AlsaTor;

public interface MonitorListener {

  boolean doMonitor(int nLastStep, int nTotalSteps);

}
