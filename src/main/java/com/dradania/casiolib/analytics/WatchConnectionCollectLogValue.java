package com.dradania.casiolib.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The watch connection collect logs of one upload, in the order they were added.
 */
public class WatchConnectionCollectLogValue {
    private final List<WatchConnectionCollectLogItem> mLogs = new ArrayList<>();

    public void AddLog(WatchConnectionCollectLogItem item) {
        mLogs.add(item);
    }

    /**
     * @return one map per log, in the order added
     */
    public List<Map<String, Object>> toList() {
        List<Map<String, Object>> list = new ArrayList<>(mLogs.size());
        for (WatchConnectionCollectLogItem item : mLogs) {
            list.add(item.toMap());
        }
        return list;
    }
}
