package com.belrorio.emailtemplateslite;

/**
 * Implemented by activities that hold a database handle and must give it up when they are
 * destroyed.
 */
public interface ActivityDynamics {

    /**
     * Release resources (close database)
     */
    public void releaseResources();
    
}
