package AlsaTor;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPReferralException;
import netscape.ldap.LDAPSearchResults;

//***************************************************************************************************************************
public class CConnectLDAP
{
    /**
     * Holds one LDAP connection, its bind state and a cursor over the most recent search. The NQL
     * object supplies the arguments and variables, and receives errors, log lines and the bFailed
     * result.
     */
    public NQL pNQL;                    // pointer to NQL object

    private LDAPConnection ld;          // the ldap object which overlays a socket connection
    private LDAPSearchResults result;   // the FIRST in the list of search results
    private LDAPEntry e;                // the CURRENT search result entry
    /**
     * Filled by search() with the parsed attribute names and then a null entry, so it holds at
     * most 199 names.
     */
    private String attrs[]= new String[200]; //the attributes to retrieve for each search result
    private String sAttr;               // the name of the current attribute
                
    /**
     * bOpen is set only by a successful connect, bBound only by a successful bind on an open
     * connection, and bResult only by a search that found an entry. closeDir() clears all three.
     */
    private boolean bOpen;              // true if an LDAP directory is open
    private boolean bBound;             // true if connection is bound successfully
    private boolean bResult;            // true if result list is still open


    private String sSearchBase;
    /**
     * Rebuilt from the current entry's attribute names by every search() and next(), e.g.
     * "cn,mail".
     */
    private String sAttributeNames;    // the comma seperated list of attribute values
    /**
     * Set when open(), bind() or search() catches an LDAP failure.
     */
    private String sErrMsg;

    //***********************************************************************************************************************
    //*  Sets up the connection object and the variables                                                                    *
    //***********************************************************************************************************************
    public CConnectLDAP(NQL objNQL)
    { 
        pNQL= objNQL;
         
        // The option is set before any connect so it applies to the connection. A failure to set
        // it is ignored and the object is still built.
        ld= new LDAPConnection();
        try
        {
            ld.setOption( 8, Boolean.TRUE);
        }
        catch(LDAPException e){}  
 
        this.result= null;
        this.e= null;
        this.sAttr= "";
        this.bOpen= false;
        this.bBound= false;
        this.bResult= false;
        this.sSearchBase= "";
        this.sAttributeNames = "";
        this.sErrMsg = "";
    }


    // open and bind the directory connection
    //******************************************************************************************************************
    //LDAPOPEN <URL and/or port>[/search base] [id] [password]
    void openDir()
    {
        String sID = "";
        String sPass = "";

        pNQL.reduceExpressions();
              
        // get the LDAP server name from the argument
        String sServer = pNQL.argumentValue( 1);

        // Id and password are read only when both are given (command plus three items). With just
        // a server, both stay empty and bind() authenticates anonymously.
        if ( pNQL.nItems >= 4)
        {
            sID = pNQL.argumentValue( 2);
            sPass = pNQL.argumentValue( 3);
        }

        // open the LDAP connection
        if(open( sServer, 389) != true)
        {
            pNQL.reportError( "Unable to open LDAP connection to " + sServer);
            pNQL.bFailed = true;
            return;
        }

	    // bind to the directory - connection is now active
        if( bind(sID, sPass) != true)
        {
            pNQL.reportError( "Unable to bind LDAP connection to " + sServer + " with id " + sID);
            pNQL.bFailed = true;
            return;
        }

        // bFailed is cleared only after both connect and bind succeed.
        pNQL.bFailed = false;
    }

