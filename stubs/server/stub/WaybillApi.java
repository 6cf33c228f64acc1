package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * controller=waybill of the stand-in backend: a driver's waybills for a date and the events the
 * app sends for their objects and landfill trips; also the reserve storage (today's waybill as a
 * file).
 */
class WaybillApi {

    static JSONObject handle(String task, Map<String, String> p, Backend.Exchange exchange) throws Exception {
        Store.Account driver = Store.bySession(exchange.session);
        if (driver == null) {
            return Backend.noSession();
        }
        switch (String.valueOf(task)) {
            case "get_waybill":
                return waybills(driver, String.valueOf(p.get("date")));
            case "event_waybill":
                String uuid = p.getOrDefault("event_uuid", java.util.UUID.randomUUID().toString());
                if (!Store.events.containsKey(uuid)) {
                    Store.Event event = new Store.Event();
                    event.params = p;
                    if (!exchange.files.isEmpty()) {
                        Map.Entry<String, byte[]> file = exchange.files.values().iterator().next();
                        event.fileName = file.getKey();
                        event.file = file.getValue();
                    }
                    for (Store.Waybill w : Store.waybills) {
                        if (w.id.equals(p.get("waybill_id"))) {
                            w.landfillEvent = p.get("event");
                        }
                        for (Store.Obj o : w.objects) {
                            if (o.id.equals(p.get("id"))) {
                                o.lastEvent = p.get("event");
                            }
                        }
                    }
                    Store.events.put(uuid, event);
                }
                return Backend.ok();
            default:
                return Backend.error("Неизвестная задача: " + task);
        }
    }

    static JSONObject waybills(Store.Account driver, String date) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Waybill w : Store.waybills) {
            if (w.driver.equals(driver.login) && w.date.equals(date)) {
                JSONArray objects = new JSONArray();
                for (Store.Obj o : w.objects) {
                    objects.put(new JSONObject().put("id", o.id).put("t_obj_name", o.name)
                            .put("work_d_t", w.date + " " + o.time).put("time", o.time)
                            .put("last_event", o.lastEvent == null ? JSONObject.NULL : o.lastEvent)
                            .put("latitude", o.latitude).put("longitude", o.longitude)
                            .put("cont_vol_plan", o.volume).put("cont_cnt_plan", o.containers)
                            .put("comment", o.comment == null ? JSONObject.NULL : o.comment)
                            .put("dispatcher_call_id", w.dispatcher));
                }
                list.put(new JSONObject().put("waybill_id", w.id).put("num", w.num).put("fio", driver.fio)
                        .put("car_number", w.carNumber).put("landfill", w.landfill)
                        .put("latitude", w.latitude).put("longitude", w.longitude)
                        .put("landfill_event", w.landfillEvent == null ? JSONObject.NULL : w.landfillEvent)
                        .put("coordinates_present", "yes").put("dispatcher_call_id", w.dispatcher)
                        .put("objects", objects));
            }
        }
        return Backend.ok().put("fio", driver.fio).put("waybill", list);
    }

    /** The reserve storage: today's waybill of the session's driver as a file, 404 with none. */
    static void reserve(OutputStream out, Backend.Exchange exchange) throws Exception {
        Store.Account driver = Store.bySession(exchange.session);
        JSONObject today = driver == null ? null : waybills(driver, Store.today());
        if (today == null || today.getJSONArray("waybill").length() == 0) {
            Backend.head(out, 404, "text/plain", 0, Collections.emptyList());
            return;
        }
        byte[] file = today.toString().getBytes(StandardCharsets.UTF_8);
        Backend.head(out, 200, "application/octet-stream", file.length,
                List.of("Content-Disposition: attachment; filename=\"" + Store.today() + ".jalnomex\""));
        out.write(file);
        out.flush();
    }
}
