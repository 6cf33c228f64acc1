package stub;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in backend's data, in memory: accounts, sessions, confirmation calls, push tokens,
 * the drivers' waybills with their objects and the events sent for them.
 */
public class Store {

    public static class Account {
        public String login, password, fio, rolename, postname, mobile, email;
        public boolean mobileConfirmed = true;
        public final List<String> pushTokens = new ArrayList<>();
    }

    /** One waybill of a driver for a date; landfillEvent is the last landfill event (3, 4, 5). */
    public static class Waybill {
        public String id, num, driver, date, carNumber, landfill, latitude, longitude, landfillEvent;
        public String dispatcher = DISPATCHER;
        public final List<Obj> objects = new ArrayList<>();
    }

    /** An object (address) of a waybill; lastEvent is null until an event comes. */
    public static class Obj {
        public String id, name, time, lastEvent, latitude, longitude, volume, comment;
        public int containers;
    }

    /** An event the app sent, with the file attached to it (or null). */
    public static class Event {
        public Map<String, String> params;
        public String fileName;
        public byte[] file;
    }

    /** A customer's order (demand); photos are kept by the order's uuid. */
    public static class Order {
        public String uuid, oNmbr, dNmbr = "0", customer, objectId, address, status = "Заявка ожидает оформления",
                date, time, latitude = "0.0", longitude = "0.0", cost = "0.0", sumToPay = "0.0", driver = "",
                car = "", invoice = "", obNmbr = "", ndog = "", comment = "", email = "", loaders = "0",
                dispatcher = DISPATCHER;
        public boolean test;
        public final List<String> photos = new ArrayList<>();
        /** payment proofs: file names of /files/ */
        public final List<String> payProofs = new ArrayList<>();
    }

    /** A chat message of a thread (an order's, an object's or a contract object's). */
    public static class Message {
        public String nmbr, thread, from, fromRole, txt, time, file;
        public boolean toDispatcher, toDriver, toCustomer;
        /** who read it: login -> time */
        public final Map<String, String> readBy = new ConcurrentHashMap<>();
    }

    /** A confirmation code sent by SMS or call, for one account. */
    public static class Call {
        public String login, code;
    }

    /** the dispatcher's number for waybills and orders, a tel: link */
    static final String DISPATCHER = "tel:+74950000100";

    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    public static final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** verify_id of a password reminder -> its call_id */
    public static final Map<String, String> reminders = new ConcurrentHashMap<>();
    public static final List<Waybill> waybills = new CopyOnWriteArrayList<>();
    /** events by event_uuid */
    public static final Map<String, Event> events = new ConcurrentHashMap<>();
    public static final List<Order> orders = new CopyOnWriteArrayList<>();
    public static final List<Message> messages = new CopyOnWriteArrayList<>();
    /** files served under /files/: name -> bytes */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** served cities: name -> number, and their streets: number -> (street name -> number) */
    public static final Map<String, String> cities = new ConcurrentHashMap<>();
    public static final Map<String, Map<String, String>> streets = new ConcurrentHashMap<>();
    /** the contract objects of a customer */
    public static final Map<String, List<JSONObject>> contractObjects = new ConcurrentHashMap<>();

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
        waybills.clear();
        events.clear();
        orders.clear();
        messages.clear();
        files.clear();
        cities.clear();
        streets.clear();
        contractObjects.clear();
        account("32132", "65465", "Демо Заказчик", "user", "Заказчик", "+79990000001", "demo@example.org");
        account("50505", "12345", "Петров Пётр Петрович", "driver", "Водитель", "+79990000002", "driver@example.org");
        Waybill first = waybill("101", "1001", "50505", today(), "А123ВС77");
        obj(first, "5001", "ул. Ленина, 5", "09:00", "55.7522", "37.6156", "0.75", 2, null);
        obj(first, "5002", "ул. Мира, 5", "10:30", "55.7601", "37.6301", "1.1", 1, "Въезд со двора");
        obj(first, "5003", "пр. Победы, 10", "12:00", "55.7702", "37.6402", "0.75", 3, null).lastEvent = "2";
        Waybill second = waybill("102", "1002", "50505", today(), "В456ОР77");
        obj(second, "5004", "ул. Садовая, 7", "14:00", "55.7403", "37.6003", "8", 1, null);

        cities.put("Москва", "1");
        cities.put("Тверь", "2");
        streets.put("1", new ConcurrentHashMap<>(Map.of("ул. Ленина", "11", "ул. Мира", "12", "Тверская ул.", "13")));
        streets.put("2", new ConcurrentHashMap<>(Map.of("Советская ул.", "21")));
        try {
            contractObjects.put("32132", new CopyOnWriteArrayList<>(List.of(
                    new JSONObject().put("t_obj_name", "Склад, ул. Мира, 40").put("ob_nmbr", "301").put("ndog", "77"),
                    new JSONObject().put("t_obj_name", "Магазин, ул. Ленина, 2").put("ob_nmbr", "302").put("ndog", "77"))));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        Order done = order("32132", "Москва, ул. Мира, 12", "15.12.2026", "10:00");
        done.status = "Услуга оказана";
        done.cost = "1500.0";
        done.driver = "Петров Пётр Петрович";
        done.car = "А123ВС77";
        done.invoice = "9001";
        done.sumToPay = "1500.0";
        done.photos.add(photo(done.uuid + "_1.jpg"));
        Order waiting = order("32132", "Москва, ул. Ленина, 5", "20.12.2026", "12:00");
        waiting.objectId = "5001";
        waiting.driver = "Петров Пётр Петрович";
        waiting.car = "А123ВС77";
        waiting.latitude = "55.7558";
        waiting.longitude = "37.6173";
    }

    public static Order order(String customer, String address, String date, String time) {
        Order o = new Order();
        o.uuid = java.util.UUID.randomUUID().toString();
        o.oNmbr = String.valueOf(1000 + orders.size() + 1);
        o.customer = customer;
        o.address = address;
        o.date = date;
        o.time = time;
        orders.add(o);
        return o;
    }

    /** A small JPEG under /files/ with the given name; returns the name. */
    static String photo(String name) {
        try {
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            files.put(name, jpeg.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return name;
    }

    public static String today() {
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    }

    public static Waybill waybill(String id, String num, String driver, String date, String carNumber) {
        Waybill w = new Waybill();
        w.id = id;
        w.num = num;
        w.driver = driver;
        w.date = date;
        w.carNumber = carNumber;
        w.landfill = "Полигон Северный";
        w.latitude = "55.9001";
        w.longitude = "37.5002";
        waybills.add(w);
        return w;
    }

    public static Obj obj(Waybill waybill, String id, String name, String time, String latitude, String longitude,
                   String volume, int containers, String comment) {
        Obj o = new Obj();
        o.id = id;
        o.name = name;
        o.time = time;
        o.latitude = latitude;
        o.longitude = longitude;
        o.volume = volume;
        o.containers = containers;
        o.comment = comment;
        waybill.objects.add(o);
        return o;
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
