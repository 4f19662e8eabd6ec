// Stand-in for the platform's message types of a client notice.
package kd.bos.form;

public enum MessageTypes {
    Default
}
