/*
 * Checked exception whose message says only whether optimization was on, using one of two fixed
 * strings chosen by the constructor flag.
 */
package in.co.torlevia.ios;

public class VisibilityCheckException extends Exception {
 	private static final long serialVersionUID = 1L;
    
    private final static String FAILURE_WITH_OPTIMIZATION_ON = "FAILURE_WITH_OPTIMIZATION_ON";
    private final static String FAILURE_WITH_OPTIMIZATION_OFF = "FAILURE_WITH_OPTIMIZATION_OFF";
    
    
	public VisibilityCheckException(boolean optimization) {
		super(optimization?FAILURE_WITH_OPTIMIZATION_ON: FAILURE_WITH_OPTIMIZATION_OFF);
	}

}
