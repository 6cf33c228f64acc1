package stub;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * controller=account of the stand-in backend: log in, registration with a phone code, password
 * reminder and push tokens.
 */
class AccountApi {

    static JSONObject handle(String task, Map<String, String> p, Backend.Exchange exchange) throws Exception {
        Store.Account account;
        Store.Call call;
        switch (String.valueOf(task)) {
            case "login":
                account = Store.accounts.get(String.valueOf(p.get("login")));
                // the password comes in a posted form, never in the address
                if (account == null || !"POST".equals(exchange.method) || !account.password.equals(p.get("password"))) {
                    return Backend.error("Неверный логин или пароль");
                }
                String newSession = UUID.randomUUID().toString();
                Store.sessions.put(newSession, account.login);
                exchange.replyHeaders.add("Set-Cookie: USERSESSION=" + newSession + "; Path=/");
                return Backend.ok().put("userfio", account.fio).put("rolename", account.rolename)
                        .put("postname", account.postname).put("mobile", account.mobile).put("email", account.email);
            case "create":
                String mobile = String.valueOf(p.get("mobile"));
                if (Store.byMobile(mobile) != null) {
                    return Backend.error("Номер телефона " + mobile + " уже зарегистрирован").put("error", "534");
                }
                String login;
                do {
                    login = Store.digits(5);
                } while (Store.accounts.containsKey(login));
                account = Store.account(login, Store.digits(5),
                        (p.get("fam") + " " + p.get("name") + " " + p.getOrDefault("otc", "")).trim(),
                        "user", "Заказчик", mobile, String.valueOf(p.get("email")));
                account.mobileConfirmed = false;
                return Backend.ok().put("login", account.login).put("password", account.password)
                        .put("call_id", Store.newCall(account));
            case "verify_mobile":
                for (Store.Call c : Store.calls.values()) {
                    if (c.login.equals(p.get("login")) && c.code.equals(p.get("code"))) {
                        Store.accounts.get(c.login).mobileConfirmed = true;
                        return Backend.ok().put("result", "Ok");
                    }
                }
                return Backend.error("Неверный код подтверждения").put("result", "Error");
            case "send_confirm_sms":
                if (!Store.calls.containsKey(String.valueOf(p.get("call_id")))) {
                    return Backend.error("Звонок не найден");
                }
                Store.sendCode(p.get("call_id"));
                return Backend.ok();
            case "remember_password":
                account = Store.byMobile(String.valueOf(p.get("mobile")));
                if (account == null) {
                    return Backend.error("Номер телефона не зарегистрирован");
                }
                String callId = Store.newCall(account);
                String verifyId = UUID.randomUUID().toString();
                Store.reminders.put(verifyId, callId);
                return Backend.ok().put("call_id", callId).put("verify_id", verifyId);
            case "verify_remember_mobile":
                String reminderCall = Store.reminders.get(String.valueOf(p.get("verify_id")));
                call = reminderCall == null ? null : Store.calls.get(reminderCall);
                if (call == null || !reminderCall.equals(p.get("call_id")) || !call.code.equals(p.get("code"))) {
                    return Backend.error("Неверный код подтверждения");
                }
                account = Store.accounts.get(call.login);
                return Backend.ok().put("login", account.login).put("password", account.password);
            case "push_reg":
            case "push_unreg":
                account = Store.bySession(exchange.session);
                if (account == null) {
                    return Backend.noSession();
                }
                account.pushTokens.remove(p.get("token"));
                if (task.equals("push_reg")) {
                    account.pushTokens.add(p.get("token"));
                }
                return Backend.ok();
            default:
                return CustomerApi.handle(task, p, exchange);
        }
    }
}
