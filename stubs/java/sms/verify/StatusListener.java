// Stand-in for the SMS verification service's event listener (a sign-in service, not rebuilt).
package sms.verify;

public class StatusListener {

    /**
     * event 2: a code was sent, event 3: a code was checked; result -1 is success, 0 failure with
     * a Throwable in data.
     */
    public void onEvent(int event, int result, Object data) {
    }
}
