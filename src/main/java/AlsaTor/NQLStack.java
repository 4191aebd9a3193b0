package AlsaTor;

/**
 * Stack class used by NQL
 */
public class NQLStack extends Stack {
	NQL nql;

	public NQLStack( NQL nql ) {
		this.nql = nql;
	}
	
	public NQLStack( NQL nql, Stack value ) {
		super(value);
		this.nql = nql;
	}

	public void pushString( String sValue ) {

		// Any error the base Stack logged during the push is reported once through nql and then
		// cleared, so it is not reported again on the next push.
		super.pushString( sValue );

		String sErrorLog;
				// Did we get an error?
		sErrorLog = getErrorLog();
		if ( !sErrorLog.equals("") ) {
			nql.reportError( sErrorLog );
			resetErrorLog();
		}

	}

	public void pushBinary( byte xValue[], int nSize ) {
		super.pushBinary( xValue, nSize );

		String sErrorLog;	
		// Did we get an error?
		sErrorLog = getErrorLog();
		if ( !sErrorLog.equals("") ) {
			nql.reportError( sErrorLog );
			resetErrorLog();
		}

	}

}
