// Stand-in for the SMS verification service (a sign-in service, not rebuilt): it makes a code per
// phone, "sends" it to the log and checks what the user types against it.
package sms.verify;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsManager {

    private static final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    public static void registerListener(StatusListener listener) {
        listeners.add(listener);
    }

    public static void unregisterListener(StatusListener listener) {
        listeners.remove(listener);
    }

    public static void requestCode(String country, String phone, CodeCallback callback) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(country + phone, code);
        String msg = "验证码：" + code;
        if (!callback.handleSend(code, msg)) {
            Log.i("SmsManager", "+" + country + " " + phone + " " + msg);
        }
        notifyListeners(2, -1, null);
    }

    public static void submitCode(String country, String phone, String code) {
        if (code != null && code.equals(codes.get(country + phone))) {
            notifyListeners(3, -1, null);
        } else {
            notifyListeners(3, 0, new Throwable("{\"status\":468}"));
        }
    }

    private static void notifyListeners(int event, int result, Object data) {
        for (StatusListener listener : listeners) {
            listener.onEvent(event, result, data);
        }
    }
}
