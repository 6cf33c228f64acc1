/*
 * Serves three chat tasks against the in-memory Store lists. thread() maps t_ord, t_demand,
 * t_waybills or ob_nmbr to a thread key and title, checking orders first, then waybill objects,
 * and finally falling back to a contract key. Reading keeps messages of that thread that the
 * caller sent or that carry the caller's driver or customer flag. Sending numbers a message by
 * list size and points it at the last uploaded file, while confirming a read stamps the caller's
 * login with the current time.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The chat tasks of controller=account: the messages of an order's or an object's thread (an
 * order's driver sees the thread of his object), new messages with a file to the addressees
 * ticked, and read confirmations.
 */
class ChatApi {

    /** The thread a request names, and its title. */
    private static String[] thread(Map<String, String> p) {
        for (Store.Order o : Store.orders) {
            if (o.oNmbr.equals(p.get("t_ord")) || (!"0".equals(o.dNmbr) && o.dNmbr.equals(p.get("t_demand")))
                    || (o.objectId != null && o.objectId.equals(p.get("t_waybills")))) {
                return new String[]{"order:" + o.oNmbr, o.address};
            }
        }
        if (p.containsKey("t_waybills")) {
            for (Store.Waybill w : Store.waybills) {
                for (Store.Obj o : w.objects) {
                    if (o.id.equals(p.get("t_waybills"))) {
                        return new String[]{"object:" + o.id, o.name};
                    }
                }
            }
        }
        return p.containsKey("ob_nmbr") ? new String[]{"contract:" + p.get("ob_nmbr"), "Объект " + p.get("ob_nmbr")} : null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static JSONObject handle(String task, Store.Account account, Map<String, String> p, Backend.Exchange exchange) throws Exception {
        boolean driver = account.rolename.equals("driver");
        switch (String.valueOf(task)) {
            case "get_chat_messages":
                String[] thread = thread(p);
                if (thread == null) {
                    return Backend.error("Чат не найден");
                }
                JSONArray list = new JSONArray();
                for (Store.Message m : Store.messages) {
                    boolean own = m.from.equals(account.login);
                    if (m.thread.equals(thread[0]) && (own || (driver ? m.toDriver : m.toCustomer))) {
                        Store.Account from = Store.accounts.get(m.from);
                        JSONObject json = new JSONObject().put("nmbr", m.nmbr).put("txt", m.txt).put("d_t", m.time)
                                .put("sender", own ? "Вы" : from.fio).put("from_user", from.fio).put("from_role", m.fromRole)
                                .put("t_users_login", m.from).put("to_role", m.toDispatcher ? "Диспетчеру" : "")
                                .put("to_user", "").put("reciever", "").put("t_users_2_login", account.login)
                                .put("d_t_recieved", m.time)
                                .put("d_t_read", m.readBy.containsKey(account.login) ? m.readBy.get(account.login) : JSONObject.NULL);
                        if (m.file != null) {
                            json.put("files", new JSONArray().put(new JSONObject()
                                    .put("nmbr", m.file.substring(0, m.file.lastIndexOf('.'))).put("url", "/files/" + m.file)
                                    .put("type", m.file.endsWith(".pdf") ? "document" : "image")));
                        }
                        list.put(json);
                    }
                }
                return Backend.ok().put("chat_obj_name", thread[1]).put("contract_objects", list);
            case "new_chat_message":
                Store.Message m = new Store.Message();
                m.nmbr = String.valueOf(Store.messages.size() + 1);
                String[] to = thread(p);
                if (to == null) {
                    return Backend.error("Чат не найден");
                }
                m.thread = to[0];
                m.from = account.login;
                m.fromRole = driver ? "Водителя" : "Заказчика";
                m.txt = p.get("txt");
                m.time = now();
                m.toDispatcher = "1".equals(p.get("to_dispatcher"));
                m.toDriver = "1".equals(p.get("to_driver"));
                m.toCustomer = "1".equals(p.get("to_customer"));
                for (Map.Entry<String, byte[]> file : exchange.files.values()) {
                    String name = file.getKey();
                    m.file = "chat_" + m.nmbr + name.substring(Math.max(0, name.lastIndexOf('.')));
                    Store.files.put(m.file, file.getValue());
                }
                Store.messages.add(m);
                return Backend.ok();
            case "confirm_read_message":
                for (Store.Message read : Store.messages) {
                    if (read.nmbr.equals(p.get("nmbr"))) {
                        read.readBy.put(account.login, now());
                        return Backend.ok();
                    }
                }
                return Backend.error("Сообщение не найдено");
            default:
                return Backend.error("Неизвестная задача: " + task);
        }
    }
}
