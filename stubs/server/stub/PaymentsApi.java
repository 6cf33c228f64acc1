package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the payment service (payments.example/api/index.pl), a billing service: it lists
 * payment types and balances, and its payment links (by card, or an invoice to an INN) always end
 * unpaid (payment_failure).
 */
class PaymentsApi {

    static JSONObject handle(Map<String, String> p) throws Exception {
        switch (String.valueOf(p.get("regime"))) {
            case "get_payment_type_list":
                return new JSONObject().put("error_code", "0").put("error_text", "")
                        .put("id", new JSONArray().put("1").put("2"))
                        .put("description", new JSONArray().put("Банковская карта").put("СБП"));
            case "get_account_balance":
                return new JSONObject().put("error_code", "0").put("error_text", "").put("balance", "0.00");
            case "get_payment_link":
                if (!p.containsKey("summa") || Double.parseDouble(p.get("summa")) <= 0) {
                    return new JSONObject().put("error_code", "1").put("error_text", "Неверная сумма");
                }
                // an invoice (type 99) is made out to an INN of 10 or 12 digits
                if ("99".equals(p.get("currency")) && !String.valueOf(p.get("inn")).matches("\\d{10}|\\d{12}")) {
                    return new JSONObject().put("error_code", "1").put("error_text", "Неверный ИНН");
                }
                return new JSONObject().put("error_code", "0").put("error_text", "")
                        .put("link", "https://payments.example/pay/" + UUID.randomUUID());
            default:
                return new JSONObject().put("error_code", "1").put("error_text", "Неизвестный запрос");
        }
    }
}
