/*
 * Holds the pay string from an order response: parse reads the Payinfo key, and sendResult posts
 * 615 when that string is empty, or 617 with it otherwise.
 */
package app.pay;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.Serializable;

import app.util2.StringUtil;

import org.json.JSONObject;

public class PayInfo extends BasePayInfo implements Serializable{
	public PayInfo() {

	}

	public static final long serialVersionUID = 5053967986088364765L;

	public String payInfo = "";

	@Override
	public boolean parse(JSONObject orderResult) {
		boolean ok = false;
		try {
			// On a missing key the exception is logged, payInfo keeps its prior value and parse
			// returns false.
			payInfo = orderResult.getString("Payinfo");
			ok = true;
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		return ok;
	}

	@Override
	public void sendResult() {
		if (StringUtil.isEmpty(payInfo)) {
			APP.sendMessage(615, payInfo);
		} else {
			APP.sendMessage(617, payInfo);
		}
	}
}
