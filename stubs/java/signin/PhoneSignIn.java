// Stand-in for a phone sign-in service (not available here): sendCode issues a random 6-digit one-time code for a
// number and "delivers the SMS" to an in-memory inbox (lastSms plays the phone's inbox); verify returns a stable
// user id for the number when the code matches, else null. Nothing leaves the process.
package signin;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PhoneSignIn {

    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final Map<String, String> inbox = new HashMap<String, String>();
    private static final Random random = new Random();

    public static synchronized void sendCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        inbox.put(mobile, "Your Blueberry verification code is " + code);
    }

    public static synchronized String lastSms(String mobile) {
        return inbox.get(mobile);
    }

    public static synchronized String verify(String mobile, String code) {
        String sent = codes.get(mobile);
        if (sent == null || !sent.equals(code)) {
            return null;
        }
        codes.remove(mobile);
        return "uid-" + Integer.toHexString(mobile.hashCode());
    }
}
