// Stand-in for the platform's browser push: prints "pageId message" as one line on standard output.
package kd.bos.msgjet;

public class MsgSendFactory {
    private static final MsgSendFactory SENDER = new MsgSendFactory();

    public static MsgSendFactory getSender() {
        return SENDER;
    }

    public void send(String pageId, String message) {
        System.out.println(pageId + " " + message);
    }
}
