/*
 * Builds the parameter string for a fee query body from a request type, album id and audio id
 * list, signing it for single queries.
 */
package app.task2;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import account.login.BaseLoginRequest;

import java.util.ArrayList;
import java.util.Map;

public class FeeUrlBuilder {
    /**
     * Wraps one audio id in a list and builds a non-batch body.
     */
    public static String buildSingleParams(int reqType, int albumId, int aid, int quality) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(aid);
        return buildParams(reqType, albumId, ids, false, quality);
    }

    public static String buildParams(int reqType, int albumId, ArrayList<Integer> aids, boolean isBatch, int quality) {
        // Joins the ids with commas and no trailing comma, so [5, 8, 13] gives "5,8,13" and an
        // empty list gives "".
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < aids.size(); i++) {
            data.append(aids.get(i));
            if (i < aids.size() - 1) {
                data.append(",");
            }
        }

        Map<String, String> paramMap = new ArrayMap<String, String>();
        // A batch body carries only programId and skips signParams.
        if (isBatch) {
            paramMap.put("programId", data.toString());
        } else {
            if (reqType == 27) {
                paramMap.put("devId", DeviceInfor.getOriginIMEI());
                paramMap.put("albumId", String.valueOf(albumId));
                paramMap.put("programId", data.toString());
                paramMap.put("usrName", Account.getInstance().getUserName());
            } else if (reqType == 26) {
                paramMap.put("devId", DeviceInfor.getOriginIMEI());
                paramMap.put("bookId", String.valueOf(albumId));
                paramMap.put("chapterId", data.toString());
                paramMap.put("usrName", Account.getInstance().getUserName());
                paramMap.put("quality", String.valueOf(quality));
            }
            // signParams sees only the type-specific fields. programId is then put again: reqType
            // 27 already has the same value, while 26 and any other type get it only after
            // signing.
            BaseLoginRequest.signParams(paramMap);
            paramMap.put("programId", data.toString());
        }
        return Util.getUrledParamStr(paramMap);
    }
}
