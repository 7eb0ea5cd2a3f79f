/*
 * Assembles the home page's ordered list of cards from up to four sections received with the
 * response. parse() puts the non-null sections into a TreeSet, so they come out in RecItem's
 * natural order, then walks them into itemList. A rank section becomes one item per rank card, and
 * the two recommendation sections have their inner lists sorted by positionRank. Any other section
 * goes in unchanged. itemList is the only output, and it is also the guard that makes parse() do
 * its work once per instance.
 */
package com.yunos.tv.appstore.net.obj;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class _HomeData extends BaseResult {
    private static final long serialVersionUID = -3804457073747957784L;

    private RecItem.AppRanks appRank;
    private RecItem.Recommends dynamic;
    private RecItem.AppRecommends appRecommond;
    private RecItem.Categorys navigation;

    public List<RecItem> itemList = new ArrayList<>();

    /**
     * Returns at once when itemList already has items; if all four sections are null the list
     * stays empty and a later call repeats the walk.
     */
    public void parse() {
        if (itemList.size() > 0) {
            return;
        }

        // A TreeSet without a comparator orders by RecItem's compareTo, so RecItem must be
        // Comparable; of two sections that compare as equal, only the first one added is kept.
        SortedSet<RecItem> tmpSet = new TreeSet<RecItem>();
        addIfNotNull(tmpSet, navigation);
        addIfNotNull(tmpSet, dynamic);
        addIfNotNull(tmpSet, appRecommond);
        addIfNotNull(tmpSet, appRank);

        Iterator<RecItem> iterator = tmpSet.iterator();
        itemList.clear();

        while (iterator.hasNext()) {
            RecItem item = iterator.next();
            // rank cards are flattened into separate items with consecutive ranks
            if (item instanceof RecItem.AppRanks) {
                RecItem.AppRanks ranks = (RecItem.AppRanks) item;
                if (ranks.appRankCards != null) {
                    for (int i = 0; i < ranks.appRankCards.size(); i++) {
                        RecItem.AppRanks.AppRankItem rankItem = ranks.appRankCards.get(i);
                        rankItem.type = "APP_RANKCARD";
                        // For example, a section ranked 5 with three cards yields cards ranked 5,
                        // 6 and 7; the AppRanks container itself is never added, and a null card
                        // list adds nothing.
                        rankItem.rank = item.rank + i;
                        itemList.add(rankItem);
                    }
                }
            } else if (item instanceof RecItem.Recommends) {
                RecItem.Recommends recommends = (RecItem.Recommends) item;
                if (recommends.positionList != null) {
                    Collections.sort(recommends.positionList, new Comparator<RecItem.Recommends.Item>() {
                        @Override
                        public int compare(RecItem.Recommends.Item lhs, RecItem.Recommends.Item rhs) {
                            // Null entries and entries without positionRank count as tied with any
                            // other entry.
                            if (lhs == null || rhs == null
                                    || TextUtils.isEmpty(lhs.positionRank)
                                    || TextUtils.isEmpty(rhs.positionRank)) {
                                return 0;
                            }

                            return compareRanks(lhs.positionRank, rhs.positionRank);

                        }
                    });
                    // A Recommends section with a null positionList is left out of itemList; the
                    // same holds for AppRecommends with a null recAppList.
                    itemList.add(item);
                }
            } else if (item instanceof RecItem.AppRecommends) {
                RecItem.AppRecommends appRecommends = (RecItem.AppRecommends)item;
                if (appRecommends.recAppList != null) {
                    Collections.sort(appRecommends.recAppList, new Comparator<RecItem.AppRecommends.Item>() {
                        @Override
                        public int compare(RecItem.AppRecommends.Item lhs, RecItem.AppRecommends.Item rhs) {
                            if (lhs == null || rhs == null
                                    || TextUtils.isEmpty(lhs.positionRank)
                                    || TextUtils.isEmpty(rhs.positionRank)) {
                                return 0;
                            }

                            return compareRanks(lhs.positionRank, rhs.positionRank);

                        }
                    });
                    itemList.add(item);
                }
            }
            else {
                itemList.add(item);
            }
        }
    }

    /** Numeric ranks compare as numbers, so "9" sorts before "10"; other ranks as text. */
    private static int compareRanks(String lhs, String rhs) {
        try {
            // In a mixed pair such as "7" and "a", parsing throws and the method falls back to
            // text order, where "7" sorts before "a".
            return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
        } catch (NumberFormatException e) {
            return lhs.compareTo(rhs);
        }
    }

    private void addIfNotNull(Set<RecItem> set, RecItem item) {
        if (item != null) {
            set.add(item);
        }
    }

    @Override
    public String toString() {
        return "_HomeData " + itemList.size() + "[" + itemList + "]";
    }
}
