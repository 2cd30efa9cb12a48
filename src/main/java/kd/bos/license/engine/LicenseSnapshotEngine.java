/*
 * The system snapshot of the licenses, read from the license tables: one LicenseSnapshot per
 * lic_license row, stopped when the license is, whose original is the license as JSON with one
 * "moduleDetails" item per bought group (moduleName = group number, beginDate, endDate, and a
 * "rentRange" item per detail row, with its count, when the group has several).
 */
package kd.bos.license.engine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;

public class LicenseSnapshotEngine {

    /**
     * @param type         the snapshot type; the system snapshot is the only one
     * @param prodInstCode only the licenses of this product instance; null for all
     * @return null when there is no license
     */
    public static LicenseGeneralSnapshot getSnapshotObj(SnapshotType type, String prodInstCode) {
        String where = prodInstCode == null ? "" : " where fprodinstcode = ?";
        Object[] params = prodInstCode == null ? new Object[0] : new Object[]{prodInstCode};
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // license id -> its JSON and stop flag
        Map<Long, JSONObject> licenses = new LinkedHashMap<>();
        Map<Long, Boolean> stops = new LinkedHashMap<>();
        DB.query(DBRoute.base, "select fid, fprodinstcode, fproductversion, factivedate, fexpdate, fstop from t_lic_license"
                + where + " order by fid", params, rs -> {
            while (rs.next()) {
                JSONObject license = new JSONObject();
                license.put("prodInstCode", rs.getString("fprodinstcode"));
                license.put("productVersion", rs.getString("fproductversion"));
                license.put("activeDate", formatDate(format, rs.getTimestamp("factivedate")));
                license.put("expDate", formatDate(format, rs.getTimestamp("fexpdate")));
                license.put("moduleDetails", new JSONArray());
                licenses.put(rs.getLong("fid"), license);
                stops.put(rs.getLong("fid"), "1".equals(rs.getString("fstop")));
            }
            return licenses;
        });
        if (licenses.isEmpty()) {
            return null;
        }
        // license id -> group number -> its detail rows
        Map<Long, Map<String, List<JSONObject>>> ranges = new LinkedHashMap<>();
        DB.query(DBRoute.base, "select d.fid, g.fnumber, d.ftotalcount, d.fbegindate, d.fenddate from t_lic_licensedetail d"
                + " inner join t_lic_group g on g.fid = d.fgroupid order by d.fid, d.fseq, d.fentryid", new Object[0], rs -> {
            while (rs.next()) {
                long licenseId = rs.getLong("fid");
                if (!licenses.containsKey(licenseId)) {
                    continue;
                }
                JSONObject range = new JSONObject();
                range.put("beginDate", formatDate(format, rs.getTimestamp("fbegindate")));
                range.put("endDate", formatDate(format, rs.getTimestamp("fenddate")));
                range.put("count", rs.getInt("ftotalcount"));
                ranges.computeIfAbsent(licenseId, k -> new LinkedHashMap<>())
                        .computeIfAbsent(rs.getString("fnumber"), k -> new ArrayList<>()).add(range);
            }
            return ranges;
        });
        LicenseGeneralSnapshot snapshot = new LicenseGeneralSnapshot();
        List<LicenseSnapshot> list = new ArrayList<>(licenses.size());
        for (Map.Entry<Long, JSONObject> entry : licenses.entrySet()) {
            JSONArray modules = entry.getValue().getJSONArray("moduleDetails");
            for (Map.Entry<String, List<JSONObject>> group : ranges.getOrDefault(entry.getKey(), new LinkedHashMap<>()).entrySet()) {
                List<JSONObject> rows = group.getValue();
                JSONObject module = new JSONObject();
                module.put("moduleName", group.getKey());
                String begin = null;
                String end = null;
                for (JSONObject row : rows) {
                    // yyyy-MM-dd text orders as the dates do
                    String b = row.getString("beginDate");
                    String e = row.getString("endDate");
                    begin = begin == null || (b != null && b.compareTo(begin) < 0) ? b : begin;
                    end = end == null || (e != null && e.compareTo(end) > 0) ? e : end;
                }
                module.put("beginDate", begin);
                module.put("endDate", end);
                if (rows.size() > 1) {
                    JSONArray rentRange = new JSONArray();
                    rentRange.addAll(rows);
                    module.put("rentRange", rentRange);
                }
                modules.add(module);
            }
            LicenseSnapshot licenseSnapshot = new LicenseSnapshot();
            licenseSnapshot.setStop(stops.get(entry.getKey()));
            licenseSnapshot.setLicenseOriginal(entry.getValue().toJSONString());
            list.add(licenseSnapshot);
        }
        snapshot.setLicenseSnapshots(list);
        return snapshot;
    }

    private static String formatDate(SimpleDateFormat format, Date date) {
        return date == null ? null : format.format(date);
    }
}
