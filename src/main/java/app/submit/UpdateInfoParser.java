/*
 * Turns an update-info JSON object into a flat string map of versions, download paths and flags.
 * As side effects, it stores announcement periods and terms data in shared singletons. The
 * app_version, kadai, maintenance and announcement arrays are required, while the kiyaku, faq,
 * ev_params and camera2_available_info arrays are optional. An exception in any step outside a
 * single announcement stops parsing and returns the partial map. The maintenance window saved in
 * the fields sets is_maintain at the end.
 */
package app.submit;

import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.kadai.scan.AppConstants;
import app.kadai.scan.AppDataHelper;
import app.kadai.scan.DateUtils;
import app.kadai.scan.DialogPeriods;
import app.kadai.scan.KiyakuData;
import app.rate.AppEnumUtils;

public class UpdateInfoParser {
    /**
     * Set from the last maintenance entry and compared with the current time after all sections
     * are read. If the maintenance array is empty, they keep the values from an earlier call.
     */
    private String maintenanceFrom;
    private String maintenanceTo;

    public HashMap<String, String> parseUpdateInfo(JSONObject jsonObj) {
        HashMap<String, String> result = new HashMap<String, String>();

        try {
            JSONArray array = jsonObj.getJSONArray("app_version");
            JSONObject obj;
            // Each entry overwrites the same keys, so with several entries only the last one's
            // values remain; an empty array adds nothing.
            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);
                result.put("app_version", obj.getString("app_version"));
                result.put("app_version_message", obj.getString("app_version_message"));
            }
            array = jsonObj.getJSONArray("kadai");
            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);

                // The app mode picks which course keys are copied. Mode "0" takes the four
                // standard course pairs. Any other mode, null included, takes only the four-skills
                // pair.
                String appMode = AppDataHelper.getAppMode();
                if ("0".equals(appMode)) {
                    result.put("kadai_version", obj.getString("kadai_version"));
                    result.put("kadai_path", obj.getString("kadai_path"));
                    result.put("kadai_high_version", obj.getString("kadai_high_version"));
                    result.put("kadai_high_path", obj.getString("kadai_high_path"));
                    result.put("kadai_sho_version", obj.getString("kadai_sho_version"));
                    result.put("kadai_sho_path", obj.getString("kadai_sho_path"));
                    result.put("kadai_chumoshi_version", obj.getString("kadai_chumoshi_version"));
                    result.put("kadai_chumoshi_path", obj.getString("kadai_chumoshi_path"));
                } else {
                    result.put("kadai_four_skills_version", obj.getString("kadai_four_skills_version"));
                    result.put("kadai_four_skills_path", obj.getString("kadai_four_skills_path"));
                }
            }
            array = jsonObj.getJSONArray("maintenance");
            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);
                maintenanceFrom = obj.getString("maintenance_term_from");
                maintenanceTo = obj.getString("maintenance_term_to");
                result.put("maitain_message", obj.getString("maintenance_message"));
            }

            array = jsonObj.getJSONArray("announcement");
            for (int i = 0; i < array.length(); i++) {
                // Each announcement is parsed in its own try, so a malformed entry is logged and
                // skipped without stopping the rest of the parse.
                try {
                    JSONObject objItem = array.getJSONObject(i);
                    String zemiKbn = objItem.getString("zemi_kbn");
                    String periodFrom = objItem.getString("announce_term_from");
                    String periodTo = objItem.getString("announce_term_to");
                    String message = objItem.getString("announce_message");

                    DialogPeriods dialogPeriods = DialogPeriods.instance;
                    dialogPeriods.setPeriod(zemiKbn, periodFrom, periodTo, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (jsonObj.has("kiyaku")) {
                array = jsonObj.getJSONArray("kiyaku");
                for (int i = 0; i < array.length(); i++) {
                    KiyakuData kiyakuData = KiyakuData.getInstance();
                    obj = array.getJSONObject(i);
                    kiyakuData.setVersion(obj.getString("kiyaku_version"));
                    kiyakuData.setPath(obj.getString("kiyaku_path"));
                }
            }
            if (AppEnumUtils.isGooglePlayAvailable()) {
                if (jsonObj.has("faq")) {
                    array = jsonObj.getJSONArray("faq");
                    for (int i = 0; i < array.length(); i++) {
                        obj = array.getJSONObject(i);
                        String faqVersionKey = null;
                        String faqVersionValue = null;
                        String faqPathKey = null;
                        String faqPathValue = null;
                        int zemiKbn = obj.getInt("zemi_kbn");

                        // The keys come from the KozaType that fromCode finds for zemi_kbn: a type
                        // whose code is 2 gives faq_version_2 and faq_path_2. When no type is
                        // found, the keys stay null.
                        AppConstants.KozaType faqVersionKeyValue = AppConstants.KozaType.fromCode(zemiKbn);
                        if (faqVersionKeyValue != null) {
                            faqVersionKey = "faq_version_" + faqVersionKeyValue.code;
                        }
                        if (obj.has("faq_version")) {
                            faqVersionValue = obj.getString("faq_version");
                        }
                        AppConstants.KozaType faqPathKeyValue = AppConstants.KozaType.fromCode(zemiKbn);
                        if (faqPathKeyValue != null) {
                            faqPathKey = "faq_path_" + faqPathKeyValue.code;
                        }
                        if (obj.has("faq_path")) {
                            faqPathValue = obj.getString("faq_path");
                        }
                        // The pair is stored only when both keys and both values are non-empty. An
                        // entry with an unmatched zemi_kbn, or with no faq_version or faq_path, is
                        // dropped without leaving half a pair.
                        if (!TextUtils.isEmpty(faqVersionKey) &&
                                !TextUtils.isEmpty(faqPathKey) &&
                                !TextUtils.isEmpty(faqVersionValue) &&
                                !TextUtils.isEmpty(faqPathValue)) {
                            result.put(faqVersionKey, faqVersionValue);
                            result.put(faqPathKey, faqPathValue);
                        }
                    }
                }
            }
            if (jsonObj.has("ev_params")) {
                array = jsonObj.getJSONArray("ev_params");
                for (int i = 0; i < array.length(); i++) {
                    obj = array.getJSONObject(i);
                    result.put("ev_param", obj.getString("ev_param"));
                }
            }
            if (jsonObj.has("camera2_available_info")) {
                array = jsonObj.getJSONArray("camera2_available_info");
                for (int i = 0; i < array.length(); i++) {
                    obj = array.getJSONObject(i);
                    result.put("white_list", obj.getString("white_list"));
                }
            }


            // Both ends of the window are exclusive: is_maintain becomes 1 only when now is
            // strictly after the start and strictly before the end. At exactly the start time it
            // stays 0.
            Date now = DateUtils.parseDate(DateUtils.now());
            Date maintainFrom = DateUtils.parseDate(maintenanceFrom);
            Date maintainTo = DateUtils.parseDate(maintenanceTo);
            result.put("is_maintain", "0");
            if (now.after(maintainFrom) && now.before(maintainTo)) {
                result.put("is_maintain", "1");
            }
            // is_annouce is set to 0 whenever parsing reaches this point, whatever announcement
            // entries were read above.
            result.put("is_annouce", "0");
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }
}
