/*
 * Models the blocks of a recommendation page as server data. RecItem holds a type string and a
 * rank, and sorts ascending by rank; each inner subclass declares a TYPE constant naming one kind
 * of block and carries its own list of entries. Some entry classes, CategoryAppRecommends.Item and
 * AppRanks.AppRankItem, extend RecItem themselves, so entries inside those blocks can be sorted by
 * rank too. Every toString in the file except AppRankItem.Extra delegates to ValueUtil.printBean
 * with the class named explicitly.
 */
package com.yunos.tv.appstore.net.obj;

import com.yunos.tv.as.lib.ValueUtil;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class RecItem implements Comparable<RecItem>, Serializable {
    /**
     * Kind of block; the subclasses each declare a TYPE constant with one such value, but nothing
     * here sets type from it.
     */
    public String type;
    public int rank;

    /**
     * Orders by ascending rank: ranks 2 and 5 give -3, so the rank 2 item sorts first, and equal
     * ranks give 0.
     */
    public int compareTo(RecItem another) {
        return rank - another.rank;
    }

    /**
     * Block of recommended apps; each Item carries display fields, with appScore as a float and
     * positionRank as text.
     */
    public class AppRecommends extends RecItem {
        private static final long serialVersionUID = 5802409089807738369L;
        public final static String TYPE = "APP_RECOMMEND";
        /**
         * Starts empty rather than null, so an object whose list is never assigned still iterates
         * without a null check.
         */
        public ArrayList<Item> recAppList = new ArrayList<Item>();

        public class Item implements Serializable {
            private static final long serialVersionUID = 607954276209422269L;
            public String appId;
            public String appName;
            public float appScore;
            public String appIcon;
            public String appTag;
            public String positionRank;

            public String packageName;
            public String id;
            public String downloadTimes;
            public String action;

            @Override
            public String toString() {
                return ValueUtil.printBean(this, Item.class);
            }

        }

        @Override
        public String toString() {
            return ValueUtil.printBean(this, AppRecommends.class);
        }
    }

    /**
     * Block of category entries, each with background and logo images, a name, and an Extra
     * holding category type, id and module.
     */
    public class Categorys extends RecItem {
        private static final long serialVersionUID = -3652585377074130983L;
        public final static String TYPE = "CATEGORY_BAR";
        public ArrayList<Item> categoryList = new ArrayList<Categorys.Item>();

        public class Item implements Serializable {
            private static final long serialVersionUID = -1597843207941458440L;
            public String bgImage;
            public String logoImage;
            public String name;
            public Extra extra;

            public class Extra implements Serializable {
                private static final long serialVersionUID = -7183541447936388815L;
                public String catType;
                public String catId;
                public String module;

                @Override
                public String toString() {
                    return ValueUtil.printBean(this, Extra.class);
                }
            }

            public String id;
            public String action;

            @Override
            public String toString() {
                return ValueUtil.printBean(this, Item.class);
            }

        }

        @Override
        public String toString() {
            return ValueUtil.printBean(this, Categorys.class);
        }

    }

    /**
     * Block of category rows; each Item has its own rank and a list of AppServerInfo apps.
     */
    public class CategoryAppRecommends extends RecItem {
        private static final long serialVersionUID = -3832966184136695174L;
        public final static String TYPE = "CATEGORY_LIST";
        public ArrayList<Item> categoryAppList = new ArrayList<Item>();

        public class Item extends RecItem {
            private static final long serialVersionUID = 2283818969703369798L;
            public String catType;
            public String catId;
            public String catTitle;
            public String catIcon;
            public String action;
            public ArrayList<AppServerInfo> appList = new ArrayList<AppServerInfo>();

            @Override
            public String toString() {
                return ValueUtil.printBean(this, Item.class);
            }
        }

        @Override
        public String toString() {
            return ValueUtil.printBean(this, CategoryAppRecommends.class);
        }
    }

    /**
     * Block whose tempType and tempPositionCount go with positionList; each Item gives an image,
     * an action, float width, height, deltX and deltY values, and an Extra naming a category or an
     * app.
     */
    public class Recommends extends RecItem {
        private static final long serialVersionUID = 7848418718628341277L;
        public final static String TYPE = "DYNAMIC_RECOMMEND";
        public int tempType;
        public int tempPositionCount;
        public ArrayList<Item> positionList = new ArrayList<Item>();

        public class Item implements Serializable {
            private static final long serialVersionUID = -7422880214012123997L;
            public int id;
            public String recommendImage;
            public String action;
            public float positionWidth;
            public float positionHeight;
            public float deltX;
            public float deltY;
            public String positionType;
            public String positionRank;
            public Extra extra;

            public class Extra implements Serializable {
                private static final long serialVersionUID = 3148789048911190942L;
                public String catType;
                public String catId;
                public String appId;
                public String name;
                public String packageName;

                @Override
                public String toString() {
                    return ValueUtil.printBean(this, Extra.class);
                }
            }

            @Override
            public String toString() {
                return ValueUtil.printBean(this, Item.class);
            }
        }

        @Override
        public String toString() {
            return ValueUtil.printBean(this, RecItem.Recommends.class);
        }
    }

    /**
     * Block of ranking cards under one action; each AppRankItem has a label, a background image,
     * its own app list and an Extra with rank id and name.
     */
    public class AppRanks extends RecItem {
        private static final long serialVersionUID = 3471144879210406129L;
        public final static String TYPE = "APP_RANKCARD";
        public String action;
        public ArrayList<AppRankItem> appRankCards = new ArrayList<AppRankItem>();

        public class AppRankItem extends RecItem {
            private static final long serialVersionUID = -1510401729086242091L;
            public String label;
            public String bgImage;
            public String action;
            public ArrayList<AppItem> appRankList = new ArrayList<AppItem>();
            public Extra extra;

            public class Extra implements Serializable {
                private static final long serialVersionUID = 4606862278403373016L;
                public String rankId;
                public String rankName;

                @Override
                public String toString() {
                    // Prints only rankId, so rankName never appears in this text.
                    return "AppRankItem.Extra rankId=" + rankId;
                }
            }

            /**
             * Ranked app entry; its id field is appID, unlike appId in AppRecommends.Item.
             */
            public class AppItem implements Serializable {
                private static final long serialVersionUID = 826590894655232701L;
                public String appID;
                public String appIcon;
                public String appName;
                public float appScore;
                public String appTag;
                public String downloadTimes;
                public String packageName;

                @Override
                public String toString() {
                    return ValueUtil.printBean(this, AppItem.class);
                }

            }

            @Override
            public String toString() {
                return ValueUtil.printBean(this, AppRankItem.class);
            }

        }

        @Override
        public String toString() {
            return ValueUtil.printBean(this, RecItem.AppRanks.class);
        }
    }

}
