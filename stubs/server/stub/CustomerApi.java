/*
 * Resolves the caller through Store.bySession and answers noSession when there is none, then
 * dispatches by task over the in-memory Store, passing unknown tasks to ChatApi.handle. demand()
 * reuses an order whose uuid matches, so a later upload with the same uuid adds photos named
 * uuid_n.jpg to that order. served() checks a city by name or number, or otherwise a fixed
 * latitude and longitude box. invoice() writes a minimal PDF whose xref table is built from the
 * byte offsets recorded while each object is appended.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The customer's tasks of controller=account (/api/customer): address lists, the area check,
 * orders and their photos, cancelling, paying (billing: it always answers unpaid), invoices and
 * payment proofs; other tasks go to the chat.
 */
class CustomerApi {

    /** The area served: a known city, or coordinates around the cities served. */
    static boolean served(Map<String, String> p) {
        if (p.containsKey("n_city") || p.containsKey("city")) {
            return Store.cities.containsValue(String.valueOf(p.get("n_city"))) || Store.cities.containsKey(String.valueOf(p.get("city")));
        }
        double lat = Double.parseDouble(p.getOrDefault("latitude", "0")), lon = Double.parseDouble(p.getOrDefault("longitude", "0"));
        return lat > 55 && lat < 57.5 && lon > 35 && lon < 39;
    }

    static JSONObject handle(String task, Map<String, String> p, Backend.Exchange exchange) throws Exception {
        Store.Account customer = Store.bySession(exchange.session);
        if (customer == null) {
            return Backend.noSession();
        }
        switch (String.valueOf(task)) {
            case "get_cities":
                JSONArray cities = new JSONArray();
                for (Map.Entry<String, String> c : Store.cities.entrySet()) {
                    cities.put(new JSONObject().put("name", c.getKey()).put("nmbr", c.getValue()));
                }
                return Backend.ok().put("cities", cities);
            case "get_streets":
                JSONArray streets = new JSONArray();
                Map<String, String> ofCity = Store.streets.get(String.valueOf(Store.cities.get(p.get("cityname"))));
                String typed = String.valueOf(p.getOrDefault("streetname", "")).toLowerCase();
                if (ofCity != null) {
                    for (Map.Entry<String, String> s : ofCity.entrySet()) {
                        if (s.getKey().toLowerCase().contains(typed)) {
                            streets.put(new JSONObject().put("name", s.getKey()).put("nmbr", s.getValue()));
                        }
                    }
                }
                return Backend.ok().put("streets", streets);
            case "get_contract_objects":
                return Backend.ok().put("contract_objects", new JSONArray(Store.contractObjects.getOrDefault(customer.login, java.util.List.of())));
            case "check_address_area":
                return Backend.ok().put("confirm_check", served(p));
            case "new_demand":
            case "new_contract_demand":
                return demand(customer, p, exchange);
            case "get_orders":
                JSONArray orders = new JSONArray();
                for (Store.Order o : Store.orders) {
                    if (o.customer.equals(customer.login)) {
                        orders.put(json(o));
                    }
                }
                return Backend.ok().put("orders", orders);
            case "cancel_demand":
                for (Store.Order o : Store.orders) {
                    if (o.customer.equals(customer.login) && (o.oNmbr.equals(p.get("o_nmbr")) || o.dNmbr.equals(p.get("d_nmbr")))) {
                        Store.orders.remove(o);
                        return Backend.ok().put("message", "Заявка удалена");
                    }
                }
                return Backend.error("Заявка не найдена");
            case "create_pay":
                return new JSONObject().put("success", false)
                        .put("message", new JSONObject().put("userMessage", "Оплата не выполнена"));
            case "get_invoice_pdf":
                String name = "invoice_" + p.get("t_invoice") + ".pdf";
                Store.files.put(name, invoice(customer, String.valueOf(p.get("t_invoice"))));
                return Backend.ok().put("url", "https://chistograd.example/files/" + name);
            case "attach_pay_affirm_file":
                for (Store.Order o : Store.orders) {
                    if (o.oNmbr.equals(p.get("o_nmbr")) && !exchange.files.isEmpty()) {
                        Map.Entry<String, byte[]> file = exchange.files.values().iterator().next();
                        Store.files.put(o.oNmbr + "_" + file.getKey(), file.getValue());
                        o.payProofs.add(o.oNmbr + "_" + file.getKey());
                        return Backend.ok();
                    }
                }
                return Backend.error("Заявка не найдена");
            default:
                return ChatApi.handle(task, customer, p, exchange);
        }
    }

