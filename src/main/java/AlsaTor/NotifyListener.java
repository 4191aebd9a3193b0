/*
 * Callback interface that receives a numeric code with a message.
 */
package AlsaTor;

public interface NotifyListener {
    public void doNotify(int nCode, String sMessage);
}
