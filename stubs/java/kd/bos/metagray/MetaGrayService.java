/*
 * Stand-in for the host platform: the forms of a gray group, as the host keeps them in
 * t_meta_grayinfo.
 */
package kd.bos.metagray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.gray.MetaGrayInfo;

public class MetaGrayService {

    public List<MetaGrayInfo> getGrayInfoByGroup(String grayGroup) {
        return DB.query(DBRoute.base, "select fnumber from t_meta_grayinfo where fgraygroup = ?",
                new Object[] { grayGroup }, rs -> {
                    List<MetaGrayInfo> infos = new ArrayList<>();
                    while (rs.next()) {
                        infos.add(new MetaGrayInfo(rs.getString(1)));
                    }
                    return infos;
                });
    }
}
