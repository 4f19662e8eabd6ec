// Stand-in for the platform's request context: the scheduler hands it to a task; nothing reads it here.
package kd.bos.context;

public class RequestContext {
}
