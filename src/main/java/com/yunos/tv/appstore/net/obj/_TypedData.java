/*
 * Builds the ordered card list for a category page from up to three sections. parse() collects the
 * non-null sections in a TreeSet ordered by RecItem's compareTo, then copies them into itemList. A
 * CategoryAppRecommends section is the exception: it is expanded into one CATEGORY_LIST item per
 * entry, and each entry's apps are sorted by descending rank. A non-empty itemList makes later
 * calls return at once, so the work is done once per instance.
 */
package com.yunos.tv.appstore.net.obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class _TypedData extends BaseResult {
    private RecItem.Categorys navigation;
    private RecItem.CategoryAppRecommends appNavigateRecommend;
    private RecItem.Recommends dynamic;

    public List<RecItem> itemList = new ArrayList<RecItem>();

    public void parse() {
        if (itemList.size() > 0) {
            return;
        }

        SortedSet<RecItem> tmpSet = new TreeSet<RecItem>();
        addIfNotNull(tmpSet, navigation);
        addIfNotNull(tmpSet, dynamic);
        addIfNotNull(tmpSet, appNavigateRecommend);

        Iterator<RecItem> iterator = tmpSet.iterator();

        while (iterator.hasNext()) {
            RecItem item = iterator.next();
            // category lists are flattened into separate items with consecutive ranks
            if (item instanceof RecItem.CategoryAppRecommends) {
                RecItem.CategoryAppRecommends ranks = (RecItem.CategoryAppRecommends) item;
                if (ranks.categoryAppList != null) {
                    for (int i = 0; i < ranks.categoryAppList.size(); i++) {
                        RecItem.CategoryAppRecommends.Item rankItem = ranks.categoryAppList.get(i);
                        rankItem.type = "CATEGORY_LIST";
                        // Entries get consecutive ranks starting from the section's rank, e.g.
                        // section rank 2 with entries A and B gives A=2 and B=3; the section
                        // object itself is not added.
                        rankItem.rank = item.rank + i;
                        itemList.add(rankItem);

                        if (rankItem.appList != null) {
                            Collections.sort(rankItem.appList, new Comparator<AppServerInfo>() {
                                @Override
                                public int compare(AppServerInfo lhs, AppServerInfo rhs) {
                                    // Higher rank comes first: ranks 3, 7, 5 become 7, 5, 3. The
                                    // sort runs after the entry is added, but it works on the same
                                    // list object, so itemList sees the sorted order.
                                    return rhs.rank - lhs.rank;
                                }
                            });
                        }
                    }
                }
            } else {
                itemList.add(item);
            }
        }
    }

    private void addIfNotNull(Set<RecItem> set, RecItem item) {
        if (item != null) {
            set.add(item);
        }
    }

    @Override
    public String toString() {
        return "_TypedData " + itemList.size() + ":[" + itemList + "]";
    }
}