    //******************************************************************************************************************
    //SEARCHDIR <search criteria> [values]
    //eg LDAPSEARCH "objectclass=*" cn mail
    void searchDir( )
    {
        // remove any List Separators in the arguments
        pNQL.removeListSeparators();

        // make sure an LDAP directory is open
        if( bOpen != true || bBound != true)
        {
			// SEARCH needs a connection that is both open and bound.
			pNQL.reportError( "Cannot SEARCH - no LDAP directory is open.");
            pNQL.bFailed = true;
            return;
        }

        // get the search criteria from the arguments
        String sSearch = pNQL.argumentValue( 1);

        // build string with all requested attributes
        String sAttributes = "";
        // Items from 2 on are attribute names, joined as e.g. "cn,mail". With none given,
        // sAttributes stays empty.
        for( int i=2; i<pNQL.nItems; i++)
        {
            if( sAttributes != "")
            {
                sAttributes = sAttributes + ",";
            }
            sAttributes = sAttributes + pNQL.sItem[ i];
        }

        // do the search
        if( search(sSearch,sAttributes) == true)
        { 
            int nVar;
           
            pNQL.addToExecutionLog( "found entry");

            // retrieve the values of the attributes and set the user's variable
            if( pNQL.nItems > 2)
            {
                // Each named attribute is stored in a user variable of the same name.
                for( int i=2; i<pNQL.nItems; i++)
                {
                    // get the variable index        
                    nVar= pNQL.vars.getVarIndex( pNQL.sItem[ i]);
                    // set its value
                    pNQL.vars.setVar( nVar, retrieve( pNQL.sItem[ i]));
                }
            }
            else
            {
			    int nPos;
                // With no names given, every attribute of the found entry is copied. The appended
                // comma lets the loop also pick up the last name: "cn,mail" becomes "cn,mail,",
                // giving cn, then mail, then no further comma.
                String sAllAttrs= sAttributeNames + ",";
                nPos= sAllAttrs.indexOf( ",");
                while(nPos != -1)
                {
                    String sName= sAllAttrs.substring( 0, nPos);
                    sAllAttrs= sAllAttrs.substring( nPos + 1, sAllAttrs.length());

                    // get the variable index        
                    nVar= pNQL.vars.getVarIndex( sName);
                    // set its value
                    pNQL.vars.setVar( nVar, retrieve( sName));
                    nPos= sAllAttrs.indexOf( ",");
                }
            }
            pNQL.bFailed = false;
        }
        else
        {
            // A search that finds nothing is only logged, not reported as an error, but still sets
            // bFailed.
            pNQL.addToExecutionLog( "no entries - " + sErrMsg);
            pNQL.bFailed = true;
        }
    }


    //******************************************************************************************************************
    //NEXTENTRY [values]
    //eg LDAPNEXT cn mail 
    void nextEntry()
    {
        //remove any List Separators in the arguments
        pNQL.removeListSeparators();
        
        // make sure an LDAP directory is open
        if( bOpen != true || bBound != true || bResult != true)
        {
			// NEXTENTRY also needs a search whose result list is still open. Once next() runs out
			// of entries it clears bResult, so this branch refuses until a new search.
			pNQL.reportError( "Cannot NEXTENTRY - no LDAP directory is open.");
            pNQL.bFailed = true;
            return;
        }

        // build string with all requested attributes
        String sAttributes = "";
        // No criteria here, so attribute names start at item 1.
        for( int i=1; i<pNQL.nItems; i++)
        {
            if( sAttributes != "")
            {
                sAttributes = sAttributes + ",";
            }
            sAttributes = sAttributes + pNQL.sItem[ i];
        }

        // do the search
        if( next() == true)
        { 
            int nVar;
           
            pNQL.addToExecutionLog( "found entry");

            // retrieve the values of the attributes and set the user's variables
            if( pNQL.nItems > 1)
            {
               for( int i=1; i<pNQL.nItems; i++)
                {
                    // get the variable index        
                    nVar= pNQL.vars.getVarIndex( pNQL.sItem[ i]);
                    // set its value
                    pNQL.vars.setVar( nVar, retrieve( pNQL.sItem[ i]));
                }
            }
            else
            {
			            int nPos;
                        String sAllAttrs= sAttributeNames + ",";
                        nPos= sAllAttrs.indexOf( ",");
                        while(nPos != -1)
                        {
                            String sName= sAllAttrs.substring( 0, nPos);
                            sAllAttrs= sAllAttrs.substring( nPos + 1, sAllAttrs.length());

                            // get the variable index        
                            nVar= pNQL.vars.getVarIndex( sName);
                            // set its value
                            pNQL.vars.setVar( nVar, retrieve( sName));
                            nPos= sAllAttrs.indexOf( ",");
                        }
            }
            pNQL.bFailed = false;
        }
        else
        {
          pNQL.addToExecutionLog( "no more entries");
          pNQL.bFailed = true;
        }
    }

    // close the directory and release the associated resources
    //******************************************************************************************************************
    //LDAPCLOSE
    void closeDir()
    {
        // Each step checks its own flag, so closing twice or before any open does nothing more.
        // Disconnect errors are swallowed so terminate() always finishes.
        try
        {
            // make sure a query has been run
            if( bResult == true)
            {
                result= null;
                bResult= false;
            }

            // close the search
            if( bOpen == true)
            {
                ld.disconnect();
                bOpen= false;
                bBound= false;
            }
        }
        catch( Exception e)
        {
            // ignore exceptions on close
        }
        pNQL.bFailed = false;
    }


