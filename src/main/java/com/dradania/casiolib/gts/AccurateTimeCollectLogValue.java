package com.dradania.casiolib.gts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The accurate-time collect logs of one upload, in the order they were added.
 */
public class AccurateTimeCollectLogValue {
    private final List<AccurateTimeCollectLogItem> mLogs = new ArrayList<>();

    public void AddLog(AccurateTimeCollectLogItem item) {
        mLogs.add(item);
    }

    /**
     * @return one map per log, in the order added
     */
    public List<Map<String, Object>> toList() {
        List<Map<String, Object>> list = new ArrayList<>(mLogs.size());
        for (AccurateTimeCollectLogItem item : mLogs) {
            list.add(item.toMap());
        }
        return list;
    }
}
