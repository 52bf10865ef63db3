/*
 * Groups the fee-preview values that fastjson reads from its JSON keys, with price and balance
 * kept as strings and the buttons as FeeButton objects.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 付费章节预览模板信息 (订购应答的 tplInfo): 价格、余额、自动购买下一章开关、订购按钮与广告按钮。
 */
public class FeePreInfo {
    @JSONField(name = "price")
    public String mPrice;
    @JSONField(name = "amount")
    public String mAmount;
    @JSONField(name = "autoBuy")
    public boolean mAutoBuySwitch;
    @JSONField(name = "buttons")
    public FeeButton[] mFeeButtons;
    @JSONField(name = "adInfo")
    public FeeButton mAdInfo;
}