	//***********************************************************************************************************************
    //*  Opens connection to the directory and extracts the port and the search base from the server string                *
    //***********************************************************************************************************************
    private boolean open( String sServer, int nPort)
    {
        int nPortNo= nPort;
        String sServerName= sServer;
        int nPortNum= nPort;
       
        // The scheme prefix is matched case-insensitively and is optional.
        if (sServerName.length() >= 7 && sServerName.substring(0, 7).equalsIgnoreCase("ldap://")) 
        {
            sServerName = sServerName.substring(7, sServerName.length());
        }

		// actually open the connection (did we get a port too?) Port number MUST terminate the string
		int nPos= sServerName.lastIndexOf(':');
		// A colon counts as a port separator only when at most five characters follow it, e.g.
		// "host:389" gives port 389.
		if (nPos != -1 && nPos >= sServerName.length()-6)
        {
			// there's actually a port given - we need to strip it from the string
            try 
            {
                // A non-numeric or zero port falls back to nPort, but the ":..." suffix is still
                // removed.
                nPortNo = Integer.valueOf(sServerName.substring(nPos + 1, sServerName.length()));
			}
			catch (NumberFormatException e) 
            {
				nPortNo = nPortNum;
			}

            sServerName= sServerName.substring(0, nPos);            
            if(nPortNo == 0)
            {
                nPortNo= nPortNum;
            }
		}
                 
		// check to see if there is a search base root
        sSearchBase= "";
        // The port has already been removed, so it must follow the base: "host/o=Org:636" gives
        // host "host", base "o=Org", port 636.
        nPos= sServerName.indexOf( "/");
		if (nPos != -1)
		{
			// there is a seach base component, parse it out
            sSearchBase = sServerName.substring(nPos+1, sServerName.length());
    		// get the LDAP server name without the search base
	    	sServerName = sServerName.substring( 0, nPos);
        }

        try
        {
			// bOpen is left unchanged if the connect throws.
			ld.connect( sServerName, nPortNo);
        }
		catch(LDAPException le)
		{
            int resultCode = le.getLDAPResultCode( );
            sErrMsg= "LDAP_OPEN failed: " + LDAPException.errorCodeToString( resultCode);           
            return false;
		}
		catch(Exception e)
		{
            sErrMsg= "LDAP_OPEN failed: " + e.toString();
            return false;
		}

        bOpen= true;
        return true;
    }

  	//***********************************************************************************************************************
    //*  Binds the connection to the directory and checks if the bind succeeded                                             *
    //***********************************************************************************************************************
    private boolean bind( String sID, String sPassword)
    {
        String pID;
        String pPass;
      
        if(bOpen == false)
              return false;

		// Cleared before the attempt so a failed rebind leaves the connection marked unbound.
		bBound= false;

        if ( sID.equals("") == true)
	      pID = null;
		else
		  pID = sID;

        // A null password is sent only when the id is empty as well. An id with an empty password
        // sends "".
        if ( sID.equals("") == true && sPassword.equals("") == true)
            pPass = null;
		else
            pPass = sPassword;

		//	authenticate the client (anonymously if no id and password are given)
		try 
		{
			ld.authenticate(pID, pPass); 
		}
		catch (LDAPException le)
		{
            int resultCode = le.getLDAPResultCode( );
            sErrMsg= "Error: " + LDAPException.errorCodeToString( resultCode);           
            return false;
		}
	 
        bBound= true;
        return true;
    }

