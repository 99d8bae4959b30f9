/*
 * Thread that runs the given Runnable and also carries one statement, read and written through the
 * evaluation-owner accessors.
 */
package framework;

public class DVThread extends Thread {
	
        public DVThread (Runnable runnable)
        {
            super (runnable);
        }
        
	/*
	 * Provide owner info at Thread level
	 */
	public DVStatements.Statement getEvalOwner() {
		return evalOwner;
	}

	public  void setEvalOwner(DVStatements.Statement evalOwner) {
		this.evalOwner = evalOwner;
	}

	/**
	 * Stays null until setEvalOwner is called.
	 */
	private DVStatements.Statement evalOwner = null;
}
