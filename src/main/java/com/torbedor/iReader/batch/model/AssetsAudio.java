package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * 已购节目查询的结果: assetList 为已购(可下载)的节目 id。
 */
public class AssetsAudio {
    public List<Integer> assetList;
}