  	//***********************************************************************************************************************
    //*  Performs search on the directory                                                                                   *
    //***********************************************************************************************************************
    private boolean search( String sQuery, String sAttributes)
    {
       String pQuery = sQuery;
       String pBaseQuery = sSearchBase;
       
       if( bOpen == true && bBound == true)
       {
            // Cleared up front so a failed search leaves no cursor for NEXTENTRY.
            bResult = false;
    
            int nIndex= 0;
            String sName;
            // The trailing comma lets the last name be picked up: "cn,mail" fills attrs with "cn",
            // "mail", null.
            sAttr= sAttributes + ",";

            // parse out the attributes into an array of Strings
            int nPos= sAttr.indexOf( ",");
            while(nPos != -1)
            {
                sName= sAttr.substring( 0, nPos);
                attrs[nIndex++]= sName;
                sAttr= sAttr.substring( nPos + 1, sAttr.length());
                nPos= sAttr.indexOf( ",");
            }
            attrs[ nIndex]= null;

			//	perform the search (subtree scope)
		    try 
		    {
               // Without a base from LDAPOPEN, the criteria argument is used as the base DN and
               // every object under it matches. Otherwise the criteria is the filter under the
               // stored base. A null attribute list asks for all attributes.
               if(sSearchBase == "")
                  result = ld.search(pQuery, 2, "(objectclass=*)", null, false);
               else
                  result = ld.search(pBaseQuery, 2, pQuery, null, false);
		    }
		    catch (LDAPException le)
		    {
                int resultCode = le.getLDAPResultCode( );
                sErrMsg= "Error: " + LDAPException.errorCodeToString( resultCode);           
                return false;

		    }

            // Referrals and entries that fail to read are skipped. The first readable entry
            // becomes current, and e stays null if none is found.
            e= null;
	        while(result.hasMoreElements()) 
		    {
                try 
                {
                    e= result.next();
			        break;	
  		        }
		        catch (LDAPReferralException ml)
		        {
			        continue;
		        }
		        catch (LDAPException le) 
                {
				    continue;
		        }
	        }

			// A search with no entries returns false without setting sErrMsg.
			if (e == null) 
            { 
               // no entries found in the search 
               return false; 
            }

              // get the attributes
              sAttributeNames= "";
              LDAPAttributeSet entryAttrs= null;
              entryAttrs= e.getAttributeSet();
              Enumeration enumAttrs = entryAttrs.getAttributes();
              while(enumAttrs.hasMoreElements())
              {
                  LDAPAttribute nextAttr= (LDAPAttribute)enumAttrs.nextElement();
                  if(sAttributeNames != "")
                      sAttributeNames= sAttributeNames + ",";
                  sAttributeNames= sAttributeNames + nextAttr.getName();
              }
                
              bResult = true;
              return true;
       }

       return false;
    }

  	//***********************************************************************************************************************
    //*  Returns results from search                                                                                        *
    //***********************************************************************************************************************
    private String retrieve( String sAttribute)
    {
        try
        {
            String sResult= "";

            // Returns "" when not connected or when there is no current entry.
            if(bOpen == false ||  bBound == false)
                return sResult;

            if( e != null)
            { 
              LDAPAttribute caThisAttr= e.getAttribute( sAttribute);
              if(caThisAttr == null)
                 return sResult;
              Enumeration eValues = caThisAttr.getStringValues();

              if(eValues == null)
                 return sResult;

              // Multi-valued attributes are joined with commas: values "x" and "y" give "x,y".
              while(eValues.hasMoreElements() != false)
              {
                 if(sResult != "")
                    sResult= sResult + ",";
                 sResult= sResult + (String) eValues.nextElement();
              }

            }

            return sResult;
         }
         catch(Exception e)
         {
             // Any exception while reading gives the literal text "exception" as the value.
             return "exception";
         }
    }

  	//***********************************************************************************************************************
    //*  Moves the cursor to the next position in the result set                                                             *
    //***********************************************************************************************************************
    private boolean next()
    {
         try
         {
             if( bOpen == false || bBound == false || bResult == false)
                return false;

            // No current entry means the previous call already ran out of results.
            if( e == null)
                return false;

            e= null;
	        while(result.hasMoreElements()) 
		    {
                try 
                {
                    e= result.next();
			        break;	
  		        }
		        catch (LDAPReferralException ml)
		        {
			        continue;
		        }
		        catch (LDAPException le) 
                {
				    continue;
		        }
	        }   

			if (e == null) 
            {
              // Running out of results closes the cursor, so later NEXTENTRY calls are refused
              // until a new search.
              result= null;
              bResult= false;
              return false;
            }

            // get the attributes
            sAttributeNames= "";
            LDAPAttributeSet entryAttrs= null;
            entryAttrs= e.getAttributeSet();
            Enumeration enumAttrs = entryAttrs.getAttributes();
            while(enumAttrs.hasMoreElements())
            {
                LDAPAttribute nextAttr= (LDAPAttribute)enumAttrs.nextElement();
                if(sAttributeNames != "")
                    sAttributeNames= sAttributeNames + ",";
                sAttributeNames= sAttributeNames + nextAttr.getName();
            }

            bResult= true;
            return true;
         }
         catch(Exception e)
         {
             return false;
         }
    }

	//***********************************************************************************************************************
    //*  Executed when the owning program is closed                                                                         *
    //***********************************************************************************************************************
    public void terminate()
    {
        //  This terminate routine makes sure that everything is released.

        closeDir();
    }

}
// END: CCONNECTLDAP.java