    /** A new order from the queued request; a photo with the uuid of an order joins that order. */
    private static JSONObject demand(Store.Account customer, Map<String, String> p, Backend.Exchange exchange) throws Exception {
        String uuid = String.valueOf(p.get("uuid"));
        Store.Order order = null;
        for (Store.Order o : Store.orders) {
            if (o.uuid.equals(uuid)) {
                order = o;
            }
        }
        if (order == null) {
            if (p.containsKey("contract_objects")) {
                JSONArray objects = new JSONArray(p.get("contract_objects"));
                for (int i = 0; i < objects.length(); i++) {
                    Store.Order o = Store.order(customer.login, objects.getJSONObject(i).getString("t_obj_name"), p.get("d_work"), p.get("t_work"));
                    o.obNmbr = objects.getJSONObject(i).optString("ob_nmbr");
                    o.ndog = objects.getJSONObject(i).optString("ndog");
                    order = o;
                }
            } else {
                order = Store.order(customer.login, address(p), p.get("d_work"), p.get("t_work"));
                order.latitude = p.getOrDefault("latitude", "0.0");
                order.longitude = p.getOrDefault("longitude", "0.0");
            }
            order.uuid = uuid;
            order.test = "1".equals(p.get("test_order"));
            order.comment = p.getOrDefault("comment", "");
            order.email = p.getOrDefault("email", "");
            order.loaders = p.getOrDefault("loaders", "0");
        }
        for (Map.Entry<String, byte[]> file : exchange.files.values()) {
            String name = order.uuid + "_" + (order.photos.size() + 1) + ".jpg";
            Store.files.put(name, file.getValue());
            order.photos.add(name);
        }
        return Backend.ok();
    }

    private static String address(Map<String, String> p) {
        if (!p.containsKey("city") && !p.containsKey("n_city")) {
            return p.getOrDefault("geocode", p.get("latitude") + ", " + p.get("longitude"));
        }
        String city = p.get("city");
        String street = p.get("street");
        for (Map.Entry<String, String> c : Store.cities.entrySet()) {
            if (c.getValue().equals(p.get("n_city"))) {
                city = c.getKey();
            }
        }
        for (Map.Entry<String, String> s : Store.streets.getOrDefault(String.valueOf(p.get("n_city")), Map.of()).entrySet()) {
            if (s.getValue().equals(p.get("n_street"))) {
                street = s.getKey();
            }
        }
        return city + ", " + street + ", " + p.get("house");
    }

    static JSONObject json(Store.Order o) throws Exception {
        JSONArray files = new JSONArray();
        for (String photo : o.photos) {
            files.put(new JSONObject().put("nmbr", photo.substring(0, photo.lastIndexOf('.'))).put("url", "/files/" + photo));
        }
        return new JSONObject().put("uuid", o.uuid).put("o_nmbr", o.oNmbr).put("d_nmbr", o.dNmbr)
                .put("t_obj_name", o.address).put("sost_name", o.status).put("service_name", "Вывоз ТКО")
                .put("work_d_t", o.date + " " + o.time).put("d_o", o.date).put("t_o", o.time)
                .put("plan_latitude", o.latitude).put("plan_longitude", o.longitude)
                .put("event_latitude", "").put("event_longitude", "")
                .put("cost", o.cost).put("sum_pay", o.cost).put("sum_to_pay", o.sumToPay).put("order_sum", o.cost)
                .put("driver", o.driver).put("car", o.car).put("t_invoice", o.invoice).put("d_t_event", "")
                .put("time_changed", "false").put("dispatcher_call_id", o.dispatcher).put("count_chat", "0")
                .put("ob_nmbr", o.obNmbr).put("ndog", o.ndog).put("files", files.length() == 0 ? JSONObject.NULL : files);
    }

    /** The invoice as a one-page PDF. */
    private static byte[] invoice(Store.Account customer, String number) {
        String text = "(Invoice " + number + " for account " + customer.login + ") Tj";
        String stream = "BT /F1 14 Tf 50 780 Td " + text + " ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
