// Stand-in for the platform's error codes: a SQL read/write timeout and any other SQL error.
package kd.bos.exception;

public enum BosErrorCode {
    sQLRWTimeOut, sQLError
}
