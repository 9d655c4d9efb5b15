// Stand-in for the SMS verification service's send callback (a sign-in service, not rebuilt).
package sms.verify;

public interface CodeCallback {

    /**
     * Gets the code before it is sent; true means the caller sends it itself.
     */
    boolean handleSend(String code, String msg);
}
