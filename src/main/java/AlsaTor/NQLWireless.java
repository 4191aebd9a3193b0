/*
 * Holds the interpreter reference for wireless script commands. Every command method has an empty
 * body, so calling one changes no state and leaves nql.bFailed as it was.
 */
package AlsaTor;

// Wireless commands; currently without implementation.

public class NQLWireless {
    /**
     * Kept from construction; no method reads it.
     */
    NQL nql;
    
	public NQLWireless(NQL nql) {
		this.nql = nql;
	}
	
	
	public void makepqa() 
	{
		;
	}
	
	public void palmid() 
	{
		;
	}
	
	public void browser() 
	{
		;
	}
	
	public void closecontent() 
	{
		;
	}
	
	public void getcontext() 
	{
		;
	}
	
	public void hdml() 
	{
		;
	}
	
	public void html() 
	{
		;	
	}
	
	public void large() 
	{
		;	
	}
	
	public void opencontent()
	{
		;
	}
	
	public void palm() 
	{
		;	
	}
	
	public void setcontext() 
	{
		;	
	}
	
	public void small() 
	{
		;
	}
	
	public void wap() 
	{
		;
	}
	
	public void wapid() 
	{
		;	
	}
	
	public void wml() 
	{
		;	
	}
}
