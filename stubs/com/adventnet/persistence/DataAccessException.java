// Stand-in for the persistence framework's checked database exception.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
