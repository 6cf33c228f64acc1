package stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in backend's data, in memory: accounts, sessions, confirmation calls and push tokens.
 */
public class Store {

    public static class Account {
        public String login, password, fio, rolename, postname, mobile, email;
        public boolean mobileConfirmed = true;
        public final List<String> pushTokens = new ArrayList<>();
    }

    /** A confirmation code sent by SMS or call, for one account. */
    public static class Call {
        public String login, code;
    }

    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    public static final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** verify_id of a password reminder -> its call_id */
    public static final Map<String, String> reminders = new ConcurrentHashMap<>();

    private static final SecureRandom random = new SecureRandom();

    static {
        reset();
    }

    /** Back to the seeded data: the demo customer and one driver. */
    public static synchronized void reset() {
        accounts.clear();
        sessions.clear();
        calls.clear();
        reminders.clear();
        account("32132", "65465", "Демо Заказчик", "user", "Заказчик", "+79990000001", "demo@example.org");
        account("50505", "12345", "Петров Пётр Петрович", "driver", "Водитель", "+79990000002", "driver@example.org");
    }

    static Account account(String login, String password, String fio, String rolename, String postname,
                           String mobile, String email) {
        Account a = new Account();
        a.login = login;
        a.password = password;
        a.fio = fio;
        a.rolename = rolename;
        a.postname = postname;
        a.mobile = mobile;
        a.email = email;
        accounts.put(login, a);
        return a;
    }

    public static Account byMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (a.mobile.equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    static Account bySession(String session) {
        String login = session == null ? null : sessions.get(session);
        return login == null ? null : accounts.get(login);
    }

    /** A new call for the account, with a fresh code "sent" to its phone; returns its id. */
    static String newCall(Account account) {
        Call call = new Call();
        call.login = account.login;
        String id = digits(8);
        calls.put(id, call);
        sendCode(id);
        return id;
    }

    static void sendCode(String callId) {
        Call call = calls.get(callId);
        call.code = digits(4);
        System.out.println("stub: SMS to " + accounts.get(call.login).mobile + ": code " + call.code);
    }

    static String digits(int n) {
        StringBuilder s = new StringBuilder();
        s.append(1 + random.nextInt(9));
        while (s.length() < n) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }
}
