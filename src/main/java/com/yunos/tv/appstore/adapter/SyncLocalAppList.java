/*
 * Holds a package-keyed list of ListAppInfo entries kept in comparator order, guarded by one
 * ReentrantLock. Entries arrive through addAllWithoutReplace, addOrUpdate or addOrUpdateAndSort,
 * which apply the optional Filter and then call sort(). sort() rewrites the list order and
 * rebuilds the package-to-index map that indexOf, get, updateStatus and remove read. The static
 * comparators and filters are ready-made arguments for the constructor and setFilter.
 */
package com.yunos.tv.appstore.adapter;

import com.yunos.tv.appstore.ASApplication;
import com.yunos.tv.appstore.business.AppInfoManager;
import com.yunos.tv.appstore.business.AppStatusEnum;
import com.yunos.tv.appstore.util.BeanUtil;
import com.yunos.tv.appstore.vo.BaseAppInfo;
import com.yunos.tv.appstore.vo.DownloadingAppInfo;
import com.yunos.tv.appstore.vo.InstalledAppInfo;
import com.yunos.tv.appstore.vo.ListAppInfo;
import com.yunos.tv.as.lib.ALog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class SyncLocalAppList
{

    /**
     * Puts the smaller status sort coefficient first and breaks ties with
     * APP_INSTALLTAIME_COMPARATOR; for coefficients 1 and 3, tmp is -2, so the left entry comes
     * first.
     */
    public static Comparator<ListAppInfo> APP_STATUS_COMPARATOR = new Comparator<ListAppInfo>() {
        @Override
        public int compare(ListAppInfo lhs, ListAppInfo rhs)
        {
            int tmp = lhs.getStatus().getSortCoef() - rhs.getStatus().getSortCoef();
            return tmp == 0 ? APP_INSTALLTAIME_COMPARATOR.compare(lhs, rhs) : (tmp > 0 ? 1
                    : -1);
        }
    };

    /**
     * Puts the larger getSorCoef first: for 200 and 100, tmp is 100 and the result is -1, so the
     * 200 entry sorts ahead.
     */
    public static Comparator<ListAppInfo> APP_INSTALLTAIME_COMPARATOR = new Comparator<ListAppInfo>() {
        @Override
        public int compare(ListAppInfo lhs, ListAppInfo rhs)
        {
            long tmp = lhs.getSorCoef() - rhs.getSorCoef();
            return tmp == 0 ? 0 : (tmp > 0 ? -1 : 1);
        }
    };

    /**
     * A true result means the entry is left out: a null entry, this app's own package, or any
     * package that AppInfoManager records as system.
     */
    public static Filter SYSTEM_APP_FILTER = new Filter() {

        @Override
        public boolean filter(BaseAppInfo appInfo)
        {
            if (appInfo == null)
                return true;
            if (appInfo.getPkName().equals(
                    ASApplication.getInstance().getPackageName()))
            {
                return true;
            }
            return AppInfoManager.isSystem(appInfo.getPkName());
        }
    };

    /**
     * Works like SYSTEM_APP_FILTER, except that this app's own package is kept.
     */
    public static Filter SPECIAL_SYSTEM_APP_FILTER = new Filter() {

        @Override
        public boolean filter(BaseAppInfo appInfo)
        {
            if (appInfo == null)
                return true;
            return AppInfoManager.isSystem(appInfo.getPkName());
        }
    };

    /**
     * The one named package always passes; every other package follows SPECIAL_SYSTEM_APP_FILTER.
     */
    public static Filter MYGAME_FILTER = new Filter() {

		@Override
		public boolean filter(BaseAppInfo appInfo)
		{
			if(appInfo == null)
				return true;
			if("com.ubiLive.alitmall.gamenow".equals(appInfo.getPkName())){
				return false;
			}
			return SPECIAL_SYSTEM_APP_FILTER.filter(appInfo);
		}
	};

    /**
     * sort() rebuilds this map; addAllWithoutReplace also records each entry as it appends it.
     * Any change to mDataList must be followed by sort() before indexes are read again.
     */
    private Map<String, Integer> mPositionMap = new HashMap<String, Integer>();
    /**
     * Kept as a LinkedList so sort() can rewrite it in place through a ListIterator; get by index
     * walks the links.
     */
    private List<ListAppInfo> mDataList = new LinkedList<ListAppInfo>();
    private Comparator<ListAppInfo> mComparator;
    /**
     * Guards mDataList and mPositionMap together; because it is reentrant, addAllWithoutReplace
     * can call indexOf while holding it.
     */
    private ReentrantLock mlock = new ReentrantLock();

    private Filter mFilter;

    public SyncLocalAppList(Comparator<ListAppInfo> comparator)
    {
        super();
        this.mComparator = comparator;
    }

    public void setFilter(Filter filter)
    {
        this.mFilter = filter;
    }

    /**
     * With no filter set, nothing is excluded.
     */
    private boolean doFilter(BaseAppInfo info)
    {
        if (mFilter == null)
            return false;
        else
        {
            return mFilter.filter(info);
        }
    }

    /**
     * Skips entries the filter rejects or whose package is already listed. Each append is recorded
     * in mPositionMap at once, so a package repeated within datas is kept only once. Example: list
     * [A] with datas [A, B, B] appends one B, then a single sort() orders everything.
     */
    public void addAllWithoutReplace(List<ListAppInfo> datas)
    {
        if (datas == null || datas.size() == 0)
            return;
        mlock.lock();
        try
        {
            for (ListAppInfo listAppInfo : datas)
            {
                if (doFilter(listAppInfo)
                        || indexOf(listAppInfo.getPkName()) != -1)
                {
                    continue;
                }

                mDataList.add(listAppInfo);
                mPositionMap.put(listAppInfo.getPkName(), mDataList.size() - 1);
            }
            sort();
        }
        finally
        {
            mlock.unlock();
        }
    }

    /**
     * Copies the installed record's status onto the converted entry; addOrUpdateAndSort then
     * replaces any entry for the same package and re-sorts.
     */
    public void addOrUpdate(InstalledAppInfo appInfo)
    {
        if (doFilter(appInfo))
            return;

        ListAppInfo statusVO = BeanUtil
                .toListAppInfo(appInfo);
        statusVO.setStatus(appInfo.getStatus());
        addOrUpdateAndSort(statusVO);
    }

    public void addOrUpdate(DownloadingAppInfo appInfo)
    {
        if (doFilter(appInfo))
            return;

        ListAppInfo statusVO = BeanUtil
                .toListAppInfo(appInfo);
        // When the conversion yields null, nothing is added.
        if (statusVO != null)
        {
            statusVO.setStatus(appInfo.getStatus());
            addOrUpdateAndSort(statusVO);
        }

    }

    /**
     * Edits the listed object in place without re-sorting, so it keeps its position until the next
     * call that sorts; an unknown package is ignored.
     */
    public void updateStatus(String packageName, AppStatusEnum status,
            int progress)
    {

        mlock.lock();

        try
        {

            if (!mPositionMap.containsKey(packageName))
                return;

            int position = mPositionMap.get(packageName);

            ListAppInfo eachInfo = mDataList.get(position);

            eachInfo.setStatus(status);
            eachInfo.setProgress(progress);
        }
        finally
        {
            mlock.unlock();
        }

    }

    /**
     * Same as the three-argument form, but progress is left as it was.
     */
    public void updateStatus(String packageName, AppStatusEnum status)
    {

        mlock.lock();

        try
        {

            if (!mPositionMap.containsKey(packageName))
                return;

            int position = mPositionMap.get(packageName);

            ListAppInfo eachInfo = mDataList.get(position);

            eachInfo.setStatus(status);
        }
        finally
        {
            mlock.unlock();
        }

    }

    public List<ListAppInfo> getList()
    {
        mlock.lock();

        try
        {
            // Returns a copy so callers can iterate without the lock; the entries are the same
            // objects the list holds.
            return new ArrayList<ListAppInfo>(mDataList);
        }
        finally
        {
            mlock.unlock();
        }

    }

    public int indexOf(String pakcageName)
    {

        mlock.lock();

        try
        {
            if (!mPositionMap.containsKey(pakcageName))
                return -1;

            return mPositionMap.get(pakcageName);
        }
        finally
        {
            mlock.unlock();
        }

    }

    /**
     * Returns the removed entry's former index, or -1 if the package is not listed. When the
     * remaining entries are already in order, sort() moves each later entry up by one: removing
     * index 2 of five turns old indexes 3 and 4 into 2 and 3.
     */
    public int remove(String pakcageName)
    {
        mlock.lock();

        try
        {

            if (!mPositionMap.containsKey(pakcageName))
                return -1;

            int pos = mPositionMap.get(pakcageName);
            // pos is an int, so this calls List.remove(int) and removes by position; passing an
            // Integer would select remove(Object) instead.
            mDataList.remove(pos);
            sort();
            return pos;
        }
        finally
        {
            mlock.unlock();
        }

    }

    /**
     * An out-of-range index gives null rather than an exception.
     */
    public ListAppInfo get(int position)
    {

        mlock.lock();

        try
        {
            if (position < 0 || position >= mDataList.size())
                return null;

            return mDataList.get(position);
        }
        finally
        {
            mlock.unlock();
        }

    }

    public ListAppInfo get(String packageName)
    {

        mlock.lock();

        try
        {
            if (!mPositionMap.containsKey(packageName))
                return null;

            int index = mPositionMap.get(packageName);
            return mDataList.get(index);
        }
        finally
        {
            mlock.unlock();
        }

    }

    public int size()
    {
        mlock.lock();
        try
        {
            return mDataList.size();
        }
        finally
        {
            mlock.unlock();
        }

    }

    /**
     * The caller's object replaces the old entry rather than being merged into it: the old entry
     * is removed, the new one is appended, and sort() moves it into place. The filter runs before
     * the lock is taken.
     */
    public void addOrUpdateAndSort(ListAppInfo appInfo)
    {

        if (doFilter(appInfo))
            return;

        String packageName = appInfo.getPkName();

        mlock.lock();

        try
        {

            if (mPositionMap.containsKey(packageName))
            {
                int oldIndex = mPositionMap.get(packageName);
                mDataList.remove(oldIndex);
                mPositionMap.remove(packageName);
            }

            mDataList.add(appInfo);

            sort();
        }
        finally
        {
            mlock.unlock();
        }

    }

    /**
     * Sorts an array copy; Arrays.sort on objects is stable, so equal entries keep their relative
     * order. It then writes each element back through the ListIterator and records its index in
     * mPositionMap, keeping the same LinkedList instance. Elapsed time is logged under the speed
     * tag.
     */
    private void sort()
    {

        final long startTime = System.currentTimeMillis();

        // 重建mPositionMap
        mPositionMap.clear();

        int newSize = mDataList.size();

        // 排序后的新List
        ListAppInfo[] sortedArray = mDataList
                .toArray(new ListAppInfo[newSize]);

        // With no comparator, insertion order is kept; the map is still rebuilt.
        if (mComparator != null)
            Arrays.sort(sortedArray, mComparator);

        int position = 0;

        ListIterator<ListAppInfo> listIterator = mDataList.listIterator();

        while (listIterator.hasNext())
        {
            listIterator.next();
            mPositionMap.put(sortedArray[position].getPkName(), position);
            listIterator.set(sortedArray[position++]);
        }

        ALog.d("speed", " manage list ,data sort spend = " + (System.currentTimeMillis() - startTime));
    }

    /**
     * filter returns true for an entry that must stay out of the list.
     */
    public static interface Filter
    {
        public boolean filter(BaseAppInfo appInfo);
    }

}
